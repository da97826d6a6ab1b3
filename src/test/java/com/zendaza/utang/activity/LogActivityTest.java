/*
 * Checks the sensor log screen: its four pager tabs for readings, device log, currents and
 * connection events, and its recalculate menu action. Most tests first connect the sensor through
 * the AppProcess and wait until readings and the sensor's info are stored under KEY, then open
 * LogActivity with that info. The tab helper switches the pager and waits for the wanted
 * fragment's list to get an adapter, because pages are built lazily. Recalculation is awaited
 * through the progress dialog it shows, and records are then reread from the database.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.telvitia.state.BleStateMessages;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.ConnectLog;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.fragment.DiaryConnectFragment;
import com.zendaza.utang.fragment.DiaryCurrentFragment;
import com.zendaza.utang.fragment.LogConnectFragment;
import com.zendaza.utang.fragment.LogCurrentFragment;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {
    /**
     * Readings and sensor info are stored and looked up under this id: the "0A17-" prefix joined
     * to the sensor's serial.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // Built with 61 minutes in milliseconds (3,660,000).
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    /** Opens the log screen as the sensor details open it: the sensor under "DATA". */
    private LogActivity open(SensorInfo sensor) {
        Intent intent = new Intent(app, LogActivity.class);
        intent.putExtra("DATA", sensor);
        return Robolectric.buildActivity(LogActivity.class, intent).setup().get();
    }

    /** The list of the tab at index, once its rows are loaded. */
    private static ListAdapter tab(LogActivity activity, int index, Class<?> type, int listId) {
        ((ViewPager) activity.findViewById(R.id.vp_cloud)).setCurrentItem(index);
        // A one-element array is used because the lambda may only capture effectively final
        // locals, yet it must hand the found list back out.
        final ListView[] list = new ListView[1];
        await(() -> {
            // The fragment manager also holds the other pages. Only an instance of the wanted type
            // whose view already exists is used, and if several match, the last one wins.
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(page) && page.getView() != null) {
                    list[0] = (ListView) page.getView().findViewById(listId);
                }
            }
            // The view and its adapter may appear at different times, so the condition needs both.
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0].getAdapter();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void connectAndSync() {
        process.connect();
        // At least 20 readings and the stored sensor info are required, because the tests index
        // record 10 and open LogActivity with that stored info.
        await(() -> AssistantRecordHelper.findSensorRecords(app, KEY).size() >= 20
                && LauncherSensorHelper.findBySensorId(app, KEY) != null);
    }

    @Test
    public void fourTabsShowReadingsDeviceLogCurrentsAndConnections() {
        connectAndSync();
        List<BgRecord> stored = AssistantRecordHelper.findSensorRecords(app, KEY);
        LogActivity activity = open(LauncherSensorHelper.findBySensorId(app, KEY));

        ListAdapter readings = tab(activity, 0, DiaryCurrentFragment.class, R.id.lv_fragment_diary_current);
        // Every stored reading gets one row.
        assertEquals(stored.size(), readings.getCount());
        View newest = readings.getView(0, null, null);
        // Row 0 must show the serial of the last record in the stored list, so the tab lists
        // readings in reverse of the stored order.
        assertEquals(String.valueOf(stored.get(stored.size() - 1).getSerialNum()), text(newest, R.id.tv_listitem_diary_current_2));
        assertTrue(text(newest, R.id.tv_listitem_diary_current_3).endsWith("mmol/L"));

        ListAdapter deviceLog = tab(activity, 1, LogConnectFragment.class, R.id.lv_logconnect);
        List<String> logTexts = new ArrayList<>();
        for (int i = 0; i < deviceLog.getCount(); i++) {
            logTexts.add(text(deviceLog.getView(i, null, null), R.id.tv_diary_content));
        }
        assertTrue(logTexts.toString(), logTexts.contains(app.getString(R.string.log_text_07))); // monitoring started

        ListAdapter currents = tab(activity, 2, LogCurrentFragment.class, R.id.lv_fragment_diary_current);
        // The currents tab divides the stored current by 100 and prints it with two decimals and
        // "nA"; a current of 1000 would show as "10.00nA".
        assertEquals(String.format("%1.2fnA", stored.get(stored.size() - 1).getCurrent() / 100),
                text(currents.getView(0, null, null), R.id.tv_listitem_diary_current_3));

        ListAdapter connections = tab(activity, 3, DiaryConnectFragment.class, R.id.lv_logconnect);
        // There is one row per event held by the BLE manager, and the connection above must have
        // produced at least one.
        assertEquals(app.getBleManager().getEvents().size(), connections.getCount());
        assertTrue(connections.getCount() > 0);
    }

    @Test
    public void recalculateRewritesReadingsWithTheReferences() {
        connectAndSync();
        // Record 10 is the one the reference is tied to by timestamp, so it is the one expected to
        // move toward the reference.
        BgRecord before = AssistantRecordHelper.findSensorRecords(app, KEY).get(10);
        BgReference reference = new BgReference();
        reference.setSensorId(KEY);
        reference.setReference(120); // 12.0 mmol/L, far from the default estimate
        reference.setTimestamp(before.getTimestamp());
        List<BgReference> references = new ArrayList<>();
        references.add(reference);
        ReferenceRecordHelper.saveNewRecords(app, references);
        LogActivity activity = open(LauncherSensorHelper.findBySensorId(app, KEY));

        // menu_save starts the recalculation. The dialog fetched right after the click is the one
        // it shows, and that dialog's dismissal marks the end of the work.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> !dialog.isShowing());

        BgRecord after = AssistantRecordHelper.findSensorRecords(app, KEY).get(10);
        // The same index still holds the same reading after the rewrite.
        assertEquals(before.getSerialNum(), after.getSerialNum());
        // The glucose must have moved by more than 0.01 and now lie within 0.5 of the reference's
        // 12.0.
        assertNotEquals(before.getGlucose(), after.getGlucose(), 0.01);
        assertEquals(12.0, after.getGlucose(), 0.5);
    }

    /** A sensor without stored sensor info (nothing saved by a connection) is recalculated too. */
    @Test
    public void recalculateFinishesForSensorWithoutStoredInfo() {
        // Three readings with serials 1 to 3 and timestamps 9, 6 and 3 minutes before now ((4 -
        // serial) × 180000 ms), all with current 1000. Nothing here stores a sensor info for
        // "OTHER-1".
        List<BgRecord> readings = new ArrayList<>();
        for (int serial = 1; serial <= 3; serial++) {
            BgRecord r = new BgRecord();
            r.setSerialNum(serial);
            r.setSensorId("OTHER-1");
            r.setLauncherId("XTCGM");
            r.setCurrent(1000f);
            r.setTimestamp(System.currentTimeMillis() - (4 - serial) * 180000L);
            readings.add(r);
        }
        AssistantRecordHelper.saveRecords(app, readings);
        SensorInfo sensor = new SensorInfo();
        sensor.setSensorId("OTHER-1");
        sensor.setLauncherId("XTCGM");
        // The screen receives a SensorInfo with only the two ids set.
        LogActivity activity = open(sensor);

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        await(() -> !dialog.isShowing());
        // The first record got a positive glucose, and the screen stays open after the
        // recalculation instead of finishing.
        assertTrue(AssistantRecordHelper.findSensorRecords(app, "OTHER-1").get(0).getGlucose() > 0);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void connectionLogIsNewestFirst() {
        // Events are added 60 s ago, now, then 30 s ago, so adding order alone cannot produce the
        // expected list.
        long now = System.currentTimeMillis();
        // in the order the manager may hold them: not by time
        app.getBleManager().addEvent(new ConnectLog(new Date(now - 60000), 10101, null));
        app.getBleManager().addEvent(new ConnectLog(new Date(now), 10402, null));
        app.getBleManager().addEvent(new ConnectLog(new Date(now - 30000), 10302, null));
        SensorInfo sensor = new SensorInfo();
        sensor.setSensorId(KEY);
        sensor.setLauncherId("XTCGM");
        LogActivity activity = open(sensor);

        // Tab 3 lists the manager's events, and each row's text is the state description of its
        // code.
        ListAdapter connections = tab(activity, 3, DiaryConnectFragment.class, R.id.lv_logconnect);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < connections.getCount(); i++) {
            shown.add(text(connections.getView(i, null, null), R.id.tv_diary_content));
        }
        List<String> expected = new ArrayList<>();
        // The expected order is by time: now, 30 s ago, then 60 s ago.
        expected.add(BleStateMessages.describeState(10402));
        expected.add(BleStateMessages.describeState(10302));
        expected.add(BleStateMessages.describeState(10101));
        assertEquals(expected, shown);
    }
}
