/*
 * Registers handlers on the ApiServer that answer from shared server state (per-sensor readings,
 * records and targets) and from lists held here: care entries numbered from 1 and QR codes mapped
 * to sensor ids, all in memory for the object's life. The news file is read once when register
 * builds the instance, and a JSON parse error there surfaces as an IOException. A user's sensors
 * are found through the userid and start_time of each sensor's first stored reading, then sorted
 * newest start first. The list handlers share page, which slices five rows per 1-based page: 12
 * rows give pagesize (12 + 4) / 5 = 3, and page 3 holds rows 10 and 11.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in actions of the cloud screens: the sensors a user has uploaded readings for and their
 * data (bloodglucose.jsp, from what SetXTSensorDataTwo and setBloodGlucoseRecordSync stored), the
 * care list (care.jsp), scanned test-strip QR codes, and the knowledge categories and articles
 * (patientnews.jsp) from news.json beside this file. Lists come page by page; "pagesize" is the
 * number of pages.
 */
class CloudActions {
    static final int ROWS_PER_PAGE = 5;

    private final ApiServer server;
    /** Care entries (id, userid, sensor_id) in the order they were added. */
    private final List<JSONObject> care = new ArrayList<>();
    private int nextCareId = 1;
    /** Test-strip QR codes bound with setQrcodeSensor: code to sensor id. */
    private final Map<String, String> qrcodes = new LinkedHashMap<>();
    private final JSONArray newsClasses;
    private final JSONArray news;

    private CloudActions(ApiServer server) throws IOException, JSONException {
        this.server = server;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/news.json")),
                StandardCharsets.UTF_8));
        newsClasses = data.getJSONArray("classes");
        news = data.getJSONArray("news");
    }

    static void register(ApiServer s) throws IOException {
        CloudActions cloud;
        try {
            cloud = new CloudActions(s);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        s.on("action/jsontwo/bloodglucose.jsp", "getSensorIdList", (params, reply) ->
                cloud.page(cloud.sensorsOf(params.get("userid")), params, reply, "jsonarray"));
        s.on("action/jsontwo/bloodglucose.jsp", "getBloodGlucoseDataBySensorId", cloud::sensorData);
        s.on("action/json/bloodglucose.jsp", "setQrcodeSensor", (params, reply) ->
                cloud.qrcodes.put(params.get("qrcode"), params.get("bg_sensor_id")));
        s.on("action/jsontwo/care.jsp", "addCarePatientBySensorId", cloud::addCare);
        s.on("action/jsontwo/care.jsp", "getCareSensorIdList", (params, reply) ->
                cloud.page(cloud.careOf(params.get("userid")), params, reply, "jsonarray"));
        s.on("action/jsontwo/care.jsp", "delCareById", cloud::deleteCare);
        s.on("action/json/patientnews.jsp", "getSensesClass", (params, reply) ->
                cloud.page(list(cloud.newsClasses), params, reply, "dataArray"));
        s.on("action/json/patientnews.jsp", "getSensesNews", cloud::newsOfClass);
        s.on("action/json/patientnews.jsp", "getSensesNewsDetail", cloud::newsDetail);
    }

    /** The sensors this user uploaded readings for, the latest started first. */
    private List<JSONObject> sensorsOf(String userid) throws JSONException {
        List<JSONObject> sensors = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, JSONObject>> entry : server.sensorData.entrySet()) {
            JSONObject first = entry.getValue().values().iterator().next();
            if (first.optString("userid").equals(userid)) {
                sensors.add(new JSONObject()
                        .put("sensor_id", entry.getKey())
                        .put("name", entry.getKey())
                        .put("launcher_id", first.optString("launcher_id"))
                        .put("record_time_tamp", first.optLong("start_time"))
                        .put("create_time", first.optLong("start_time")));
            }
        }
        sensors.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("record_time_tamp")).reversed());
        return sensors;
    }

    /** Readings in record order, the references among them, the user records and the target. */
    private void sensorData(Map<String, String> params, JSONObject reply) throws JSONException {
        Map<Integer, JSONObject> data = server.sensorData.get(params.get("sensor_id"));
        if (data == null) {
            reply.put("type", false).put("msg", "该传感器暂无数据");
            return;
        }
        JSONArray readings = new JSONArray();
        JSONArray references = new JSONArray();
        for (JSONObject record : data.values()) {
            readings.put(record.getDouble("bloodglucose"));
            if (record.has("reference")) {
                references.put(new JSONObject().put("bg_record_num", record.getInt("record_num"))
                        .put("bg_reference", record.getDouble("reference")));
            }
        }
        JSONArray records = new JSONArray();
        Map<String, JSONObject> stored = server.records.get(params.get("sensor_id"));
        if (stored != null) {
            for (JSONObject record : stored.values()) {
                records.put(record);
            }
        }
        reply.put("jsonarray", readings).put("referencearray", references).put("recordArray", records);
        if (server.bgTargets.containsKey(params.get("sensor_id"))) {
            reply.put("bgTarget", server.bgTargets.get(params.get("sensor_id")));
        }
    }

    private void addCare(Map<String, String> params, JSONObject reply) throws JSONException {
        String sensorId = params.get("sensorId");
        if (sensorId == null || sensorId.isEmpty()) {
            reply.put("type", false).put("msg", "传感器编号无效");
            return;
        }
        care.add(new JSONObject().put("id", String.valueOf(nextCareId++))
                .put("userid", params.get("userid")).put("sensor_id", sensorId));
        reply.put("msg", "添加成功");
    }

    /** This user's care entries; named by the sensor, timed by its start (0 before any upload). */
    private List<JSONObject> careOf(String userid) throws JSONException {
        List<JSONObject> entries = new ArrayList<>();
        for (JSONObject entry : care) {
            if (entry.optString("userid").equals(userid)) {
                String sensorId = entry.getString("sensor_id");
                Map<Integer, JSONObject> data = server.sensorData.get(sensorId);
                entries.add(new JSONObject().put("id", entry.getString("id"))
                        .put("sensor_id", sensorId)
                        .put("name", sensorId)
                        .put("record_time_tamp", data == null ? 0
                                : data.values().iterator().next().optLong("start_time")));
            }
        }
        return entries;
    }

    private void deleteCare(Map<String, String> params, JSONObject reply) throws JSONException {
        if (!care.removeIf(entry -> entry.optString("id").equals(params.get("id")))) {
            reply.put("type", false).put("msg", "关爱记录不存在");
        }
    }

    private void newsOfClass(Map<String, String> params, JSONObject reply) throws JSONException {
        List<JSONObject> articles = new ArrayList<>();
        for (JSONObject article : list(news)) {
            if (article.getString("class_id").equals(params.get("class_id"))) {
                articles.add(new JSONObject().put("news_id", article.getString("news_id"))
                        .put("newstitle", article.getString("newstitle"))
                        .put("addtime", article.getString("addtime")));
            }
        }
        page(articles, params, reply, "dataArray");
    }

    private void newsDetail(Map<String, String> params, JSONObject reply) throws JSONException {
        for (JSONObject article : list(news)) {
            if (article.getString("news_id").equals(params.get("news_id"))) {
                reply.put("newstitle", article.getString("newstitle"))
                        .put("addtime", article.getString("addtime"))
                        .put("content", article.getString("content"));
                return;
            }
        }
        reply.put("type", false).put("msg", "文章不存在");
    }

    /** Puts page "pages" (from 1) of the rows under key, and the number of pages as "pagesize". */
    private void page(List<JSONObject> rows, Map<String, String> params, JSONObject reply, String key)
            throws JSONException {
        int page = Integer.parseInt(params.getOrDefault("pages", "1"));
        JSONArray array = new JSONArray();
        for (int i = (page - 1) * ROWS_PER_PAGE; i < Math.min(rows.size(), page * ROWS_PER_PAGE); i++) {
            array.put(rows.get(i));
        }
        reply.put(key, array).put("pagesize", (rows.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
