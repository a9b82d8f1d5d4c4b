/*
 * Ties each reminder action to the EmaPushPlugin event constant it reports. A receiver can then
 * turn an action into a JS event by reading eventName alone.
 */
package net.melbetro.plugin.emapush;

/**
 * What the user did with a reminder notification, and the event that it gives JS. It travels as a
 * Serializable intent extra.
 */
public enum NotificationAction {
    CLICK(EmaPushPlugin.EVENT_NOTIFICATION_CLICK_REMINDER),
    DELETE(EmaPushPlugin.EVENT_NOTIFICATION_DISMISS_REMINDER);

    public final String eventName;

    NotificationAction(String eventName) {
        this.eventName = eventName;
    }
}
