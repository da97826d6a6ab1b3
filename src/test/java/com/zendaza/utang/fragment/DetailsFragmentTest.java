/*
 * Robolectric tests that open a sensor's details in a bare host activity and check which child
 * screen appears and what it shows. Each test starts a fresh AppProcess and ends it afterwards.
 * The tests reach its app context, fake sensor and fake server through process.app, process.sensor
 * and process.server. A saved reference decides the path: with one, open() gives the live-reading
 * screen, fed by readings the connected sensor produces and the helpers store; without one, it
 * gives the setup steps. The tests move simulated time by idling the main looper and wait on
 * background work with await.
 */
package com.zendaza.utang.fragment;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.telvitia.state.BleStateMessages;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.activity.LogActivity;
import com.zendaza.utang.activity.RemindActivity;
import com.zendaza.utang.activity.WarningDialogActivity;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.service.RealTimeUploadService;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GlucoseSensor;

/** The first tab of a sensor's details (BGDetailsActivity hosts DetailsFragment there). */
@RunWith(RobolectricTestRunner.class)
public class DetailsFragmentTest {
    /**
     * The sensor id that the saved references, the opened details and every database and server
     * lookup share. It carries the fake sensor's serial because the tests wait until the BLE
     * manager reports exactly this value.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;
    private SensorInfo sensor;

    @Before
    public void setUp() throws Exception {
        // The argument is 61 minutes in milliseconds; the other test classes pass 0.
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
        // as the home list hands it on
        sensor = new SensorInfo();
        // Only the id and launcher name are filled in; the records the details read are looked up
        // by this id.
        sensor.setSensorId(KEY);
        sensor.setLauncherId(GlucoseSensor.NAME);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    /**
     * Adds a DetailsFragment for the sensor to a bare FragmentActivity, commits at once and idles
     * the main looper so work the fragment posts has run. It returns the single child screen: a
     * BgDetailFragment when the sensor has a saved reference and a BgSetupFragment when it has
     * none, as the tests below show. Any child count other than one fails the calling test here.
     */
    private Fragment open() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DetailsFragment details = DetailsFragment.newInstance(sensor);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> shown = details.getChildFragmentManager().getFragments();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /**
     * Saves one reference of 62 for KEY at the given time through ReferenceRecordHelper; the live
     * chart shows it as a marker at 6.2.
     */
    private void addReference(long time) {
        BgReference reference = new BgReference();
        reference.setSensorId(KEY);
        reference.setReference(62);
        reference.setTimestamp(time);
        List<BgReference> references = new ArrayList<>();
        references.add(reference);
        ReferenceRecordHelper.saveNewRecords(app, references);
    }

    /**
     * A ClassCastException here means the id points to a view that is not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Live readings reach the screen through the glucose listener (it was handed to addEvent). */
    @Test
    public void detailsShowLiveGlucoseStateElapsedTimeAndChart() throws Exception {
        // Three minutes before now, so the reference lies among today's readings.
        long reference = System.currentTimeMillis() - 3 * 60 * 1000L;
        addReference(reference);
        // The await below holds until the BLE manager reports this sensor's serial, so the details
        // open against a live connection that is already producing readings.
        process.connect();
        await(() -> KEY.equals(app.getBleManager().getDeviceSerial()));
        Fragment details = open();
        assertTrue(details instanceof BgDetailFragment);
        View view = details.getView();

        // Waits for at least 20 stored readings and for the big number to show the latest one with
        // two decimals; for example, 7.456 stored shows as 7.46. String.format here uses the
        // default locale.
        await(() -> AssistantRecordHelper.findSensorRecords(app, KEY).size() >= 20
                && String.format("%1.2f", AssistantRecordHelper.findLatestRecord(app, KEY).getGlucose())
                .equals(text(view, R.id.tv_bg_variable)));
        assertEquals(BleStateMessages.describeState(app.getBleManager().getConnectionState().deviceWorkingState),
                text(view, R.id.tv_device_name));
        // One second of looper time lets the elapsed-time label tick before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pattern accepts only 000 or 001 in the leading field; the first argument is the
        // failure message, so a mismatch prints the text actually shown.
        assertTrue(text(view, R.id.tv_device_time), text(view, R.id.tv_device_time).matches("00[01]:\\d\\d:\\d\\d"));

        // today's chart: one point a reading, the reference as a marker at 6.2
        CombinedChart chart = (CombinedChart) view.findViewById(R.id.lineChartView1);
        // Today's records are read once; the chart's first line set must reach exactly this many
        // points, one per reading.
        List<BgRecord> today = AssistantRecordHelper.findTodayRecords(app, KEY);
        await(() -> chart.getData() != null
                && ((LineDataSet) chart.getData().getLineData().getDataSets().get(0)).getValues().size() == today.size());
        // The scatter data holds the reference markers: one saved reference gives one marker, and
        // its y is the stored 62 divided by ten.
        List<Entry> markers = chart.getData().getScatterData().getDataSets().get(0).getValues();
        assertEquals(1, markers.size());
        assertEquals(6.2f, markers.get(0).getY(), 0.001f);
        // at the reading of the reference's 3-minute slot from the monitoring start
        int slot = (int) ((reference - LogRecordHelper.getLatestType6Time(app, KEY)) / 180000);
        assertEquals(slot, today.get((int) markers.get(0).getX()).getSerialNum());

        // getNextStartedActivity removes each intent as it returns it, so the empty loop drains
        // every screen started so far and the next call sees only what the remind button starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the connection opened
        }
        view.findViewById(R.id.btn_remind).performClick();
        Intent remind = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindActivity.class.getName(), remind.getComponent().getClassName());
        // The remind screen must receive the same sensor under the DATA extra.
        assertEquals(KEY, ((SensorInfo) remind.getSerializableExtra("DATA")).getSensorId());

        // the details close: the elapsed time stops with them
        Fragment host = details.getParentFragment();
        // Removing the parent DetailsFragment ends the child with it. The child's view is still
        // held in the local variable, so its label can be read afterwards.
        host.getFragmentManager().beginTransaction().remove(host).commitNow();
        String time = text(view, R.id.tv_device_time);
        // The label is computed from the wall clock, so idling the looper alone would not move it.
        // Sleeping past a second makes a ticker that is still running show a different value.
        Thread.sleep(1100); // the elapsed time is read from the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(time, text(view, R.id.tv_device_time));
    }

    /**
     * A sensor that stays connected sends each new current itself: the details follow it, a high
     * one brings up the warning, the snooze picked there holds, and the new readings are uploaded.
     */
    @Test
    public void newReadingsArriveWhileConnected() throws Exception {
        // The profile with uid 7 is stored on the app before connecting, so every later step, the
        // upload included, runs with it.
        UserProfile user = new UserProfile();
        user.setUid("7");
        app.setUserStore(user);
        addReference(System.currentTimeMillis() - 3 * 60 * 1000L);
        process.connect();
        await(() -> KEY.equals(app.getBleManager().getDeviceSerial()));
        View view = open().getView();
        // Waits until reading 20 is stored and shown; the checks for serials 21 and 22 below count
        // from this starting point.
        await(() -> AssistantRecordHelper.findLatestRecord(app, KEY) != null
                && AssistantRecordHelper.findLatestRecord(app, KEY).getSerialNum() == 20
                && String.format("%1.2f", AssistantRecordHelper.findLatestRecord(app, KEY).getGlucose())
                .equals(text(view, R.id.tv_bg_variable)));
        // Drains the screens started so far, so the later peek can only see a screen started by a
        // new reading.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the connection opened
        }

        // the wearer's glucose rises; three minutes on, the sensor sends its next current
        process.sensor.setGlucoseLevel(2.5);
        // Three minutes of looper time is one reading interval. The await needs both reading 21
        // and some started activity, which the checks below require to be the warning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        await(() -> AssistantRecordHelper.findLatestRecord(app, KEY).getSerialNum() == 21
                && shadowOf(app).peekNextStartedActivity() != null);
        BgRecord high = AssistantRecordHelper.findLatestRecord(app, KEY);
        // The test treats anything above 11.1 as high; the rise set on the fake sensor must push
        // reading 21 past it.
        assertTrue(high.getGlucose() > 11.1f);
        await(() -> String.format("%1.2f", high.getGlucose()).equals(text(view, R.id.tv_bg_variable)));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningDialogActivity.class.getName(), popup.getComponent().getClassName());
        // ARG_TYPE must carry 30501; 0 is what a missing extra would give.
        assertEquals(30501, popup.getIntExtra("ARG_TYPE", 0));
        // 15 minutes without a reminder
        Robolectric.buildActivity(WarningDialogActivity.class, popup).setup().get()
                .findViewById(R.id.tv_mute_2).performClick();

        // One more interval gives reading 22, still above 11.1. With the 15-minute snooze picked,
        // no warning may start for it; the extra second lets any warning the reading would post
        // reach the queue before the queue is checked for emptiness.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        await(() -> AssistantRecordHelper.findLatestRecord(app, KEY).getSerialNum() == 22);
        assertTrue(AssistantRecordHelper.findLatestRecord(app, KEY).getGlucose() > 11.1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The service is started by hand with start id 1. The await holds until the fake server
        // has reading 22 for KEY, and the service is then destroyed so it does not outlive the
        // test.
        ServiceController<RealTimeUploadService> upload = Robolectric.buildService(RealTimeUploadService.class).create().startCommand(0, 1);
        await(() -> process.server.sensorData.containsKey(KEY) && process.server.sensorData.get(KEY).containsKey(22));
        upload.destroy();
        // The server keeps readings per sensor, keyed by serial; reading 21 must arrive with the
        // stored glucose, within 0.001.
        assertEquals(high.getGlucose(), process.server.sensorData.get(KEY).get(21).getDouble("bloodglucose"), 1e-3);
    }

    /** No readings today: the details show the stored count and the chart thread does not crash. */
    @Test
    public void detailsWithoutReadingsDoNotCrash() throws Exception {
        // Exceptions thrown on other threads, such as the chart's, go to the default handler. This
        // list collects them so the test can fail on them, and the finally block restores the
        // previous handler so later tests keep it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A reference at the current time gives the live screen, and with no connection there
            // are no readings for today.
            addReference(System.currentTimeMillis());
            Fragment details = open();
            assertTrue(details instanceof BgDetailFragment);
            // With no reading, the big number shows 0.
            await(() -> "0".equals(text(details.getView(), R.id.tv_bg_variable)));
            // Half a second gives a background chart thread time to fail before the crash list is
            // checked.
            Thread.sleep(500);
            // Comparing against an empty list prints any collected crashes in the failure message.
            assertEquals(new ArrayList<Throwable>(), crashes);
            assertEquals(app.getString(R.string.bgdetails1realfragment_text3), text(details.getView(), R.id.tv_device_name));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void setupStepsForSensorWithoutReferences() {
        // No reference is saved, so the setup steps appear.
        Fragment details = open();
        assertTrue(details instanceof BgSetupFragment);
        ListView steps = (ListView) details.getView().findViewById(R.id.lv_1_init);
        assertEquals(3, steps.getAdapter().getCount());
        assertEquals(app.getString(R.string.bgdetails1initifragment_text_09),
                text(steps.getAdapter().getView(2, null, steps), R.id.tv_content));
        // the view made again (a pager leaving and coming back to the page): still three steps
        Fragment host = details.getParentFragment();
        // Detaching and reattaching the parent destroys and recreates the child's view. The count
        // must stay three, so rebuilding the view must not append the steps again; a count of six
        // would fail.
        host.getFragmentManager().beginTransaction().detach(host).commitNow();
        host.getFragmentManager().beginTransaction().attach(host).commitNow();
        assertEquals(3, ((ListView) details.getView().findViewById(R.id.lv_1_init)).getAdapter().getCount());

        // Like the remind button, the log button must start its screen with the sensor under DATA.
        details.getView().findViewById(R.id.btn_log).performClick();
        Intent log = shadowOf(app).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(KEY, ((SensorInfo) log.getSerializableExtra("DATA")).getSensorId());
    }
}
