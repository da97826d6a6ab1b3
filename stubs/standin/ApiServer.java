/*
 * Runs on a free loopback port and keeps everything the app sends in memory; startForApp points
 * the app's host system properties at it. Each request goes to the handler registered with on for
 * its path plus its action parameter. Parameters come from the query and from a form or multipart
 * body. Any JSONException or RuntimeException becomes a reply with type false and the exception's
 * message, still with HTTP status 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the app's API server and log server: a small HTTP server on loopback with the
 * paths and actions the app calls. Every reply is the envelope the app reads:
 * {"type": true|false, "msg": "...", ...}. What the app sends is kept in memory and served back.
 */
public class ApiServer {

    /** One action of the API: takes the request's parameters, fills the reply. */
    public interface Action {
        void handle(Map<String, String> params, JSONObject reply) throws JSONException;
    }

    private final HttpServer server;
    private final Map<String, Action> actions = new HashMap<>();
    /** Files sent to the log server, by MD5; and their names. */
    public final Map<String, byte[]> uploadedFiles = new LinkedHashMap<>();
    public final Map<String, String> uploadedNames = new LinkedHashMap<>();
    /** Sensor running time reports, glucose targets, readings and behaviour records, by sensor id. */
    public final Map<String, JSONObject> sensorLife = new HashMap<>();
    public final Map<String, JSONObject> bgTargets = new HashMap<>();
    public final Map<String, Map<Integer, JSONObject>> sensorData = new HashMap<>();
    public final Map<String, Map<String, JSONObject>> records = new HashMap<>();
    public SettingActions settings;

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        addLogServerPaths();
        addSensorActions();
        RecordActions.register(this);
        CloudActions.register(this);
        ChartActions.register(this);
        AccountActions.register(this);
        ReferenceActions.register(this);
        WearerActions.register(this);
        settings = SettingActions.register(this);
        server.start();
    }

    /** Starts the server on a free loopback port and points the app's host settings at it. */
    public static ApiServer startForApp() throws IOException {
        ApiServer apiServer = new ApiServer();
        System.setProperty("api.base", apiServer.getBaseUrl());
        System.setProperty("log.server", apiServer.getBaseUrl());
        System.setProperty("testapi.base", apiServer.getBaseUrl());
        System.setProperty("testapi.service.base", apiServer.getBaseUrl());
        // the clock page: the stand-in answers with its Date header
        System.setProperty("clock.page", apiServer.getBaseUrl());
        return apiServer;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves fixed bytes at a path, as a file download ("files/x.bin"); null: 404 Not Found. */
    public void serveFile(String path, byte[] data) {
        try {
            // Removing first lets a path be served again with new bytes; removeContext throws when
            // nothing is registered there, which is ignored.
            server.removeContext("/" + path);
        } catch (IllegalArgumentException ignored) {
        }
        server.createContext("/" + path, exchange -> {
            byte[] body = data != null ? data : "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(data != null ? 200 : 404, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
    }

    /** Registers an action under a path ("action/json/x.jsp") and an action name ("" for none). */
    public void on(String path, String action, Action handler) {
        actions.put(path + "#" + action, handler);
    }

    private void addLogServerPaths() {
        on("upload_file_check.php", "", (params, reply) -> {
            String hash = new JSONObject(params.get("json_data")).optString("hash");
            reply.put("is_exist", uploadedFiles.containsKey(hash));
        });
        on("upload_file.php", "", (params, reply) -> {
            byte[] data = file("file");
            if (data == null) {
                throw new JSONException("no file");
            }
            String hash = md5(data);
            uploadedFiles.put(hash, data);
            uploadedNames.put(hash, params.get("file"));
            reply.put("path", "/files/" + hash);
        });
    }

    private void addSensorActions() {
        on("action/jsontwo/openApi.jsp", "setUserTimeBySensorId", (params, reply) ->
                sensorLife.put(params.get("sensorId"), new JSONObject()
                        .put("life", Long.parseLong(params.get("life")))
                        .put("lifeUpdateTIme", Long.parseLong(params.get("lifeUpdateTIme")))));
        on("action/jsontwo/patient.jsp", "setPatientBgTargetBySensorId", (params, reply) ->
                bgTargets.put(params.get("sensorId"), new JSONObject(params.get("bgTarget"))));
        on("action/json/bloodglucose.jsp", "SetXTSensorDataTwo", (params, reply) -> {
            Map<Integer, JSONObject> data = sensorData.computeIfAbsent(params.get("sensor_id"), k -> new TreeMap<>());
            JSONArray array = new JSONArray(params.get("sensordata"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                data.put(record.getInt("record_num"), record.put("launcher_id", params.get("launcher_id"))
                        .put("start_time", Long.parseLong(params.get("start_time"))).put("userid", params.get("userid")));
            }
        });
        on("action/jsontwo/glucoseRecord.jsp", "setBloodGlucoseRecordSync", (params, reply) -> {
            Map<String, JSONObject> sensorRecords = records.computeIfAbsent(params.get("sensor_id"), k -> new LinkedHashMap<>());
            JSONArray array = new JSONArray(params.get("data_array"));
            if ("1".equals(params.get("delete_cb"))) {
                // the whole set of these record types is sent again: it replaces what was stored
                for (int i = 0; i < array.length(); i++) {
                    int type = array.getJSONObject(i).getInt("record_type");
                    sensorRecords.values().removeIf(r -> r.optInt("record_type") == type);
                }
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject record = array.getJSONObject(i);
                if ("delete".equals(record.getString("opt_type"))) {
                    sensorRecords.remove(record.getString("app_coding"));
                } else {
                    sensorRecords.put(record.getString("app_coding"), record.put("userid", params.get("userid")));
                }
            }
        });
    }

    /** The files of the request being served (multipart parts with a file name). */
    private final ThreadLocal<Map<String, byte[]>> files = new ThreadLocal<>();

    /** A file part of the request being served, by its parameter name. */
    byte[] file(String name) {
        return files.get().get(name);
    }

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> fileParts = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/")) {
                parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, fileParts);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            // Handlers read file parts through this thread-local, which is set for each request
            // before its handler runs.
            files.set(fileParts);
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String action = params.containsKey("action") ? params.get("action") : "";
            Action handler = actions.get(path + "#" + action);
            if (handler == null) {
                reply.put("type", false).put("msg", "unknown action " + path + " " + action);
            } else {
                reply.put("type", true).put("msg", "ok");
                handler.handle(params, reply);
            }
        } catch (JSONException | RuntimeException e) {
            reply = new JSONObject();
            try {
                // String.valueOf gives "null" for an exception without a message.
                reply.put("type", false).put("msg", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Splits a multipart/form-data body; a part with a file name goes to files, its name to params. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            // The two chars dropped at the end are the CRLF before the next boundary; ISO-8859-1
            // maps each byte to one char, so file bytes come back unchanged.
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (fileName != null) {
                files.put(name, bytes);
                params.put(name, fileName);
            } else {
                params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        int start = headers.indexOf(" " + key + "=\"");
        if (start < 0) {
            return null;
        }
        start += key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String md5(byte[] data) {
        try {
            // Signum 1 keeps the digest positive, and %032x pads leading zeros to give 32 hex
            // digits.
            return String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
