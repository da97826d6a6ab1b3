package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Actions of the API server stand-in for the behaviour records: the sport types (glucoseRecord.jsp
 * getSportTypeList) from sport_types.json beside this file, and the diet photo upload (picuppage.jsp
 * uppic), served by MD5 at the URL it answers in "file_readme_all". The records themselves are
 * synced through setBloodGlucoseRecordSync (ApiServer).
 */
public class RecordActions {

    static void register(ApiServer s) {
        s.on("action/jsontwo/glucoseRecord.jsp", "getSportTypeList", (params, reply) -> {
            try {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/sport_types.json")),
                        StandardCharsets.UTF_8));
                reply.put("data", data.getJSONArray("data"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        s.on("action/json/picuppage.jsp", "uppic", (params, reply) -> {
            int count = Integer.parseInt(params.get("filenum"));
            StringBuilder urls = new StringBuilder();
            for (int i = 0; i < count; i++) {
                byte[] data = s.file("img" + i);
                if (data == null) {
                    throw new org.json.JSONException("no file img" + i);
                }
                String path = "pic/" + ApiServer.md5(data) + ".jpg";
                s.serveFile(path, data);
                urls.append(i == 0 ? "" : ",").append(s.getBaseUrl()).append("/").append(path);
            }
            reply.put("file_readme_all", urls.toString());
        });
    }
}
