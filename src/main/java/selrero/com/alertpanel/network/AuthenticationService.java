/*
 * Sends the stored client token to the network URL plus "authenticate" in the background and
 * reports the reply's "success" field to the delegate on the UI thread as a single boolean. A
 * missing field, a body that is not JSON and a network error all give false, so the delegate
 * cannot tell a refusal from a failed request.
 */
package selrero.com.alertpanel.network;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.NetworkUtils;

public class AuthenticationService extends AsyncTask<Object, Void, Object> {

    public interface TaskDelegate {
        void onAuthenticationFinish(boolean isAuthenticated);
    }

    private final NetworkUtils networkUtils;
    private final TaskDelegate delegate;
    private final StorageService storage;

    public AuthenticationService(Context context, TaskDelegate delegate) {
        this.storage = new StorageService(context);
        this.networkUtils = new NetworkUtils(storage);
        this.delegate = delegate;
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return authenticate();
    }

    @Override
    protected void onPostExecute(Object result) {
        // authenticate returns a primitive boolean, so result is a boxed Boolean and its text
        // parses back to the same value.
        delegate.onAuthenticationFinish(Boolean.valueOf(result.toString()));
    }

    private boolean authenticate() {
        try {
            OkHttpClient client = new OkHttpClient();
            String url = networkUtils.getNetworkUrl() + "authenticate";
            Request request = new Request.Builder()
                    .url(url)
                    .header("client-token", storage.getClientToken())
                    .header("selrero-client-type", "ew")
                    .build();
            Response response = client.newCall(request).execute();
            JSONObject content = new JSONObject(response.body().string());

            if (content.has("success")) {
                // Parsing the text accepts a JSON true or the string "true" in any case; any other
                // value gives false.
                return Boolean.valueOf(content.get("success").toString());
            }
        } catch (Exception ignored) {}

        return false;
    }
}
