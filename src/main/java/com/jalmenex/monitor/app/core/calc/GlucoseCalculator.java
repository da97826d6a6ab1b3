/*
 * Recomputes every stored reading of one sensor with a fresh CGM calculator and writes the results
 * back. The sensor's references are fed in first, then each reading's current is passed in list
 * order; a timestamp outside a fixed range is rebuilt from the start time and the serial number.
 * Broadcasts to RealTimeUploadService with witch 0 before and witch 1 after bracket the work, and
 * the PairListener gets progress for each reading plus a final count. The returned CalcResult
 * holds the calculator after it has seen every reading.
 */
package com.jalmenex.monitor.app.core.calc;

import algorithm.Algorithm;
import algorithm.BloodGlucose;
import algorithm.CGMalgorithm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telrezo.ble.data.storage.DateFormats;
import com.telrezo.ble.data.storage.SensorRecords;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.telvitia.sdk.ble.core.listener.PairListener;
import com.telvitia.state.LogHelper;
import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GlucoseCalculator {
    /**
     * Package-private fields are filled at the end of calculateBloodGlucose; lastReading stays
     * null when the sensor has no stored readings.
     */
    public static class CalcResult {
        CGMalgorithm calculator;
        int referenceCount;
        BgRecord lastReading;
        List<BgRecord> readings;

        CalcResult() {}
    }

    public static CalcResult calculateBloodGlucose(Context context, String deviceId, String sensorId, long timestamp, PairListener pairListener, boolean fromHistoryIntent) {
        LogHelper.info("BGAlgorithm", "开始初始化所有数据(sensorID = [" + sensorId + "], initTimeLog = [" + timestamp + ")");
        CalcResult calcResult = new CalcResult();
        CGMalgorithm calculator = createCalculator();
        int referenceCount = 0;
        // All references are added before any reading is computed, each divided by ten, so 56
        // becomes 5.6.
        List<BgReference> references = ReferenceRecordHelper.findBySensorIdOrdered(context, sensorId);
        LogHelper.info("BGAlgorithm", "开始加入参比");
        if (references != null) {
            Iterator<BgReference> it = references.iterator();
            while (it.hasNext()) {
                BgReference next = it.next();
                calculator.addRef(next.getReference() / 10.0d, next.getTimestamp() );
                Log.e("BGAlgorithm", next.toString());
                referenceCount++;
            }
        }
        List<BgRecord> sensorRecords = SensorRecords.getSensorRecords(deviceId, sensorId, context);
        Intent intent = new Intent("RealTimeUploadService");
        intent.putExtra("witch", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        for (BgRecord record : sensorRecords) {
            LogHelper.info("遍历", record.getSerialNum()+"");
            //修正时间
            Date sensorTime = new Date(record.getTimestamp());
            // A reading outside this range gets a new time: the start time plus its sequence
            // number times 3 minutes. For example, serial 5 gives timestamp + 900000 ms (15
            // minutes).
            if (sensorTime.getTime() < 1325350861000L || sensorTime.getTime() > 4102419661000L) {
                LogHelper.info("BGAlgorithm", "时间不科学，重新校准时间");
                record.setTimestamp(timestamp + record.getSerialNum() * 180000L);
                // The Date is moved too, so the algorithm call and the formatted time string both
                // use the corrected timestamp.
                sensorTime.setTime(record.getTimestamp());
                record.setTime(DateFormats.dateTimeFormat.format(sensorTime));
            }
            LogHelper.info("BGAlgorithm", "电流加入算法->序号：" + record.getSerialNum() + "，电流值：" + record.getCurrent() + "，时间戳：" + sensorTime.getTime());
            // The stored current is divided by 100, so 1234 is passed as 12.34.
            BloodGlucose calcBloodGlucose = calculator.calcBloodGlucose(record.getCurrent() / 100.0f, sensorTime.getTime());
            LogHelper.info("BGAlgorithm", "计算得出原始血糖值 " + calcBloodGlucose.getBGO());
            LogHelper.info("BGAlgorithm", "计算得出血糖值 " + calcBloodGlucose.getBG());
            // Only records whose glucose or raw glucose changed are rewritten and get status 0.
            if (record.getGlucose() != calcBloodGlucose.getBG() || record.getRawGlucose() != calcBloodGlucose.getBGO()) {
                LogHelper.info("BGAlgorithm", "数据更新");
                record.setGlucose((float) calcBloodGlucose.getBG());
                record.setRawGlucose((float) calcBloodGlucose.getBGO());
                record.setStatus(0);
            }
            calcResult.lastReading = record;
            if (pairListener != null) {
                // The first argument is 0 on every reading. Only the call after the loop reports
                // the full count, for example onPair(24, 24) for 24 readings.
                pairListener.onPair(0, sensorRecords.size());
            }
            // For history requests every record gets status 0, whether it changed or not.
            if (fromHistoryIntent) {
                record.setStatus(0);
            }
        }
        // All records, changed or not, are saved in one call after the loop.
        AssistantRecordHelper.replaceRecords( context, sensorRecords);
        if (pairListener != null) {
            pairListener.onPair(sensorRecords.size(), sensorRecords.size());
        }
        calcResult.readings = sensorRecords;
        calcResult.referenceCount = referenceCount;
        calcResult.calculator = calculator;
        SensorInfo sensorInfo = LauncherSensorHelper.findBySensorId(context, sensorId);
        if (sensorInfo != null) {
            // The launcher sensor entry, when present, records how many references were fed in.
            sensorInfo.setReferenceNumber(referenceCount);
            LauncherSensorHelper.saveLauncherSensor(context, sensorInfo);
        }
        LogHelper.info("BGAlgorithm", "算法计算部分结束");
        Intent intent2 = new Intent("RealTimeUploadService");
        intent2.putExtra("witch", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        return calcResult;
    }

    public static CGMalgorithm createCalculator() {
        return Algorithm.newCGMalgorithm("YOUR_ALGORITHM_LICENCE_KEY");
    }
}
