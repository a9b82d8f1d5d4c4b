package net.melbetro.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.melbetro.plugin.emapush.MessagingService;
import net.melbetro.plugin.emapush.OnlineMonitorService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The example host app under Robolectric: Capacitor's BridgeActivity with the plug-ins of
 * capacitor.plugins.json, Firebase from the app's own options, and the parts that Android, the
 * web page's JavaScript and Firebase play, each through its real entry point.
 */
public final class ExampleHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<BridgeActivity> controller;
    public final Bridge bridge;
    /** Every message that the web view got from the bridge, in order. */
    public final List<JSONObject> received = new ArrayList<>();
    private final ShadowWebView webView;
    private final MessageHandler messageHandler;
    private final Looper pluginLooper;
    private final Map<String, String> listeners = new HashMap<>();
    private final MessagingService messagingService = Robolectric.setupService(MessagingService.class);
    private ServiceController<OnlineMonitorService> monitor;
    private boolean monitorCreated;
    private String lastScript;
    private int callbackId = 0;

    public ExampleHost() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:100000000000:android:0000000000000000")
                .setApiKey("AIzaExampleExampleExampleExampleExample")
                .setProjectId("ema-example")
                .setGcmSenderId("100000000000")
                .build());
        // The device plays any sound that it is given.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        prepareMonitor();
        controller = Robolectric.buildActivity(BridgeActivity.class).setup();
        bridge = controller.get().getBridge();
        webView = shadowOf(bridge.getWebView());
        messageHandler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        Field taskHandler = Bridge.class.getDeclaredField("taskHandler");
        taskHandler.setAccessible(true);
        pluginLooper = ((Handler) taskHandler.get(bridge)).getLooper();
        pump();
    }

    /** Android creates a bound service on demand; Robolectric needs its binder beforehand. */
    private void prepareMonitor() {
        monitor = Robolectric.buildService(OnlineMonitorService.class);
        monitorCreated = false;
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OnlineMonitorService.class), monitor.get().onBind(null));
    }

    /** A JS call through the bridge, as native-bridge.js posts it; returns the reply, or null. */
    public JSONObject call(String pluginId, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        messageHandler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        pump();
        return reply(id);
    }

    public JSONObject reply(String id) throws Exception {
        for (JSONObject message : received) {
            if (id.equals(message.optString("callbackId")) && !listeners.containsKey(id)) {
                return message;
            }
        }
        return null;
    }

    public void listen(String pluginId, String eventName) throws Exception {
        call(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        listeners.put(String.valueOf(callbackId), eventName);
    }

    /** The data of each event of this name that reached the web view. */
    public List<JSONObject> events(String eventName) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : received) {
            if (eventName.equals(listeners.get(message.optString("callbackId")))) {
                events.add(message.optJSONObject("data"));
            }
        }
        return events;
    }

    public String eventName(JSONObject message) {
        return listeners.get(message.optString("callbackId"));
    }

    /** Firebase's part: a new token, and a push with these data. */
    public void newToken(String token) throws Exception {
        messagingService.onNewToken(token);
        pump();
    }

    public void push(Map<String, String> data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m" + SystemClock.uptimeMillis());
        data.forEach(bundle::putString);
        messagingService.onMessageReceived(new RemoteMessage(bundle));
        pump();
    }

    /** Runs the plug-ins' thread and the main thread until both are idle, keeping each script. */
    public void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            shadowOf(pluginLooper).idle();
            while (!main.isIdle()) {
                main.runOneTask();
                String script = webView.getLastEvaluatedJavascript();
                if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                    received.add(new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1)));
                }
                lastScript = script;
            }
            playServices();
        } while (!main.isIdle() || !shadowOf(pluginLooper).isIdle());
    }

    private void playServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(OnlineMonitorService.class.getName())) {
                // bindService with BIND_AUTO_CREATE is recorded as a start too; Android creates once.
                if (!monitorCreated) {
                    monitor.create();
                    monitorCreated = true;
                }
                monitor.withIntent(intent).startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            if (intent.getComponent().getClassName().equals(OnlineMonitorService.class.getName())) {
                monitor.destroy();
                prepareMonitor();
            }
        }
    }

    /** Moves the clock on by this much, running what falls due on the way. */
    public void advance(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        pump();
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        while (next > 0 && next <= end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next - SystemClock.uptimeMillis())));
            pump();
            next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        pump();
    }

    /** Lets HTTP and other threads finish until the condition holds, 10 s at most. */
    public boolean await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            pump();
        }
        return condition.call();
    }

    public List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    public List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    @Override
    public void close() {
        controller.pause().stop().destroy();
    }
}
