/*
 * Exercises the glucose alarm limit screens against the connected process.sensor and the
 * in-process server. setUp connects, then waits until the BLE manager is active and the sensor
 * record for KEY exists, because every screen is opened with that record or key. Values are
 * entered through the app's input dialogs by enter and ok. These find the dialog's EditText by
 * walking its view tree, then idle the main looper so the click takes effect. Each test checks a
 * limit in several places: the bytes the sensor holds, the AppropriateLimits row from
 * SensorRecordHelper, and, where it applies, LimitsSettings or the targets the upload service
 * posts to the server.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.LimitsSettings;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.service.RealTimeUploadService;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
public class AlarmLimitsTest {
    /**
     * The id under which the app files this sensor's records and limits, the same form
     * DeviceToolsTest compares against getDeviceSerial.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // 61 * 60 * 1000 = 3,660,000 ms, the same value DeviceToolsTest passes.
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
        process.connect();
        // Both conditions are needed: screens opened before the launcher record exists would
        // receive a null ARG_BG_SENSOR_INFO.
        await(() -> app.getBleManager().isActive() && LauncherSensorHelper.findBySensorId(app, KEY) != null);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null, which
     * would make enter throw a NullPointerException.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the latest input dialog and presses OK. */
    static void enter(String value) {
        // Assumes the click just made opened a dialog. Otherwise an older dialog, or null, is
        // used.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(value);
        ok(dialog);
    }

    /** Presses OK; the dialog delivers the click through the main looper. */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the positive button's effect would still be queued on the main looper
        // when the test's assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WarningActivity openWarning(int type) {
        Intent intent = new Intent(app, WarningActivity.class)
                .putExtra("ARG_TYPE", type).putExtra("ARG_SENSOR_ID", KEY);
        return Robolectric.buildActivity(WarningActivity.class, intent).setup().get();
    }

    @Test
    public void showsFourLimitsAndWritesThePostMealOne() {
        Intent intent = new Intent(app, ControlSugarTargetActivity.class)
                .putExtra("ARG_BG_SENSOR_INFO", LauncherSensorHelper.findBySensorId(app, KEY));
        ControlSugarTargetActivity activity = Robolectric.buildActivity(ControlSugarTargetActivity.class, intent).setup().get();
        // Limits are held in tenths of mmol/L: the sensor's 111, 78, 39 and 25 show as 11.1, 7.8,
        // 3.9 and 2.5. Only the post-meal row has no unit.
        assertEquals("11.1mmol/L", text(activity, R.id.tv_gaotang));
        assertEquals("7.8", text(activity, R.id.tv_canhou2h));
        assertEquals("3.9mmol/L", text(activity, R.id.tv_ditang));
        assertEquals("2.5mmol/L", text(activity, R.id.tv_yanzhongditang));

        activity.findViewById(R.id.ll_canhou2h).performClick();
        enter("9.2");
        // Entering 9.2 is expected to be stored as 92 tenths.
        await(() -> SensorRecordHelper.findBySensorId(app, KEY) != null
                && SensorRecordHelper.findBySensorId(app, KEY).getPostprandial2Hour() == 92);

        // Byte order is severe low, low, high, post-meal. Only the last one moves, from 78 to 92.
        assertArrayEquals(new byte[]{25, 39, 111, 92}, process.sensor.getLimits());
        assertEquals(92, SensorRecordHelper.findBySensorId(app, KEY).getPostprandial2Hour());
        assertEquals("9.2", text(activity, R.id.tv_canhou2h));
    }

    /** Runs the upload service the app starts, until the server holds the sensor's high limit. */
    private void uploadTargets(int high) {
        // startCommand(0, 1) passes no flags and start id 1. The service is destroyed once the
        // server holds the expected high value, so it does not outlive the check.
        ServiceController<RealTimeUploadService> upload = Robolectric.buildService(RealTimeUploadService.class).create().startCommand(0, 1);
        await(() -> process.server.bgTargets.containsKey(KEY) && process.server.bgTargets.get(KEY).optInt("high") == high);
        upload.destroy();
    }

    @Test
    public void editedAlarmIsSavedOnceTheSensorAcknowledgesAndUploaded() {
        // the limits read from the sensor were uploaded before
        await(() -> SensorRecordHelper.findBySensorId(app, KEY) != null);
        // The first upload carries the high limit of 111 that was read from the sensor, which
        // gives the later upload of 135 something to change.
        uploadTargets(111);
        Intent intent = new Intent(app, ControlSugarTargetActivity.class)
                .putExtra("ARG_BG_SENSOR_INFO", LauncherSensorHelper.findBySensorId(app, KEY));
        ControlSugarTargetActivity targets = Robolectric.buildActivity(ControlSugarTargetActivity.class, intent).setup().get();
        // Clearing earlier starts makes getNextStartedActivity return the WarningActivity that the
        // tap on ll_gaotang starts.
        shadowOf(app).clearNextStartedActivities();
        targets.findViewById(R.id.ll_gaotang).performClick();
        WarningActivity activity = Robolectric.buildActivity(WarningActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.ll_line).performClick();
        enter("13.5");
        activity.findViewById(R.id.ll_recovery).performClick();
        AlertDialog recovery = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) recovery.findViewById(R.id.np_left)).setValue(2);
        ok(recovery);
        activity.findViewById(R.id.cb_voice).performClick();
        // The checkbox state is read after the tap, so the later assertion holds whatever its
        // default was.
        boolean voice = ((android.widget.CheckBox) activity.findViewById(R.id.cb_voice)).isChecked();
        activity.findViewById(R.id.tv_save).performClick();
        await(activity::isFinishing);

        // 135 does not fit in a signed byte and is held as -121. Masking with 0xff gives back 135.
        assertEquals(135, process.sensor.getLimits()[2] & 0xff);
        AppropriateLimits stored = SensorRecordHelper.findBySensorId(app, KEY);
        assertEquals(135, stored.getHyperglycemia());
        LimitsSettings.WarningLimits high = LimitsSettings.load(app).getHighLimits();
        assertEquals(60, high.getMuteRecovery());
        assertEquals(voice, high.isWarningOnes());
        assertFalse(high.isPermanentlyMuted());
        // The edited high limit also reaches the server through the upload service.
        uploadTargets(135);
    }

    @Test
    public void limitIsShownInMmolAndSavedUnchangedWhenMuted() {
        WarningActivity activity = openWarning(WarningActivity.Companion.getHypoglycemiaType());
        // stored in tenths: 39 is 3.9 mmol/L, and saving it unedited keeps 39
        assertEquals("3.9", text(activity, R.id.tv_line_value));
        activity.findViewById(R.id.ll_permanent).performClick();
        // Turning on permanent mute hides the ll_visibility section.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_visibility).getVisibility());
        activity.findViewById(R.id.tv_save).performClick();
        await(activity::isFinishing);

        assertEquals(39, SensorRecordHelper.findBySensorId(app, KEY).getHypoglycemia());
        // 39 fits in a signed byte, so no mask is needed here.
        assertEquals(39, process.sensor.getLimits()[1]);
        assertTrue(LimitsSettings.load(app).getLowLimits().isPermanentlyMuted());
    }

    /** The voltage request that the app repeats while linked may go out before a limit's acknowledgement: the save still ends. */
    @Test
    public void limitIsSavedWhenAnotherRequestPrecedesItsAcknowledgement() {
        WarningActivity activity = openWarning(WarningActivity.Companion.getHypoglycemiaType());
        activity.findViewById(R.id.tv_save).performClick();
        // The voltage request goes out after the save has been sent and before the sensor's
        // acknowledgement has been processed.
        app.getBleManager().getBleDevice().requestVoltage();
        await(activity::isFinishing);
        assertEquals(39, SensorRecordHelper.findBySensorId(app, KEY).getHypoglycemia());
    }

    /** A device whose numbers have a decimal comma shows the limits with it; each dialog and save still reads them. */
    @Test
    @Config(qualifiers = "de")
    public void limitsShownWithADecimalCommaAreReadBack() {
        WarningActivity low = openWarning(WarningActivity.Companion.getHypoglycemiaType());
        // Under the German locale the low limit of 39 shows as 3,9.
        assertEquals("3,9", text(low, R.id.tv_line_value));
        low.findViewById(R.id.tv_save).performClick();
        await(low::isFinishing);
        assertEquals(39, SensorRecordHelper.findBySensorId(app, KEY).getHypoglycemia());

        WarningActivity high = openWarning(WarningActivity.Companion.getHyperglycemiaType());
        high.findViewById(R.id.ll_line).performClick();
        // Confirming the dialog unedited leaves the high limit at 11.1.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("11.1", text(high, R.id.tv_line_value));
        // a lone point, which the number keyboard allows, changes nothing
        high.findViewById(R.id.ll_line).performClick();
        enter(".");
        assertEquals("11.1", text(high, R.id.tv_line_value));

        Intent intent = new Intent(app, ControlSugarTargetActivity.class)
                .putExtra("ARG_BG_SENSOR_INFO", LauncherSensorHelper.findBySensorId(app, KEY));
        ControlSugarTargetActivity targets = Robolectric.buildActivity(ControlSugarTargetActivity.class, intent).setup().get();
        targets.findViewById(R.id.ll_canhou2h).performClick();
        // A lone point on the post-meal dialog is entered first. The dialog is then reopened and
        // confirmed unedited.
        enter(".");
        targets.findViewById(R.id.ll_canhou2h).performClick();
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        // The ProgressDialog shows that the unedited 7,8 was parsed and sent to the sensor, not
        // refused.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // written to the sensor
        assertEquals("7,8", text(targets, R.id.tv_canhou2h));
    }
}
