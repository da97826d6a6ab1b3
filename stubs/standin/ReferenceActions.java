package standin;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in actions of the API server for glucose targets (action/json/bloodglucose.jsp):
 * SetBloodglucoseRange keeps the four targets a user sends, GetBloodglucoseExtend serves them back.
 */
public class ReferenceActions {
    /** The targets each user sent, by userid. */
    public static final Map<String, JSONObject> ranges = new HashMap<>();

    static void register(ApiServer s) {
        ranges.clear();
        s.on("action/json/bloodglucose.jsp", "SetBloodglucoseRange", (params, reply) ->
                ranges.put(params.get("userid"), new JSONObject()
                        .put("gaotang", params.get("gaotang"))
                        .put("canhou2h", params.get("canhou2h"))
                        .put("ditang", params.get("ditang"))
                        .put("yanzhongditang", params.get("yanzhongditang"))));
        s.on("action/json/bloodglucose.jsp", "GetBloodglucoseExtend", (params, reply) -> {
            JSONObject range = ranges.get(params.get("userid"));
            if (range != null) {
                reply.put("xt_standardvalue", range);
            }
        });
    }
}
