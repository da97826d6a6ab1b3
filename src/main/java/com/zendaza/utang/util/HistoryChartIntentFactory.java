/*
 * Collects one sensor's stored data into an Intent for HistoryLineChartActivity. It reads glucose
 * records, user records and calibration references for the sensor and encodes them as JSON
 * strings. Readings and reference points go in two arrays, and user records and references are
 * merged into a third. Stored limits, or defaults when none exist, ride along as an extra. The
 * extras keys are what the chart screen reads, so they must not be renamed here alone.
 */
package com.zendaza.utang.util;

import android.app.Activity;
import android.content.Intent;

import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.d.a.a.a.sensordb.UserRecordDbUtils;
import com.telrezo.ble.data.storage.SensorRecords;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.activity.HistoryLineChartActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryChartIntentFactory {

    public static Intent buildHistoryIntent(Activity activity, SensorInfo sensorInfo) {
        AppContext context = (AppContext) activity.getApplicationContext();

        List<BgRecord> bgRecords =
                SensorRecords.getSensorRecords(
                        sensorInfo.getLauncherId(), sensorInfo.getSensorId(), context);
        List<UserRecord> userRecordDBList =
                UserRecordDbUtils.getUserRecordsBySensorId(context, sensorInfo.getSensorId());
        // 找标定目标值
        List<BgReference> references = ReferenceRecordHelper.findBySensorIdOrdered(context, sensorInfo.getSensorId());

        JSONArray readingArr = new JSONArray();
        JSONArray referenceArray = new JSONArray();
        // Readings keep the order returned by SensorRecords, and the chart reads position in this
        // array as sequence.
        for (int i = 0; i < bgRecords.size(); i++) {
            try {
                BgRecord record = bgRecords.get(i);
                readingArr.put(record.getGlucose());
                float reference = record.getReference();
                // Only records with a reference above 0 add a point, keyed by serial number, so
                // the two arrays usually differ in length.
                if (reference > 0) {
                    JSONObject obj = new JSONObject();
                    obj.put("bg_record_num", record.getSerialNum());
                    obj.put("bg_reference", reference);
                    referenceArray.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONArray recordArray = new JSONArray();
        for (int i = 0; i < userRecordDBList.size(); i++) {

            // 类型11的记录由下方标定目标值单独添加
            if (userRecordDBList.get(i).getType() == 11) continue;

            JSONObject jsonObject = new JSONObject();
            try {
                // Timestamps are stored in milliseconds and sent in seconds: 1700000000123 becomes
                // 1700000000.
                jsonObject.put("record_time", userRecordDBList.get(i).getTimestamp() / 1000);
                jsonObject.put("record_type", userRecordDBList.get(i).getType());
                // The behaviour field must hold a JSON object; if it fails to parse, only that
                // record is left out.
                jsonObject.put("recorddata",
                        new JSONObject(userRecordDBList.get(i).getBehavior()));
                recordArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 添加标定目标值
        if (references != null) {
            for (BgReference bgReference : references) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("record_time", bgReference.getTimestamp() / 1000);
                    jsonObject.put("record_type", 11);
                    JSONObject recordDataJsonObject = new JSONObject();
                    // The stored reference is divided by 10, so a stored 65 is sent as 6.5.
                    recordDataJsonObject.put("value", bgReference.getReference() / 10.0);
                    jsonObject.put("recorddata", recordDataJsonObject);
                    recordArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        AppropriateLimits appropriateLimits = SensorRecordHelper.findBySensorId(context, sensorInfo.getSensorId());
        // With no stored limits for this sensor, AppropriateLimits.createDefault supplies them, so
        // the extra is never null.
        if (appropriateLimits == null) appropriateLimits = AppropriateLimits.createDefault();


        Intent intents = new Intent(activity, HistoryLineChartActivity.class);
        intents.putExtra("recordArray", recordArray.toString());

        intents.putExtra("device_id", sensorInfo.getLauncherId());
        intents.putExtra("sensorID", sensorInfo.getSensorId());

        intents.putExtra("JsonArray", readingArr.toString());
        long initTime = sensorInfo.resolveTimestamp(context);
        intents.putExtra("initTime", initTime);

        // The false flag tells the chart screen these records come from the device's local store.
        intents.putExtra("isCLoudData", false);
        intents.putExtra("referencearray", referenceArray.toString());
        intents.putExtra("ARG_BG_APPROPRIATE_LIMITS", appropriateLimits);

        return intents;
    }
}
