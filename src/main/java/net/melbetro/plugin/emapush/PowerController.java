/*
 * Checks and requests the battery-optimisation exemption through the held Context, always using
 * the app's own package name. The check asks PowerManager, and the request opens the system's
 * settings prompt.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Whether the app is exempt from battery optimisation, and the system's request to exempt it.
 */
public class PowerController {
    private final Context context;

    public PowerController(Context context) {
        this.context = context;
    }

    public boolean isIgnoringBatteryOptimisation() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public void requestIgnoreBatteryOptimisation() {
        // The system prompt needs a package: URI naming the app. DeviceTest checks both the action
        // and that URI.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + context.getPackageName()));
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context must be able to start activities
        // itself, as an Activity can.
        context.startActivity(intent);
    }
}
