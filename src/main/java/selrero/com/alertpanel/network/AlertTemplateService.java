/*
 * Fetches the template pairs in the background and hands them to a delegate on the UI thread.
 * doInBackground sends a GET to the stored network URL plus "alertTemplateMappingPair/" with the
 * client token and client-type headers, then turns each entry of the reply's "items" array into an
 * AlertTemplatePair. The delegate must tell an empty list, meaning there are no pairs, apart from
 * null, meaning the request or parsing failed.
 */
package selrero.com.alertpanel.network;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import selrero.com.alertpanel.models.AlertTemplatePair;
import selrero.com.alertpanel.storage.StorageService;
import selrero.com.alertpanel.utilities.NetworkUtils;

public class AlertTemplateService extends AsyncTask<Object, Void, ArrayList<AlertTemplatePair>> {

    public interface TaskDelegate {
        void onTemplatesRetrieved(ArrayList<AlertTemplatePair> templates);
    }

    private final NetworkUtils networkUtils;
    private final TaskDelegate delegate;
    private final StorageService storage;


    public AlertTemplateService(Context context, TaskDelegate delegate) {
        this.storage = new StorageService(context);
        this.networkUtils = new NetworkUtils(storage);
        this.delegate = delegate;
    }

    @Override
    protected ArrayList<AlertTemplatePair> doInBackground(Object[] args) {
        return retrieveTemplates();
    }

    @Override
    protected void onPostExecute(ArrayList<AlertTemplatePair> templates) {
        delegate.onTemplatesRetrieved(templates);
    }

    private ArrayList<AlertTemplatePair> retrieveTemplates(){
        // The list is returned only after every item has parsed, so a single bad entry yields null
        // rather than a partial list.
        ArrayList<AlertTemplatePair> templateList = new ArrayList<>();
        try {
            OkHttpClient client = new OkHttpClient();
            String url = networkUtils.getNetworkUrl() + "alertTemplateMappingPair/";

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("client-token", storage.getClientToken())
                    .header("selrero-client-type", "ew")
                    .build();

            Response response = client.newCall(request).execute();
            JSONObject responseJSON = new JSONObject(response.body().string());
            // The reply must be a JSON object whose "items" value is an array; anything else
            // throws and leads to null.
            JSONArray items = new JSONArray(responseJSON.get("items").toString());

            for (int i = 0; i < items.length(); i++) {
                // All eight keys must be present, since get throws on a missing one; values are
                // turned into text, so a numeric id 7 becomes "7" and a JSON null becomes "null".
                String name = items.getJSONObject(i).get("name").toString();
                String id = items.getJSONObject(i).get("id").toString();
                String activationTempName = items.getJSONObject(i).get("activationTempName").toString();
                String activationTempSender = items.getJSONObject(i).get("activationTempSender").toString();
                String activationTempBody = items.getJSONObject(i).get("activationTempBody").toString();
                String deactivationTempBody = items.getJSONObject(i).get("deactivationTempBody").toString();
                String deactivationTempName = items.getJSONObject(i).get("deactivationTempName").toString();
                String deactivationTempSender = items.getJSONObject(i).get("deactivationTempSender").toString();


                templateList.add(new AlertTemplatePair(id, name, activationTempName,
                        activationTempSender, activationTempBody, deactivationTempName,
                        deactivationTempSender, deactivationTempBody));
            }

            return templateList;
        } catch (Exception ignored) {
            return null;
        }
    }
}
