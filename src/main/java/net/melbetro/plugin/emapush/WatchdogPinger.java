/*
 * Sends one watchdog state ping as explicit broadcasts to two receiver components. The enum
 * becomes "WD_ARMED" or "WD_NOT_ARMED", and fixed placeholder extras go with it. One Intent is
 * reused, and only its target component changes between the two sends.
 * FLAG_INCLUDE_STOPPED_PACKAGES lets the ping reach a watchdog app that is in the stopped state.
 */
package net.melbetro.plugin.emapush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class WatchdogPinger {

    public static void sendWatchdogPing(Context context, WatchdogState watchdogState) {
        // Any value other than Armed, null included, reports "WD_NOT_ARMED".
        String state = watchdogState == WatchdogState.Armed ? "WD_ARMED" : "WD_NOT_ARMED";
        Intent pingIntent = new Intent();
        pingIntent.setAction("net.melbetro.emawatchdog.ping");
        pingIntent.setComponent(new ComponentName("net.melbetro.emawatchdog_managed", "net.melbetro.emawatchdog.PingReceiver"));
        pingIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        pingIntent.putExtra("EXTRA_WD_STATE", state);
        pingIntent.putExtra("EXTRA_WD_USERNAME", "N/A");
        pingIntent.putExtra("EXTRA_WD_COMPANY_NAME", "N/A");
        pingIntent.putExtra("EXTRA_WD_EMA_VERSION", "v2");
        pingIntent.putExtra("EXTRA_WD_IS_DEV_SYSTEM", false);
        context.sendBroadcast(pingIntent);

        // Same ping to the unmanaged watchdog package
        pingIntent.setComponent(ComponentName.unflattenFromString("net.melbetro.emawatchdog/.PingReceiver"));
        context.sendBroadcast(pingIntent);

        Log.d("EmaPushWatchdogClient", "Sent pings with state: " + state);
    }
}
