/*
 * Covers the login session against the StandInServer. Login sends a presence report carrying the
 * token, phone number and groups token, then starts the online monitor, watchdog pings and a
 * repeating trigger whose interval comes from the server's poll period. Logout deletes the
 * presence and stops all of these. The tests also cover rejection of incomplete login data, the
 * floor, parsing and fallback of the poll period, presence requests by push at most once per 15 s,
 * autologout arming and warnings, and the trigger stopping while the activity is paused.
 */
package net.melbetro.plugin.emapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.melbetro.plugin.example.ExampleHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * A complete login has all four fields. Leaving out alertServerToken makes the call fail, as a
     * test below shows.
     */
    private static final String LOGIN = "{\"isAuthenticated\":true,\"userId\":\"u1\",\"apiToken\":\"api\",\"alertServerToken\":\"alerts\"}";
    private StandInServer server;
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, "api", "alerts", "600").start();
        host = new ExampleHost();
        host.grant("android.permission.POST_NOTIFICATIONS");
        // All events are listened to before login, so the first of each is captured.
        for (String event : new String[] {"presenceReportUpdated", "systemNotificationReceived", "onlineStatusUpdated", "autologout"}) {
            host.listen("EmaPush", event);
        }
        host.newToken("fcm-1");
        host.call("EmaPush", "setServerUrls", "{\"asBaseUrl\":\"" + server.baseUrl() + "\",\"upsBaseUrl\":\"" + server.baseUrl() + "\"}");
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /**
     * Static so AlertsTest can reuse it. It returns once the server has stored a presence report
     * for u1.
     */
    static void login(ExampleHost host, StandInServer server) throws Exception {
        assertTrue(host.call("EmaPush", "setAuthenticationData", LOGIN).getBoolean("success"));
        assertTrue(host.await(() -> server.presentUsers.containsKey("u1")));
    }

    /**
     * Advances the clock one minute per poll until a new trigger event arrives, then returns the
     * interval of the first new one. seen is the count before the wait, so it indexes that event.
     */
    private String awaitTrigger() throws Exception {
        int seen = host.events("systemNotificationReceived").size();
        assertTrue(host.await(() -> {
            host.advance(60_000);
            return host.events("systemNotificationReceived").size() > seen;
        }));
        return host.events("systemNotificationReceived").get(seen).getString("interval");
    }

    /**
     * Counts every broadcast whose watchdog state extra matches, across the whole test so far.
     */
    private long watchdogPings(String state) {
        return host.broadcasts().stream().filter(i -> state.equals(i.getStringExtra("EXTRA_WD_STATE"))).count();
    }

    @Test
    public void loginReportsPresenceAndStartsMonitorAndTrigger() throws Exception {
        host.call("EmaPush", "setPhoneNumber", "{\"phoneNumber\":\"+100\"}");
        host.call("EmaPush", "setUserGroupsToken", "{\"userGroupsToken\":\"g1\"}");
        login(host, server);
        JSONObject presence = new JSONObject(server.presentUsers.get("u1"));
        assertEquals("fcm-1", presence.getString("fcmToken"));
        assertEquals("+100", presence.getString("phoneNumber"));
        assertEquals("g1", presence.getString("userGroupsToken"));
        assertTrue(host.await(() -> !host.events("presenceReportUpdated").isEmpty()));
        assertTrue(host.events("presenceReportUpdated").get(0).getLong("time") > 0);

        assertEquals("OFFLINE", host.events("onlineStatusUpdated").get(0).getString("onlineState"));
        long pings = watchdogPings("WD_ARMED");
        host.advance(OnlineMonitorService.CHECK_PERIOD_MS);
        assertEquals("ONLINE", host.events("onlineStatusUpdated").get(1).getString("onlineState"));
        assertTrue(pings > 0 && watchdogPings("WD_ARMED") > pings);
        // The poll period the server gives here yields a 10min trigger interval.
        assertEquals("10min", awaitTrigger());
    }

    @Test
    public void incompleteLoginIsRejected() throws Exception {
        // Without alertServerToken the login fails with this message. No request reaches the
        // server in the next minute.
        JSONObject reply = host.call("EmaPush", "setAuthenticationData", "{\"isAuthenticated\":true,\"userId\":\"u1\",\"apiToken\":\"api\"}");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Conflicting data provided", reply.getJSONObject("error").getString("message"));
        host.advance(60_000);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void logoutDeletesPresenceAndStopsMonitorAndTrigger() throws Exception {
        login(host, server);
        awaitTrigger();
        host.call("EmaPush", "setAuthenticationData", "{\"isAuthenticated\":false}");
        assertTrue(host.await(() -> server.requests.contains("DELETE /api/present-users/u1")));
        assertFalse(server.presentUsers.containsKey("u1"));
        assertEquals(2, watchdogPings("WD_NOT_ARMED"));
        int triggers = host.events("systemNotificationReceived").size();
        long pings = watchdogPings("WD_ARMED");
        host.advance(3_600_000);
        assertEquals(triggers, host.events("systemNotificationReceived").size());
        assertEquals(pings, watchdogPings("WD_ARMED"));
    }

    @Test
    public void pollPeriodIsANumberOrJsonWithAFloorAndADefault() throws Exception {
        // "30" is raised to the 2min floor. In the JSON case the 0 is passed over and poll_period
        // 300 gives 5min. JSON without either key, and the negative -5, both fall back to the
        // 15min default.
        String[][] cases = {{"30", "2min"}, {"{\"pollPeriod\":0,\"poll_period\":300}", "5min"}, {"{\"other\":1}", "15min"}, {"-5", "15min"}};
        for (String[] pollPeriodAndInterval : cases) {
            server.pollPeriod = pollPeriodAndInterval[0];
            login(host, server);
            // The poll period is the failure message, so a failing case shows which input it was.
            assertEquals(pollPeriodAndInterval[0], pollPeriodAndInterval[1], awaitTrigger());
            // Logging out and waiting for the presence to go keeps each case's login separate.
            host.call("EmaPush", "setAuthenticationData", "{\"isAuthenticated\":false}");
            host.await(() -> !server.presentUsers.containsKey("u1"));
        }
    }

    @Test
    public void pollPeriodFallsBackWhenTheServerRefuses() throws Exception {
        // Replacing the alert-server token makes the server refuse, and the trigger falls back to
        // 15min.
        host.call("EmaPush", "setAuthenticationData", LOGIN.replace("\"alerts\"", "\"wrong\""));
        assertEquals("15min", awaitTrigger());
    }

    private long presencePuts() {
        return server.requests.stream().filter("PUT /api/present-users/u1"::equals).count();
    }

    @Test
    public void presenceRequestReportsToThePushBaseUrlOncePer15s() throws Exception {
        login(host, server);
        // upsBaseUrl is moved to /ups, yet the push's baseUrl still receives the second PUT on
        // /api. The report therefore goes to the push's baseUrl.
        host.call("EmaPush", "setServerUrls", "{\"upsBaseUrl\":\"" + server.baseUrl() + "/ups\"}");
        host.push(Map.of("type", "PresenceRequest", "baseUrl", server.baseUrl()));
        assertTrue(host.await(() -> presencePuts() == 2));
        assertEquals("fcm-1", new JSONObject(server.presentUsers.get("u1")).getString("fcmToken"));
        host.push(Map.of("type", "PresenceRequest", "baseUrl", server.baseUrl()));
        // Real time passes so that any request started in the background could arrive before
        // counting.
        Thread.sleep(500);
        host.pump();
        // A second request within 15 s adds no PUT on any base path, so the count stays at 2.
        assertEquals(2, server.requests.stream().filter(r -> r.startsWith("PUT ") && r.endsWith("/present-users/u1")).count());
    }

    private String autologoutState() throws Exception {
        return new JSONObject(server.autologoutStates.get("u1")).getString("clientAutologoutState");
    }

    private long autologoutPuts() {
        return server.requests.stream().filter("PUT /api/present-users/u1/autologout"::equals).count();
    }

    private void setExpiration(long time) throws Exception {
        host.call("EmaPush", "setAuthenticationExpirationTime", "{\"expirationTime\":" + time + ",\"userId\":\"u1\",\"autologoutTitle\":\"Session\","
                + "\"aboutToAutologoutMessage\":\"Soon out\",\"autologoutMessage\":\"Logged out\",\"autologoutTimeoutMessage\":\"Timed out\"}");
    }

    @Test
    public void autologoutIsArmedIgnoredWhenPastAndReset() throws Exception {
        login(host, server);
        long expiry = System.currentTimeMillis() + 3_600_000;
        setExpiration(expiry);
        assertTrue(host.await(() -> autologoutPuts() == 1));
        assertEquals("Armed", autologoutState());
        assertEquals(expiry, new JSONObject(server.autologoutStates.get("u1")).getLong("authExpirationTime"));
        setExpiration(expiry);
        setExpiration(System.currentTimeMillis() - 60_000);
        host.call("EmaPush", "resetAuthenticationExpirationTime", "{}");
        assertTrue(host.await(() -> autologoutPuts() == 2));
        assertEquals("Unarmed", autologoutState());
    }

    private List<String> texts() {
        return host.notifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TEXT)).collect(Collectors.toList());
    }

    @Test
    public void autologoutPushesWarnThenLogOut() throws Exception {
        login(host, server);
        setExpiration(System.currentTimeMillis() + 3_600_000);
        host.push(Map.of("type", "AboutToAutologout", "userId", "u1"));
        assertTrue(host.await(() -> autologoutPuts() == 2));
        assertEquals("AboutToLogout", autologoutState());
        assertTrue(texts().contains("Soon out"));
        setExpiration(System.currentTimeMillis() + 7_200_000);
        assertFalse(texts().contains("Soon out"));

        host.push(Map.of("type", "Autologout", "userId", "u1"));
        assertEquals(1, host.events("autologout").size());
        assertTrue(host.await(() -> !server.presentUsers.containsKey("u1") && autologoutPuts() == 4));
        assertEquals("Unarmed", autologoutState());
        assertEquals(List.of("Logged out"), texts());
        host.call("EmaPush", "dismissAutologoutNotification", "{}");
        assertTrue(texts().isEmpty());
    }

    @Test
    public void pauseStopsAndResumeRestartsTheTrigger() throws Exception {
        login(host, server);
        awaitTrigger();
        host.controller.pause();
        int triggers = host.events("systemNotificationReceived").size();
        host.advance(3_600_000);
        assertEquals(triggers, host.events("systemNotificationReceived").size());
        host.controller.resume();
        awaitTrigger();
    }
}
