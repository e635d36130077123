package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import spark.common.core.Utilities;

/**
 * Stands in for the dash server named by the manifest meta-data spark.dashURL, written from the
 * client calls in Controller (the original server is not available). All calls are POSTs of
 * Controller.createDashJSON() (app, device, user and location fields) to dashURL +
 * "/ServiceAdapterDash?service=NAME"; replies are JSON with "status": "200" on success.
 * <ul>
 * <li>token (header X-Spark-License): registers the device, answers {"accessToken"}.</li>
 * <li>beacon (header X-Spark-Token): an event, "eventName" plus "eventData": Start, Stop, Logon,
 * Logout set the device's state; Status sets its status; Message keeps a message to the devices
 * named in eventData.devices ([{clientID, userID}]); every event is kept.</li>
 * <li>devices: the other known devices, {"data": [{clientID, userID, appPackage, appHandler,
 * latitude, longitude, status, state}]}, without the stopped ones.</li>
 * <li>messages (not called by the client, whose messages arrive by push): the messages addressed
 * to the requesting device or user.</li>
 * </ul>
 * Every call also updates the sender's device record from the body.
 */
public class DashServer {
    private HttpServer http;
    private ExecutorService executor;

    private final Set<String> tokens = new LinkedHashSet<>();
    /** Client ID to device record. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();

    /** Listens on 127.0.0.1:port (0 picks a free port); returns the port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ServiceAdapterDash", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
        executor = null;
    }

    public synchronized int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    public synchronized List<JSONObject> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized List<JSONObject> messages() {
        return new ArrayList<>(messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            Map<String, String> query = AppServer.parseQuery(exchange.getRequestURI().getRawQuery());
            String body = Utilities.getString(exchange.getRequestBody());
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            reply = service(query.get("service"), request, exchange.getRequestHeaders().getFirst("X-Spark-License"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new JSONObject();
            try {
                reply.put("status", "500").put("message", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // a JSONObject put of strings does not fail
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The app asks for "Connection: close"; the JDK server closes without saying so, and the JDK client
        // would then reuse the closed connection for the next POST (reset). Say it, as a server does.
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JSONObject service(String service, JSONObject request, String license) throws Exception {
        JSONObject device = device(request);
        JSONObject reply = new JSONObject().put("status", "200");
        switch (service == null ? "" : service) {
            case "token": {
                if (license == null || license.trim().isEmpty())
                    return new JSONObject().put("status", "401").put("message", "No licence key was sent.");
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return reply.put("accessToken", token);
            }
            case "beacon": {
                String eventName = request.optString("eventName");
                JSONObject eventData = request.optJSONObject("eventData");
                if (eventData == null) eventData = new JSONObject();
                events.add(new JSONObject(request.toString()).put("received", System.currentTimeMillis()));
                switch (eventName) {
                    case "Start": device.put("state", "Started"); break;
                    case "Stop": device.put("state", "Stopped"); break;
                    case "Logon": device.put("state", "LoggedOn"); break;
                    case "Logout": device.put("state", "LoggedOut"); break;
                    case "Status": device.put("status", eventData.optString("status")); break;
                    case "Message": {
                        JSONObject message = new JSONObject()
                            .put("fromClientID", device.optString("clientID")).put("fromUserID", device.optString("userID"))
                            .put("to", eventData.optJSONArray("devices") == null ? new JSONArray() : eventData.optJSONArray("devices"))
                            .put("message", eventData.optString("message")).put("sent", System.currentTimeMillis());
                        messages.add(message);
                        break;
                    }
                    default: break;
                }
                return reply;
            }
            case "devices": {
                JSONArray data = new JSONArray();
                for (JSONObject other : devices.values())
                    if (!other.optString("clientID").equals(device.optString("clientID")) && !"Stopped".equals(other.optString("state")))
                        data.put(new JSONObject(other.toString()));
                return reply.put("data", data);
            }
            case "messages": {
                JSONArray data = new JSONArray();
                for (JSONObject message : messages) {
                    JSONArray to = message.getJSONArray("to");
                    for (int i = 0; i < to.length(); i++) {
                        JSONObject target = to.getJSONObject(i);
                        if ((target.has("clientID") && target.optString("clientID").equals(device.optString("clientID")))
                            || (target.has("userID") && !device.optString("userID").isEmpty() && target.optString("userID").equals(device.optString("userID")))) {
                            data.put(message);
                            break;
                        }
                    }
                }
                return reply.put("data", data);
            }
            default:
                return new JSONObject().put("status", "400").put("message", "Unknown service: " + service);
        }
    }

    /** The sender's device record, updated from the body's app, user and location fields. */
    private JSONObject device(JSONObject request) throws Exception {
        String clientID = request.optString("clientID");
        JSONObject device = devices.get(clientID);
        if (device == null) devices.put(clientID, device = new JSONObject().put("clientID", clientID).put("state", "Started").put("status", ""));
        for (String field : new String[] {"userID", "appPackage", "appHandler", "appTitle", "osModel"})
            if (request.has(field)) device.put(field, request.optString(field));
        // createDashJSON sends "" for an unknown location; a known one is kept.
        if (!request.optString("latitude").isEmpty()) device.put("latitude", request.optString("latitude"));
        if (!request.optString("longitude").isEmpty()) device.put("longitude", request.optString("longitude"));
        device.put("lastSeen", System.currentTimeMillis());
        return device;
    }

    /** Argument: port (default 8086). */
    public static void main(String[] args) throws Exception {
        int port = new DashServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("Dash server: http://127.0.0.1:" + port);
    }
}
