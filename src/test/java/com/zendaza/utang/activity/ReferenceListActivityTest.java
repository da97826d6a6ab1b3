/*
 * Exercises ReferenceListActivity against a GlucoseSensor connected inside an AppProcess. Each
 * test adds, edits or deletes a reference glucose through the activity's menu and dialogs, then
 * saves with the save menu item. It then checks the ReferenceRecordHelper store and the sensor's
 * own reference list, read by reflection; for an add it also checks the recomputed latest glucose
 * and the upload. Values are typed in mmol/L and stored in tenths, so 9.5 becomes 95, while the
 * sensor keeps pairs of value and time in seconds. setUp waits until the connection has stored the
 * sensor, a latest reading with positive glucose and a type 6 log time, so every test starts from
 * the same connected state.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
public class ReferenceListActivityTest {
    /**
     * The id under which the connected sensor's info, readings and references are stored and
     * looked up.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // five hours of readings: the reference window opens 183 minutes after the sensor's start
        process = new AppProcess(5 * 60 * 60 * 1000L);
        app = process.app;
        // Uid 7 matches the setUserId(7) that storeReference uses.
        app.getUserStore().setUid("7");
        // The connection runs asynchronously; the await below holds until the app has stored
        // everything the tests read.
        process.connect();
        await(() -> app.getBleManager().isActive() && LauncherSensorHelper.findBySensorId(app, KEY) != null
                && AssistantRecordHelper.findLatestRecord(app, KEY) != null
                && AssistantRecordHelper.findLatestRecord(app, KEY).getGlucose() > 0
                && LogRecordHelper.getLatestType6Time(app, KEY) != 0);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    private ReferenceListActivity open() {
        // Uses the SensorInfo that the connection stored, so the activity gets the same sensor the
        // app knows.
        SensorInfo info = LauncherSensorHelper.findBySensorId(app, KEY);
        Intent intent = new Intent(app, ReferenceListActivity.class).putExtra("DATA", info);
        ActivityController<ReferenceListActivity> controller = Robolectric.buildActivity(ReferenceListActivity.class, intent);
        return controller.setup().get();
    }

    /** Types into the reference dialog and presses its add / modify button. */
    private static void enter(AlertDialog dialog, String value) {
        ((EditText) dialog.findViewById(R.id.tv_reference)).setText(value);
        dialog.findViewById(R.id.btn_add).performClick();
    }

    private static String row(ReferenceListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_details_2_behavior);
        // Under Robolectric the ListView has no child rows until populateItems creates them.
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_content)).getText().toString();
    }

    private void save(ReferenceListActivity activity) {
        // The save runs from the options menu; the activity finishes once it completes, so that
        // finish is awaited.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        await(activity::isFinishing);
    }

    private List<long[]> sensorReferences() throws Exception {
        @SuppressWarnings("unchecked")
        List<long[]> refs = (List<long[]>) AppProcess.field(GlucoseSensor.class, "references").get(process.sensor);
        // The copy is made while holding the sensor's monitor, so callers get a snapshot instead
        // of the live list.
        synchronized (process.sensor) {
            return new ArrayList<>(refs);
        }
    }

    private void storeReference(int value, long time) {
        BgReference r = new BgReference();
        r.setSensorId(KEY);
        r.setUserId(7);
        r.setReference(value);
        r.setTimestamp(time);
        // Stores a reference straight through the helper, bypassing the activity, so it exists
        // before the list opens; sensor id and user id match setUp.
        ReferenceRecordHelper.saveNewRecords(app, new ArrayList<>(Collections.singletonList(r)));
    }

    /** Picks the measure time with the dialog's own date and time pickers, as a user does. */
    private static void pickTime(AlertDialog dialog, long time) {
        Calendar at = Calendar.getInstance();
        // The pickers resolve to the minute, so any seconds in time are lost in the picked value.
        at.setTimeInMillis(time);
        dialog.findViewById(R.id.tv_measure_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH counts from 0, as updateDate also does, so it passes through unchanged.
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.findViewById(R.id.tv_measure_time).performClick();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addedReferenceIsWrittenStoredRecomputedAndUploaded() throws Exception {
        BgRecord latest = AssistantRecordHelper.findLatestRecord(app, KEY);
        float before = latest.getGlucose();
        ReferenceListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // measured in the latest reading's minute: that reading is recomputed from it
        pickTime(dialog, latest.getTimestamp());
        enter(dialog, "9.5");
        // Before saving, the row already shows the typed value in mmol/L.
        assertEquals("参考血糖:9.5mmol/L", row(activity, 0));
        save(activity);

        List<BgReference> stored = ReferenceRecordHelper.findBySensorIdOrdered(app, KEY);
        assertEquals(1, stored.size());
        // 9.5 mmol/L is stored in tenths as 95.
        assertEquals(95, stored.get(0).getReference());
        assertEquals(95, sensorReferences().get(0)[0]);
        // The sensor keeps seconds: the stored milliseconds are divided by 1000, e.g. 125,999 ms
        // becomes 125.
        assertEquals(stored.get(0).getTimestamp() / 1000, sensorReferences().get(0)[1]);
        // glucose is recomputed from the reference: the reading at its time now shows about 9.5
        await(() -> AssistantRecordHelper.findLatestRecord(app, KEY).getGlucose() != before);
        Map<String, JSONObject> uploaded = process.server.records.get(KEY);
        JSONObject sent = uploaded.values().iterator().next();
        // The upload carries record type 11 and the value back in mmol/L, compared with a 1e-9
        // tolerance.
        assertEquals(11, sent.getInt("record_type"));
        assertEquals(9.5, sent.getJSONObject("recorddata").getDouble("value"), 1e-9);
    }

    @Test
    public void editedReferenceShowsInMmolAndKeepsTheNewValue() throws Exception {
        // Floored to the whole minute, e.g. 125,000 ms becomes 120,000; this is a time the pickers
        // can express, and the stored timestamp is later compared with it exactly.
        long time = AssistantRecordHelper.findLatestRecord(app, KEY).getTimestamp() / 60000 * 60000;
        storeReference(56, time);
        ReferenceListActivity activity = open();
        // stored in tenths: 56 is 5.6 mmol/L, in the list and in the edit dialog
        assertEquals("参考血糖:5.6mmol/L", row(activity, 0));
        ListView list = activity.findViewById(R.id.lv_details_2_behavior);
        // Clicking row 0 opens the edit dialog, filled with the stored reference.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5.6", ((EditText) dialog.findViewById(R.id.tv_reference)).getText().toString());
        enter(dialog, "7.2");
        assertEquals("参考血糖:7.2mmol/L", row(activity, 0));
        save(activity);

        // saveNewRecords runs after the sensor's rows are cleared, so the edit is not lost
        List<BgReference> stored = ReferenceRecordHelper.findBySensorIdOrdered(app, KEY);
        assertEquals(1, stored.size());
        assertEquals(72, stored.get(0).getReference());
        // The edit keeps the reference's original time, changing only the value.
        assertEquals(time, stored.get(0).getTimestamp());
        assertEquals(72, sensorReferences().get(0)[0]);
    }

    /** Slip: with a decimal comma the edit dialog showed "5,6", which its save could not read. */
    @Test
    public void unchangedEditSavesWhereTheLocaleWritesADecimalComma() throws Exception {
        storeReference(56, AssistantRecordHelper.findLatestRecord(app, KEY).getTimestamp() / 60000 * 60000);
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally, even on failure, and later
        // tests keep their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            ReferenceListActivity activity = open();
            ListView list = activity.findViewById(R.id.lv_details_2_behavior);
            shadowOf(list).populateItems();
            list.performItemClick(list.getChildAt(0), 0, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The shown value is confirmed unchanged; the dialog is expected to close, meaning the
            // value was read.
            dialog.findViewById(R.id.btn_add).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deletingTheLastReferenceClearsTheSensors() throws Exception {
        long time = AssistantRecordHelper.findLatestRecord(app, KEY).getTimestamp() / 60000 * 60000;
        storeReference(56, time);
        ReferenceListActivity activity = open();
        ListView list = activity.findViewById(R.id.lv_details_2_behavior);
        shadowOf(list).populateItems();
        // The long-click listener is called directly instead of simulating a held touch.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        // the confirm dialog's OK button runs the delete
        AlarmLimitsTest.ok((AlertDialog) ShadowDialog.getLatestDialog());
        // The list empties at once, before the save stores anything.
        assertEquals(0, list.getAdapter().getCount());
        save(activity);

        assertTrue(ReferenceRecordHelper.findBySensorIdOrdered(app, KEY).isEmpty());
        // After the save, both the store and the sensor's list are empty.
        assertTrue(sensorReferences().isEmpty());
    }
}
