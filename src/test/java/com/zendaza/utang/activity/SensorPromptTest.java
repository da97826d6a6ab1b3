/*
 * Robolectric tests, under the zh-CN locale, of two dialog-style screens: the time calibration
 * prompt that a new sensor connection raises, and the upgrade prompt that leads to a guide page.
 * Each test gets a fresh AppProcess in setUp, which tearDown ends. Both calibration tests go
 * through calibrationPrompt, which connects the app's BLE manager to GlucoseSensor, waits for
 * state code 30801 and only then builds the prompt, so OK and Cancel act on a live connection. The
 * outcome is read from two places: the sensor log database (log type 2 under KEY) and the
 * manager's isActive flag.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LogRecordHelper;
import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SensorPromptTest {
    /**
     * Sensor log rows are looked up by this key: the "0A17-" prefix joined to
     * GlucoseSensor.SERIAL. TestAndReviewTest checks for the same string as the manager's device
     * serial.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // Passes 61 * 60 * 1000 = 3,660,000 ms to AppProcess, where SettingActivityTest and
        // SignInTest pass 0.
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    /** A new sensor asks for its time (30801); the phone's time is not verified, so the prompt opens. */
    private TimeCalibrationRemindActivity calibrationPrompt() {
        BloodGlucoseManager manager = app.getBleManager();
        // A copy-on-write list, because the listener may add codes on another thread while await
        // polls contains from the test thread.
        List<Integer> codes = new CopyOnWriteArrayList<>();
        manager.addConnectStateListener(codes::add);
        manager.connectDevice(GlucoseSensor.ADDRESS, 7);
        // The prompt is built only after code 30801 has arrived, so it opens on a connection that
        // is already waiting for the time.
        await(() -> codes.contains(30801));
        // The prompt is only expected to appear when the app has not yet marked the phone time as
        // calibrated.
        assertFalse(app.isTimeCalibrated());
        TimeCalibrationRemindActivity prompt = Robolectric.buildActivity(TimeCalibrationRemindActivity.class).setup().get();
        String shown = ((TextView) prompt.findViewById(R.id.tv_calibration_time)).getText().toString();
        // Only the label and its trailing space are checked, because the rest of the text is a
        // clock time that changes from run to run.
        assertTrue(shown, shown.startsWith(app.getString(R.string.calibration_time) + " "));
        return prompt;
    }

    @Test
    public void calibrationOkSetsTheSensorTime() {
        TimeCalibrationRemindActivity prompt = calibrationPrompt();
        prompt.findViewById(R.id.btn_dialog_ok).performClick();

        assertTrue(prompt.isFinishing());
        // the sensor logs the time set, and the app reads its log
        await(() -> !LogRecordHelper.findByLogType(app, KEY, 2).isEmpty());
        // After OK the connection must stay up, unlike the Cancel path below.
        assertTrue(app.getBleManager().isActive());
    }

    @Test
    public void calibrationCancelDisconnects() {
        TimeCalibrationRemindActivity prompt = calibrationPrompt();
        prompt.findViewById(R.id.btn_dialog_cancel).performClick();

        assertTrue(prompt.isFinishing());
        // Cancel must both drop the connection and leave no type-2 log for KEY, so no time is ever
        // written to the sensor.
        assertFalse(app.getBleManager().isActive());
        assertTrue(LogRecordHelper.findByLogType(app, KEY, 2).isEmpty());
    }

    @Test
    public void upgradePromptShowsMessageAndOpensGuide() {
        UpgradePromptDialogActivity.launch(app, app.getString(R.string.your_device_needs_to_be_upgraded));
        // launch only starts an intent. The test takes that intent from the shadow app and builds
        // the activity with it, so the message extra reaches the screen.
        Intent intent = shadowOf(app).getNextStartedActivity();
        UpgradePromptDialogActivity prompt = Robolectric.buildActivity(UpgradePromptDialogActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.your_device_needs_to_be_upgraded),
                ((TextView) prompt.findViewById(R.id.tv_calibration_time)).getText().toString());

        // On this prompt the cancel button opens the upgrade guide, not just a dismissal. The
        // guide is WebpageView with the zh asset page, which follows from the zh-rCN qualifier.
        prompt.findViewById(R.id.btn_dialog_cancel).performClick();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(WebpageView.class.getName(), guide.getComponent().getClassName());
        assertEquals("file:///android_asset/upgrade_guide/zh/index.html", guide.getStringExtra("URL"));
        assertTrue(prompt.isFinishing());
    }
}
