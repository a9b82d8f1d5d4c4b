/*
 * Passes the provider's answer, its request id and config, to the loaded plug-in through the
 * static EmaSiteConfigClientPlugin.plugin field.
 */
package net.melbetro.plugin.emasiteconfigclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the site-config provider's answer (request id and config) to the loaded plug-in.
 */
public class SiteConfigReceiver extends BroadcastReceiver {
    public static final String ACTION_SITE_CONFIG = "net.melbetro.plugin.emasiteconfigclient.SITE_CONFIG";
    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final String EXTRA_SITE_CONFIG = "siteConfig";

    @Override
    public void onReceive(Context context, Intent intent) {
        // When no plug-in is loaded, the field is null and the answer is dropped.
        EmaSiteConfigClientPlugin plugin = EmaSiteConfigClientPlugin.plugin;
        // The action check keeps any other intent delivered to this receiver from being treated as
        // an answer.
        if (plugin != null && ACTION_SITE_CONFIG.equals(intent.getAction())) {
            // Missing extras come through as null strings and are passed on unchanged.
            plugin.handleResponse(intent.getStringExtra(EXTRA_REQUEST_ID), intent.getStringExtra(EXTRA_SITE_CONFIG));
        }
    }
}
