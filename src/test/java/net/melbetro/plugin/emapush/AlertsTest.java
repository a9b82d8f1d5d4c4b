/*
 * Drives alert handling end to end. A logged-in host receives AlertUpdate and AlertDelete pushes,
 * fetches each alert from the StandInServer, and reports the list to JS as alertListUpdated. It
 * also posts the alert notification with a one-alert or count title. The tests cover versions and
 * timestamps that decide whether a push is acted on, holding the list while the activity is
 * paused, refetching on getAlerts, clearing on logout, and sound handling. For sound, the
 * highest-priority type plays, the alarm volume is raised to a minimum, the sound repeats every
 * period, and it mutes once alerts are Started.
 */
package net.melbetro.plugin.emapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.melbetro.plugin.example.ExampleHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private StandInServer server;
    private ExampleHost host;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh server and host are made for each test, so alerts, requests and events never
        // carry over between tests.
        server = new StandInServer(0, "api", "alerts", "600").start();
        host = new ExampleHost();
        host.grant("android.permission.POST_NOTIFICATIONS");
        // Records every MediaPlayer the plug-in creates. The last entry is always the newest
        // sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Listening starts before any push, so the first alertListUpdated is captured.
        host.listen("EmaPush", "alertListUpdated");
        // The token is set before login, so the presence report sent at login carries it.
        host.newToken("fcm-1");
        host.call("EmaPush", "setServerUrls", "{\"asBaseUrl\":\"" + server.baseUrl() + "\",\"upsBaseUrl\":\"" + server.baseUrl() + "\"}");
        // manyAlertsContentTitle is a format string. With two alerts, "%d alerts" becomes the "2
        // alerts" title checked below.
        host.call("EmaPush", "setNotificationStrings", "{\"oneAlertContentTitle\":\"One alert\",\"manyAlertsContentTitle\":\"%d alerts\","
                + "\"alertContentText\":\"Open the app\",\"onlineMonitorContentTitle\":\"Online\",\"onlineMonitorContentText\":\"Watching\"}");
        // Login comes last, so server URLs and notification strings are already in place when the
        // session starts.
        SessionTest.login(host, server);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private void putAlert(String id, String type, int version) {
        // Stores the alert JSON the server returns when the plug-in fetches that id after a push.
        server.alerts.put(id, "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"state\":\"New\",\"version\":" + version + "}");
    }

    private void push(String type, String id, int version, long timestamp) throws Exception {
        // FCM data values are strings, so version and timestamp are sent as text.
        host.push(Map.of("type", type, "alertId", id, "baseUrl", server.baseUrl(), "version", "" + version, "timestamp", "" + timestamp));
    }

    /**
     * updates counts from 1. The helper waits until at least that many list events exist, then
     * returns the alerts of the one with that number.
     */
    private JSONArray awaitList(int updates) throws Exception {
        assertTrue(host.await(() -> host.events("alertListUpdated").size() >= updates));
        return host.events("alertListUpdated").get(updates - 1).getJSONArray("alerts");
    }

    /**
     * Collects the titles of all currently posted notifications, so a removed notification drops
     * out of the list.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        host.notifications().forEach(n -> titles.add(n.extras.getString(Notification.EXTRA_TITLE)));
        return titles;
    }

    @Test
    public void alertUpdateIsFetchedReportedAndShown() throws Exception {
        putAlert("a1", "fire", 1);
        push("AlertUpdate", "a1", 1, 1000);
        assertEquals("fire", awaitList(1).getJSONObject(0).getString("type"));
        assertTrue(titles().contains("One alert"));
        putAlert("a2", "flood", 1);
        push("AlertUpdate", "a2", 1, 1000);
        assertEquals(2, awaitList(2).length());
        assertTrue(titles().contains("2 alerts"));
    }

    @Test
    public void staleVersionIsIgnoredAndDeleteRemoves() throws Exception {
        putAlert("a1", "fire", 2);
        push("AlertUpdate", "a1", 2, 1000);
        awaitList(1);
        push("AlertUpdate", "a1", 1, 2000);
        push("AlertDelete", "a1", 0, 500);
        // Advancing the clock gives any wrongly accepted push time to act before the counts are
        // checked.
        host.advance(1000);
        assertEquals(1, host.events("alertListUpdated").size());
        // A single GET shows that the stale update did not even lead to a fetch.
        assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET /api/alerts")).count());
        push("AlertDelete", "a1", 0, 3000);
        assertEquals(0, awaitList(2).length());
        assertFalse(titles().contains("One alert"));
    }

    @Test
    public void backgroundHoldsTheListUntilResume() throws Exception {
        host.controller.pause();
        putAlert("a1", "fire", 1);
        push("AlertUpdate", "a1", 1, 1000);
        assertTrue(host.await(() -> titles().contains("One alert")));
        assertTrue(host.events("alertListUpdated").isEmpty());
        host.controller.resume();
        assertEquals("a1", awaitList(1).getJSONObject(0).getString("id"));
    }

    private DataSource sound(String uri) {
        // Builds a DataSource from a URI so it can be compared with the one each shadowed player
        // was given.
        return DataSource.toDataSource(host.app, Uri.parse(uri));
    }

    @Test
    public void topPrioritySoundPlaysUntilStartedIsMuted() throws Exception {
        host.call("EmaPush", "setAlertTypeProperties", "{\"properties\":{\"fire\":{\"priority\":5,\"sound\":\"siren\"},\"flood\":{\"priority\":1,\"sound\":\"\"}}}");
        host.call("EmaPush", "setAlertMinimumVolume", "{\"volumePercentage\":50}");
        host.call("EmaPush", "setMutedOnStartedAlert", "{\"mutedOnStartedAlert\":true}");
        host.call("EmaPush", "setAlertSoundProperties", "{\"periodSeconds\":10}");
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // Setting the alarm stream to 0 first shows that the minimum volume actively raises it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        putAlert("a1", "flood", 1);
        putAlert("a2", "fire", 1);
        push("AlertUpdate", "a1", 1, 1000);
        push("AlertUpdate", "a2", 1, 1000);
        awaitList(2);
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(sound("android.resource://" + host.app.getPackageName() + "/raw/siren"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // Doubling the volume avoids integer rounding. With a maximum of 7, the volume must be at
        // least 4, because 8 >= 7.
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) * 2 >= audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        host.advance(10_000);
        // A different player instance that is playing shows the sound was started again for the
        // new period.
        assertTrue(players.get(players.size() - 1) != player && players.get(players.size() - 1).isPlaying());

        host.call("EmaPush", "updateAlertState", "{\"alertId\":\"a2\",\"newState\":\"Started\"}");
        assertEquals(sound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()), shadowOf(players.get(players.size() - 1)).getDataSource());
        host.call("EmaPush", "updateAlertState", "{\"alertId\":\"a1\",\"newState\":\"Started\"}");
        int played = players.size();
        host.advance(120_000);
        // An unchanged player count shows that no sound started while only Started alerts
        // remained.
        assertEquals(played, players.size());
        assertFalse(host.call("EmaPush", "updateAlertState", "{\"alertId\":\"a1\",\"newState\":\"Bogus\"}").getBoolean("success"));
    }

    @Test
    public void getAlertsFetchesAgainAndReports() throws Exception {
        putAlert("a1", "fire", 1);
        push("AlertUpdate", "a1", 1, 1000);
        awaitList(1);
        // Only the server's copy changes, so a Started state can reach JS only through a new
        // fetch.
        server.alerts.put("a1", server.alerts.get("a1").replace("New", "Started"));
        host.call("EmaPush", "getAlerts", "{}");
        // Advancing the clock lets the fetch started by getAlerts finish.
        host.advance(1000);
        assertEquals("Started", awaitList(2).getJSONObject(0).getString("state"));
    }

    @Test
    public void logoutClearsAlerts() throws Exception {
        putAlert("a1", "fire", 1);
        push("AlertUpdate", "a1", 1, 1000);
        awaitList(1);
        host.call("EmaPush", "setAuthenticationData", "{\"isAuthenticated\":false}");
        assertEquals(0, awaitList(2).length());
        assertFalse(titles().contains("One alert"));
    }
}
