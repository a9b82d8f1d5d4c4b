package net.melbetro.plugin.emasiteconfigclient;

import K.b_2;

import android.util.Log;

import com.getcapacitor.L;
import com.getcapacitor.X_2;
import com.getcapacitor.Y_2;
import com.getcapacitor.d0_2;

@b_2(name = "EmaSiteConfigClient")
public class EmaSiteConfigClientPlugin extends X_2 {
    /**
     * Holds the most recently loaded instance and stays null until load runs.
     */
    static EmaSiteConfigClientPlugin plugin;
    private SiteConfigImplementation implementation;

    @d0_2
    public void getSiteConfig(Y_2 call) {
        String requestId = this.implementation.getRequestId();
        L response = new L();

        // An empty request id is resolved as null rather than as an empty string.
        if (requestId.isEmpty()) {
            response.m("requestId", null);
        } else {
            response.m("requestId", requestId);
        }

        call.resolve(response);
    }

    /**
     * Fires "newSiteConfig" with the request id and the config string unparsed.
     */
    public void handleResponse(String requestId, String config) {
        L response = new L();

        Log.d("EMA_SCC", "Response: " + config);

        response.m("requestId", requestId);
        response.m("siteConfig", config);
        notifyListeners("newSiteConfig", response);
    }

    @Override
    public void load() {
        this.plugin = this;
        this.implementation = new SiteConfigImplementation(this.getActivity());
    }
}
