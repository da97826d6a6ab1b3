/*
 * Covers the older reference screens. The control-target editor saves ranges to the server and
 * reads them back. The manual input screen returns an edited value to its caller. The ruler screen
 * uploads a reference record for a connected sensor. setUp gives the user uid "7", under which the
 * server keeps the saved ranges. Dialog and keyboard input reuse AlarmLimitsTest's ok and enter
 * helpers.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static com.zendaza.utang.activity.AlarmLimitsTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.view.ObservableScrollView;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.GlucoseSensor;
import standin.ReferenceActions;

@RunWith(RobolectricTestRunner.class)
public class OlderReferenceScreensTest {
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // Built with five hours in milliseconds (18,000,000).
        process = new AppProcess(5 * 60 * 60 * 1000L);
        app = process.app;
        app.getUserStore().setUid("7");
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void targetsAreSavedToTheServerAndServedBack() throws Exception {
        SugarControlTargetActivity activity = Robolectric.buildActivity(SugarControlTargetActivity.class).setup().get();
        activity.findViewById(R.id.ll_gaotang).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np_left)).setValue(129); // 13.0
        // ok presses the dialog's confirm button, after which the chosen value is shown in
        // tv_gaotang.
        AlarmLimitsTest.ok(dialog);
        assertEquals("13.0mmol/L", text(activity, R.id.tv_gaotang));
        activity.findViewById(R.id.btn_save).performClick();
        // Saving uploads the targets and finishes the screen when done.
        await(activity::isFinishing);

        // The server keeps ranges per uid, so "7" is the one set in setUp. Locally, timetype1 in
        // the normal-BG JSON holds the same high limit as a number.
        assertEquals("13.0", ReferenceActions.ranges.get("7").getString("gaotang"));
        assertEquals(13.0, new JSONObject(app.getUserStore().getNormalBg()).getDouble("timetype1"), 1e-6);
        SugarControlTargetActivity again = Robolectric.buildActivity(SugarControlTargetActivity.class).setup().get();
        // A new instance loads the targets again, so the test waits until the saved high appears;
        // tv_canhou2h was never edited and shows 7.8.
        await(() -> text(again, R.id.tv_gaotang).equals("13.0mmol/L"));
        assertEquals("7.8mmol/L", text(again, R.id.tv_canhou2h));
    }

    @Test
    public void inputShowsAndReturnsTheEditedValue() {
        Intent intent = new Intent(app, InputReferenceActivity.class)
                .putExtra("value", 5.5).putExtra("timestamp", 1700000000000L);
        InputReferenceActivity activity = Robolectric.buildActivity(InputReferenceActivity.class, intent).setup().get();
        // The value extra is shown with one decimal.
        assertEquals("5.5", text(activity, R.id.input_tv_value));
        activity.findViewById(R.id.input_tv_value).performClick();
        enter("6.3");
        // The mg/dL line follows the typed mmol/L value and is shown without decimals.
        assertEquals("113 mg/dL", text(activity, R.id.input_tv_value_mg));
        activity.findViewById(R.id.input_tv_value).performClick();
        enter("."); // a lone point, which the number keyboard allows, keeps the value
        activity.findViewById(R.id.input_btn_save).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The value is the last valid entry, 6.3, and the timestamp comes back unchanged.
        assertEquals(6.3, result.getDoubleExtra("value", 0), 1e-9);
        assertEquals(1700000000000L, result.getLongExtra("timestamp", 0));
    }

    @Test
    public void inputFromTheMainScreenReturnsTheValueToo() {
        // Only the flag is passed, with no value extra.
        Intent intent = new Intent(app, InputReferenceActivity.class).putExtra("extra_from_main", true);
        InputReferenceActivity activity = Robolectric.buildActivity(InputReferenceActivity.class, intent).setup().get();
        activity.findViewById(R.id.input_btn_save).performClick();
        assertTrue(activity.isFinishing());
        // Without a value extra, saving returns 7.0 and finishes the screen.
        assertEquals(7.0, shadowOf(activity).getResultIntent().getDoubleExtra("value", 0), 1e-9);
    }

    @Test
    public void referenceFromTheRulerIsUploadedAndStored() throws Exception {
        process.connect();
        // The ruler screen is opened with the stored sensor info, so both it and a reading must
        // exist first.
        await(() -> AssistantRecordHelper.findLatestRecord(app, KEY) != null
                && LauncherSensorHelper.findBySensorId(app, KEY) != null);
        Intent intent = new Intent(app, RecordReferenceBloodActivity.class)
                .putExtra("bg_Sensor_Info", LauncherSensorHelper.findBySensorId(app, KEY));
        RecordReferenceBloodActivity activity = Robolectric.buildActivity(RecordReferenceBloodActivity.class, intent).setup().get();
        // 300 ms of main-looper time lets work posted during setup run before the value is read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("7.0", text(activity, R.id.tv_input_value));
        ObservableScrollView ruler = activity.findViewById(R.id.input_hsv);
        // Scrolling the ruler to x = 840 sets the shown value to 8.4.
        ruler.scrollTo(840, 0);
        assertEquals("8.4", text(activity, R.id.tv_input_value));
        activity.findViewById(R.id.btn_save).performClick();
        await(activity::isFinishing);

        // The server stores uploaded records per sensor id, and the first one under KEY is the
        // reference.
        JSONObject sent = process.server.records.get(KEY).values().iterator().next();
        assertEquals(11, sent.getInt("record_type"));
        assertEquals("8.4", sent.getJSONObject("recorddata").getString("value"));
    }
}
