package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the server's wearer (patient) actions on action/jsontwo/patient.jsp. A user's
 * wearers are kept by patient id; a sensor's wearer profile is kept by sensor id (saved by sensor,
 * or copied there from a listed wearer); a sensor's serial number by sensor id.
 */
public class WearerActions {

    /** The profile fields the app sends and reads back. */
    private static final String[] FIELDS = {"name", "mobile", "birth", "sex", "height", "weight",
            "diabetesType", "diabetesTime", "diabetesHistory", "lifestyle", "paceOfLife", "mentalStress",
            "isDefault", "fromtype", "province", "city", "area", "longitude", "latitude", "complication",
            "glycosylatedHemoglobin"};

    /** Wearers by patient id (each keeps its "userid"), sensor profiles by sensor id, serials by sensor id. */
    private final Map<String, JSONObject> patients = new LinkedHashMap<>();
    private final Map<String, JSONObject> sensorPatients = new LinkedHashMap<>();
    private final Map<String, String> sensorSerials = new LinkedHashMap<>();
    private int nextPatientId = 1;

    static void register(ApiServer s) {
        WearerActions w = new WearerActions();
        String path = "action/jsontwo/patient.jsp";
        s.on(path, "getPatientList", (params, reply) -> {
            JSONArray data = new JSONArray();
            for (JSONObject patient : w.patients.values()) {
                if (patient.optString("userid").equals(params.get("userid"))) {
                    data.put(new JSONObject(patient.toString()).put("age", age(patient.optLong("birth"))));
                }
            }
            reply.put("data", data);
        });
        s.on(path, "setPatientInfoById", (params, reply) -> {
            String patientId = params.get("patientId");
            JSONObject patient = w.patients.get(patientId);
            if (patient == null) {
                if (!"0".equals(patientId)) {
                    throw new JSONException("no wearer " + patientId);
                }
                patientId = String.valueOf(w.nextPatientId++);
                patient = new JSONObject().put("patientId", patientId).put("userid", params.get("userid"));
                w.patients.put(patientId, patient);
            }
            copyFields(params, patient);
            if ("1".equals(params.get("isDefault"))) {
                // one default wearer per user
                for (JSONObject other : w.patients.values()) {
                    if (other != patient && other.optString("userid").equals(params.get("userid"))) {
                        other.put("isDefault", "0");
                    }
                }
            }
            reply.put("patientId", patientId);
        });
        s.on(path, "getPatientInfoById", (params, reply) -> {
            // a new wearer (id 0) has no profile yet: the reply carries no data
            reply.putOpt("data", w.patients.get(params.get("patientId")));
        });
        s.on(path, "setPatientInfoBySensorId", (params, reply) -> {
            JSONObject patient = w.sensorPatients.get(params.get("sensorId"));
            if (patient == null) {
                patient = new JSONObject().put("sensorId", params.get("sensorId"));
                w.sensorPatients.put(params.get("sensorId"), patient);
            }
            patient.put("userid", params.get("userid")).put("launcherId", params.get("launcherId"));
            copyFields(params, patient);
        });
        s.on(path, "getPatientInfoBySensorId", (params, reply) -> {
            reply.putOpt("data", w.sensorPatients.get(params.get("sensorId")));
        });
        s.on(path, "judgePatientInfoExistBySensorId", (params, reply) ->
                reply.put("isExist", w.sensorPatients.containsKey(params.get("sensorId"))));
        s.on(path, "setSensorSnBySensorId", (params, reply) -> {
            String sn = params.get("sensor_sn");
            for (Map.Entry<String, String> bound : w.sensorSerials.entrySet()) {
                if (bound.getValue().equals(sn) && !bound.getKey().equals(params.get("sensorId"))) {
                    throw new JSONException("传感器编号 " + sn + " 已绑定其他传感器");
                }
            }
            w.sensorSerials.put(params.get("sensorId"), sn);
        });
    }

    private static void copyFields(Map<String, String> params, JSONObject patient) throws JSONException {
        for (String field : FIELDS) {
            if (params.containsKey(field)) {
                patient.put(field, params.get(field));
            }
        }
    }

    /** Whole years from a birth time in seconds to now. */
    private static int age(long birthSeconds) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthSeconds * 1000);
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            years--;
        }
        return years;
    }
}
