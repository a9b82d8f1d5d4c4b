package net.melbetro.plugin.emapush;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds the logged-in user's alerts. Each is fetched from the alert microservice that its push
 * names; the list goes to JS, one notification shows while any alert is held, and the alarm sound
 * of the highest-priority type among them repeats until none is left to sound.
 */
public class AlertManager {
    private static final String TAG = "AlertManager";
    private static final String CHANNEL_ID = "ema-alerts";
    private static final int NOTIFICATION_ID = 2000;

    private final EmaPushPlugin plugin;
    private final Context context;
    private final RequestQueue requestQueue;
    private final NotificationManagerCompat notificationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Held alerts by id, each with the version, push timestamp and microservice URL it came with. */
    private final Map<String, Alert> alerts = new LinkedHashMap<>();
    private boolean isAuthenticated = false;
    private Map<String, Pair<Integer, String>> typeProperties = new HashMap<>();
    private int periodSeconds = 60;
    private int minimumVolumePercentage = 0;
    private boolean mutedOnStarted = false;
    private String oneAlertTitle = "%d alert";
    private String manyAlertsTitle = "%d alerts";
    private String alertText = "";
    private MediaPlayer player = null;
    private Runnable soundRepeater = null;

    private static final class Alert {
        final JSONObject data;
        final int version;
        final long timestamp;
        final String baseUrl;

        Alert(JSONObject data, int version, long timestamp, String baseUrl) {
            this.data = data;
            this.version = version;
            this.timestamp = timestamp;
            this.baseUrl = baseUrl;
        }
    }

    public AlertManager(EmaPushPlugin plugin, Context context, ChannelConfigurer channelConfigurer) {
        this.plugin = plugin;
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);

        // The channel itself is silent: the alarm sound is played here.
        JSObject alertChannel = new JSObject();
        alertChannel.put("id", CHANNEL_ID);
        alertChannel.put("name", "Alerts");
        alertChannel.put("importance", NotificationManagerCompat.IMPORTANCE_HIGH);
        alertChannel.put("visibility", NotificationCompat.VISIBILITY_PUBLIC);
        alertChannel.put("vibration", true);
        channelConfigurer.createChannel(alertChannel);
        this.notificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * A logout drops every alert, with the notification and the sound.
     */
    public synchronized void setAuthentication(boolean isAuthenticated, String userId) {
        this.isAuthenticated = isAuthenticated;
        if (!isAuthenticated && !alerts.isEmpty()) {
            alerts.clear();
            onAlertsChanged();
        }
    }

    /** Alert type to its priority (the highest number sounds) and res/raw sound name. */
    public synchronized void setTypeProperties(Map<String, Pair<Integer, String>> typeProperties) {
        this.typeProperties = typeProperties;
        updateSound();
    }

    public synchronized void setPeriodSeconds(int periodSeconds) {
        this.periodSeconds = periodSeconds;
        updateSound();
    }

    public synchronized void setMinimumVolume(int minimumVolumePercentage) {
        this.minimumVolumePercentage = minimumVolumePercentage;
    }

    public synchronized void setMutedOnStarted(boolean mutedOnStarted) {
        this.mutedOnStarted = mutedOnStarted;
        updateSound();
    }

    /** The titles may hold "%d" for the number of alerts. */
    public synchronized void setStrings(String oneAlertTitle, String manyAlertsTitle, String alertText) {
        this.oneAlertTitle = oneAlertTitle;
        this.manyAlertsTitle = manyAlertsTitle;
        this.alertText = alertText;
        updateNotification();
    }

    /**
     * Fetches the alert unless the one held already has this version or a newer one.
     */
    public synchronized void updateAlert(String alertId, long timestamp, int version, String baseUrl) {
        Alert held = alerts.get(alertId);
        if (held != null && held.version >= version) {
            Log.i(TAG, "Alert " + alertId + " version " + version + " is not newer than " + held.version);
            return;
        }
        fetch(alertId, timestamp, baseUrl);
    }

    /**
     * Drops the alert unless the one held came with a newer push.
     */
    public synchronized void deleteAlert(String alertId, long timestamp) {
        Alert held = alerts.get(alertId);
        if (held == null || held.timestamp > timestamp) {
            return;
        }
        alerts.remove(alertId);
        onAlertsChanged();
    }

    public synchronized void setAlertState(String alertId, AlertState state) {
        Alert held = alerts.get(alertId);
        if (held == null) {
            Log.w(TAG, "Unknown alert " + alertId);
            return;
        }
        try {
            held.data.put("state", state.name());
        } catch (Exception e) {
            return;
        }
        onAlertsChanged();
    }

    /**
     * Fetches every held alert again; with none held, reports the empty list.
     */
    public synchronized void delayFetch() {
        if (alerts.isEmpty()) {
            reportAlerts();
        }
        for (Map.Entry<String, Alert> entry : alerts.entrySet()) {
            fetch(entry.getKey(), entry.getValue().timestamp, entry.getValue().baseUrl);
        }
    }

    public void onForeground() {
        delayFetch();
    }

    private void fetch(String alertId, long timestamp, String baseUrl) {
        String url = baseUrl + "/api/alerts/" + alertId;
        final String alertServerToken = plugin.alertServerToken;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> onFetched(alertId, timestamp, baseUrl, response),
                error -> Log.w(TAG, "Fetching alert " + alertId + " failed: " + error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-alertsrv-authtoken", alertServerToken);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    private synchronized void onFetched(String alertId, long timestamp, String baseUrl, JSONObject response) {
        Alert held = alerts.get(alertId);
        int version = response.optInt("version", 0);
        if (!isAuthenticated || (held != null && held.version > version)) {
            return;
        }
        alerts.put(alertId, new Alert(response, version, timestamp, baseUrl));
        onAlertsChanged();
    }

    private void onAlertsChanged() {
        reportAlerts();
        updateNotification();
        updateSound();
    }

    /** In the background the list is held by the plug-in and sent on resume. */
    private void reportAlerts() {
        JSArray list = new JSArray();
        for (Alert alert : alerts.values()) {
            list.put(alert.data);
        }
        JSObject data = new JSObject();
        data.put("alerts", list);
        if (plugin.isAppInForeground()) {
            plugin.notifyAlerts(data);
        } else {
            plugin.setPendingAlertData(data);
        }
    }

    private void updateNotification() {
        if (alerts.isEmpty()) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }
        String title = (alerts.size() == 1 ? oneAlertTitle : manyAlertsTitle).replace("%d", String.valueOf(alerts.size()));
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_access_alarm)
                .setContentTitle(title)
                .setContentText(alertText)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pendingIntent);
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * The sound of the highest-priority type among the alerts that sound; a Started alert is
     * silent when mutedOnStarted is on. Null when none sounds.
     */
    private Uri chooseSound() {
        Pair<Integer, String> chosen = null;
        boolean anySounds = false;
        for (Alert alert : alerts.values()) {
            if (mutedOnStarted && AlertState.Started.name().equals(alert.data.optString("state"))) {
                continue;
            }
            anySounds = true;
            Pair<Integer, String> properties = typeProperties.get(alert.data.optString("type"));
            if (properties != null && (chosen == null || properties.first > chosen.first)) {
                chosen = properties;
            }
        }
        if (!anySounds) {
            return null;
        }
        if (chosen == null || chosen.second.isEmpty()) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        }
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + chosen.second);
    }

    /** Starts the chosen sound again now and every periodSeconds, or stops it. */
    private void updateSound() {
        if (soundRepeater != null) {
            handler.removeCallbacks(soundRepeater);
            soundRepeater = null;
        }
        stopPlayer();
        Uri sound = chooseSound();
        if (sound == null) {
            return;
        }
        soundRepeater = new Runnable() {
            @Override
            public void run() {
                play(sound);
                handler.postDelayed(this, periodSeconds * 1000L);
            }
        };
        handler.post(soundRepeater);
    }

    private synchronized void play(Uri sound) {
        stopPlayer();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int minimumVolume = (int) Math.ceil(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * minimumVolumePercentage / 100.0);
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) < minimumVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, minimumVolume, 0);
        }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(context, sound);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.w(TAG, "Playing " + sound + " failed: " + e);
            stopPlayer();
        }
    }

    private void stopPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
