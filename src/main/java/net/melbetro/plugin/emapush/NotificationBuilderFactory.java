/*
 * Wraps the Notification.Builder constructor that takes a channel id, which exists from API 26;
 * the shown caller guards it with an SDK check.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.content.Context;

// Factory of notification builders
public abstract class NotificationBuilderFactory {

    public static Notification.Builder createChannelBuilder(
            Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
