/*
 * Checks the codes AlarmEvaluator.evaluateAlarm returns for glucose readings. It covers which
 * values alarm against the default limits, how each mute interval holds back repeats, and how a
 * sensor's own limits and a permanent-mute preference change the result.
 */
package com.jalmenex.monitor.app.core.calc;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmEvaluatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test method, so each test starts with its own
     * evaluator.
     */
    private final AlarmEvaluator evaluator = new AlarmEvaluator(app);

    private static BgRecord reading(int serial, float glucose) {
        BgRecord r = new BgRecord();
        r.setSerialNum(serial);
        r.setGlucose(glucose);
        r.setSensorId("0A17-1");
        return r;
    }

    @Test
    public void highLowAndSevereLowAgainstDefaultLimits() {
        assertEquals(30501, evaluator.evaluateAlarm(reading(1, 11.5f)));
        assertEquals(30502, evaluator.evaluateAlarm(reading(2, 3.5f)));
        assertEquals(30503, evaluator.evaluateAlarm(reading(3, 2.5f)));
        assertEquals(-1, evaluator.evaluateAlarm(reading(4, 6f)));
        // A reading of 0 returns -1, the same as the in-range 6.
        assertEquals(-1, evaluator.evaluateAlarm(reading(5, 0f)));
    }

    @Test
    public void muteIntervalsCountReadings() {
        assertEquals(30501, evaluator.evaluateAlarm(reading(1, 12f)));
        // The interval divided by 3 is the number of serials that must pass. With 30, the next
        // 30501 comes at serial 11, ten after serial 1, so serial 10 still returns -1.
        evaluator.setHighAlarmInterval(30);
        assertEquals(-1, evaluator.evaluateAlarm(reading(10, 12f)));
        assertEquals(30501, evaluator.evaluateAlarm(reading(11, 12f)));
        // after an alarm the interval is one reading again
        assertEquals(30501, evaluator.evaluateAlarm(reading(12, 12f)));

        assertEquals(30502, evaluator.evaluateAlarm(reading(20, 3.5f)));
        evaluator.setLowAlarmInterval(15);
        // Likewise 15 needs five serials after serial 20, so 24 returns -1 and 25 alarms.
        assertEquals(-1, evaluator.evaluateAlarm(reading(24, 3.5f)));
        assertEquals(30502, evaluator.evaluateAlarm(reading(25, 3.5f)));

        assertEquals(30503, evaluator.evaluateAlarm(reading(30, 2f)));
        evaluator.setSevereLowAlarmInterval(9);
        // 9 needs three serials after serial 30, so 32 returns -1 and 33 alarms.
        assertEquals(-1, evaluator.evaluateAlarm(reading(32, 2f)));
        assertEquals(30503, evaluator.evaluateAlarm(reading(33, 2f)));
    }

    @Test
    public void sensorLimitsAndPermanentMute() {
        AppropriateLimits limits = AppropriateLimits.createDefault();
        limits.setSensorId("0A17-1");
        limits.setHyperglycemia(150);
        // These limits are saved under the readings' sensor id. With them, 12, which returns 30501
        // with the defaults, now returns -1, while 15 still returns 30501.
        SensorRecordHelper.saveSensorRecord(app, limits);
        assertEquals(-1, evaluator.evaluateAlarm(reading(1, 12f)));
        assertEquals(30501, evaluator.evaluateAlarm(reading(2, 15f)));

        // With permanently_muted_low set to 1, a 3.5 reading, which returns 30502 by default,
        // gives -1.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("permanently_muted_low", 1).commit();
        assertEquals(-1, evaluator.evaluateAlarm(reading(3, 3.5f)));
    }
}
