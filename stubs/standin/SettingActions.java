package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in actions of the settings area (part of the API server stand-in): the app's newest
 * version (MobileAppVersion.jsp) and its APK, the sensor firmware (hardwareVersion.jsp) and its
 * image, feedback, firmware-upgrade logs and connection-test uploads. The versions and the
 * firmware image are this stand-in's own data (tests may change them); what the app sends is kept.
 */
public class SettingActions {
    /** The newest app build: the fields UpdateChecker reads. */
    public final JSONObject appVersion = new JSONObject();
    /** The newest firmware version and its image. */
    public String firmwareVersion = "1.4.0";
    public byte[] firmwareImage = new byte[300];
    /** Set: the image's download answers 404 Not Found. */
    public boolean firmwareMissing;
    public final List<JSONObject> feedback = new ArrayList<>();
    public final List<JSONObject> firmwareLogs = new ArrayList<>();
    public final List<JSONObject> testUploads = new ArrayList<>();

    public static SettingActions register(final ApiServer s) {
        final SettingActions a = new SettingActions();
        for (int i = 0; i < a.firmwareImage.length; i++) {
            a.firmwareImage[i] = (byte) (i * 7 + 3);
        }
        try {
            a.appVersion.put("versionCode", 2).put("versionName", "1.1")
                    .put("updateLog", "修复已知问题").put("downloadUrl", s.getBaseUrl() + "/files/xuetang_1.1.apk")
                    .put("is_qiangzhi", 0).put("qiangzhi_versionCode", 0);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        s.serveFile("files/xuetang_1.1.apk", "apk".getBytes(StandardCharsets.UTF_8));
        s.on("action/json/MobileAppVersion.jsp", "", (params, reply) -> {
            for (java.util.Iterator<String> keys = a.appVersion.keys(); keys.hasNext(); ) {
                String key = keys.next();
                reply.put(key, a.appVersion.get(key));
            }
        });
        s.on("action/json/hardwareVersion.jsp", "", (params, reply) -> {
            String name = "files/CGMS_SRC_V" + a.firmwareVersion + ".bin";
            // the image carries its version (major, minor, micro) in its first three bytes
            String[] version = a.firmwareVersion.split("\\.");
            for (int i = 0; i < 3; i++) {
                a.firmwareImage[i] = (byte) Integer.parseInt(version[i]);
            }
            s.serveFile(name, a.firmwareMissing ? null : a.firmwareImage);
            reply.put("downloadUrl", s.getBaseUrl() + "/" + name);
        });
        s.on("action/json/sysapp.jsp", "commitAppFeedback", (params, reply) ->
                a.feedback.add(new JSONObject(params)));
        s.on("action/json/sysapp.jsp", "addFirmWareLog", (params, reply) ->
                a.firmwareLogs.add(new JSONObject(params)));
        s.on("action/json/userdata.jsp", "uploadTestDate", (params, reply) -> {
            JSONObject upload = new JSONObject(params);
            a.testUploads.add(upload);
            // ranking: by the total time of the run's rounds, shortest first
            long total = totalTime(upload);
            int ranking = 1;
            for (JSONObject other : a.testUploads) {
                if (other != upload && totalTime(other) < total) {
                    ranking++;
                }
            }
            reply.put("testRanking", ranking).put("counts", a.testUploads.size());
        });
        return a;
    }

    private static long totalTime(JSONObject upload) throws org.json.JSONException {
        JSONArray rounds = new JSONArray(upload.getString("testDataArray"));
        long total = 0;
        for (int i = 0; i < rounds.length(); i++) {
            total += rounds.getJSONObject(i).getLong("time");
        }
        return total;
    }
}
