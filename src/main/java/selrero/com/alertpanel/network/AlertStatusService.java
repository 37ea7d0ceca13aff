package selrero.com.alertpanel.network;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.NetworkUtils;

/**
 * The delegate gets one of three results: a JSONObject for the first active message, the string
 * "noActiveAlerts", or null on any failure.
 */
public class AlertStatusService extends AsyncTask<Object, Void, Object> {

    public interface TaskDelegate {
        void onAlertStatusRetrieved(Object o);
    }

    private final NetworkUtils networkUtils;
    private final TaskDelegate delegate;
    private final StorageService storage;

    public AlertStatusService(Context context, TaskDelegate delegate) {
        this.storage = new StorageService(context);
        this.networkUtils = new NetworkUtils(storage);
        this.delegate = delegate;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return retrieveAlertStatus();
    }

    @Override
    protected void onPostExecute(Object status) {
        // Runs on the main thread, so the delegate may touch views.
        delegate.onAlertStatusRetrieved(status);
    }

    private Object retrieveAlertStatus() {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = networkUtils.getNetworkUrl() + "integration/1/urgentMessage/active";
            Request request = new Request.Builder()
                    .url(url)
                    .header("client-token", storage.getClientToken())
                    .header("selrero-client-type", "ew")
                    .build();
            Response response = client.newCall(request).execute();
            // The body is read whole (which closes it), so a reply without a declared length, such
            // as a chunked or compressed one, counts too. An empty body means no active alerts.
            String body = response.body().string();
            boolean active = body.length() > 0;

            if (active) {
                JSONArray content = new JSONArray(body);

                // Only the first element is used. An empty array "[]" is not an empty body, so it
                // passes the check above, then get(0) throws and the result is null.
                return new JSONObject(content.get(0).toString());
            } else {
                return "noActiveAlerts";
            }
        } catch (Exception ignored) {
            return null;
        }
    }
}
