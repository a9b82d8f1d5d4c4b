/*
 * Tracks one user's authentication expiry as a three-state machine with the states Unarmed, Armed
 * and AboutToLogout. It reports each accepted change to the server with an HTTP PUT and posts
 * local notifications. setAuthExpiration arms it with a future expiry and the texts to show.
 * onAboutToLogout and onAutologout are then driven by outside events that carry a user id, and
 * they do nothing unless that id matches and the manager is armed. reset and onAutologout return
 * it to Unarmed, and onAutologout also tells the plugin. Each notification kind has its own
 * channel tag and id counter, and a non-null builder field marks that kind as currently shown.
 */
package net.melbetro.plugin.emapush;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutologoutManager {
    /**
     * The plugin supplies the base URL, FCM token and API token that each report reads, and it
     * receives notifyAutologout.
     */
    EmaPushPlugin plugin;
    Context context;
    /**
     * One Volley queue is created per manager and reused for every state report, and replies reach
     * only logResponse and logError.
     */
    RequestQueue requestQueue;

    /**
     * All three come from the same context, and each is used only with its own kind's tag and id.
     */
    private final NotificationManagerCompat aboutToLogoutManager;
    private final NotificationManagerCompat autologoutManager;
    private final NotificationManagerCompat timeoutManager;

    /**
     * Stays empty until the first future expiry is accepted, and events that carry any other user
     * id are ignored.
     */
    private String userId = "";
    /**
     * Holds milliseconds since the epoch, as compared with System.currentTimeMillis, and 0 means
     * none. Because reset stores 0, the same expiry as before is accepted again afterwards.
     */
    private long authExpiryTime = 0;
    private String title = "Autologout";
    private String aboutToLogoutMessage = "About to autologout";
    private String autologoutMessage = "Autologout perfomed";
    private String timeoutMessage = "Autologout timeout perfomed";
    /**
     * Sent by its toString name in every report, so it must be set before sendAutologoutState
     * runs.
     */
    private AutologoutState state = AutologoutState.Unarmed;
    /**
     * Non-null while this kind counts as shown, and each cancel path checks it before clearing it.
     */
    private NotificationCompat.Builder aboutToLogoutNotification = null;
    /**
     * Each id starts at -1 and is raised before every post, so the first notification uses id 0.
     * Each kind posts with its channel id as tag, so equal ids of two kinds don't replace each other.
     */
    private int aboutToLogoutNotificationId = -1;
    private NotificationCompat.Builder autologoutNotification = null;
    private int autologoutNotificationId = -1;
    private NotificationCompat.Builder timeoutNotification = null;
    private int timeoutNotificationId = -1;

    public AutologoutManager(EmaPushPlugin plugin, Context context, ChannelConfigurer channelConfigurer) {
        this.plugin = plugin;
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);

        // Each channel id is reused as the Builder channel and as the notify and cancel tag, so
        // these strings must stay in step. All three channels use high importance and public
        // visibility, and only the timeout channel has vibration off.
        JSObject aboutToLogoutChannel = new JSObject();
        aboutToLogoutChannel.put("id", "ema-about-to-autologout");
        aboutToLogoutChannel.put("name", "About to autologout");
        aboutToLogoutChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        aboutToLogoutChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        aboutToLogoutChannel.put("sound", "");
        aboutToLogoutChannel.put("vibration", true);
        aboutToLogoutChannel.put("lights", false);
        aboutToLogoutChannel.put("lightColor", (String) null);
        channelConfigurer.createChannel(aboutToLogoutChannel);
        this.aboutToLogoutManager = NotificationManagerCompat.from(context);

        JSObject autologoutChannel = new JSObject();
        autologoutChannel.put("id", "ema-autologout");
        autologoutChannel.put("name", "Autologout");
        autologoutChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        autologoutChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        autologoutChannel.put("sound", "");
        autologoutChannel.put("vibration", true);
        autologoutChannel.put("lights", false);
        autologoutChannel.put("lightColor", (String) null);
        channelConfigurer.createChannel(autologoutChannel);
        this.autologoutManager = NotificationManagerCompat.from(context);

        JSObject timeoutChannel = new JSObject();
        timeoutChannel.put("id", "ema-autologout-timeout");
        timeoutChannel.put("name", "Autologout Timeout");
        timeoutChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        timeoutChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        timeoutChannel.put("sound", "");
        timeoutChannel.put("vibration", false);
        timeoutChannel.put("lights", false);
        timeoutChannel.put("lightColor", (String) null);
        channelConfigurer.createChannel(timeoutChannel);
        this.timeoutManager = NotificationManagerCompat.from(context);
    }

    // Sends the autologout state to the UPS
    private void sendAutologoutState() {
        // The path uses the user id stored when arming, not the id of the event that triggered the
        // report.
        String url = plugin.upsBaseUrl + "/api/present-users/" + this.userId + "/autologout";
        Log.i("AutologoutManager", "Sending autologout state update of user " + this.userId + " to " + plugin.upsBaseUrl + ": "
                + this.state + ", " + this.authExpiryTime);

        // The body captures state and expiry at call time, so callers change them first and report
        // after.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("fcmToken", plugin.fcmToken);
            jsonBody.put("authExpirationTime", this.authExpiryTime);
            jsonBody.put("clientAutologoutState", this.state.toString());
            jsonBody.put("platform", "android");
        } catch (JSONException e) {
            Log.w("AutologoutManager", "Error building autologout state update body - cancelling");
            return;
        }

        // Copied now: Volley builds the headers later, after an autologout has cleared the token.
        final String apiToken = plugin.apiToken;

        // The PUT is queued and runs asynchronously, and its result is only logged with no retry.
        // A failed report therefore leaves the server with the previous state.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(
                Request.Method.PUT,
                url,
                jsonBody,
                AutologoutManager::logResponse,
                AutologoutManager::logError
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + apiToken);
                return params;
            }
        };

        requestQueue.add(jsonObjReq);
    }

    private void showAboutToLogoutNotification() {
        // A previous warning is removed before a new one with a raised id is built, so at most one
        // warning of this kind is tracked.
        if (aboutToLogoutNotification != null) {
            aboutToLogoutManager.cancel("ema-about-to-autologout", aboutToLogoutNotificationId);
            aboutToLogoutNotification = null;
        }
        aboutToLogoutNotificationId += 1;

        String contentTitle = this.title;
        String contentText = this.aboutToLogoutMessage;

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        // Request code 0 with the same launch intent makes all three kinds share one
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it on each call. FLAG_IMMUTABLE gives
        // the mutability flag that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps the warning from being swiped away, so it stays until a cancel path
        // removes it. BigTextStyle lets a long message expand.
        aboutToLogoutNotification = new NotificationCompat.Builder(context, "ema-about-to-autologout")
                .setSmallIcon(R.drawable.ic_stat_access_alarm)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(contentText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The builder is stored and the id raised before this check. Without the
        // POST_NOTIFICATIONS permission nothing appears, yet the kind still counts as shown.
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        aboutToLogoutManager.notify("ema-about-to-autologout", aboutToLogoutNotificationId, aboutToLogoutNotification.build());
    }

    private void cancelAboutToLogoutNotification() {
        if (aboutToLogoutNotification != null) {
            aboutToLogoutManager.cancel("ema-about-to-autologout", aboutToLogoutNotificationId);
            aboutToLogoutNotification = null;
        }
    }

    private void showAutologoutNotification() {
        if (autologoutNotification != null) {
            autologoutManager.cancel("ema-autologout", autologoutNotificationId);
            autologoutNotification = null;
        }
        autologoutNotificationId += 1;

        String contentTitle = this.title;
        String contentText = this.autologoutMessage;

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Unlike the warning, this notice is not ongoing, so it can be dismissed and it
        // auto-cancels when tapped.
        autologoutNotification = new NotificationCompat.Builder(context, "ema-autologout")
                .setSmallIcon(R.drawable.ic_stat_access_alarm)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        autologoutManager.notify("ema-autologout", autologoutNotificationId, autologoutNotification.build());
    }

    /**
     * Follows the same steps as showAutologoutNotification, but on the timeout channel with the
     * timeout text.
     */
    private void showTimeoutNotification() {
        if (timeoutNotification != null) {
            timeoutManager.cancel("ema-autologout-timeout", timeoutNotificationId);
            timeoutNotification = null;
        }
        timeoutNotificationId += 1;

        String contentTitle = this.title;
        String contentText = this.timeoutMessage;

        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        timeoutNotification = new NotificationCompat.Builder(context, "ema-autologout-timeout")
                .setSmallIcon(R.drawable.ic_stat_access_alarm)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        timeoutManager.notify("ema-autologout-timeout", timeoutNotificationId, timeoutNotification.build());
    }

    public void setAuthExpiration(String userId, long authExpiryTime, String title, String aboutToLogoutMessage,
                                  String autologoutMessage, String timeoutMessage) {
        // A different user id is only logged here. If the new expiry is in the future, the manager
        // then switches to that user.
        if (!this.userId.equals(userId)) {
            Log.w("AutologoutManager", "Authentication expiration time is for a different user: " + userId);
        }
        // A repeat of the stored expiry returns before anything changes, including the user, the
        // texts and any shown warning. For example, a stored 1,700,000 and a new 1,700,000 send no
        // report.
        if (this.authExpiryTime == authExpiryTime) {
            Log.i("AutologoutManager", "Authentication expiration time is the same: " + authExpiryTime + ", ignoring.");
            return;
        }

        // Any new expiry leaves AboutToLogout, so its warning goes.
        cancelAboutToLogoutNotification();
        // Example with now at 1,000,000 ms: an expiry of 900,000 disarms with expiry 0 and keeps
        // the old user and texts. An expiry of 1,600,000 arms with all the new values and sends
        // one report; only this arming branch reports.
        if (authExpiryTime < System.currentTimeMillis()) {
            Log.i("AutologoutManager", "Authentication expiration time is in the past: " + authExpiryTime);
            this.authExpiryTime = 0;
            this.state = AutologoutState.Unarmed;
        } else {
            this.userId = userId;
            this.authExpiryTime = authExpiryTime;
            this.state = AutologoutState.Armed;
            this.title = title;
            this.aboutToLogoutMessage = aboutToLogoutMessage;
            this.autologoutMessage = autologoutMessage;
            this.timeoutMessage = timeoutMessage;
            this.sendAutologoutState();
        }
    }

    public void cancelAutologoutNotification() {
        // Removes only the non-timeout autologout notice and leaves the timeout notice in place.
        if (autologoutNotification != null) {
            autologoutManager.cancel("ema-autologout", autologoutNotificationId);
            autologoutNotification = null;
        }
    }

    public void reset() {
        // State and expiry are cleared before the report, so the server receives Unarmed with
        // expiry 0.
        this.authExpiryTime = 0;
        this.state = AutologoutState.Unarmed;
        this.sendAutologoutState();
        cancelAboutToLogoutNotification();
    }

    public void onAboutToLogout(String userId) {
        // Only an armed manager for the same user warns. A second warning while already in
        // AboutToLogout is dropped, so the ongoing notice is not posted again.
        if (!userId.equals(this.userId) || state == AutologoutState.Unarmed || state == AutologoutState.AboutToLogout) {
            return;
        }
        showAboutToLogoutNotification();
        // The state must change before sendAutologoutState, which reads it for the body.
        state = AutologoutState.AboutToLogout;
        sendAutologoutState();
    }

    public void onAutologout(String userId, boolean isTimeout) {
        // Accepted from either Armed or AboutToLogout. reset reports Unarmed and removes the
        // warning before the final notice is posted, and the plugin is told last.
        if (!userId.equals(this.userId) || state == AutologoutState.Unarmed) {
            return;
        }
        this.reset();
        if (isTimeout) {
            showTimeoutNotification();
        } else {
            showAutologoutNotification();
        }
        this.plugin.notifyAutologout();
    }

    private static void logResponse(JSONObject response) {
        try {
            // toString(4) indents by four spaces and can throw JSONException, which is only
            // printed.
            Log.i("AutologoutManager", "Response to autologout state update:\n" + response.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void logError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        // Volley leaves networkResponse null when no HTTP response came back, and that case is
        // logged as status 0.
        int statusCode = networkResponse != null ? networkResponse.statusCode : 0;
        Log.i("AutologoutManager", "Error: " + error.getMessage() + " " + statusCode);
    }
}
