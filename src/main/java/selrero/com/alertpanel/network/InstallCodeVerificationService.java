/*
 * Sends an install code, together with the application id from NetworkUtils, as query values to a
 * fixed dispatcher address in the background, and passes the parsed JSON reply to the delegate on
 * the UI thread. Unlike the other requests here it uses neither the stored network URL nor a
 * client-token header, and StorageService is needed only to build NetworkUtils.
 */
package selrero.com.alertpanel.network;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.NetworkUtils;

public class InstallCodeVerificationService extends AsyncTask<Object, Void, JSONObject> {

    public interface TaskDelegate {
        void onInstallCodeVerified(JSONObject result);
    }

    private final NetworkUtils networkUtils;
    private final TaskDelegate delegate;
    private final String installCode;

    public InstallCodeVerificationService(Context context, TaskDelegate delegate, String installCode) {
        this.networkUtils = new NetworkUtils(new StorageService(context));
        this.installCode = installCode;
        this.delegate = delegate;
    }

    @Override
    protected JSONObject doInBackground(Object[] args) {
        return verifyInstallCode();
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        delegate.onInstallCodeVerified(result);
    }

    private JSONObject verifyInstallCode() {
        try {
            OkHttpClient client = new OkHttpClient();
            // Query values are encoded so user input cannot add parameters
            HttpUrl url = HttpUrl.parse("https://dispatcher.example/cd/agents/authenticateInstall").newBuilder()
                    .addQueryParameter("applicationToken", networkUtils.getApplicationId())
                    .addQueryParameter("installCode", installCode)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Response response = client.newCall(request).execute();

            return new JSONObject(response.body().string());
        } catch (Exception ignored) {
            // Any failure, such as a network error or a body that is not a JSON object, yields an
            // empty object instead of null, so the delegate sees failure as a reply without the
            // keys it expects.
            return new JSONObject();
        }
    }
}
