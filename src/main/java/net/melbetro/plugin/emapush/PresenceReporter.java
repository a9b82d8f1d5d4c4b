/*
 * Reports a user's presence to a server over HTTP, using a Volley request queue. updatePresence
 * stores the present flag, user id and token, and sends a request only on a transition: a PUT on
 * becoming present, a DELETE on becoming absent. reportPresence is a heartbeat that re-sends the
 * PUT while present, at most once per 15 seconds. The token fields and base URL are read from the
 * plugin at send time. Successful responses update lastResponseTime, and any "time" value is
 * forwarded to plugin.notifyPresenceUpdate.
 */
package net.melbetro.plugin.emapush;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.getcapacitor.JSObject;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceReporter {
    private EmaPushPlugin plugin;
    private Context context;
    private RequestQueue requestQueue;
    private boolean present = false;
    private String userId = "";
    private String authToken = "";
    /**
     * Starts at 0, so the first reportPresence always passes the throttle; only reportPresence
     * updates it, never a transition send.
     */
    private long lastReportTime = 0;
    /**
     * Set by the success listener only, so failed requests leave it unchanged.
     */
    private long lastResponseTime = 0;

    public PresenceReporter(EmaPushPlugin plugin, Context context) {
        this.plugin = plugin;
        this.context = context;

        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Updates the user id and sets the presence state.
     * @param isPresent the presence state
     * @param userId the user id to which the presence relates
     * @param authToken the auth token to be used to report the presence for this user
     */
    public void updatePresence(boolean isPresent, String userId, String authToken) {
        Log.i("EmaPushPresence", "User ID: " + this.userId + " --> " + userId);

        // Only a change of state sends a request: a call with true while already present just
        // swaps the user id and token, and the new user is reported by the next heartbeat.
        boolean changeToPresent = !this.present && isPresent,
                changeToAbsent = this.present && !isPresent;

        // Report absence with the previous userId, before it is replaced
        if (changeToAbsent)
            sendPresence(plugin.upsBaseUrl, false);

        this.userId = userId;
        this.authToken = authToken;
        this.present = isPresent;

        // Reset autologout manager
        if (!this.present && plugin.autologoutManager != null)
            plugin.autologoutManager.reset();

        // Report presence with the new userId
        if (changeToPresent)
            sendPresence(plugin.upsBaseUrl, true);
    }

    /**
     * Reports the presence to UPS if the user is present and at least 15 seconds have passed since the last report.
     * @param upsHost - the base URL of UPS; the configured one is used when empty
     */
    public void reportPresence(String upsHost) {
        long now = System.currentTimeMillis();

        // Example: with lastReportTime 100000, a call at 114999 is filtered and a call at 115000
        // sends. The timestamp moves even when not present, so a call while absent still starts a
        // new window.
        if (lastReportTime + 15000L <= now) {
            lastReportTime = now;
            // upsHost must not be null, since isEmpty is called on it directly.
            String upsUrl = upsHost.isEmpty() ? plugin.upsBaseUrl : upsHost;
            if (present) {
                sendPresence(upsUrl, true);
            }
        } else {
            Log.i("EmaPushPresence", "Filtered presence report: previous " +
                    lastReportTime + ", now " + now);
        }
    }

    public long getLastResponseTime() {
        return lastResponseTime;
    }

    private void sendPresence(String upsHost, boolean present) {
        // Only the PUT needs the token; a DELETE still goes out without it. A skipped PUT leaves
        // present set, so later heartbeats try again.
        if (present && (plugin.fcmToken == null || plugin.fcmToken.isEmpty())) {
            Log.w("EmaPushPresence", "Skipping presence report: no FCM token");
            return;
        }

        // The user id is concatenated without encoding; an empty id gives a URL ending in
        // "/api/present-users/".
        String url = upsHost + "/api/present-users/" + userId;
        Log.i("EmaPushPresence", "Sending presence report of user " + userId +
                " to " + plugin.upsBaseUrl + " (present: " + present + ")");
        // A snapshot of the token for getHeaders, so the header carries the token current at send
        // time even if updatePresence changes the field before the queue runs the request.
        final String authToken = this.authToken;
        JSONObject fcmTokenJson = null;
        if (present) {
            HashMap<String, String> params = new HashMap<>();
            params.put("fcmToken", plugin.fcmToken);
            params.put("phoneNumber", plugin.phoneNumber);
            // userGroupsToken is dereferenced, so it must not be null; an empty value leaves the
            // key out of the body.
            if (!plugin.userGroupsToken.isEmpty()) {
                params.put("userGroupsToken", plugin.userGroupsToken);
            }
            fcmTokenJson = new JSONObject(params);
        }
        // PUT when present, DELETE when absent
        int method = present ? Request.Method.PUT : Request.Method.DELETE;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                method, url, fcmTokenJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // toString(4) pretty-prints with four-space indents. A JSONException
                            // here, or from getLong on a non-numeric "time", is caught and
                            // printed; lastResponseTime is set after the log line but before the
                            // "time" check.
                            Log.i("EmaPushPresence", "Presence response:\n" + response.toString(4));
                            lastResponseTime = System.currentTimeMillis();
                            if (response.has("time")) {
                                long time = response.getLong("time");
                                JSObject timeData = new JSObject();
                                timeData.put("time", time);
                                plugin.notifyPresenceUpdate(timeData);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // statusCode stays 0 for failures that have no HTTP response, such as
                        // timeouts or no connection.
                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        Log.i("EmaPushPresence", "Error: " + error.getMessage() + " " + statusCode);
                    }
                }
        ) {
            /** Passing some request headers*/
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + authToken);
                return headers;
            }
        };
        requestQueue.add(jsonObjectRequest);
    }
}
