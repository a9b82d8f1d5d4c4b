/*
 * Posts notifications and turns their dismissals back into named events. showNotification builds a
 * notification whose tap opens the current activity's class and whose delete intent broadcasts the
 * configured action with a NotificationAction extra. Once register has been called, onReceive
 * reads that extra and hands its eventName to the callback. Registration must happen before a
 * dismissal, or the broadcast finds no receiver. Both posting and cancelling go through
 * NotificationHelper, which yields no manager when notifications are disabled, so both calls then
 * do nothing.
 */
package net.melbetro.plugin.emapush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Builds notifications and receives their delete broadcasts, passing the action's event name to a
 * callback.
 */
public final class NotificationActionReceiver extends BroadcastReceiver {

    /**
     * Each argument is checked for null up front, and the failure names the parameter.
     */
    public NotificationActionReceiver(Context context, String broadcastAction,
                                      Function1 notifyEventCallback) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(broadcastAction, "broadcastAction");
        Intrinsics.checkNotNullParameter(notifyEventCallback, "notifyEventCallback");

        this.context = context;
        this.broadcastAction = broadcastAction;
        this.notifyEventCallback = notifyEventCallback;
    }

    public NotificationActionReceiver(Context context, String broadcastAction,
                                      final NotificationEventCallback notifyEventCallback) {
        // A Java NotificationEventCallback is wrapped in a one-argument Function1, so both
        // constructors share one callback field.
        this(context, broadcastAction, new EventCallbackAdapter(notifyEventCallback));
    }

    private final Context context;
    private final String broadcastAction;
    private final Function1 notifyEventCallback;

    public final void register() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts other apps cannot send, and the
        // filter matches only broadcastAction, the same action createActionPendingIntent sets.
        ContextCompat.registerReceiver(context, this, new IntentFilter(broadcastAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a missing "notificationAction" extra ends here without calling the
        // callback.
        Serializable actionExtra = intent != null ? intent.getSerializableExtra("notificationAction") : null;
        if (actionExtra != null) {
            // The extra is expected to be the NotificationAction that createActionPendingIntent
            // stored under the same key.
            NotificationAction action = (NotificationAction) actionExtra;
            String actionName = action.eventName;

            if (actionName != null) {
                notifyEventCallback.invoke(actionName);
            }
        }
    }

    private PendingIntent createActionPendingIntent(NotificationAction action) {
        final int NOTIFICATION_REQUEST_CODE = 10;
        // The action rides along as a Serializable extra under "notificationAction", which is the
        // key onReceive reads back.
        Intent intent = new Intent().setAction(broadcastAction).putExtra("notificationAction", action);
        return PendingIntent.getBroadcast(context, NOTIFICATION_REQUEST_CODE, intent, NotificationHelper.getPendingIntentFlags());
    }

    private PendingIntent createActivityPendingIntent(Activity activity, NotificationAction action) {
        final int NOTIFICATION_REQUEST_CODE = 10;
        // Tapping reopens the given activity's class with the MAIN action; the flags come from
        // NotificationHelper, which makes the intent immutable.
        Intent intent = new Intent(context, activity.getClass())
                .setAction("android.intent.action.MAIN");
        return PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, intent, NotificationHelper.getPendingIntentFlags());
    }

    /**
     * Returns null when there is no manager or notifications are disabled, otherwise Unit.INSTANCE.
     */
    public final Unit cancelNotification(int notificationId) {
        Unit result = null;
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if(notificationManager != null) {
            notificationManager.cancel(notificationId);
            result = Unit.INSTANCE;
        }

        return result;
    }

    /**
     * Adapter behind the second constructor: super(1) declares an arity of one, and invoke casts
     * its argument to String, forwards it to onEvent and returns Unit.
     */
    static final class EventCallbackAdapter extends Lambda implements Function1 {
        final NotificationEventCallback notifyEventCallback;

        public final void notifyEvent(String it) {
            Intrinsics.checkNotNullParameter(it, "it");
            notifyEventCallback.onEvent(it);
        }

        EventCallbackAdapter(NotificationEventCallback notifyEventCallback) {
            super(1);
            this.notifyEventCallback = notifyEventCallback;
        }

        @Override
        public Object invoke(Object p1) {
            notifyEvent((String) p1);
            return Unit.INSTANCE;
        }
    }

    public final void showNotification(
            Activity currentActivity,
            String channel,
            String icon,
            String color,
            String title,
            String body,
            String bigBody,
            int notificationId
    ) {
        Intrinsics.checkNotNullParameter(currentActivity, "currentActivity");
        Intrinsics.checkNotNullParameter(channel, "channel");

        // Without an enabled manager, nothing is built or posted and the call returns quietly.
        NotificationManager notificationManager = NotificationHelper.getNotificationManager(context);
        if(notificationManager == null)
            return;

        Notification.Builder notificationBuilder;
        // From API 26 a builder must name a channel, so ensureChannel runs first; older versions
        // use the channel-less constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.ensureChannel();
            notificationBuilder = NotificationBuilderFactory.createChannelBuilder(context, channel);
        } else {
            notificationBuilder = new Notification.Builder(context);
        }

        // An icon name that matches no drawable falls back to the app's icon, as no name does.
        int iconId = icon != null ? context.getResources().getIdentifier(icon, "drawable", context.getPackageName()) : 0;
        notificationBuilder.setContentIntent(createActivityPendingIntent(currentActivity, NotificationAction.CLICK))
                .setDeleteIntent(createActionPendingIntent(NotificationAction.DELETE))
                .setSmallIcon(iconId != 0 ? iconId : context.getApplicationInfo().icon);
        // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything else, so no notification is posted.
        if (color != null)
            notificationBuilder.setColor(Color.parseColor(color));

        if (title != null)
            notificationBuilder.setContentTitle(title);
        if (body != null)
            notificationBuilder.setContentText(body);

        // BigTextStyle shows bigBody when the notification is expanded, while body stays the
        // collapsed text.
        if (bigBody != null)
            notificationBuilder.setStyle(new Notification.BigTextStyle().bigText(bigBody));

        // Posting with an id that is already showing replaces that notification;
        // cancelNotification with the same id removes it.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
