package net.melbetro.plugin.example;

import android.app.Notification;
import android.content.Intent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.melbetro.plugin.emasiteconfigclient.SiteConfigReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the example app from a file of JSON lines (-Dcalls=FILE, one call or outside event a
 * line) and prints what each line brought: messages to the web view, notifications, broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private ExampleHost host;

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("calls", "example/calls.jsonl")));
        host = new ExampleHost();
        try {
            host.grant("android.permission.POST_NOTIFICATIONS");
            int received = host.received.size();
            int broadcasts = host.broadcasts().size();
            List<String> shown = notifications();
            for (String line : lines) {
                if (line.isBlank()) {
                    continue;
                }
                System.out.println("> " + line);
                play(new JSONObject(line));
                for (JSONObject message : host.received.subList(received, host.received.size())) {
                    String event = host.eventName(message);
                    System.out.println("  " + (event != null ? event + " " + message.opt("data") : "reply " + message));
                }
                received = host.received.size();
                List<String> now = notifications();
                now.stream().filter(n -> !shown.contains(n)).forEach(n -> System.out.println("  notification shown: " + n));
                shown.stream().filter(n -> !now.contains(n)).forEach(n -> System.out.println("  notification removed: " + n));
                shown.clear();
                shown.addAll(now);
                for (Intent intent : host.broadcasts().subList(broadcasts, host.broadcasts().size())) {
                    System.out.println("  broadcast " + intent.getAction() + " to " + intent.getComponent()
                            + (intent.hasExtra("EXTRA_WD_STATE") ? " EXTRA_WD_STATE=" + intent.getStringExtra("EXTRA_WD_STATE") : ""));
                }
                broadcasts = host.broadcasts().size();
            }
        } finally {
            host.close();
        }
    }

    private void play(JSONObject line) throws Exception {
        if (line.has("call")) {
            JSONObject options = line.has("options") ? line.getJSONObject("options") : new JSONObject();
            if (line.getString("method").equals("addListener")) {
                host.listen(line.getString("call"), options.getString("eventName"));
            } else {
                host.call(line.getString("call"), line.getString("method"), options.toString());
            }
        } else if (line.has("newToken")) {
            host.newToken(line.getString("newToken"));
        } else if (line.has("push")) {
            host.push(strings(line.getJSONObject("push")));
        } else if (line.has("tap")) {
            Intent intent = new Intent().putExtra("google.message_id", "m" + System.currentTimeMillis());
            strings(line.getJSONObject("tap")).forEach(intent::putExtra);
            host.controller.newIntent(intent);
            host.pump();
        } else if (line.has("pause")) {
            host.controller.pause();
            host.pump();
        } else if (line.has("resume")) {
            host.controller.resume();
            host.pump();
        } else if (line.has("siteConfig")) {
            JSONObject reply = line.getJSONObject("siteConfig");
            host.app.sendBroadcast(new Intent(SiteConfigReceiver.ACTION_SITE_CONFIG).setClass(host.app, SiteConfigReceiver.class)
                    .putExtra(SiteConfigReceiver.EXTRA_REQUEST_ID, reply.optString("requestId"))
                    .putExtra(SiteConfigReceiver.EXTRA_SITE_CONFIG, reply.optString("siteConfig")));
            host.pump();
        } else if (line.has("server")) {
            JSONObject request = line.getJSONObject("server");
            HttpURLConnection connection = (HttpURLConnection) new URL(line.getString("url") + request.getString("path")).openConnection();
            connection.setRequestMethod(request.getString("method"));
            if (request.has("body")) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.get("body").toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            System.out.println("  server: HTTP " + connection.getResponseCode());
            connection.disconnect();
        } else if (line.has("wait")) {
            host.advance(line.getLong("wait"));
            // Lets pending HTTP finish: about a second of real time.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                host.pump();
            }
        }
    }

    /** The values of a JSON object as strings, as push data and intent extras are. */
    private static Map<String, String> strings(JSONObject object) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, object.get(key).toString());
        }
        return map;
    }

    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : host.notifications()) {
            texts.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }
}
