package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import spark.common.core.Message;
import spark.common.core.Utilities;

/**
 * Stands in for the app server the client reaches through content.xml's appServer attribute
 * (NetworkHandler.runMethod, runService, log and ping). It is written from the client code that
 * calls it; the original server is not available.
 *
 * <p>Paths: appServer + "/ServiceAdapterProxy" and "/ServiceAdapterDatabase" (both served the same
 * way). A request with a "method" query parameter is a method call (body: the method's text, reply:
 * plain text); a request without one is a service call (body: a gzipped JSON Message, reply: a
 * gzipped JSON Message).
 *
 * <p>The entities live in memory, seeded from a JSON data file (default
 * stubs/server/appserver-data.json): {"accounts": [{"userID", "password"}], "entities": {NAME:
 * {"key": "id", "rows": [...], optional "nodes" {NODE: linkField} (for hasNodes), "tasks" [{"task",
 * "label", "set": {...}}] (service action 7 sets those fields), "choices" {ATTRIBUTE: "A|B"},
 * "permissions" (a Security number overriding the client's), "nodesHeader", "nodesFooter" (the
 * header and footer of the node list of one of its records: action 6 replies)}}}. Values are kept
 * as strings in the client's internal formats (yyyy-MM-dd, HH:mm:ss, "yyyy-MM-dd HH:mm:ss"); the
 * server numbers new records itself.
 *
 * <p>Lists (action 1) are filtered by the request's ID fields that carry values (the links of a
 * child list; a table's own key only when searched for) and by its other entity data (search
 * values) with the selectionAttributes operators ({@code =, <>, >, >=, <, <=}; * and ? wildcards; case
 * ignored unless selectionMatchCase), then paged by rowStart (from 1) and rowLimit; rowsFound is
 * the total. A request with a session token the server did not issue gets reauthenticate; the next
 * reply to a device marked with resetClient gets reset.
 */
public class AppServer {
    public static final String DEFAULT_DATA = "stubs/server/appserver-data.json";

    private final String dataFile;
    private HttpServer http;

    /** Entity name to its table. */
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<String, String> accounts = new LinkedHashMap<>();
    /** Live session tokens to user IDs. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Set<String> loggedOn = new LinkedHashSet<>();
    /** Client ID to its last reported location, state and settings. */
    private final Map<String, JSONObject> clients = new LinkedHashMap<>();
    private final JSONObject settings = new JSONObject();
    private final List<String> log = new ArrayList<>();
    /** Client IDs whose next service reply carries reset. */
    private final Set<String> resetClients = new LinkedHashSet<>();

    static final class Table {
        String key = "id";
        JSONObject meta = new JSONObject();
        final List<Map<String, Object>> rows = new ArrayList<>();

        boolean hasField(String field) {
            for (Map<String, Object> row : rows) if (row.containsKey(field)) return true;
            return false;
        }

        Map<String, Object> find(Object keyValue) {
            if (keyValue == null) return null;
            for (Map<String, Object> row : rows) if (keyValue.toString().equals(row.get(key))) return row;
            return null;
        }
    }

    public AppServer() {
        this(DEFAULT_DATA);
    }

    public AppServer(String dataFile) {
        this.dataFile = dataFile;
    }

    /** Loads the data file and listens on 127.0.0.1:port (0 picks a free port); returns the port. */
    public synchronized int start(int port) throws Exception {
        load();
        http = new PlainHttpServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        http.createContext("/ServiceAdapterProxy", this::handle);
        http.createContext("/ServiceAdapterDatabase", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public synchronized int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** A copy of the records of one entity (for checks). */
    public synchronized List<Map<String, Object>> records(String entityName) {
        List<Map<String, Object>> copy = new ArrayList<>();
        Table table = tables.get(entityName);
        if (table != null) for (Map<String, Object> row : table.rows) copy.add(new LinkedHashMap<>(row));
        return copy;
    }

    /** The log lines posted with method=log. */
    public synchronized List<String> logLines() {
        return new ArrayList<>(log);
    }

    /** What the server knows of a client (location, state), by client ID; null if unknown. */
    public synchronized JSONObject client(String clientID) {
        return clients.get(clientID);
    }

    public synchronized JSONObject settings() {
        return settings;
    }

    /** Ends every session, as a server restart or an expiry does: the next call with a token gets reauthenticate. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    /** Marks a device for reset (wipe): the next service reply to that client carries reset. */
    public synchronized void resetClient(String clientID) {
        resetClients.add(clientID);
    }

    private void load() throws Exception {
        tables.clear();
        accounts.clear();
        sessions.clear();
        String text;
        File file = new File(dataFile);
        if (file.isFile()) {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = AppServer.class.getResourceAsStream("/server/appserver-data.json");
            if (in == null) throw new IOException("Data file not found: " + file.getAbsolutePath());
            text = Utilities.getString(in);
        }
        JSONObject data = new JSONObject(text);
        JSONArray accountArray = data.optJSONArray("accounts");
        for (int i = 0; accountArray != null && i < accountArray.length(); i++) {
            JSONObject account = accountArray.getJSONObject(i);
            accounts.put(account.getString("userID"), account.getString("password"));
        }
        JSONObject entities = data.optJSONObject("entities");
        Iterator<String> names = entities != null ? entities.keys() : new ArrayList<String>().iterator();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject entity = entities.getJSONObject(name);
            Table table = new Table();
            table.key = entity.optString("key", "id");
            table.meta = entity;
            JSONArray rows = entity.optJSONArray("rows");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Map<String, Object> record = new LinkedHashMap<>();
                Iterator<String> fields = row.keys();
                while (fields.hasNext()) {
                    String field = fields.next();
                    Object value = row.get(field);
                    record.put(field, value == JSONObject.NULL ? null : value.toString());
                }
                table.rows.add(record);
            }
            tables.put(name, table);
        }
    }

    // *** HTTP ***

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String contentType = "text/plain; charset=UTF-8";
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = Utilities.getBytes(exchange.getRequestBody());
            // runService gzips its body by hand; runMethod sends plain text while still labelling
            // it "Content-Encoding: gzip", so the magic bytes decide.
            boolean zipped = body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b;
            String text = zipped ? Utilities.getString(new GZIPInputStream(new ByteArrayInputStream(body)))
                                 : new String(body, StandardCharsets.UTF_8);
            String method = query.get("method");
            if (method == null) {
                Message message = new Message();
                message.toMessage(text);
                reply = Utilities.gzip(service(message).toJSON());
                contentType = "application/zip";
            } else {
                String result = runMethod(method, text, query);
                reply = (result == null ? "" : result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (SecurityException e) {
            status = 401;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) throws Exception {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    // *** Methods (NetworkHandler.runMethod, log, ping) ***

    synchronized String runMethod(String method, String data, Map<String, String> query) throws Exception {
        switch (method) {
            case "ping":
                return "pong";
            case "log":
                log.add(data);
                return "";
            case "start":
            case "stop":
                client(query.get("client"), query.get("userid")).put("state", method);
                return "";
            case "authenticate": {
                JSONObject json = new JSONObject(data);
                String userID = json.optString("userID");
                String password = accounts.get(userID);
                if (password == null || !password.equals(json.optString("password")))
                    throw new SecurityException("Invalid user ID or password");
                String token = UUID.randomUUID().toString();
                sessions.put(token, userID);
                return new JSONObject().put("token", token).toString();
            }
            case "login":
                loggedOn.add(new JSONObject(data).optString("userID"));
                return "";
            case "logout": {
                String userID = new JSONObject(data).optString("userID");
                loggedOn.remove(userID);
                sessions.values().removeIf(userID::equals);
                return "";
            }
            case "location": {
                JSONObject json = new JSONObject(data);
                client(json.optString("clientID"), json.optString("userID"))
                    .put("latitude", json.optString("latitude")).put("longitude", json.optString("longitude"));
                return "";
            }
            case "settings": {
                JSONObject json = new JSONObject(data);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    settings.put(key, json.get(key));
                }
                return "";
            }
            case "lookup":
                return lookup(new JSONObject(data));
            case "getSchema":
                return getSchema(data);
            case "getSecurity": {
                // "entityName||{local security JSON}": a "permissions" number in the entity's data
                // overrides the client's own, otherwise the client's is confirmed.
                int split = data.indexOf("||");
                String entityName = split < 0 ? data : data.substring(0, split);
                Table table = tables.get(entityName);
                if (table != null && table.meta.has("permissions"))
                    return new JSONObject().put("permissions", table.meta.getInt("permissions")).toString();
                return split < 0 ? "" : data.substring(split + 2);
            }
            case "getChoices": {
                JSONObject json = new JSONObject(data);
                return getChoices(json.optString("entityName"), json.optString("attributeName"));
            }
            case "hasNodes":
                return hasNodes(data);
            case "hasTasks": {
                Table table = tables.get(data);
                JSONArray tasks = new JSONArray();
                JSONArray defined = table == null ? null : table.meta.optJSONArray("tasks");
                for (int i = 0; defined != null && i < defined.length(); i++) {
                    JSONObject task = defined.getJSONObject(i);
                    tasks.put(new JSONObject().put("task", task.getString("task")).put("label", task.optString("label", task.getString("task")))
                        .put("icon", task.optString("icon")).put("confirm", task.optString("confirm", "N")));
                }
                return new JSONObject().put("tasks", tasks).toString();
            }
            case "service": {
                Message message = new Message();
                message.toMessage(data);
                return service(message).toJSON();
            }
            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    private JSONObject client(String clientID, String userID) throws Exception {
        String id = clientID == null ? "" : clientID;
        JSONObject client = clients.get(id);
        if (client == null) clients.put(id, client = new JSONObject().put("clientID", id));
        if (userID != null && !userID.isEmpty()) client.put("userID", userID);
        return client;
    }

    /**
     * Records of the entity named by attributeName (or, when there is none, by entityName) whose
     * fields match every lookup value ('*' and '?' wildcards, case ignored); a JSON array.
     */
    private String lookup(JSONObject json) throws Exception {
        String entityName = json.optString("entityName");
        String attributeName = json.optString("attributeName");
        Table table = tables.containsKey(attributeName) ? tables.get(attributeName) : tables.get(entityName);
        JSONArray result = new JSONArray();
        if (table == null) return result.toString();
        JSONObject lookups = json.optJSONObject("lookups");
        for (Map<String, Object> row : table.rows) {
            boolean match = true;
            for (Iterator<String> keys = lookups != null ? lookups.keys() : new ArrayList<String>().iterator(); keys.hasNext() && match; ) {
                String key = keys.next();
                Object value = lookups.get(key);
                if (value != JSONObject.NULL && !value.toString().isEmpty())
                    match = test(row.get(key), "=", value.toString(), false);
            }
            if (match) result.put(toJSON(row));
        }
        return result.toString();
    }

    /** A schema (the XML form content.xml's schemas use) built from the fields the records hold. */
    private String getSchema(String entityName) {
        Table table = tables.get(entityName);
        if (table == null) return "";
        Set<String> fields = new LinkedHashSet<>();
        fields.add(table.key);
        for (Map<String, Object> row : table.rows) fields.addAll(row.keySet());
        StringBuilder list = new StringBuilder(), view = new StringBuilder(), attributes = new StringBuilder();
        int n = 0;
        for (String field : fields) {
            if (!field.equals(table.key) && n++ < 3) list.append("<listAttribute name=\"").append(field).append("\"/>");
            view.append("<viewAttribute name=\"").append(field).append("\"/>");
            attributes.append("<attribute name=\"").append(field).append("\" label=\"").append(Utilities.fixCase(field.replace('_', ' ')))
                .append("\" type=\"TEXT\"").append(field.equals(table.key) ? " editable=\"false\"" : "").append("/>");
        }
        return "<schema label=\"" + Utilities.fixCase(entityName) + "\"><permissions>"
            + "<permission name=\"create\" value=\"true\"/><permission name=\"read\" value=\"true\"/>"
            + "<permission name=\"update\" value=\"true\"/><permission name=\"delete\" value=\"true\"/>"
            + "</permissions><IDs><ID name=\"" + table.key + "\"/></IDs><listAttributes>" + list + "</listAttributes><viewAttributes>"
            + view + "</viewAttributes><attributes>" + attributes + "</attributes></schema>";
    }

    /** Choices as the client uses them: "A|B|C", from the data file or else the values in use. */
    private String getChoices(String entityName, String attributeName) {
        Table table = tables.get(entityName);
        if (table == null) return "";
        JSONObject choices = table.meta.optJSONObject("choices");
        if (choices != null && choices.has(attributeName)) return choices.optString(attributeName);
        Set<String> values = new LinkedHashSet<>();
        for (Map<String, Object> row : table.rows) {
            Object value = row.get(attributeName);
            if (value != null && !value.toString().isEmpty()) values.add(value.toString());
        }
        return String.join("|", values);
    }

    private String hasNodes(String entityName) throws Exception {
        Table table = tables.get(entityName);
        JSONArray nodes = new JSONArray();
        JSONObject defined = table == null ? null : table.meta.optJSONObject("nodes");
        for (Iterator<String> names = defined != null ? defined.keys() : new ArrayList<String>().iterator(); names.hasNext(); ) {
            String node = names.next();
            Table nodeTable = tables.get(node);
            nodes.put(new JSONObject().put("node", node).put("count", nodeTable == null ? 0 : nodeTable.rows.size()));
        }
        return new JSONObject().put("rows", table == null ? 0 : table.rows.size()).put("nodes", nodes).toString();
    }

    // *** Service (NetworkHandler.runService): actions 1 list, 2 view, 3 update, 4 insert, 5 delete, 6 nodes, 7 task ***

    synchronized Message service(Message message) throws Exception {
        message.returnMsg = "";
        message.reset = resetClients.remove(message.clientID);
        if (message.token != null && !message.token.isEmpty() && !sessions.containsKey(message.token)) {
            message.reauthenticate = true;
            message.returnCode = Message.ReturnCode.Error;
            message.returnMsg = "Your session has ended. Please log on again.";
            return message;
        }
        Table table = tables.get(message.entityName);
        switch (message.serviceAction) {
            case Message.Action.List: {
                message.entityRows.clear();
                List<Map<String, Object>> found = new ArrayList<>();
                if (table != null)
                    for (Map<String, Object> row : table.rows)
                        if (linked(table, row, message) && selected(row, message)) found.add(row);
                int start = Math.max(message.rowStart, 1) - 1;
                int end = message.rowLimit > 0 ? Math.min(found.size(), start + message.rowLimit) : found.size();
                for (int i = start; i < end; i++) message.entityRows.add(new LinkedHashMap<>(found.get(i)));
                message.rowsFound = found.size();
                message.returnCode = message.entityRows.isEmpty() ? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound;
                break;
            }
            case Message.Action.Select: {
                message.entityRows.clear();
                Map<String, Object> row = table == null ? null : table.find(value(message, table.key));
                if (row != null) message.entityRows.add(new LinkedHashMap<>(row));
                message.returnCode = row == null ? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound;
                break;
            }
            case Message.Action.Insert: {
                if (table == null) {
                    tables.put(message.entityName, table = new Table());
                    if (!message.entityIDs.isEmpty()) table.key = message.entityIDs.get(0);
                }
                Map<String, Object> row = new LinkedHashMap<>();
                copyFields(message, row, false);
                // Keys are the server's: the next number. (A child record's form carries its
                // parent's key value under the child's ID name, so a sent key is not trusted.)
                row.put(table.key, nextKey(table));
                table.rows.add(row);
                message.entityRows.clear();
                message.entityRows.add(new LinkedHashMap<>(row));
                message.entityData.put(table.key, row.get(table.key));
                message.returnCode = Message.ReturnCode.RecordInserted;
                message.returnMsg = "Record added.";
                break;
            }
            case Message.Action.Update: {
                Map<String, Object> row = table == null ? null : table.find(value(message, table.key));
                if (row == null) {
                    message.returnCode = Message.ReturnCode.RecordNotFound;
                    message.returnMsg = "The record was not found.";
                } else {
                    copyFields(message, row, true);
                    message.returnCode = Message.ReturnCode.RecordUpdated;
                    message.returnMsg = "Record updated.";
                }
                break;
            }
            case Message.Action.Delete: {
                Map<String, Object> row = table == null ? null : table.find(value(message, table.key));
                if (row == null) {
                    message.returnCode = Message.ReturnCode.RecordNotFound;
                    message.returnMsg = "The record was not found.";
                } else {
                    table.rows.remove(row);
                    message.returnCode = Message.ReturnCode.RecordDeleted;
                    message.returnMsg = "Record deleted.";
                }
                break;
            }
            case Message.Action.Count: {
                // Counts of each named node (a home list sends no entity name and no links).
                for (String node : new ArrayList<>(message.entityNodes.keySet())) {
                    Table nodeTable = tables.get(node);
                    int count = 0;
                    if (nodeTable != null)
                        for (Map<String, Object> row : nodeTable.rows) if (linked(nodeTable, row, message)) count++;
                    message.entityNodes.put(node, count);
                }
                if (table != null) {
                    message.header = table.meta.optString("nodesHeader");
                    message.footer = table.meta.optString("nodesFooter");
                }
                message.returnCode = message.entityNodes.isEmpty() ? Message.ReturnCode.RecordNotFound : Message.ReturnCode.RecordFound;
                break;
            }
            case Message.Action.Run: {
                JSONObject task = null;
                JSONArray tasks = table == null ? null : table.meta.optJSONArray("tasks");
                for (int i = 0; tasks != null && i < tasks.length(); i++)
                    if (tasks.getJSONObject(i).optString("task").equals(message.serviceName)) task = tasks.getJSONObject(i);
                Map<String, Object> row = table == null ? null : table.find(value(message, table.key));
                if (task == null || row == null) {
                    message.returnCode = Message.ReturnCode.Error;
                    message.returnMsg = task == null ? "Unknown task: " + message.serviceName : "The record was not found.";
                } else {
                    JSONObject set = task.optJSONObject("set");
                    for (Iterator<String> keys = set != null ? set.keys() : new ArrayList<String>().iterator(); keys.hasNext(); ) {
                        String key = keys.next();
                        row.put(key, set.get(key) == JSONObject.NULL ? null : set.get(key).toString());
                        // the client stores a task's output from the reply's entity data
                        message.entityData.put(key, row.get(key));
                    }
                    message.entityRows.clear();
                    message.entityRows.add(new LinkedHashMap<>(row));
                    message.returnCode = Message.ReturnCode.Ok;
                    message.returnMsg = task.optString("label", message.serviceName) + ": done.";
                }
                break;
            }
            default:
                message.returnCode = Message.ReturnCode.InvalidAction;
                message.returnMsg = "Invalid action: " + message.serviceAction;
        }
        return message;
    }

    /** A value of the message's entity data in the stored (string) form, or null. */
    private static String value(Message message, String key) {
        Object value = message.entityData.get(key);
        if (value == null) return null;
        String type = message.entityDataTypes.containsKey(key) ? message.entityDataTypes.get(key) : Message.getDataType(value);
        Object converted = Message.convertDataType(value, type, true);
        return converted == null || converted == JSONObject.NULL ? null : converted.toString();
    }

    private static void copyFields(Message message, Map<String, Object> row, boolean allowNull) {
        for (String key : message.entityData.keySet()) {
            if (Message.isSpecialMessageKey(key)) continue;
            String value = value(message, key);
            if (value != null || allowNull) row.put(key, value);
        }
    }

    private static String nextKey(Table table) {
        long max = 0;
        for (Map<String, Object> row : table.rows) {
            try {
                max = Math.max(max, Long.parseLong(String.valueOf(row.get(table.key))));
            } catch (NumberFormatException e) {
                // keys that are not numbers do not count
            }
        }
        return Long.toString(max + 1);
    }

    /**
     * Link filters: every ID field with a value that the records of this table hold, except the
     * table's own key (a child list gets its parent's key value under the child's ID names) unless
     * it is searched for.
     */
    private static boolean linked(Table table, Map<String, Object> row, Message message) {
        for (String id : message.entityIDs) {
            if (id.equals(table.key) && !message.selectionAttributes.containsKey(id)) continue;
            String value = value(message, id);
            if (value == null || !table.hasField(id)) continue;
            if (!value.equals(row.get(id))) return false;
        }
        return true;
    }

    /** Search criteria: the non-ID entity data of a list request, with selectionAttributes' operators. */
    private static boolean selected(Map<String, Object> row, Message message) {
        for (String key : message.entityData.keySet()) {
            if (message.entityIDs.contains(key) || Message.isSpecialMessageKey(key)) continue;
            String value = value(message, key);
            if (value == null || value.isEmpty()) continue;
            String operation = message.selectionAttributes.get(key);
            if (!test(row.get(key), operation == null || operation.isEmpty() ? "=" : operation, value, message.selectionMatchCase)) return false;
        }
        return true;
    }

    static boolean test(Object stored, String operation, String wanted, boolean matchCase) {
        if (stored == null) return operation.equals("<>");
        String have = stored.toString();
        if (!matchCase || operation.equals(Message.SelectionOperation.IgnoreCase) || operation.equals(Message.SelectionOperation.Soundex)) {
            have = have.toLowerCase();
            wanted = wanted.toLowerCase();
        }
        if ((wanted.contains("*") || wanted.contains("?")) && (operation.equals("=") || operation.equals("<>"))) {
            StringBuilder regex = new StringBuilder();
            for (char c : wanted.toCharArray())
                regex.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
            return have.matches(regex.toString()) == operation.equals("=");
        }
        int comparison;
        try {
            comparison = Double.compare(Double.parseDouble(have.replace(",", "")), Double.parseDouble(wanted.replace(",", "")));
        } catch (NumberFormatException e) {
            comparison = have.compareTo(wanted);
        }
        switch (operation) {
            case "<>": return comparison != 0;
            case ">": return comparison > 0;
            case ">=": return comparison >= 0;
            case "<": return comparison < 0;
            case "<=": return comparison <= 0;
            default: return comparison == 0;
        }
    }

    static JSONObject toJSON(Map<String, Object> row) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> field : row.entrySet())
            json.put(field.getKey(), field.getValue() == null ? JSONObject.NULL : field.getValue());
        return json;
    }

    /** Arguments: port (default 8085) and data file (default stubs/server/appserver-data.json). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        AppServer server = new AppServer(args.length > 1 ? args[1] : DEFAULT_DATA);
        port = server.start(port);
        System.out.println("App server: http://127.0.0.1:" + port + " (data " + server.dataFile + ")");
    }
}
