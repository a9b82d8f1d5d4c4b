/*
 * Shared notification helpers for NotificationActionReceiver. Pending-intent flags are always
 * FLAG_IMMUTABLE, so the system and receivers cannot change the wrapped intents. The manager
 * lookup returns null both when the service is missing and when the user has turned notifications
 * off, so callers treat null as "do nothing".
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class NotificationHelper {

    public static final int getPendingIntentFlags() {
        return getFlagImmutable();
    }

    private static final int getFlagImmutable() {
        // FLAG_IMMUTABLE exists from API 23, and from API 31 every PendingIntent must state
        // whether it is mutable.
        return PendingIntent.FLAG_IMMUTABLE;
    }

    public static final NotificationManager getNotificationManager(Context context) {
        return getEnabledNotificationManager(context);
    }

    // Returns null when the manager is unavailable or notifications are disabled
    private static final NotificationManager getEnabledNotificationManager(Context context) {
        NotificationManager notificationManager =
                ContextCompat.getSystemService(context, NotificationManager.class);
        if(notificationManager == null || !notificationManager.areNotificationsEnabled())
            return null;

        return notificationManager;
    }
}
