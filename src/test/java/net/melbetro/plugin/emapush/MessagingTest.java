/*
 * Checks how Firebase input reaches JS. A new token is emitted as a registration event and kept in
 * fcmToken. register without server URLs resolves, then emits registrationError. Plain pushes
 * arrive as pushNotificationReceived, and a ForceLogout push needs a numeric time. A message
 * received while no bridge exists is replayed once, with lastMessage cleared. A notification tap,
 * delivered as an intent carrying a message id, becomes pushNotificationActionPerformed.
 */
package net.melbetro.plugin.emapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import net.melbetro.plugin.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void newTokenIsReportedAndKept() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", "registration");
            host.newToken("token-1");
            // The token is both reported to JS and kept in the plug-in's fcmToken field.
            assertEquals("token-1", host.events("registration").get(0).getString("value"));
            assertEquals("token-1", ((EmaPushPlugin) host.bridge.getPlugin("EmaPush").getInstance()).fcmToken);
        }
    }

    @Test
    public void registerEndsInRegistrationErrorWithoutTheServer() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", "registrationError");
            assertTrue(host.call("EmaPush", "register", "{}").getBoolean("success"));
            assertTrue(host.await(() -> !host.events("registrationError").isEmpty()));
        }
    }

    @Test
    public void plainPushReachesJs() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", "pushNotificationReceived");
            // Data entries other than type appear under data in the event.
            host.push(Map.of("type", "Info", "text", "hello"));
            JSONObject push = host.events("pushNotificationReceived").get(0);
            assertEquals("hello", push.getJSONObject("data").getString("text"));
            assertTrue(push.getString("id").startsWith("m"));
        }
    }

    @Test
    public void forceLogoutNeedsAValidTime() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", "forceLogout");
            // Only the push whose time parses as a number produces an event. "soon" and a missing
            // time are both dropped, leaving exactly one event with time 1234.
            host.push(Map.of("type", "ForceLogout", "time", "soon"));
            host.push(Map.of("type", "ForceLogout"));
            host.push(Map.of("type", "ForceLogout", "time", "1234"));
            assertEquals(1, host.events("forceLogout").size());
            assertEquals(1234, host.events("forceLogout").get(0).getLong("time"));
        }
    }

    @Test
    public void pushBeforeLoadIsReplayedOnce() throws Exception {
        // Clearing staticBridge makes the following message arrive with no loaded plug-in, so it
        // is held rather than delivered.
        EmaPushPlugin.staticBridge = null;
        Bundle early = new Bundle();
        // The google.message_id value becomes the event id checked after loading.
        early.putString("google.message_id", "early");
        early.putString("type", "Info");
        new MessagingService().onMessageReceived(new RemoteMessage(early));
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", "pushNotificationReceived");
            assertEquals("early", host.events("pushNotificationReceived").get(0).getString("id"));
            // A null lastMessage after loading shows the held message was consumed, so it cannot
            // be replayed twice.
            assertEquals(null, EmaPushPlugin.lastMessage);
        }
    }

    @Test
    public void tappedNotificationIsReported() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", "pushNotificationActionPerformed");
            // A new intent carrying google.message_id is treated as a tap on a push notification.
            // Its other extras, here "visit", become the notification's data.
            host.controller.newIntent(new Intent().putExtra("google.message_id", "m7").putExtra("visit", "v1"));
            host.pump();
            JSONObject action = host.events("pushNotificationActionPerformed").get(0);
            assertEquals("tap", action.getString("actionId"));
            assertEquals("m7", action.getJSONObject("notification").getString("id"));
            assertEquals("v1", action.getJSONObject("notification").getJSONObject("data").getString("visit"));
        }
    }
}
