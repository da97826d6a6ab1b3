/*
 * Pushes glucose records to the server's record sync endpoint and keeps local sync flags in step.
 * Single-record upload and delete both wrap the record in a list and go through uploadRecords,
 * which turns each record into a JSON entry of an array posted as data_array. On a successful
 * insert the records are marked synced and saved again through UserRecordDbUtils, while a delete
 * removes the local row. uploadSensorRecords builds the same entry shape from sensor reference
 * values.
 */
package com.zendaza.utang.util;

import android.content.Context;

import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.d.a.a.a.sensordb.UserRecordDbUtils;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlucoseRecordSync {
    public static void setRecordsSyncState(Context context, List<UserRecord> records, boolean newState) {
        for (int i = 0; i < records.size(); i++) {
            // Sets the update flag to 1 for true and 0 for false, and saves each record right
            // away, so a failure partway leaves the earlier records already saved.
            records.get(i).setIsUpdate(newState ? 1 : 0);
            UserRecordDbUtils.saveUserRecord(context, records.get(i));
        }
    }

    public static void uploadRecord(final AppContext context, UserRecord record, HttpRequest.HttpCallback callback) {
        // A record without a positive user id takes the logged-in uid, which must parse as an int
        // or parseInt throws.
        if (record.getUserId() <= 0) {
            record.setUserId(Integer.parseInt(context.getUserStore().getUid()));
        }

        if (record.getUniquenessId() == null || record.getUniquenessId().isEmpty()) {
            // A missing or empty uniqueness id gets a new token seeded with the user id; it is
            // sent as app_coding.
            record.setUniquenessId(TokenGenerator.createRandomToken(String.valueOf(record.getUserId())));
        }

        ArrayList<UserRecord> records = new ArrayList<>();
        records.add(record);

        uploadRecords(context, records, false, callback);
    }

    public static void uploadSensorRecords(AppContext context, String sensorId, List<BgReference> refs, final HttpRequest.HttpCallback callback) throws JSONException {
        JSONArray array = new JSONArray();
        for (BgReference ref : refs) {
            JSONObject recorddata = new JSONObject();
            // The reference is divided by 10 as a double, e.g. 56 becomes 5.6.
            recorddata.put("value", ref.getReference() / 10d);

            JSONObject userRecord = new JSONObject();
            // Each entry gets its own freshly generated app_coding, so resending the same
            // references produces new codes.
            userRecord.put("app_coding", TokenGenerator.createRandomToken(context.getUserStore().getUid()));
            // Timestamps are sent in whole seconds by integer division, e.g. 12,999 ms becomes 12.
            userRecord.put("record_time", ref.getTimestamp() / 1000L);
            userRecord.put("record_type", 11);
            userRecord.put("opt_type", "insert");
            userRecord.put("recorddata", recorddata);

            array.put(userRecord);
        }

        // Unlike uploadRecords, this request switches to POST and adds delete_cb 1. It passes the
        // server result straight to the caller without touching local records.
        ApiRequestFactory.createBaseRequest(context)
                .path("action/jsontwo/glucoseRecord.jsp")
                .param("action", "setBloodGlucoseRecordSync")
                .param("sensor_id", sensorId)
                .post()
                .param("delete_cb", 1)
                .param("userid", context.getUserStore().getUid())
                .param("data_array", array.toString())
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        callback.onFailure(result);
                    }

                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) throws JSONException {
                        callback.onSuccess(result);
                    }
                });
    }

    public static void uploadRecords(final AppContext context, final List<UserRecord> records, final boolean isDelete, final HttpRequest.HttpCallback callback) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                UserRecord record = records.get(i);
                // Behavior is stored as JSON text and becomes the recorddata object. Text that
                // fails to parse throws JSONException, which abandons the whole batch; the
                // exception is only printed and the callback is never called.
                JSONObject recorddata = new JSONObject(record.getBehavior());

                JSONObject userRecord = new JSONObject();
                userRecord.put("app_coding", record.getUniquenessId());
                userRecord.put("record_time", record.getTimestamp() / 1000L);
                userRecord.put("record_type", record.getType());
                userRecord.put("opt_type", isDelete ? "delete" : "insert");
                userRecord.put("recorddata", recorddata);

                array.put(userRecord);
            }

            ApiRequestFactory.createBaseRequest(context)
                    .path("action/jsontwo/glucoseRecord.jsp")
                    .param("action", "setBloodGlucoseRecordSync")
                    .param("sensor_id", records.get(0).getSensorId())
                    .param("userid", context.getUserStore().getUid())
                    .param("data_array", array.toString())
                    .execute(new HttpRequest.HttpCallback() {
                        @Override
                        public void onFailure(HttpRequest.ApiResult result) {
                            callback.onFailure(result);
                        }

                        @Override
                        public void onSuccess(HttpRequest.ApiResult result) throws JSONException {
                            JSONObject json = result.getJson(false);
                            // Only a true type field marks the records synced. On false the
                            // callback still gets onSuccess and the records keep their old flag.
                            boolean isSuccess = json.optBoolean("type");
                            if (isSuccess && !isDelete) {
                                setRecordsSyncState(context, records, true);
                            }

                            callback.onSuccess(result);
                        }
                    });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteRecord(final AppContext context, final UserRecord record, final HttpRequest.HttpCallback callback) {
        ArrayList<UserRecord> records = new ArrayList<>();
        records.add(record);

        uploadRecords(context, records, true, new HttpRequest.HttpCallback() {
            @Override
            public void onFailure(HttpRequest.ApiResult result) {
                callback.onFailure(result);
            }

            @Override
            public void onSuccess(HttpRequest.ApiResult result) throws JSONException {
                // The local row is deleted on any onSuccess, without reading the response's type
                // field.
                UserRecordDbUtils.deleteUserRecord(context, record);
                callback.onSuccess(result);
            }
        });
    }
}
