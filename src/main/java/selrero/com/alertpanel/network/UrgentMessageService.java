/*
 * Starts or ends an urgent message in the background by POSTing to the network URL plus
 * "integration/1/urgentMessage/" and the given action, with the client token and client-type
 * headers. The JSON body names a template from the held pair and the pair's own name;
 * onPostExecute hands the action back with the boolean outcome, so one delegate can handle every
 * action.
 */
package selrero.com.alertpanel.network;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.NetworkUtils;

public class UrgentMessageService extends AsyncTask<Object, Void, Object> {

    public interface TaskDelegate {
        void onMessageSent(String action, boolean isSent);
    }

    private final StorageService storage;
    private final NetworkUtils networkUtils;
    private final TaskDelegate delegate;
    private final AlertTemplatePair templatePair;
    private final String action;

    private final static MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");

    public UrgentMessageService(Context context, TaskDelegate delegate, String action, AlertTemplatePair templatePair) {
        this.storage = new StorageService(context);
        this.networkUtils = new NetworkUtils(storage);
        this.delegate = delegate;
        this.templatePair = templatePair;
        this.action = action;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return alert(action);
    }

    @Override
    protected void onPostExecute(Object result) {
        delegate.onMessageSent(action, Boolean.valueOf(result.toString()));
    }

    private boolean alert(String action) {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = networkUtils.getNetworkUrl() + "integration/1/urgentMessage/" + action;
            String msgTemplateName;

            // Only the exact action "start" uses the activation template; every other action uses
            // the deactivation one. For action "start" and a pair named P whose activation
            // template is A, the body is {"messageTemplate":"A","templatePairName":"P"}.
            if (action.equals("start")) {
                msgTemplateName = templatePair.getActivationTempName();
            } else {
                msgTemplateName = templatePair.getDeactivationTempName();
            }

            // org.json drops a key whose value is null, so a null template name leaves
            // "messageTemplate" out of the body.
            RequestBody body = RequestBody.create(JSON,
                    new JSONObject()
                            .put("messageTemplate", msgTemplateName)
                            .put("templatePairName", templatePair.getName())
                            .toString()
            );

            Request request = new Request.Builder()
                    .url(url)
                    .header("client-token", storage.getClientToken())
                    .header("selrero-client-type", "ew")
                    .post(body)
                    .build();

            // The status code decides the result: any 2xx counts as sent, whatever the body. The
            // response is closed afterwards.
            try (Response response = client.newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception ignored) {}

        // Reached on any exception, including a null action or template pair, so such failures
        // report false just as a non-2xx reply does.
        return false;
    }
}
