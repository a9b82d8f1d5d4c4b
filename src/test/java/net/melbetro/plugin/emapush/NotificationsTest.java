/*
 * Exercises channels and reminder notifications. createChannel options are read back through
 * listChannels, where a sound name turns into a raw-resource URI, and a channel without an id is
 * rejected. The ema-autologout channel is present without being created here. Reminders are shown
 * on a named channel with title and big text, and listed with id and body by
 * getDeliveredNotifications. Dismissing one emits reminderDismiss, and reminders can be cancelled
 * by id. removeDeliveredNotifications fails as a whole when any entry lacks an id, while
 * removeAllDeliveredNotifications clears everything.
 */
package net.melbetro.plugin.emapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import net.melbetro.plugin.example.ExampleHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static JSONArray channels(ExampleHost host) throws Exception {
        // Lists the current channels as JS would see them.
        return host.call("EmaPush", "listChannels", "{}").getJSONObject("data").getJSONArray("channels");
    }

    private static JSONObject channel(JSONArray channels, String id) throws Exception {
        // A linear search by id. It returns null when no channel matches, which the delete check
        // relies on.
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("id").equals(id)) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void channelsAreCreatedListedAndDeleted() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            // Importance 4 and the other flags are read back below, and "chime" is expected to
            // come back as a URI ending in /raw/chime.
            assertTrue(host.call("EmaPush", "createChannel", "{\"id\":\"visits\",\"name\":\"Visits\",\"importance\":4,"
                    + "\"sound\":\"chime\",\"vibration\":true,\"lights\":true,\"lightColor\":\"#FF0000\"}").getBoolean("success"));
            JSONObject visits = channel(channels(host), "visits");
            assertEquals("Visits", visits.getString("name"));
            assertEquals(4, visits.getInt("importance"));
            assertTrue(visits.getString("sound").endsWith("/raw/chime"));
            assertTrue(visits.getBoolean("vibration"));
            assertEquals("#FF0000", visits.getString("lightColor"));
            // This channel is present even though the test never created it.
            assertTrue(channel(channels(host), "ema-autologout") != null);

            assertTrue(host.call("EmaPush", "deleteChannel", "{\"id\":\"visits\"}").getBoolean("success"));
            assertEquals(null, channel(channels(host), "visits"));
            // A channel without an id is rejected.
            assertFalse(host.call("EmaPush", "createChannel", "{\"name\":\"No id\"}").getBoolean("success"));
        }
    }

    @Test
    public void remindersAreShownDismissedAndCancelled() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            host.listen("EmaPush", EmaPushPlugin.EVENT_NOTIFICATION_DISMISS_REMINDER);
            host.call("EmaPush", "createChannel", "{\"id\":\"reminders\",\"name\":\"Reminders\"}");
            // id 7 is the key for the delivered list and for cancelling below. bigText fills the
            // expanded view, while body is kept as the short text.
            assertTrue(host.call("EmaPush", "showReminderNotification", "{\"channel\":\"reminders\",\"iconColor\":\"#00FF00\","
                    + "\"title\":\"Visit\",\"body\":\"At ten\",\"bigText\":\"At ten, room 4\",\"id\":7}").getBoolean("success"));
            Notification reminder = host.notifications().get(0);
            assertEquals("reminders", reminder.getChannelId());
            assertEquals("Visit", reminder.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("At ten, room 4", reminder.extras.getString(Notification.EXTRA_BIG_TEXT));

            JSONArray delivered = host.call("EmaPush", "getDeliveredNotifications", "{}").getJSONObject("data").getJSONArray("notifications");
            assertEquals(7, delivered.getJSONObject(0).getInt("id"));
            assertEquals("At ten", delivered.getJSONObject(0).getString("body"));

            // Sending the delete intent stands for the user swiping the reminder away. pump
            // delivers it before the count.
            reminder.deleteIntent.send();
            host.pump();
            // Listening used the constant while the check uses the literal "reminderDismiss", so
            // the two must be equal.
            assertEquals(1, host.events("reminderDismiss").size());

            assertTrue(host.call("EmaPush", "cancelReminderNotification", "{\"id\":7}").getBoolean("success"));
            assertTrue(host.notifications().isEmpty());
            // A reminder with only a channel is rejected.
            assertFalse(host.call("EmaPush", "showReminderNotification", "{\"channel\":\"reminders\"}").getBoolean("success"));
        }
    }

    @Test
    public void deliveredNotificationsAreRemoved() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            // Reminders with ids 1 to 3 are posted, so each removal below can be counted.
            for (int id = 1; id <= 3; id++) {
                host.call("EmaPush", "showReminderNotification", "{\"channel\":\"reminders\",\"title\":\"R\",\"id\":" + id + "}");
            }
            host.call("EmaPush", "removeDeliveredNotifications", "{\"notifications\":[{\"id\":2}]}");
            assertEquals(2, host.notifications().size());
            // The entry without an id fails the whole call, and even id 1 is kept, so two
            // notifications remain.
            host.call("EmaPush", "removeDeliveredNotifications", "{\"notifications\":[{\"id\":1},{}]}");
            // The failure shows only in the last reply the host received.
            assertFalse(host.received.get(host.received.size() - 1).getBoolean("success"));
            assertEquals(2, host.notifications().size());
            host.call("EmaPush", "removeAllDeliveredNotifications", "{}");
            assertTrue(host.notifications().isEmpty());
        }
    }
}
