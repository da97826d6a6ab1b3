/*
 * Checks that GlucoseCalculator recomputes stored readings when a reference value is added. Ten
 * readings with the same current are saved along with the sensor's record, and a first calculation
 * gives them all the same glucose. One reference at the fifth reading's time is then saved. A
 * second calculation must count that reference on the sensor record and change only the readings
 * from that time on, leaving their raw glucose as it was.
 */
package com.jalmenex.monitor.app.core.calc;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlucoseCalculatorTest {
    private static final String SENSOR = "0A17-1";
    private static final String DEVICE = "XTCGM-0A17";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void newReferenceRecalibratesLaterReadings() {
        // One hour back, so the ten readings at 3-minute steps (180000 ms) end 30 minutes before
        // now.
        long start = System.currentTimeMillis() - 60 * 60 * 1000L;
        List<BgRecord> readings = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            BgRecord r = new BgRecord();
            r.setSerialNum(i);
            r.setCurrent(1000);
            r.setSensorId(SENSOR);
            r.setLauncherId(DEVICE);
            r.setTimestamp(start + i * 180000L);
            readings.add(r);
        }
        AssistantRecordHelper.saveRecords(app, readings);
        SensorInfo sensor = new SensorInfo();
        sensor.setSensorId(SENSOR);
        sensor.setLauncherId(DEVICE);
        sensor.setDeviceName(DEVICE);
        sensor.setDeviceAddress("C4:7F:51:0A:17:2E");
        sensor.setUid("7");
        LauncherSensorHelper.saveLauncherSensor(app, sensor);
        // With no reference, a current of 1000 gives 5.0; only the latest reading is checked here.
        GlucoseCalculator.calculateBloodGlucose(app, DEVICE, SENSOR, start, null, false);
        assertEquals(5.0f, AssistantRecordHelper.findLatestRecord(app, SENSOR).getGlucose(), 1e-4);

        BgReference ref = new BgReference();
        ref.setSensorId(SENSOR);
        // The reference 80 yields 8.0 below, one tenth of the stored value.
        ref.setReference(80);
        // Same timestamp as serial 5, so serial 5 is the first reading that takes the new value.
        ref.setTimestamp(start + 5 * 180000L);
        ReferenceRecordHelper.saveNewRecords(app, new ArrayList<>(Collections.singletonList(ref)));
        GlucoseCalculator.CalcResult result = GlucoseCalculator.calculateBloodGlucose(app, DEVICE, SENSOR, start, null, false);

        assertEquals(1, result.referenceCount);
        assertEquals(1, LauncherSensorHelper.findBySensorId(app, SENSOR).getReferenceNumber());
        for (BgRecord r : AssistantRecordHelper.findSensorRecords(app, SENSOR)) {
            // Serials 1 to 4 keep 5.0 and serials 5 to 10 become 8.0, while raw glucose stays 5.0
            // for all, so calibration rewrites only the glucose field.
            assertEquals(r.getSerialNum() < 5 ? 5.0f : 8.0f, r.getGlucose(), 1e-4);
            assertEquals(5.0f, r.getRawGlucose(), 1e-4);
        }
    }
}
