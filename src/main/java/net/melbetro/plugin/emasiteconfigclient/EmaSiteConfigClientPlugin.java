/*
 * A Capacitor plugin that hands out site configuration in two steps. getSiteConfig resolves the
 * call at once with only the current request id from SiteConfigImplementation. The config arrives
 * later through handleResponse, which emits a "newSiteConfig" event pairing that request id with
 * the config string. load must run first, because it creates the implementation that getSiteConfig
 * reads and stores the instance in the static field.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EmaSiteConfigClient")
public class EmaSiteConfigClientPlugin extends Plugin {
    static EmaSiteConfigClientPlugin plugin;
    private SiteConfigImplementation implementation;

    @PluginMethod
    public void getSiteConfig(PluginCall call) {
        String requestId = this.implementation.getRequestId();
        JSObject response = new JSObject();

        // An empty id is sent as JSON null, so the caller can tell "no request" apart from a real
        // id.
        if (requestId.isEmpty()) {
            response.put("requestId", (String) null);
        } else {
            response.put("requestId", requestId);
        }

        call.resolve(response);
    }

    public void handleResponse(String requestId, String config) {
        JSObject response = new JSObject();

        Log.d("EMA_SCC", "Response: " + config);

        response.put("requestId", requestId);
        response.put("siteConfig", config);
        notifyListeners("newSiteConfig", response);
    }

    @Override
    public void load() {
        // Assigns the static field through the instance, so it holds the most recently loaded
        // plugin.
        this.plugin = this;
        this.implementation = new SiteConfigImplementation(this.getActivity());
    }
}
