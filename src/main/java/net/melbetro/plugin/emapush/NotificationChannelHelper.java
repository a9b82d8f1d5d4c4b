/*
 * Holds a single static ensureChannel that does nothing. Being abstract, the class cannot be
 * instantiated directly.
 */
package net.melbetro.plugin.emapush;

public abstract class NotificationChannelHelper {

    /**
     * Reminder channels are made beforehand by JS with createChannel, and showReminderNotification
     * names one, so there is nothing left to create here.
     */
    public static void ensureChannel() {
    }
}
