/*
 * Connects a Capacitor web app to Android push messaging, alert handling, presence reporting,
 * autologout, reminder notifications and permission checks. Firebase callbacks enter through the
 * static onNewToken and sendRemoteMessage hooks, which reach the live plugin through the bridge
 * stored in load; a message that arrives before then is parked in lastMessage and replayed by
 * load. fireNotification routes each message by its "type" data field to the presence, alert or
 * autologout helpers, and forwards unmatched messages to the web layer. Login and logout reported
 * by the web layer drive setAuthenticationData, which starts or stops a bound monitoring service
 * and a main-looper timer whose period is fetched from the alert server. That timer runs only
 * while the user is authenticated and the activity is resumed, and it emits periodic trigger
 * events.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin name "EmaPush" must match the lookup in getPushPluginInstance, or the static hooks
 * will find no instance; the aliases declared here are the ones Capacitor's
 * requestPermissionForAlias and getPermissionStates work with.
 */
@CapacitorPlugin(
    name = "EmaPush",
    permissions = {
        @Permission(
            alias = "receive",
            strings = {}
            ),
        @Permission(
            alias = "phone_state",
            strings = {
                    Manifest.permission.READ_PHONE_STATE
            }
        ),
        @Permission(
                alias = "notifications",
                strings = {
                        Manifest.permission.POST_NOTIFICATIONS
                }
        )
    }
)
public class EmaPushPlugin extends Plugin {

    private static final String TAG = "EmaPushPlugin";
    // These two event names equal the literals that sendToken and sendError pass to
    // notifyListeners, so web listeners get the same events whichever spelling the Java side uses.
    public static final String EVENT_TOKEN_CHANGE = "registration";
    public static final String EVENT_TOKEN_ERROR = "registrationError";
    public static final String EVENT_NOTIFICATION_CLICK_REMINDER = "reminderClick";
    public static final String EVENT_NOTIFICATION_DISMISS_REMINDER = "reminderDismiss";
    // This action string is handed to NotificationActionReceiver in load, and that receiver's
    // callback passes the action on as an event name to notifyListeners.
    public static final String ACTION_NOTIFICATION_REMINDER = "net.melbetro.plugin.emapush.ACTION.NOTIFICATION.REMINDER";
    private static final IntentFilter FILTER_EVENT_NOTIFICATION = new IntentFilter(ACTION_NOTIFICATION_REMINDER);
    // Request code for ActivityCompat.requestPermissions; the grant result goes to the activity,
    // and no plugin method waits for it.
    private static final int REQUEST_PERMISSION_PHONE_STATE = 123878;
    // Number of seconds getAlerts waits before calling delayFetch; it is converted to milliseconds
    // where it is used.
    private static final int DELAY_ALERT_FETCH_SEC = 1;

    // Each helper below is created in load and is null before then; fireNotification and most
    // plugin methods dereference them without checks, so they rely on load having run.
    private ChannelConfigurer notificationChannelManager;
    private PresenceReporter presenceManager;
    private NotificationActionReceiver reminderManager;
    public AutologoutManager autologoutManager;
    public NotificationManager notificationManager;

    // asBaseUrl is the root for the poll-period request, and upsBaseUrl is the address sendToken
    // reports presence to; both are assigned only by setServerUrls.
    public String asBaseUrl = null;  // null means unset
    public String upsBaseUrl = null;  // null means unset
    // Holds the value from the last setAuthenticationData call; comparing it with the incoming
    // value detects login and logout, and it also gates the timer ticks and the unbind in
    // handleOnDestroy.
    public boolean isAuthenticated = false;
    // alertServerToken is sent as the x-alertsrv-authtoken header; both tokens must be non-empty
    // for the timer runnable to keep rescheduling itself.
    public String apiToken = "";
    public String alertServerToken = "";
    // Overwritten by sendToken each time a registration token arrives.
    public String fcmToken = "";
    public String phoneNumber = "";
    public String userGroupsToken = "";
    // Maps each alias to its PluginPermission; it is built in load and used by requestPermission
    // and getNeededPermissions.
    private Map<String, PluginPermission> permissions;
    public MessagingService firebaseMessagingService;
    // Set only in onServiceConnected, which runs asynchronously after bindService, so every use
    // checks for null; it is cleared on disconnect and on logout.
    private OnlineMonitorService onlineMonitorService = null;
    private AlertManager alertManager;
    private PowerController powerController;
    // Permissions with no manifest string behind them; they are passed to PermissionFactory in
    // load together with the annotation-based ones.
    private final PluginPermission.ImplicitPermission[] syntheticPermissions = {
        new BatteryPermission("battery"),
    };
    // Handle message received while the app is off:
    public static RemoteMessage lastMessage;
    // Static so the static entry points, which Firebase calls without a plugin instance, can find
    // the plugin; it is assigned in load.
    public static Bridge staticBridge;

    // Re-emits any intent it receives as a listener event named after the intent's action, with an
    // empty payload.
    private final BroadcastReceiver RECEIVER_EVENT_NOTIFICATION = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getAction();
            notifyListeners(eventName, new JSObject());
        }
    };
    
    // Track app foreground/background state for alert notifications
    private boolean isAppInForeground = true;
    // Holds at most one batch: each setPendingAlertData call replaces the previous one, and
    // setAppForegroundState sends it and clears it on the return to the foreground.
    private JSObject pendingAlertData = null;

    // System notification timer
    private Handler systemNotificationTimer;
    // The self-rescheduling tick created in initializeSystemNotificationTimer; keeping the same
    // instance lets removeCallbacks find every pending post of it.
    private Runnable systemNotificationRunnable;
    // The fetch thread writes this field and main-looper code reads it; every failed fetch resets
    // it to the default instead of keeping an earlier server value.
    private long systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS; // Default fallback: 15 minutes
    private static final long DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS = 15 * 60 * 1000L; // 15 minutes default
    // A server value below this is raised to it: for example, 30 s gives max(30000, 120000) =
    // 120000 ms.
    private static final long MIN_SYSTEM_NOTIFICATION_INTERVAL_MS = 2 * 60 * 1000L; // 2 minutes safety floor

    /**
     * Fetch poll period from alert server API
     * Makes HTTP GET request to /api/ema/system-notifications/settings/poll-period
     * and updates systemNotificationIntervalMs based on the response
     * 
     * @param onComplete Runnable to execute after fetch completes (success or failure)
     */
    private void fetchPollPeriodFromServer(Runnable onComplete) {
        // A missing URL or token skips the network, resets the interval to the default and runs
        // onComplete synchronously on the caller's thread. In setAuthenticationData this starts
        // the timer before isAuthenticated becomes true, which is harmless because the first tick
        // is posted with a delay.
        if (asBaseUrl == null || asBaseUrl.isEmpty()) {
            Log.w(TAG, "Alert server base URL not set");
            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            onComplete.run();
            return;
        }

        if (alertServerToken == null || alertServerToken.isEmpty()) {
            Log.w(TAG, "Alert server token not set");
            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            onComplete.run();
            return;
        }

        // The request runs on a new thread because Android rejects network I/O on the main thread;
        // each call starts its own thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String urlString = asBaseUrl + "/api/ema/system-notifications/settings/poll-period";
                Log.i(TAG, "Fetching poll period from: " + urlString);

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("x-alertsrv-authtoken", alertServerToken);
                // A connect or read timeout shows up as an IOException and falls into the
                // default-interval catch below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                // getResponseCode sends the request; any status other than 200 leaves the default
                // interval in place.
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String inputLine;
                    // Lines are joined without separators, which keeps a bare number or a one-line
                    // JSON body intact.
                    while ((inputLine = reader.readLine()) != null) {
                        response.append(inputLine);
                    }
                    reader.close();

                    String responseBody = response.toString().trim();
                    Log.i(TAG, "Poll period response: " + responseBody);

                    // Expected response: number of seconds
                    try {
                        // Plain-number path: "600" becomes 600000 ms, and "30" is raised to the
                        // 120000 ms floor. A zero or negative value is thrown as a
                        // NumberFormatException so that it takes the same JSON fallback as
                        // non-numeric text.
                        long pollPeriodSeconds = Long.parseLong(responseBody);
                        if (pollPeriodSeconds > 0) {
                            // For a very large value, seconds times 1000 can overflow to a
                            // negative number, and Math.max then returns the two-minute floor.
                            systemNotificationIntervalMs = Math.max(
                                pollPeriodSeconds * 1000L,
                                MIN_SYSTEM_NOTIFICATION_INTERVAL_MS
                            );
                            Log.i(TAG, "Updated poll period to " + (systemNotificationIntervalMs / 1000) + " seconds (requested: " + pollPeriodSeconds + "s)");
                        } else {
                            throw new NumberFormatException("Invalid poll period: " + pollPeriodSeconds);
                        }
                    } catch (NumberFormatException e) {
                        // Fallback: JSON payload { "pollPeriod": <seconds> } or { "poll_period": <seconds> }
                        try {
                            // JSON fallback: pollPeriod is read first, and poll_period only if
                            // pollPeriod is missing or not positive. For example,
                            // {"pollPeriod":0,"poll_period":300} gives 300000 ms. A body such as
                            // "-5" or "abc" is not a JSON object, so the constructor throws and
                            // the default is used.
                            JSONObject json = new JSONObject(responseBody);
                            long pollPeriodSeconds = json.optLong("pollPeriod", -1L);
                            if (pollPeriodSeconds <= 0) {
                                pollPeriodSeconds = json.optLong("poll_period", -1L);
                            }
                            if (pollPeriodSeconds > 0) {
                                systemNotificationIntervalMs = Math.max(
                                    pollPeriodSeconds * 1000L,
                                    MIN_SYSTEM_NOTIFICATION_INTERVAL_MS
                                );
                                Log.i(TAG, "Updated poll period from JSON to " + (systemNotificationIntervalMs / 1000) + " seconds (requested: " + pollPeriodSeconds + "s)");
                            } else {
                                // Throwing here sends "no positive value under either key" down
                                // the same default path as unparsable JSON.
                                throw new Exception("No valid pollPeriod found in JSON");
                            }
                        } catch (Exception jsonError) {
                            Log.w(TAG, "Failed to parse poll period response, using default: " + e.getMessage());
                            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
                        }
                    }
                } else {
                    Log.w(TAG, "Failed to fetch poll period, HTTP " + responseCode + ", using default");
                    systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
                }
            } catch (IOException e) {
                Log.w(TAG, "Network error fetching poll period, using default: " + e.getMessage());
                systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            } finally {
                // Runs on success and on every caught failure, so each fetch releases its
                // connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Execute callback on the main looper
            if (systemNotificationTimer != null) {
                systemNotificationTimer.post(onComplete);
            } else {
                // If handler not initialized yet, use main looper
                new Handler(Looper.getMainLooper()).post(onComplete);
            }
        }).start();
    }

    // Callback for permission requests made through requestPermissionForAlias
    @PermissionCallback
    private void neededPermissionCallback(PluginCall call) {
        // Resolves with no data whatever the user chose; the resulting state can be read through
        // getPermissionStates.
        call.resolve();
    }

    // Returns null before load has stored the bridge or once the web view is gone. The cast relies
    // on the plugin being registered under the annotation's name.
    public static EmaPushPlugin getPushPluginInstance() {
        if (staticBridge == null || staticBridge.getWebView() == null) {
            return null;
        }

        PluginHandle handle = staticBridge.getPlugin("EmaPush");
        if (handle == null) {
            return null;
        }

        return (EmaPushPlugin) handle.getInstance();
    }

    // Reads the alias from the "permission" key of the call, for example "battery" or
    // "notifications".
    private String getPermissionAlias(PluginCall call) {
        return call.getString("permission");
    }

    // Unlike messages, a token that arrives while no plugin instance is reachable is dropped
    // rather than stored.
    public static void onNewToken(String newToken) {
        EmaPushPlugin pushPlugin = getPushPluginInstance();
        if (pushPlugin != null) {
            pushPlugin.sendToken(newToken);
        }
    }

    // Only the most recent message is kept: a second message before load replaces the first.
    public static void sendRemoteMessage(RemoteMessage message) {
        EmaPushPlugin pushPlugin = getPushPluginInstance();
        if (pushPlugin != null) {
            pushPlugin.fireNotification(message);
        } else {
            // Handle message while the app is off:
            lastMessage = message;
        }
    }

    @Override
    public void load() {
        // The order below matters. notificationManager must exist before ChannelConfigurer
        // receives it, and every helper must exist before the lastMessage replay, because
        // fireNotification calls into them.
        Log.d(TAG, "Loading EmaPushPlugin...");
        // The first lambda resolves a call directly; the second asks Capacitor to request the
        // alias and routes the outcome to neededPermissionCallback by method name.
        permissions = PluginPermission.Companion.groupByAlias(
            PermissionFactory.createAllPermissions(this, syntheticPermissions, (call, status) -> {
                call.resolve();
                return Unit.INSTANCE;
            },  (call, alias) -> {
                requestPermissionForAlias(alias, call, "neededPermissionCallback");
                return Unit.INSTANCE;
            })
        );
        // getActivity is dereferenced here and below, so load assumes the plugin is attached to an
        // activity.
        notificationManager = (NotificationManager) getActivity().getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        firebaseMessagingService = new MessagingService();
        // Once this is set, getPushPluginInstance can find this plugin, so later messages are
        // delivered directly instead of being parked.
        EmaPushPlugin.staticBridge = bridge;
        this.notificationChannelManager = new ChannelConfigurer(getActivity(), notificationManager);
        this.presenceManager = new PresenceReporter(this, getActivity());
        this.autologoutManager = new AutologoutManager(this, getActivity(), notificationChannelManager);
        this.alertManager = new AlertManager(this, getActivity(), notificationChannelManager);
        this.powerController = new PowerController(getActivity());
        this.reminderManager = new NotificationActionReceiver(
            this.getContext(),
            ACTION_NOTIFICATION_REMINDER,
            (String action) -> notifyListeners(action, new JSObject())
        );

        // The parked message is cleared after replay so it is not delivered again.
        if (EmaPushPlugin.lastMessage != null) {
            this.fireNotification(EmaPushPlugin.lastMessage);
            EmaPushPlugin.lastMessage = null;
        }
        // The reminder receiver is registered after the replay; the timer is only initialized next
        // and is not started until a login.
        this.reminderManager.register();
        
        // Initialize system notification timer
        initializeSystemNotificationTimer();
    }

    // Shows the system dialog only when the permission is not yet granted.
    private void requestPhoneStateAccess() {
        if (ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this.getActivity(),
                new String[]{ Manifest.permission.READ_PHONE_STATE },
                REQUEST_PERMISSION_PHONE_STATE
            );
        }
    }

    // The helpers and tokens are updated on every call, and before the transition checks, so the
    // poll-period fetch on login already uses the new alertServerToken. The field is assigned
    // last, so the checks compare against the previous state: false to true is a login, true to
    // false is a logout, and an unchanged value only refreshes the helpers and tokens.
    private void setAuthenticationData(boolean isAuthenticated, String userId, String apiToken, String alertServerToken) {
        this.presenceManager.updatePresence(isAuthenticated, userId, apiToken);
        this.alertManager.setAuthentication(isAuthenticated, userId);
        this.apiToken = apiToken;
        this.alertServerToken = alertServerToken;

        if (!this.isAuthenticated && isAuthenticated) {
            Log.i(TAG, "Logged in");
            Context context = this.getActivity();
            Intent startIntent = new Intent(context, OnlineMonitorService.class);
            startIntent.putExtra("userId", userId);
            // Starting the service keeps it alive independently of the binding; binding delivers
            // the instance through onServiceConnected.
            context.startService(startIntent);
            // The timer start waits for the fetch's callback, so the first tick uses the fetched
            // interval or the default.
            context.bindService(startIntent, onlineMonitorServiceConnection, Context.BIND_AUTO_CREATE);
            
            // Fetch poll period from server, then start timer
            fetchPollPeriodFromServer(() -> startSystemNotificationTimer());
        } else if (this.isAuthenticated && !isAuthenticated) {
            Log.i(TAG, "Logged out");
            Context context = this.getActivity();
            // Only a connected service is told about the autologout and stopped from inside; a
            // stopForeground(true) call also removes its ongoing notification.
            if (onlineMonitorService != null) {
                // Stop the foreground service explicitly
                autologoutManager.onAutologout(userId, false);
                onlineMonitorService.stopForeground(true);
                onlineMonitorService.stopSelf();
            }
            // Unbinding and then calling stopService also covers a service that was started but
            // had not yet connected.
            context.unbindService(onlineMonitorServiceConnection);
            onlineMonitorService = null;
            Intent stopIntent = new Intent(context, OnlineMonitorService.class);
            context.stopService(stopIntent);
            
            // Stop system notification timer
            stopSystemNotificationTimer();
        }

        // Assigned only after both transition branches, which depend on the old value.
        this.isAuthenticated = isAuthenticated;
    }

    // Monitor connection lifecycle
    private final ServiceConnection onlineMonitorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type to get the instance; setPlugin
            // gives the service a reference back to this plugin.
            onlineMonitorService = ((OnlineMonitorService.OnlineMonitorBinder) service).getService();
            onlineMonitorService.setPlugin(EmaPushPlugin.this);
            Log.i(TAG, "Connected to OnlineMonitorService: " + onlineMonitorService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the field makes the null checks in fireNotification skip refresh while the
            // service is gone.
            onlineMonitorService = null;
            Log.i(TAG, "Disconnected from OnlineMonitorService");
        }
    };

    // Passing true as the third argument to notifyListeners makes Capacitor keep the event until a
    // listener takes it, so a tick fired before the web layer subscribes is not lost.
    private void sendSystemNotificationTrigger() {
        // Create simple trigger event
        JSObject triggerEvent = new JSObject();

        // Add timestamp and trigger info
        triggerEvent.put("type", "periodic_trigger");
        // Wall-clock milliseconds at the moment the tick fires.
        triggerEvent.put("timestamp", System.currentTimeMillis());
        triggerEvent.put("interval", getConfiguredIntervalDescription());

        // Notify Angular listeners that a periodic system notification check has been triggered
        notifyListeners("systemNotificationReceived", triggerEvent, true);
    }

    // Whole minutes are truncated: 900000 gives "15min" and 150000 gives "2min", while 45000 gives
    // "45000ms"; a non-positive interval is described as the default.
    private String getConfiguredIntervalDescription() {
        long intervalMs = systemNotificationIntervalMs > 0
            ? systemNotificationIntervalMs
            : DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
        long minutes = intervalMs / 60000L;
        if (minutes < 1) return intervalMs + "ms";
        return minutes + "min";
    }

    private void initializeSystemNotificationTimer() {
        // Bound to the main looper, so ticks run on the UI thread alongside the fetch callbacks.
        systemNotificationTimer = new Handler(Looper.getMainLooper());
        systemNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                // Only fire trigger if user is still authenticated
                if (isAuthenticated && apiToken != null && !apiToken.isEmpty() && 
                    alertServerToken != null && !alertServerToken.isEmpty()) {
                    Log.i(TAG, "Sending periodic system notification trigger to Angular");
                    // The condition is read at fire time, so a logout or a cleared token ends the
                    // chain at the next tick even if no stop call removed the post.
                    sendSystemNotificationTrigger();
                    
                    // Schedule next trigger immediately after sending this one
                    systemNotificationTimer.postDelayed(this, systemNotificationIntervalMs);
                } else {
                    Log.i(TAG, "User no longer authenticated when trigger fired, stopping timer");
                    // Don't reschedule - timer stopped
                }
            }
        };
    }

    private void startSystemNotificationTimer() {
        // Does nothing until initializeSystemNotificationTimer has run. The first tick waits a
        // random delay in [0, interval): with 900000 ms that is 0 to 899999 ms. Later ticks use
        // whatever the interval is at each tick.
        if (systemNotificationTimer != null && systemNotificationRunnable != null) {
            Log.i(TAG, "Starting system notification timer with poll period: " + (systemNotificationIntervalMs / 1000) + " seconds");
            
            // Random initial delay between 0 and the poll period
            int randomInitialDelay = systemNotificationIntervalMs > 0
                ? new Random().nextInt((int) systemNotificationIntervalMs)
                : 0;
            // This log line only reports the case; the zero delay was already chosen above.
            if (systemNotificationIntervalMs <= 0) {
                Log.w(TAG, "System notification interval is non-positive (" + systemNotificationIntervalMs + " ms); using immediate first trigger.");
            }
            
            Log.i(TAG, "First trigger will fire in " + (randomInitialDelay / 1000) + " seconds");
            
            // Schedule first trigger after random initial delay.
            systemNotificationTimer.postDelayed(systemNotificationRunnable, randomInitialDelay);
        }
    }

    private void stopSystemNotificationTimer() {
        // removeCallbacks drops every pending post of the runnable, so one stop cancels the chains
        // from several start calls.
        if (systemNotificationTimer != null && systemNotificationRunnable != null) {
            Log.i(TAG, "Stopping system notification timer");
            systemNotificationTimer.removeCallbacks(systemNotificationRunnable);
        }
    }

    @PluginMethod
    public void createChannel(PluginCall call) {
        // The three channel methods hand the call to ChannelConfigurer, which is responsible for
        // resolving or rejecting it.
        notificationChannelManager.createChannel(call);
    }

    @PluginMethod
    public void deleteChannel(PluginCall call) {
        notificationChannelManager.deleteChannel(call);
    }

    @PluginMethod
    public void listChannels(PluginCall call) {
        notificationChannelManager.listChannels(call);
    }

    @PluginMethod
    public void removeAllDeliveredNotifications(PluginCall call) {
        // Cancels the notifications this app posted through the NotificationManager, whichever
        // feature posted them.
        notificationManager.cancelAll();
        call.resolve();
    }

    @PluginMethod
    public void getDeliveredNotifications(PluginCall call) {
        JSArray notifsArray = new JSArray();

        // getActiveNotifications lists only this app's notifications that are still shown.
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            JSObject notifJSON = new JSObject();

            notifJSON.put("id", notification.getId());

            Notification not = notification.getNotification();
            if (not != null) {
                // "android.title" and "android.text" are the keys behind Notification.EXTRA_TITLE
                // and EXTRA_TEXT. The data object below copies every extra, so the title and text
                // appear there as well.
                notifJSON.put("title", not.extras.getCharSequence("android.title"));
                notifJSON.put("body", not.extras.getCharSequence("android.text"));
                notifJSON.put("group", not.getGroup());
                // True only for the summary notification of a group, read from the
                // FLAG_GROUP_SUMMARY bit.
                notifJSON.put("groupSummary", (not.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

                JSObject dataObj = new JSObject();
                for (String key : not.extras.keySet()) {
                    dataObj.put(key, not.extras.get(key));
                }
                notifJSON.put("data", dataObj);
            }
            notifsArray.put(notifJSON);
        }

        JSObject ret = new JSObject();
        ret.put("notifications", notifsArray);

        call.resolve(ret);
    }

    @PluginMethod
    public void removeDeliveredNotifications(PluginCall call) {
        JSArray notificationsToRemove = call.getArray("notifications");

        // Every entry is validated before anything is cancelled, so a bad entry leaves all
        // notifications in place.
        List<Integer> ids = new ArrayList<>();

        try {
            for (Object obj : notificationsToRemove.toList()) {
                // An entry that is not an object, or has no integer "id", rejects the whole call.
                // For example, [{"id":3},{"id":"x"}] cancels nothing.
                Integer id = obj instanceof JSONObject ? JSObject.fromJSONObject((JSONObject) obj).getInteger("id") : null;
                if (id != null) {
                    ids.add(id);
                } else {
                    call.reject("Expected notifications to be a list of notification objects");
                    return;
                }
            }
        } catch (JSONException e) {
            call.reject(e.getMessage());
            return;
        }

        for (int id : ids) {
            notificationManager.cancel(id);
        }

        call.resolve();
    }

    @PluginMethod
    public void register(PluginCall call) {
        // Resolves at once; the token comes later as a "registration" or "registrationError"
        // event. The success listener is tied to the activity, while the failure listener is not.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(getActivity(), token -> sendToken(token)).addOnFailureListener(e -> sendError(e.getLocalizedMessage()));

        call.resolve();
    }

    public void fireNotification(RemoteMessage remoteMessage) {
        // Exactly one route is taken per message, chosen from its "type" data value.
        Log.i(TAG, "Push notification received");

        JSObject data = new JSObject();
        JSObject remoteMessageData = new JSObject();

        data.put("id", remoteMessage.getMessageId());

        boolean isPresenceUpdate = false;
        boolean isForceLogout = false;
        boolean isAlertUpdate = false;
        boolean isAlertDelete = false;
        boolean isAboutToAutoLogout = false;
        boolean isAutologout = false;
        String baseUrl = "";
        // Every data entry is copied into the payload. The "type" value sets at most one flag,
        // since map keys are unique, and "baseUrl" is kept for the presence report.
        for (String key : remoteMessage.getData().keySet()) {
            Object value = remoteMessage.getData().get(key);
            remoteMessageData.put(key, value);
            
            if (key.equals("type") && value instanceof String) {
                Log.i(TAG, "type: " + value);
                if (value.equals("PresenceRequest")) {
                    isPresenceUpdate = true;
                } else if (value.equals("AlertUpdate")) {
                    isAlertUpdate = true;
                } else if (value.equals("AlertDelete")) {
                    isAlertDelete = true;
                } else if (value.equals("VisitUpdate")) {

                } else if (value.equals("ForceLogout")) {
                    isForceLogout = true;
                } else if (value.equals("AboutToAutologout")) {
                    isAboutToAutoLogout = true;
                } else if (value.equals("Autologout")) {
                    isAutologout = true;
                }
            } else if (key.equals("baseUrl") && value instanceof String) {
                baseUrl = value.toString();
            }
        }

        data.put("data", remoteMessageData);

        // Notification payload, if present
        RemoteMessage.Notification not = remoteMessage.getNotification();
        // These notification fields are used only by the final forwarding branch.
        if (not != null) {
            data.put("title", not.getTitle());
            data.put("body", not.getBody());
            data.put("click_action", not.getClickAction());
            Uri link = not.getLink();
            if (link != null) {
                data.put("link", link.toString());
            }
        }

        // The branches are checked in order: presence, force logout, alert update or delete,
        // about-to-autologout, autologout, and finally forwarding. Only the last one emits the
        // message itself.
        if (isPresenceUpdate) {
            // baseUrl is the empty string when the message carries no such key.
            this.presenceManager.reportPresence(baseUrl);
            if (onlineMonitorService != null) {
                onlineMonitorService.refresh();
            }
        } else if (isForceLogout) {
            // "12345" raises forceLogout with 12345; a missing, non-numeric or negative time
            // raises nothing, but the service is refreshed either way.
            String timeStr = remoteMessageData.getString("time");
            long timestamp = -1;
            if (timeStr != null) {
                try {
                    timestamp = Long.parseLong(timeStr);
                } catch (NumberFormatException ignore) {
                    timestamp = -1;
                }
                if (timestamp >= 0) {
                    notifyForceLogout(timestamp);
                }
            }
            if (onlineMonitorService != null) {
                onlineMonitorService.refresh();
            }
        } else if (isAlertUpdate || isAlertDelete) {
            // Integer.parseInt and Long.parseLong throw NumberFormatException on null, so a
            // missing version or timestamp becomes -1 and the message is skipped. All four fields
            // are required even for a delete, which then uses only the id and timestamp. For
            // example, version "3" with timestamp "42" reaches updateAlert.
            String alertId = remoteMessageData.getString("alertId");
            String microserviceUrl = remoteMessageData.getString("baseUrl");
            String versionStr = remoteMessageData.getString("version");
            int version = -1;
            try {
                version = Integer.parseInt(versionStr);
            } catch (NumberFormatException ignore) {
                version = -1;
            }
            String timestampStr = remoteMessageData.getString("timestamp");
            long timestamp = -1;
            try {
                timestamp = Long.parseLong(timestampStr);
            } catch (NumberFormatException ignore) {
                timestamp = -1;
            }

            if (alertId != null && microserviceUrl != null && version >= 0 && timestamp >= 0) {
                if (isAlertUpdate) {
                    alertManager.updateAlert(alertId, timestamp, version, microserviceUrl);
                } else {
                    alertManager.deleteAlert(alertId, timestamp);
                }
            }
            if (onlineMonitorService != null) {
                onlineMonitorService.refresh();
            }
        } else if (isAboutToAutoLogout) {
            // The two autologout branches act only when userId is present; otherwise they only
            // log.
            String userId = remoteMessageData.getString("userId");
            Log.i(TAG, "About to autologout " + userId);
            if (userId != null) {
                autologoutManager.onAboutToLogout(userId);
            }
        } else if (isAutologout) {
            String userId = remoteMessageData.getString("userId");
            Log.i(TAG, "Autologout " + userId);
            if (userId != null) {
                autologoutManager.onAutologout(userId, false);
            }
        } else {
            // The true argument keeps the event until a listener consumes it, covering messages
            // replayed from lastMessage during load.
            notifyListeners("pushNotificationReceived", data, true);
        }
    }

    // The token is stored and announced first; then, if a user is logged in and upsBaseUrl is set,
    // a new presence report follows the token change.
    public void sendToken(String token) {
        JSObject data = new JSObject();
        data.put("value", token);

        this.fcmToken = token;

        notifyListeners("registration", data, true);

        // Update on new token in case upsBaseUrl is set
        if (this.isAuthenticated && this.presenceManager != null && this.upsBaseUrl != null && !this.upsBaseUrl.isEmpty()) {
            this.presenceManager.reportPresence(this.upsBaseUrl);
        }
    }

    // Carries the failure text from the token request in register as the error field.
    public void sendError(String error) {
        JSObject data = new JSObject();
        data.put("error", error);

        notifyListeners("registrationError", data, true);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("google.message_id")) {
            JSObject data = new JSObject();
            JSObject notificationJson = new JSObject();
            for (String key : bundle.keySet()) {
                if (key.equals("google.message_id")) {
                    notificationJson.put("id", bundle.get(key));
                } else {
                    Object value = bundle.get(key);
                    data.put(key, value != null ? value.toString() : null);
                }
            }

            notificationJson.put("data", data);
            JSObject actionJSON = new JSObject();
            actionJSON.put("actionId", "tap");
            actionJSON.put("notification", notificationJson);
            notifyListeners("pushNotificationActionPerformed", actionJSON, true);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The timer is stopped first, so no tick fires after the activity is gone.
        Log.d(TAG, "Destroying EmaPushPlugin...");
        
        // Stop system notification timer
        stopSystemNotificationTimer();
        // Bound on this activity at login; the started service keeps running.
        if (isAuthenticated) {
            getActivity().unbindService(onlineMonitorServiceConnection);
        }
    }

    @Override
    protected void handleOnResume() {
        Log.d(TAG, "App resumed - switching to foreground mode");
        setAppForegroundState(true);
        
        // Restart system notification timer if user is authenticated
        if (isAuthenticated) {
            Log.d(TAG, "Restarting system notification timer - app in foreground");
            startSystemNotificationTimer();
        }
    }

    @Override
    protected void handleOnPause() {
        // Going to the background first records the new state; the stop then removes any pending
        // tick.
        Log.d(TAG, "App paused - switching to background mode");
        setAppForegroundState(false);
        
        // Stop system notification timer when app goes to background
        if (isAuthenticated) {
            Log.d(TAG, "Stopping system notification timer - app in background");
            stopSystemNotificationTimer();
        }
    }

    @PluginMethod
    public void setNotificationStrings(PluginCall call) {
        // All five strings are required; the first missing one rejects the call before anything is
        // applied.
        String oneAlertContentTitle = call.getString("oneAlertContentTitle");
        if (oneAlertContentTitle == null) {
            Log.w(TAG, "oneAlertContentTitle: invalid input");
            call.reject("oneAlertContentTitle: invalid input");
            return;
        }
        String manyAlertsContentTitle = call.getString("manyAlertsContentTitle");
        if (manyAlertsContentTitle == null) {
            Log.w(TAG, "manyAlertsContentTitle: invalid input");
            call.reject("manyAlertsContentTitle: invalid input");
            return;
        }
        String alertContentText = call.getString("alertContentText");
        if (alertContentText == null) {
            Log.w(TAG, "alertContentText: invalid input");
            call.reject("alertContentText: invalid input");
            return;
        }
        String onlineMonitorContentTitle = call.getString("onlineMonitorContentTitle");
        if (onlineMonitorContentTitle == null) {
            Log.w(TAG, "onlineMonitorContentTitle: invalid input");
            call.reject("onlineMonitorContentTitle: invalid input");
            return;
        }
        String onlineMonitorContentText = call.getString("onlineMonitorContentText");
        if (onlineMonitorContentText == null) {
            Log.w(TAG, "onlineMonitorContentText: invalid input");
            call.reject("onlineMonitorContentText: invalid input");
            return;
        }

        // The online-monitor strings go to a static setter on the service class, so they apply
        // even while no service is bound.
        alertManager.setStrings(oneAlertContentTitle, manyAlertsContentTitle, alertContentText);

        // Update online monitor service content strings
        OnlineMonitorService.setContentStrings(onlineMonitorContentTitle, onlineMonitorContentText);

        Log.i(TAG, "Updated notification strings: " + oneAlertContentTitle);

        call.resolve();
    }

    @PluginMethod
    public void setServerUrls(PluginCall call) {
        // A key missing from the call stores null, which counts as unset; sending only one URL
        // clears the other.
        this.asBaseUrl = call.getString("asBaseUrl");
        this.upsBaseUrl = call.getString("upsBaseUrl");

        call.resolve();
    }

    @PluginMethod
    public void setAuthenticationData(PluginCall call) {
        // A missing isAuthenticated counts as a logout. On logout the other fields are ignored and
        // replaced by empty strings; a login needs a userId and both tokens non-empty.
        boolean isAuthenticated = Boolean.TRUE.equals(call.getBoolean("isAuthenticated"));
        String userId = isAuthenticated ? call.getString("userId") : "";
        String apiToken = isAuthenticated ? call.getString("apiToken") : "";
        String alertServerToken = isAuthenticated ? call.getString("alertServerToken") : "";
        if (isAuthenticated && (userId == null || userId.isEmpty() || apiToken == null || apiToken.isEmpty()
                || alertServerToken == null || alertServerToken.isEmpty())) {
            call.reject("Conflicting data provided");
            return;
        }
        setAuthenticationData(isAuthenticated, userId, apiToken, alertServerToken);

        call.resolve();
    }

    @PluginMethod
    public void setAuthenticationExpirationTime(PluginCall call) {
        // All fields go to AutologoutManager unchanged, including any null strings.
        long expirationTime = call.getLong("expirationTime");
        String userId = call.getString("userId");
        String autologoutTitle = call.getString("autologoutTitle");
        String aboutToAutologoutMessage = call.getString("aboutToAutologoutMessage");
        String autologoutMessage = call.getString("autologoutMessage");
        String autologoutTimeoutMessage = call.getString("autologoutTimeoutMessage");
        Log.i(TAG, "setAuthenticationExpirationTime " + expirationTime + ", userId " + userId);
        autologoutManager.setAuthExpiration(userId, expirationTime, autologoutTitle, aboutToAutologoutMessage, autologoutMessage, autologoutTimeoutMessage);

        call.resolve();
    }

    @PluginMethod
    public void resetAuthenticationExpirationTime(PluginCall call) {
        Log.i(TAG, "resetAuthenticationExpirationTime");
        autologoutManager.reset();

        call.resolve();
    }

    @PluginMethod
    public void setAlertTypeProperties(PluginCall call) {
        // Types whose entry lacks an object, a priority or a sound are skipped, so
        // {"fire":{"priority":2,"sound":"siren"},"x":{}} sets one type. A parsing exception
        // resolves the call without calling setTypeProperties.
        Map<String, Pair<Integer, String>> properties = new HashMap<>();
        try {
            JSObject ionicProperties = call.getObject("properties");
            for (Iterator<String> iter = ionicProperties.keys(); iter.hasNext();) {
                String type = iter.next();
                JSObject typeProperties = ionicProperties.getJSObject(type);
                if (typeProperties == null) {
                    continue;
                }
                Integer priority = typeProperties.getInteger("priority");
                if (priority == null) {
                    continue;
                }
                String sound = typeProperties.getString("sound");
                if (sound == null) {
                    continue;
                }
                Log.i(TAG, type + ": " + priority + " " + sound);
                properties.put(type, new Pair<>(priority, sound));
            }
        } catch (Exception e) {
            Log.w(TAG, "setAlertTypeProperties: parsing failed");
            call.resolve();
            return;
        }
        alertManager.setTypeProperties(properties);
        Log.i(TAG, "Updated properties of " + properties.size() + " alert types");

        call.resolve();
    }

    @PluginMethod
    public void setAlertSoundProperties(PluginCall call) {
        // Passed straight through, with no range check here.
        int periodSeconds = call.getInt("periodSeconds");
        alertManager.setPeriodSeconds(periodSeconds);

        call.resolve();
    }

    @PluginMethod
    public void setAlertMinimumVolume(PluginCall call) {
        // A missing or non-integer value resolves without changing the volume; no range check is
        // done here.
        Integer minimumVolumePercentage = call.getInt("volumePercentage");
        if (minimumVolumePercentage == null) {
            Log.w(TAG, "setAlertMinimumVolume: invalid input");
            call.resolve();
            return;
        }
        alertManager.setMinimumVolume(minimumVolumePercentage);

        call.resolve();
    }

    @PluginMethod
    public void setMutedOnStartedAlert(PluginCall call) {
        // A missing value resolves without calling the alert manager, so the call succeeds
        // silently.
        Boolean mutedOnStartedAlert = call.getBoolean("mutedOnStartedAlert");
        if (mutedOnStartedAlert == null) {
            Log.w(TAG, "mutedOnStartedAlert: invalid input");
            call.resolve();
            return;
        }
        alertManager.setMutedOnStarted(mutedOnStartedAlert);

        call.resolve();
    }

    @PluginMethod
    public void ping(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void updateAlertState(PluginCall call) {
        String alertId = call.getString("alertId");
        String newStateStr = call.getString("newState");
        AlertState newState = null;
        // valueOf throws for a null name and for a name that is not a constant, case included;
        // both are caught and lead to the rejection below. alertId is not checked.
        try {
            newState = AlertState.valueOf(newStateStr);
        } catch (Exception ignore) {
            newState = null;
        }
        if (newState == null) {
            call.reject("Illegal state: " + newStateStr);
            return;
        }
        Log.i(TAG, "Alert " + alertId + " --> " + newStateStr + " requested");

        alertManager.setAlertState(alertId, newState);

        call.resolve();
    }

    @PluginMethod
    public void getAlerts(PluginCall call) {
        // Delay the alert fetch by one second
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Log.i(TAG, "Delaying alert fetch");
            alertManager.delayFetch();
            if (call != null) {
                call.resolve();
            }
        }, DELAY_ALERT_FETCH_SEC * 1000L);
    }

    @PluginMethod
    public void setPhoneNumber(PluginCall call) {
        // Stored as given, null included when the key is missing.
        this.phoneNumber = call.getString("phoneNumber");
        call.resolve();
    }

    @PluginMethod
    public void setUserGroupsToken(PluginCall call) {
        // Stored as given, null included when the key is missing.
        this.userGroupsToken = call.getString("userGroupsToken");
        Log.i(TAG, "userGroupsToken updated");
        call.resolve();
    }

    @PluginMethod
    public void dismissAutologoutNotification(PluginCall call) {
        Log.i(TAG, "dismissAutologoutNotification");
        // Resolves after asking AutologoutManager to cancel its notification.
        autologoutManager.cancelAutologoutNotification();
        call.resolve();
    }

    @PluginMethod
    public void hasPhoneStateAccess(PluginCall call) {
        // Reports only whether READ_PHONE_STATE is granted.
        boolean hasAccess = ActivityCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        JSObject result = new JSObject();
        result.put("hasAccess", hasAccess);
        call.resolve(result);
    }

    @PluginMethod
    public void requestPhoneStateAccess(PluginCall call) {
        // Resolves before the user answers the dialog; hasPhoneStateAccess gives the outcome
        // afterwards.
        this.requestPhoneStateAccess();
        call.resolve();
    }

    @PluginMethod
    public void ignoresBatteryOptimisation(PluginCall call) {
        // Reports whether the app is already exempt from battery optimisation.
        boolean willIgnore = powerController.isIgnoringBatteryOptimisation();
        JSObject result = new JSObject();
        result.put("willIgnore", willIgnore);
        call.resolve(result);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimisation(PluginCall call) {
        // Resolves right after asking PowerController, without waiting for the user's choice.
        powerController.requestIgnoreBatteryOptimisation();
        call.resolve();
    }

    @PluginMethod
    public void checkBootStatus(PluginCall call) {
        // The bootDetected flag comes from BootReceiver, read with the activity as context.
        boolean bootDetected = BootReceiver.isBootDetected(getActivity());
        JSObject result = new JSObject();
        result.put("bootDetected", bootDetected);
        call.resolve(result);
    }
    
    public boolean isAppInForeground() {
        // Kept up to date by setAppForegroundState, from resume and pause.
        return isAppInForeground;
    }
    
    // Package-private accessors
    AlertManager getAlertManager() {
        return alertManager;
    }
    
    PresenceReporter getPresenceManager() {
        return presenceManager;
    }
    
    /**
     * Updates the app's foreground state for notification control.
     * When the app returns to foreground, sends any pending batched alert notifications.
     */
    public void setAppForegroundState(boolean inForeground) {
        // Only a background-to-foreground change sends pending alerts and calls onForeground; a
        // repeated true leaves them untouched.
        boolean wasInForeground = this.isAppInForeground;
        this.isAppInForeground = inForeground;
        
        // When app returns to foreground, send any pending batched alert notifications
        if (inForeground && !wasInForeground) {
            if (pendingAlertData != null) {
                Log.d(TAG, "App returned to foreground - sending batched alert notification");
                notifyAlerts(pendingAlertData);
                pendingAlertData = null; // Clear the pending data
            }
            
            // When app is in foreground, trigger alert sync
            if (alertManager != null) {
                alertManager.onForeground();
            }
        }
    }
    
    /**
     * Sets pending alert data to be sent when app returns to foreground.
     */
    public void setPendingAlertData(JSObject alertData) {
        // Replaces any batch that is already waiting.
        this.pendingAlertData = alertData;
    }
    
    public void notifyAlerts(JSObject data) {
        // Without the retain flag, Capacitor drops this event when no listener is registered, so
        // alerts that are still pending should go through setPendingAlertData instead.
        notifyListeners("alertListUpdated", data);
    }
    
    // Models battery optimisation as a permission under the "battery" alias, using PowerController
    // for both its state and its request.
    final class BatteryPermission extends PluginPermission.ImplicitPermission {
        public BatteryPermission(String alias) {
            super(alias);
        }
    
        @Override
        protected void requestPermission(PluginCall call) {
            // Resolves right after raising the request, with an empty object and without waiting
            // for the user.
            powerController.requestIgnoreBatteryOptimisation();
            call.resolve(new JSObject());
        }
    
        @Override
        public PermissionState getPermissionState() {
            // Exempt gives GRANTED. Otherwise the state is PROMPT if the app holds
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, which is needed to ask for the exemption, and
            // DENIED if it does not.
            if (powerController.isIgnoringBatteryOptimisation()) {
                return PermissionState.GRANTED;
            } else {
                // Checking whether we can ask
                return ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED ? PermissionState.PROMPT : PermissionState.DENIED;
            }
        }
    }

    public void notifyPresenceUpdate(JSObject data) {
        notifyListeners("presenceReportUpdated", data);
    }

    public void notifyOnlineStatus(OnlineState status) {
        JSObject result = new JSObject();
        // Both cases put the same value; a status matching neither leaves the object empty, and
        // the event is sent anyway.
        switch (status) {
            case ONLINE:
                result.put("onlineState", status);
                break;
            case OFFLINE:
                result.put("onlineState", status);
                break;
        }

        this.notifyListeners("onlineStatusUpdated", result);
    }

    public void notifyForceLogout(long time) {
        // Carries the time value parsed in fireNotification; the web layer handles the logout
        // itself.
        JSObject data = new JSObject();
        data.put("time", time);
        notifyListeners("forceLogout", data);
    }
    
    public void notifyAutologout() {
        // Stop online monitor service
        setAuthenticationData(false, "", "", "");
        // Let Angular do the rest
        notifyListeners("autologout", new JSObject());
    }

    @PluginMethod
    public void showReminderNotification(PluginCall call) {
        // Only channel and id are required; the icon, colour, title and text fields may be null
        // and are passed on as they are.
        String channel = call.getString("channel");
        String icon = call.getString("smallIcon");
        String colorStr = call.getString("iconColor");
        String title = call.getString("title");
        String body = call.getString("body");
        String bigText = call.getString("bigText");
        Integer id = call.getInt("id");

        if (channel == null) {
            call.reject("Field 'channel' cannot be null", new NullPointerException());
            return;
        }
        if (id == null) {
            call.reject("Field 'id' must be an integer", new NumberFormatException());
            return;
        }

        reminderManager.showNotification(getActivity(), channel, icon, colorStr, title, body, bigText, id);
        call.resolve();
    }

    @PluginMethod
    public void cancelReminderNotification(PluginCall call) {
        // A missing or non-integer id rejects the call; otherwise the reminder with that id is
        // cancelled.
        Integer id = call.getInt("id");
        if (id == null) {
            call.reject("Field 'id' must be an integer", new NumberFormatException());
            return;
        }
        reminderManager.cancelNotification(id);
        call.resolve();
    }

    @PluginMethod
    public void getNeededPermissions(PluginCall call) {
        // Lists the aliases still worth asking for, those in PROMPT or PROMPT_WITH_RATIONALE
        // state; GRANTED and DENIED ones are left out.
        call.resolve(new JSObject().put(
            "neededPermissions",
            JSArray.from(
                permissions
                    .entrySet()
                    .stream()
                    .filter(aliasToPermission -> {
                        PermissionState status = aliasToPermission.getValue().getPermissionState();
                        return PermissionState.PROMPT_WITH_RATIONALE.equals(status) || PermissionState.PROMPT.equals(status);
                    })
                    .map(Map.Entry::getKey)
                    .toArray(String[]::new)
            )
        ));
    }

    @PluginMethod
    public void getPermissionStates(PluginCall call) {
        // Covers the aliases declared in the annotation, each mapped to its state's enum name,
        // such as "GRANTED".
        JSObject result = new JSObject();
        this
            .getPermissionStates()
            .entrySet()
            .forEach(entry -> result.put(entry.getKey(), entry.getValue().name()));
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // An alias that is missing from the map, or absent from the call, is rejected; otherwise
        // the permission object resolves the call itself.
        PluginPermission permission = permissions.get(getPermissionAlias(call));
        if (permission == null) {
            call.reject("Not a valid permission");
            return;
        }
        permission.handleCall(call);
    }
}
