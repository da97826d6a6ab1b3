/*
 * Robolectric tests of HistoryLineChartActivity, opened the way a sensor row opens it. setUp
 * stores one sensor with 60 readings that run past midnight, a reference, a meal record and alarm
 * limits. openFromSensor then builds the intent through HistoryChartIntentFactory and idles the
 * main looper so the chart is filled. Each test reads the CombinedChart's data or clicks views,
 * then checks what the screen shows or starts: the per-day trend, the switch to the all-readings
 * history, marker text on tap, the shared report link and the saved sensor comment. The AppProcess
 * made in setUp is ended in tearDown after every test.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.d.a.a.a.sensordb.UserRecordDbUtils;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.fragment.RecordChartFragment;
import com.zendaza.utang.fragment.ReferenceChartFragment;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.util.HistoryChartIntentFactory;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class HistoryLineChartActivityTest {
    /**
     * Sensor id shared by every stored row; the readings, reference, meal and limits are all keyed
     * on it, so the activity finds them all through the one sensor.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    /**
     * Holds the app context and the stored data for one test; ended in tearDown.
     */
    private AppProcess process;
    private AppContext app;
    /** The sensor's start: yesterday 22:00, so its 60 readings (3 hours) fall on two days. */
    private long start;
    /**
     * Time of the reference, 10 s after reading 6; kept so the reference's marker text can be
     * compared with its formatted time.
     */
    private long referenceTime;
    /**
     * Time of the meal record, 5 s after reading 50's time (00:30:05 on the second day); kept for
     * the meal's marker text.
     */
    private long recordTime;

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(0);
        app = process.app;
        // The uid matches the one set on the sensor below, so the stored rows belong to the
        // signed-in user.
        UserProfile user = new UserProfile();
        user.setUid("7");
        user.setUsername("13800000000");
        app.setUserStore(user);
        // Clearing seconds and milliseconds keeps the slot arithmetic exact: 22:00 is minute 1320,
        // and 1320 / 3 = 440, the first x on the trend chart.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 22);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        start = calendar.getTimeInMillis();

        // what the app stores for a sensor: the sensor, its readings, a reference (on reading 6),
        // a meal record (at reading 51, the next day) and the sensor's alarm limits
        SensorInfo sensor = new SensorInfo();
        sensor.setSensorId(KEY);
        sensor.setLauncherId("XTCGM");
        sensor.setDeviceAddress(GlucoseSensor.ADDRESS);
        sensor.setDeviceName("XTCGM");
        sensor.setUid("7");
        sensor.setInitTimeStamp(start);
        LauncherSensorHelper.saveLauncherSensor(app, sensor);
        ArrayList<BgRecord> readings = new ArrayList<>();
        // Serials 1 to 60 are three minutes (180000 ms) apart, so the last reading is 180 minutes
        // after start, past midnight; glucose runs from 5.0 to 7.7 in steps of 0.3 as serial % 10
        // goes from 0 to 9.
        for (int serial = 1; serial <= 60; serial++) {
            BgRecord r = new BgRecord();
            r.setSerialNum(serial);
            r.setSensorId(KEY);
            r.setLauncherId("XTCGM");
            r.setCurrent(10f);
            r.setGlucose(5f + (serial % 10) * 0.3f);
            r.setTimestamp(start + serial * 180000L);
            readings.add(r);
        }
        AssistantRecordHelper.saveRecords(app, readings);
        // Reading 6's time plus 10 s is 22:18:10; at three minutes per slot that is minute 1338 /
        // 3 = slot 446.
        referenceTime = start + 6 * 180000L + 10000;
        BgReference reference = new BgReference();
        reference.setSensorId(KEY);
        reference.setReference(62);
        reference.setTimestamp(referenceTime);
        // The reference value 62 is shown as 6.2 in the chart, the same value that
        // updateRecordValue writes onto reading 6.
        ReferenceRecordHelper.saveNewRecords(app, new ArrayList<>(Arrays.asList(reference)));
        AssistantRecordHelper.updateRecordValue(app, KEY, 6, 6.2);
        recordTime = start + 50 * 180000L + 5000;
        UserRecord meal = new UserRecord();
        meal.setSensorId(KEY);
        meal.setType(14);
        meal.setUniquenessId("meal-1");
        meal.setTimestamp(recordTime);
        // Behavior is JSON; its data_value 200 and its data_note become the intake and note lines
        // of the meal's marker text checked in the tap test.
        meal.setBehavior("{\"record_data_type\":1,\"data_value\":\"200\",\"data_note\":\"米饭\"}");
        UserRecordDbUtils.saveUserRecord(app, meal);
        AppropriateLimits limits = new AppropriateLimits();
        limits.setSensorId(KEY);
        // Limits are given in tenths: 130, 90, 40 and 30 appear as limit lines at 13, 9, 4 and 3.
        limits.setHyperglycemia(130);
        limits.setPostprandial2Hour(90);
        limits.setHypoglycemia(40);
        limits.setSevereHypoglycemia(30);
        SensorRecordHelper.saveSensorRecord(app, limits);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    /** The sensor row (or the details chart) builds the intent and opens the history. */
    private HistoryLineChartActivity openFromSensor() {
        // The FragmentActivity host only supplies a Context for the intent factory, as the sensor
        // row would.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent intent = HistoryChartIntentFactory.buildHistoryIntent(host, LauncherSensorHelper.findBySensorId(app, KEY));
        HistoryLineChartActivity activity = Robolectric.buildActivity(HistoryLineChartActivity.class, intent).setup().get();
        // Idling the main looper runs the posted loading work, so the chart data exists before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Called again after each switch, so it returns whatever data the chart under that id holds at
     * that moment.
     */
    private static CombinedData chartData(Activity activity) {
        return ((CombinedChart) activity.findViewById(R.id.lineChartView1)).getData();
    }

    /**
     * Marks carry a Message as their entry data; its what field is 4 for the reference and 3 for
     * the meal in these tests.
     */
    private static Message message(Entry e) {
        return (Message) e.getData();
    }

    @Test
    public void opensTrendOfTheSensorWithReferencesRecordsAndLimits() {
        HistoryLineChartActivity activity = openFromSensor();

        CombinedData data = chartData(activity);
        List<ILineDataSet> days = data.getLineData().getDataSets();
        // Two line sets, one per calendar day: 40 readings before the split and the other 20 after
        // it, 40 + 20 = 60.
        assertEquals(2, days.size());
        assertEquals(40, ((LineDataSet) days.get(0)).getValues().size());
        assertEquals(20, ((LineDataSet) days.get(1)).getValues().size());
        // Day one starts at slot 440 of the 480 three-minute slots in a day (24 × 20).
        assertEquals(440f, ((LineDataSet) days.get(0)).getValues().get(0).getX(), 0f);
        // the reference after reading 6, the meal after reading 51 (slot 10 of the second day)
        List<ScatterDataSet> marks = data.getScatterData().getDataSets();
        // One scatter set per kind of mark: references first, then records.
        assertEquals(2, marks.size());
        Entry reference = marks.get(0).getValues().get(0);
        assertEquals(446f, reference.getX(), 0f);
        assertEquals(6.2f, reference.getY(), 1e-4f);
        assertEquals(4, message(reference).what);
        Entry meal = marks.get(1).getValues().get(0);
        assertEquals(11f, meal.getX(), 0f);
        assertEquals(3, message(meal).what);
        List<Float> limits = new ArrayList<>();
        for (LimitLine line : ((CombinedChart) activity.findViewById(R.id.lineChartView1)).getAxisLeft().getLimitLines()) {
            limits.add(line.getLimit());
        }
        assertEquals(Arrays.asList(13f, 9f, 4f, 3f), limits);
        CheckBox day2 = activity.findViewById(R.id.checkBox2);
        // Only two day checkboxes show because the readings cover two days; the second is labelled
        // with the month and day of start plus 24 hours.
        assertTrue(day2.isShown());
        assertEquals(DateFormats.monthDayFormat.format(new Date(start + 24 * 3600 * 1000L)), day2.getText().toString());
        assertFalse(activity.findViewById(R.id.checkBox3).isShown());
    }

    @Test
    public void switchesBetweenTrendAndHistoryAndTogglesDays() {
        HistoryLineChartActivity activity = openFromSensor();
        CheckBox day1 = activity.findViewById(R.id.checkBox1);
        // Unchecking day one hides both its line and its scatter marks, while day two's line stays
        // visible.
        day1.performClick();
        CombinedData trend = chartData(activity);
        assertFalse(trend.getLineData().getDataSets().get(0).isVisible());
        assertFalse(trend.getScatterData().getDataSets().get(0).isVisible());
        assertTrue(trend.getLineData().getDataSets().get(1).isVisible());

        TextView toggle = activity.findViewById(R.id.tv_day_all_Switch);
        // The first click swaps in ReferenceChartFragment, with all 60 readings in one set, and
        // relabels the toggle as by-day; the second click brings back RecordChartFragment and the
        // label all. Idling after each click lets the fragment change finish before it is checked.
        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chart_fragment) instanceof ReferenceChartFragment);
        assertEquals(app.getString(R.string.by_day), toggle.getText().toString());
        assertEquals(60, ((LineDataSet) chartData(activity).getLineData().getDataSets().get(0)).getValues().size());

        toggle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fl_chart_fragment) instanceof RecordChartFragment);
        assertEquals(app.getString(R.string.all), toggle.getText().toString());
    }

    /** Slip: the history view built its reference points and never added them to the chart. */
    @Test
    public void historyViewShowsReferencePoints() {
        HistoryLineChartActivity activity = openFromSensor();
        // Switch to the history view first; the reference points are checked there.
        activity.findViewById(R.id.tv_day_all_Switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<ILineDataSet> sets = chartData(activity).getLineData().getDataSets();
        // Set 0 holds the readings and set 1 the references; x 5 matches reading 6 counted from
        // zero, and y is the 6.2 reference.
        assertEquals(2, sets.size());
        List<Entry> references = ((LineDataSet) sets.get(1)).getValues();
        assertEquals(1, references.size());
        assertEquals(5f, references.get(0).getX(), 0f);
        assertEquals(6.2f, references.get(0).getY(), 1e-4f);
    }

    /**
     * Down and then up at the same point, 50 ms apart, which the chart takes as a tap; idling lets
     * the marker update before the caller reads it.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapShowsTheMarkerTextOfThePoint() {
        HistoryLineChartActivity activity = openFromSensor();
        View chart = activity.findViewById(R.id.lineChartView1);
        // The chart must already be laid out, or the tap coordinates would not map to any entry.
        assertTrue(chart.getWidth() > 0);

        // the reference lies near the right end (slot 446 of 480), the meal near the left (slot 11)
        tap(chart, chart.getWidth() - 2, chart.getHeight() / 2f);
        TextView marker = activity.findViewById(R.id.tvContent);
        // The reference marker shows the formatted time and the value to two decimals.
        assertTrue(marker.isShown());
        assertEquals("时间:" + DateFormats.timeFormat.format(new Date(referenceTime)) + "\n参考血糖：6.20",
                marker.getText().toString());

        // The meal's text adds the food type, the 200 g intake and the note from the behavior
        // JSON; the expected strings must match character for character, colons included.
        tap(chart, 2, chart.getHeight() / 2f);
        assertEquals("时间：" + DateFormats.timeFormat.format(new Date(recordTime)) + "\n饮食类型:主食\n摄入量:200g\n备注:米饭\n",
                marker.getText().toString());
    }

    @Test
    public void sharesTheReportLink() {
        HistoryLineChartActivity activity = openFromSensor();
        // Sharing starts a chooser that wraps an ACTION_SEND intent; its text is the share prompt
        // followed by the report link for this sensor id.
        activity.findViewById(R.id.tv_send_report).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.aboutme_share_text) + "http://report.example/h5/report.jsp?s=" + KEY + "&l=0&u=0",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void readsAndSavesTheSensorComment() {
        HistoryLineChartActivity history = openFromSensor();
        // The comment button starts AddSuggestionActivity; that same intent is reused below to
        // open the screen twice.
        history.findViewById(R.id.tv_comment).performClick();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(AddSuggestionActivity.class.getName(), intent.getComponent().getClassName());

        AddSuggestionActivity comment = Robolectric.buildActivity(AddSuggestionActivity.class, intent).setup().get();
        EditText input = comment.findViewById(R.id.feedback_content);
        // Wait until the loading dialog has closed, so the text is typed only after the screen's
        // first load has ended.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        input.setText("夜间偏低，睡前加餐");
        comment.findViewById(R.id.feedback_publish).performClick();
        // Publishing finishes the screen once the save completes.
        await(comment::isFinishing);

        // A second screen built from the same intent must load the saved text back, which shows
        // the comment was stored and not just held by the first screen.
        AddSuggestionActivity again = Robolectric.buildActivity(AddSuggestionActivity.class, intent).setup().get();
        EditText reloaded = again.findViewById(R.id.feedback_content);
        await(() -> reloaded.getText().length() > 0);
        assertEquals("夜间偏低，睡前加餐", reloaded.getText().toString());
    }
}
