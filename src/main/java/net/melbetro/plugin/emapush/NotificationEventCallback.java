/*
 * A one-method interface, so a lambda can take the event name of a notification action.
 */
package net.melbetro.plugin.emapush;

/**
 * Receives the event name of a notification action.
 */
public interface NotificationEventCallback {
    void onEvent(String event);
}
