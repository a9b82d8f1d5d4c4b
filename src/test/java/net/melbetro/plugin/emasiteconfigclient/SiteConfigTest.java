/*
 * Checks under Robolectric that the site config request broadcast carries a request id that
 * getSiteConfig returns to JavaScript. It also checks that a site config broadcast sent with that
 * id reaches the newSiteConfig listener with the id and config unchanged.
 */
package net.melbetro.plugin.emasiteconfigclient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import net.melbetro.plugin.example.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiteConfigTest {

    @Test
    public void requestIdIsGivenAndTheAnswerReachesJs() throws Exception {
        try (ExampleHost host = new ExampleHost()) {
            // If no recorded broadcast has the request action, findFirst() is empty and get()
            // throws, so the test fails here.
            Intent request = host.broadcasts().stream()
                    .filter(i -> SiteConfigImplementation.ACTION_REQUEST.equals(i.getAction())).findFirst().get();
            String requestId = request.getStringExtra(SiteConfigReceiver.EXTRA_REQUEST_ID);
            JSONObject reply = host.call("EmaSiteConfigClient", "getSiteConfig", "{}");
            assertEquals(requestId, reply.getJSONObject("data").getString("requestId"));

            host.listen("EmaSiteConfigClient", "newSiteConfig");
            // The explicit class sends the intent straight to SiteConfigReceiver, and it carries
            // the id read from the request broadcast.
            host.app.sendBroadcast(new Intent(SiteConfigReceiver.ACTION_SITE_CONFIG).setClass(host.app, SiteConfigReceiver.class)
                    .putExtra(SiteConfigReceiver.EXTRA_REQUEST_ID, requestId)
                    .putExtra(SiteConfigReceiver.EXTRA_SITE_CONFIG, "{\"site\":\"north\"}"));
            host.pump();
            JSONObject answer = host.events("newSiteConfig").get(0);
            assertEquals(requestId, answer.getString("requestId"));
            assertEquals("{\"site\":\"north\"}", answer.getString("siteConfig"));
        }
    }
}
