package net.melbetro.plugin.emapush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Creates, deletes and lists notification channels. A channel is described by the keys id, name,
 * importance, visibility, sound (a sound of the app's res/raw), vibration, lights and lightColor.
 */
public class ChannelConfigurer {
    private final Context context;
    private final NotificationManager notificationManager;

    public ChannelConfigurer(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    public void createChannel(PluginCall call) {
        JSObject channel = call.getData();
        if (channel.getString("id") == null || channel.getString("name") == null) {
            call.reject("Channel id and name are required");
            return;
        }
        createChannel(channel);
        call.resolve();
    }

    /**
     * An empty or missing sound leaves the channel's default sound.
     */
    public void createChannel(JSObject channel) {
        NotificationChannel notificationChannel = new NotificationChannel(
                channel.getString("id"),
                channel.getString("name"),
                channel.getInteger("importance", NotificationManager.IMPORTANCE_DEFAULT));
        notificationChannel.setLockscreenVisibility(channel.getInteger("visibility", 0));
        notificationChannel.enableVibration(channel.getBoolean("vibration", false));
        notificationChannel.enableLights(channel.getBoolean("lights", false));
        String lightColor = channel.getString("lightColor");
        if (lightColor != null) {
            notificationChannel.setLightColor(Color.parseColor(lightColor));
        }
        String sound = channel.getString("sound");
        if (sound != null && !sound.isEmpty()) {
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(soundUri, audioAttributes);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void deleteChannel(PluginCall call) {
        String id = call.getString("id");
        if (id == null) {
            call.reject("Channel id is required");
            return;
        }
        notificationManager.deleteNotificationChannel(id);
        call.resolve();
    }

    public void listChannels(PluginCall call) {
        JSArray channels = new JSArray();
        for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
            JSObject channel = new JSObject();
            channel.put("id", notificationChannel.getId());
            channel.put("name", notificationChannel.getName());
            channel.put("importance", notificationChannel.getImportance());
            channel.put("visibility", notificationChannel.getLockscreenVisibility());
            channel.put("sound", notificationChannel.getSound() != null ? notificationChannel.getSound().toString() : null);
            channel.put("vibration", notificationChannel.shouldVibrate());
            channel.put("lights", notificationChannel.shouldShowLights());
            channel.put("lightColor", String.format("#%06X", 0xFFFFFF & notificationChannel.getLightColor()));
            channels.put(channel);
        }
        JSObject result = new JSObject();
        result.put("channels", channels);
        call.resolve(result);
    }
}
