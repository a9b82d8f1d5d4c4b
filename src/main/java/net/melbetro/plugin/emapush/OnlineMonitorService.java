/*
 * Keeps a foreground service alive with an ongoing, low-importance notification. A main-thread
 * Runnable repeats every CHECK_PERIOD_MS: it re-derives the online state from the presence
 * manager's last response time, pings the watchdogs as Armed, and then re-posts itself. onDestroy
 * ends that chain and sends a NotArmed ping. The plug-in is attached after binding, through the
 * binder's getService and then setPlugin. Until that happens, every refresh returns early, so only
 * the watchdog pings go out. Online state is kept per instance and reported only when it changes.
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

/**
 * Runs in the foreground while a user is logged in. It tells JS whether the user is online, that
 * is whether UPS has answered a presence report recently, and pings the watchdog apps.
 */
public class OnlineMonitorService extends Service {
    private static final String TAG = "OnlineMonitorService";
    private static final String CHANNEL_ID = "ema-online-monitor";
    private static final int NOTIFICATION_ID = 1000;
    /** How often the online state is checked and the watchdogs are pinged. */
    static final long CHECK_PERIOD_MS = 30 * 1000L;
    /** A presence answer from UPS younger than this counts as online. */
    static final long ONLINE_WINDOW_MS = 5 * 60 * 1000L;

    /**
     * These are static, so a call to setContentStrings outlives any one instance. They are read
     * only in onCreate.
     */
    private static String contentTitle = "Online";
    private static String contentText = "Monitoring the connection to the server";

    private final IBinder binder = new OnlineMonitorBinder();
    /**
     * Bound to the main looper, so periodicCheck and its refresh calls run on the same thread as
     * the service's lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until setPlugin is called. refresh does nothing while it is null.
     */
    private EmaPushPlugin plugin;
    /**
     * Starting at UNKNOWN guarantees that the first successful refresh differs from the stored
     * state, so JS always hears the first result, whether ONLINE or OFFLINE.
     */
    private OnlineState onlineState = OnlineState.UNKNOWN;

    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            // refresh runs before the ping on every tick. While no plug-in is attached, only the
            // Armed ping has any effect.
            refresh();
            WatchdogPinger.sendWatchdogPing(OnlineMonitorService.this, WatchdogState.Armed);
            // Re-posting at the end is what makes the check repeat. Once removeCallbacks runs in
            // onDestroy, the chain is broken.
            handler.postDelayed(this, CHECK_PERIOD_MS);
        }
    };

    /**
     * Hands the caller this very service instance, which it needs in order to call setPlugin.
     */
    public class OnlineMonitorBinder extends Binder {
        public OnlineMonitorService getService() {
            return OnlineMonitorService.this;
        }
    }

    /**
     * The texts of the foreground notification, used from the next start of the service.
     */
    public static void setContentStrings(String title, String text) {
        contentTitle = title;
        contentText = text;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is described in the same JSObject form that JS passes to createChannel, so
        // ChannelConfigurer handles both the same way.
        JSObject channel = new JSObject();
        channel.put("id", CHANNEL_ID);
        channel.put("name", "Online monitor");
        channel.put("importance", NotificationManager.IMPORTANCE_LOW);
        new ChannelConfigurer(this, getSystemService(NotificationManager.class)).createChannel(channel);

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_access_alarm)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A service started as a foreground service must call startForeground promptly or the
        // system stops it. Doing this in onCreate covers every start.
        startForeground(NOTIFICATION_ID, notification.build());
        // The first check is posted rather than run directly, so it runs after onCreate returns
        // and repeats every CHECK_PERIOD_MS from then on.
        handler.post(periodicCheck);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system passes a null intent, which is why the null check is
        // needed.
        Log.i(TAG, "Started for user " + (intent != null ? intent.getStringExtra("userId") : null));
        // START_STICKY asks the system to recreate the service if it is killed. In that case the
        // intent is null, as handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The callbacks are removed first, so no Armed ping can follow the NotArmed one sent next.
        handler.removeCallbacks(periodicCheck);
        WatchdogPinger.sendWatchdogPing(this, WatchdogState.NotArmed);
        super.onDestroy();
    }

    public void setPlugin(EmaPushPlugin plugin) {
        this.plugin = plugin;
        // Refreshing here gives JS a state right away instead of waiting up to one
        // CHECK_PERIOD_MS.
        refresh();
    }

    /**
     * Checks the online state now and tells JS when it changed.
     */
    public void refresh() {
        // An early return leaves onlineState unchanged, so the next check that has a plug-in
        // compares against the old value.
        if (plugin == null || plugin.getPresenceManager() == null) {
            return;
        }
        long lastResponseTime = plugin.getPresenceManager().getLastResponseTime();
        // A value of 0 means no answer has come yet, which gives OFFLINE. An answer 2 min ago
        // gives 120000 < 300000, so ONLINE; one 6 min ago gives OFFLINE.
        OnlineState state = lastResponseTime > 0 && System.currentTimeMillis() - lastResponseTime < ONLINE_WINDOW_MS
                ? OnlineState.ONLINE
                : OnlineState.OFFLINE;
        // Only a change is stored and reported, so repeated checks with the same result send
        // nothing.
        if (state != onlineState) {
            onlineState = state;
            plugin.notifyOnlineStatus(state);
        }
    }
}
