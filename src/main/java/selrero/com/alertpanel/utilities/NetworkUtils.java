/*
 * Builds the base REST URL from stored settings, choosing the fixed dispatcher path or the custom
 * host by the cd flag.
 */
package selrero.com.alertpanel.utilities;

import selrero.com.alertpanel.storage.StorageService;

public class NetworkUtils {
    private final StorageService storage;

    public NetworkUtils(StorageService storage) {
        this.storage = storage;
    }

    public String getNetworkUrl() {
        String networkUrl;
        if(storage.getCdEnabled()) {
            networkUrl = "https://dispatcher.vendor.example/cd/agents/"
                    + storage.getFacilityId()
                    + "/http/localhost/8080/rest-api-web/";
        } else {
            networkUrl = storage.getCustomHost() + "/rest-api-web/";
        }
        return networkUrl;
    }

    public String getApplicationId() {
        return "YOUR_APPLICATION_ID";
    }
}
