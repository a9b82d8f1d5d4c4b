/*
 * Covers the device-facing calls of EmaPush. It checks permission states by alias and the list of
 * permissions still needed, and rejects an unknown alias. It checks the battery request through
 * the system settings activity and the exemption flag read from PowerManager. It also checks
 * phone-state access through the runtime permission request, and a boot flag that BootReceiver
 * sets and the first checkBootStatus reads and clears. Each test uses its own host, closed by
 * try-with-resources.
 */
package net.melbetro.plugin.emapush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import net.melbetro.plugin.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static JSONObject data(ExampleHost host, String method, String options) throws Exception {
        // Returns the data object of a call's reply, where the method's results are found.
        return host.call("EmaPush", method, options).getJSONObject("data");
    }

    @Test
    public void permissionStatesAndNeededPermissions() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            // RECEIVE is not granted here, yet it is expected as GRANTED below. Notifications are
            // not granted, so they read PROMPT.
            host.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            JSONObject states = data(host, "getPermissionStates", "{}");
            assertEquals("GRANTED", states.getString("receive"));
            assertEquals("GRANTED", states.getString("phone_state"));
            assertEquals("PROMPT", states.getString("notifications"));
            // Phone state is absent because it is granted. Battery is still expected although its
            // permission is granted, since the app is not exempt at this point.
            assertEquals("[\"notifications\",\"battery\"]", data(host, "getNeededPermissions", "{}").getJSONArray("neededPermissions").toString());
        }
    }

    @Test
    public void requestPermissionByAlias() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            JSONObject unknown = host.call("EmaPush", "requestPermission", "{\"permission\":\"camera\"}");
            // An alias outside the known set fails with this exact message.
            assertEquals("Not a valid permission", unknown.getJSONObject("error").getString("message"));
            // The permission is granted before the battery request, which then resolves and opens
            // the settings prompt.
            host.grant(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            assertTrue(host.call("EmaPush", "requestPermission", "{\"permission\":\"battery\"}").getBoolean("success"));
            // The intent is read from the activity's shadow, because the settings prompt is
            // started from that activity.
            Intent request = shadowOf(host.controller.get()).getNextStartedActivity();
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
            assertEquals("package:" + host.app.getPackageName(), request.getDataString());
        }
    }

    @Test
    public void batteryOptimisationExemption() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            // A fresh shadowed PowerManager reports no exemption until the shadow's setter turns
            // it on.
            assertFalse(data(host, "ignoresBatteryOptimisation", "{}").getBoolean("willIgnore"));
            shadowOf(host.app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
            assertTrue(data(host, "ignoresBatteryOptimisation", "{}").getBoolean("willIgnore"));
        }
    }

    @Test
    public void phoneStateAccess() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            assertFalse(data(host, "hasPhoneStateAccess", "{}").getBoolean("hasAccess"));
            // Access goes through the runtime permission request. Only the first requested
            // permission is checked.
            host.call("EmaPush", "requestPhoneStateAccess", "{}");
            assertEquals(Manifest.permission.READ_PHONE_STATE,
                    shadowOf(host.controller.get()).getLastRequestedPermission().requestedPermissions[0]);
            // Granting here stands for the user accepting the request.
            host.grant(Manifest.permission.READ_PHONE_STATE);
            assertTrue(data(host, "hasPhoneStateAccess", "{}").getBoolean("hasAccess"));
        }
    }

    @Test
    public void bootIsReportedOnceAfterItHappened() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            assertFalse(data(host, "checkBootStatus", "{}").getBoolean("bootDetected"));
            // The broadcast is sent straight to BootReceiver, and pump lets it be delivered before
            // the check.
            host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, BootReceiver.class));
            host.pump();
            assertTrue(data(host, "checkBootStatus", "{}").getBoolean("bootDetected"));
            // The second read is false, because the first read after boot consumes the flag.
            assertFalse(data(host, "checkBootStatus", "{}").getBoolean("bootDetected"));
        }
    }
}
