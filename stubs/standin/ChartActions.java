package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in server actions of the history screen: the comment stored for a sensor (who wrote it,
 * the text), sent by setSensorCommentBySensorId and served back by getSensorCommentBySensorId.
 */
public class ChartActions {

    static void register(ApiServer s) {
        // comments by sensor id: userName and comment
        final Map<String, JSONObject> comments = new HashMap<>();
        s.on("action/jsontwo/patient.jsp", "getSensorCommentBySensorId", (params, reply) -> {
            JSONObject stored = comments.get(params.get("sensorId"));
            reply.put("data", new JSONObject().put("comment", stored == null ? "" : stored.getString("comment")));
        });
        s.on("action/jsontwo/patient.jsp", "setSensorCommentBySensorId", (params, reply) -> {
            comments.put(params.get("sensorId"), new JSONObject()
                    .put("userName", params.get("userName"))
                    .put("comment", params.get("comment")));
            reply.put("msg", "保存成功");
        });
    }
}
