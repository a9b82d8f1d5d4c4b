/*
 * Sends one site-config request as a broadcast every time an instance is constructed. It tags the
 * request with a fresh UUID and the app's package name, and keeps that UUID as the request id. A
 * failed send is logged and leaves the id empty, so getRequestId tells whether a request actually
 * went out.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

/**
 * Asks the site-config provider, another app, for the site config. The request is a broadcast
 * with a new request id; the provider answers SiteConfigReceiver under the same id.
 */
public class SiteConfigImplementation {
    public static final String ACTION_REQUEST = "net.melbetro.plugin.emasiteconfigclient.REQUEST_SITE_CONFIG";

    /**
     * Starts empty and is set only after a successful send.
     */
    private String requestId = "";

    public SiteConfigImplementation(Context context) {
        // A random UUID per instance keeps concurrent requests apart, so a reply can be matched to
        // the request that caused it.
        String id = UUID.randomUUID().toString();
        Intent request = new Intent(ACTION_REQUEST)
                .putExtra(SiteConfigReceiver.EXTRA_REQUEST_ID, id)
                .putExtra("replyPackage", context.getPackageName());
        try {
            context.sendBroadcast(request);
            // Assigned only after sendBroadcast returns, so a RuntimeException skips it and the id
            // stays empty.
            requestId = id;
        } catch (RuntimeException e) {
            Log.w("EMA_SCC", "Site config request failed: " + e);
        }
    }

    /**
     * The id of the request that was sent, or empty when none went out.
     */
    public String getRequestId() {
        return requestId;
    }
}
