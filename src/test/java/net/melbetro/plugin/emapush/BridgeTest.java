/*
 * Loads a host with both plug-ins and checks that each registered name resolves to the expected
 * class. It then checks that a simple ping call comes back successful through the bridge.
 */
package net.melbetro.plugin.emapush;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.melbetro.plugin.emasiteconfigclient.EmaSiteConfigClientPlugin;
import net.melbetro.plugin.example.ExampleHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void bothPluginsLoadAndPingResolves() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            assertTrue(host.bridge.getPlugin("EmaPush").getInstance() instanceof EmaPushPlugin);
            assertTrue(host.bridge.getPlugin("EmaSiteConfigClient").getInstance() instanceof EmaSiteConfigClientPlugin);
            // A successful ping shows that calls pass through the bridge and resolve.
            assertTrue(host.call("EmaPush", "ping", "{}").getBoolean("success"));
        }
    }
}
