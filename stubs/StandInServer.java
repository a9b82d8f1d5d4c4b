/*
 * Stand-in for the plug-ins' servers, which can't be had here: UPS, the user presence server
 * (upsBaseUrl), the alert server (asBaseUrl) and the alert microservice (an alert push's
 * "baseUrl"), all on one port of this machine. It keeps what it is sent and answers from that.
 *
 *   java stubs/StandInServer.java PORT API_TOKEN ALERT_SERVER_TOKEN POLL_PERIOD
 *
 * PUT/DELETE /api/present-users/{userId}             presence, "Authorization: Bearer API_TOKEN"
 * PUT        /api/present-users/{userId}/autologout  autologout state, same header
 * GET        /api/ema/system-notifications/settings/poll-period   POLL_PERIOD as given,
 *            "x-alertsrv-authtoken: ALERT_SERVER_TOKEN"
 * GET        /api/alerts/{alertId}                   an alert, same header
 * PUT        /api/alerts/{alertId}                   puts an alert there (a run's own call)
 * GET        /api/state                              all that it holds
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    private final HttpServer server;
    private final String apiToken;
    private final String alertServerToken;
    public volatile String pollPeriod;
    /** Bodies as they were sent, by user id or alert id. */
    public final Map<String, String> presentUsers = new LinkedHashMap<>();
    public final Map<String, String> autologoutStates = new LinkedHashMap<>();
    public final Map<String, String> alerts = new LinkedHashMap<>();
    /** Each request handled, as "METHOD path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(int port, String apiToken, String alertServerToken, String pollPeriod) throws IOException {
        this.apiToken = apiToken;
        this.alertServerToken = alertServerToken;
        this.pollPeriod = pollPeriod;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(Integer.parseInt(args[0]), args[1], args[2], args[3]).start();
        System.out.println("StandInServer on http://127.0.0.1:" + args[0]);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().split("/");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String alertToken = exchange.getRequestHeaders().getFirst("x-alertsrv-authtoken");
        boolean upsAuthorized = ("Bearer " + apiToken).equals(bearer);
        boolean alertAuthorized = alertServerToken.equals(alertToken);
        String time = "{\"time\":" + System.currentTimeMillis() + "}";
        int status = 404;
        String answer = "{}";

        if (path.length >= 4 && path[1].equals("api") && path[2].equals("present-users")) {
            String userId = path[3];
            if (!upsAuthorized) {
                status = 401;
            } else if (path.length == 5 && path[4].equals("autologout") && method.equals("PUT")) {
                autologoutStates.put(userId, body);
                status = 200;
                answer = time;
            } else if (path.length == 4 && method.equals("PUT")) {
                presentUsers.put(userId, body);
                status = 200;
                answer = time;
            } else if (path.length == 4 && method.equals("DELETE")) {
                presentUsers.remove(userId);
                status = 200;
                answer = time;
            }
        } else if (exchange.getRequestURI().getPath().equals("/api/ema/system-notifications/settings/poll-period")) {
            status = alertAuthorized ? 200 : 401;
            answer = alertAuthorized ? pollPeriod : "{}";
        } else if (path.length == 4 && path[1].equals("api") && path[2].equals("alerts")) {
            if (method.equals("PUT")) {
                alerts.put(path[3], body);
                status = 200;
                answer = body;
            } else if (!alertAuthorized) {
                status = 401;
            } else if (alerts.containsKey(path[3])) {
                status = 200;
                answer = alerts.get(path[3]);
            }
        } else if (exchange.getRequestURI().getPath().equals("/api/state")) {
            status = 200;
            answer = "{\"presentUsers\":" + toJson(presentUsers) + ",\"autologoutStates\":" + toJson(autologoutStates)
                    + ",\"alerts\":" + toJson(alerts) + ",\"pollPeriod\":\"" + pollPeriod.replace("\"", "\\\"") + "\"}";
        }

        requests.add(method + " " + exchange.getRequestURI().getPath());
        System.out.println("StandInServer: " + method + " " + exchange.getRequestURI() + " " + body + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The bodies are JSON already; an empty one stands as null. */
    private static String toJson(Map<String, String> bodies) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : bodies.entrySet()) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(entry.getKey()).append("\":").append(entry.getValue().isEmpty() ? "null" : entry.getValue());
        }
        return json.append('}').toString();
    }
}
