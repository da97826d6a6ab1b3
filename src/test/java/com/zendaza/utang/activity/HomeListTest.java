package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.fragment.BehaviorDetailsFragment;
import com.zendaza.utang.fragment.DetailsFragment;
import com.zendaza.utang.fragment.WearerEditFragment;
import com.zendaza.utang.model.NameValueRecord;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.realm.Realm;
import standin.GlucoseSensor;

/** The main screen's first page (MainLeftFragment): the sensors by launcher, connecting, and a sensor's details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class HomeListTest {
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
        // the phone's clock is checked against a page on the server stand-in
        System.setProperty("clock.page", process.server.getBaseUrl());
        UserProfile user = new UserProfile();
        user.setUid("7");
        app.setUserStore(user);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("clock.page");
        process.end();
    }

    private static SensorInfo stored(String sensorId, String launcherId, String address, String uid, long lastTime) {
        SensorInfo sensor = new SensorInfo();
        sensor.setSensorId(sensorId);
        sensor.setLauncherId(launcherId);
        sensor.setDeviceAddress(address);
        sensor.setDeviceName(launcherId);
        sensor.setUid(uid);
        sensor.setLastTime(lastTime);
        return sensor;
    }

    /** The main screen as the sign-in opens it; its first page is the home list. */
    private MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows of the home list as it shows them (group headers and the expanded group's sensors). */
    private static ExpandableListView list(Activity main) {
        ExpandableListView list = main.findViewById(R.id.elv_main);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The next screen started with this class, skipping others (the main screen starts a few). */
    private Intent started(Class<?> type) {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    private Intent awaitStarted(Class<?> type) {
        List<Intent> seen = new ArrayList<>();
        await(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                seen.add(next);
            }
            return seen.stream().anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
        });
        return seen.stream().filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())).findFirst().get();
    }

    @Test
    public void homeListShowsStoredSensorsByLauncher() {
        long now = System.currentTimeMillis();
        LauncherSensorHelper.saveLauncherSensor(app, stored("A-1", "xtcgm-a", "00:11:22:33:44:01", "7", now - 3000));
        LauncherSensorHelper.saveLauncherSensor(app, stored("B-1", "xtcgm-b", "00:11:22:33:44:02", "7", now - 2000));
        LauncherSensorHelper.saveLauncherSensor(app, stored("A-2", "xtcgm-a", "00:11:22:33:44:01", "7", now - 1000));
        LauncherSensorHelper.saveLauncherSensor(app, stored("C-1", "xtcgm-c", "00:11:22:33:44:03", "8", now));
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            NameValueRecord name = r.createObject(NameValueRecord.class);
            name.setSensorID("A-2");
            name.setName("张三");
        });
        realm.close();

        MainActivity main = openMain();
        assertEquals(View.GONE, main.findViewById(R.id.ll_none).getVisibility());
        ExpandableListView list = list(main);
        // newest first: launcher a expanded, then launcher b; another user's sensor is not listed
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals(4, list.getChildCount());
        assertEquals("发射器：XTCGM-A", text(list.getChildAt(0), R.id.tv_name));
        assertEquals(app.getString(R.string.device_unconnect), text(list.getChildAt(0), R.id.tv_state));
        assertEquals(app.getString(R.string.mainleftpageadapter_text3), text(list.getChildAt(0), R.id.tv_group_connect));
        assertEquals("张三", text(list.getChildAt(1), R.id.tv_name));
        assertEquals(app.getString(R.string.wearer_edit_btn_add), text(list.getChildAt(2), R.id.tv_name));
        assertEquals("发射器：XTCGM-B", text(list.getChildAt(3), R.id.tv_name));
    }

    @Test
    public void scanFindsTheSensorAndConnectsWithMeasurementDialog() {
        MainActivity main = openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_none).getVisibility());
        main.findViewById(R.id.btn_scan).performClick();

        Intent dialogIntent = awaitStarted(DialogActivity.class);
        assertEquals(app.getString(R.string.mainleftpagefragment_text1), dialogIntent.getStringExtra("message"));
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        await(() -> text(dialog, R.id.tv_dialog_message).startsWith(app.getString(R.string.acquired)));
        assertTrue(text(dialog, R.id.tv_dialog_message).endsWith(app.getString(R.string.data)));

        // the measurement ends: the dialog closes and the list shows the sensor connected
        await(dialog::isFinishing);
        assertEquals(KEY, app.getBleManager().getDeviceSerial());
        ExpandableListView list = list(main);
        assertEquals("发射器：" + GlucoseSensor.NAME.toUpperCase(), text(list.getChildAt(0), R.id.tv_name));
        assertEquals(app.getString(R.string.device_connect), text(list.getChildAt(0), R.id.tv_state));
        assertEquals(app.getString(R.string.mainleftpageadapter_text2), text(list.getChildAt(0), R.id.tv_group_connect));
        // the phone's time was verified: no calibration prompt, and the 1.3.4 firmware needs no upgrade
        assertNull(started(TimeCalibrationRemindActivity.class));
    }

    /** Connecting a stored sensor from its launcher row; the details open when the measurement ends. */
    @Test
    public void connectingStoredSensorOpensItsDetails() {
        LauncherSensorHelper.saveLauncherSensor(app, stored(KEY, GlucoseSensor.NAME, GlucoseSensor.ADDRESS, "7", System.currentTimeMillis()));
        MainActivity main = openMain();
        list(main).getChildAt(0).findViewById(R.id.tv_group_connect).performClick();

        Intent details = awaitStarted(BGDetailsActivity.class);
        assertEquals(KEY, ((SensorInfo) details.getSerializableExtra("DATA")).getSensorId());
        assertEquals(GlucoseSensor.ADDRESS, app.getBleManager().getConnectionState().address);
        BGDetailsActivity screen = Robolectric.buildActivity(BGDetailsActivity.class, details).setup().get();
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.vp_cloud)).getCurrentItem());
    }

    @Test
    public void disconnectFromLauncherRow() {
        process.connect();
        await(() -> LauncherSensorHelper.findBySensorId(app, KEY) != null);
        MainActivity main = openMain();
        View connect = list(main).getChildAt(0).findViewById(R.id.tv_group_connect);
        assertEquals(app.getString(R.string.mainleftpageadapter_text2), ((TextView) connect).getText().toString());
        connect.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.disconnect_warning), text(confirm.getWindow().getDecorView(), android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(app.getBleManager().isActive());
        assertEquals(app.getString(R.string.device_unconnect), text(list(main).getChildAt(0), R.id.tv_state));
    }

    /** A transmitter with older firmware, on a phone whose clock could not be checked. */
    @Test
    public void calibrationAndUpgradePromptsOnTheirCodes() {
        System.setProperty("clock.page", "file:/dev/null");
        process.sensor.setVersion(1, 3, 3);
        MainActivity main = openMain();
        main.findViewById(R.id.btn_scan).performClick();

        Intent upgrade = awaitStarted(UpgradePromptDialogActivity.class);
        UpgradePromptDialogActivity prompt = Robolectric.buildActivity(UpgradePromptDialogActivity.class, upgrade).setup().get();
        assertEquals(app.getString(R.string.your_device_needs_to_be_upgraded), text(prompt, R.id.tv_calibration_time));
        awaitStarted(TimeCalibrationRemindActivity.class);
        assertFalse(app.isTimeCalibrated());
    }

    @Test
    public void sensorRowOpensDetailsReferencesHistoryAndRecords() {
        LauncherSensorHelper.saveLauncherSensor(app, stored(KEY, GlucoseSensor.NAME, GlucoseSensor.ADDRESS, "7", System.currentTimeMillis()));
        BgReference reference = new BgReference();
        reference.setSensorId(KEY);
        reference.setReference(62);
        reference.setTimestamp(System.currentTimeMillis() - 60000);
        ReferenceRecordHelper.saveNewRecords(app, Collections.singletonList(reference));
        MainActivity main = openMain();
        View row = list(main).getChildAt(1);

        // a sensor without a wearer name: the server is asked first, then the details open on the wearer tab
        row.performClick();
        Intent details = awaitStarted(BGDetailsActivity.class);
        assertEquals(2, details.getIntExtra("tabIndex", -1));
        BGDetailsActivity screen = Robolectric.buildActivity(BGDetailsActivity.class, details).setup().get();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.vp_cloud)).getCurrentItem());

        row.findViewById(R.id.tv_reference).performClick();
        Intent references = awaitStarted(ReferenceListActivity.class);
        assertEquals(KEY, ((SensorInfo) references.getSerializableExtra("DATA")).getSensorId());
        Robolectric.buildActivity(ReferenceListActivity.class, references).setup();

        row.findViewById(R.id.tv_dynamic_curves).performClick();
        Intent history = started(HistoryLineChartActivity.class);
        Robolectric.buildActivity(HistoryLineChartActivity.class, history).setup();

        row.findViewById(R.id.tv_records).performClick();
        Intent records = started(RecordMenuActivity.class);
        assertEquals(KEY, ((SensorInfo) records.getSerializableExtra("bg_Sensor_Info")).getSensorId());
        Robolectric.buildActivity(RecordMenuActivity.class, records).setup();
    }

    /** Without a network the wearer check gets no reply: its error shows and nothing opens. */
    @Test
    public void sensorRowAndReferencesWithoutNetwork() throws Exception {
        // a sensor no wearer name was given to (names stay in the process's Realm)
        LauncherSensorHelper.saveLauncherSensor(app, stored("N-1", "xtcgm-n", "00:11:22:33:44:09", "7", System.currentTimeMillis()));
        View row = list(openMain()).getChildAt(1);
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("api.base", "http://127.0.0.1:" + closed.getLocalPort());
        }
        shadowOf(app).clearNextStartedActivities();
        int shown = ShadowToast.shownToastCount();
        row.performClick();
        row.findViewById(R.id.tv_reference).performClick();
        await(() -> ShadowToast.shownToastCount() >= shown + 2);
        assertEquals(app.getString(R.string.app_not_network), ShadowToast.getTextOfLatestToast());
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void detailsShowThreeTabsAndTheWearerOnce() throws Exception {
        post("setPatientInfoBySensorId", "sensorId=" + KEY + "&name=ZS");
        SensorInfo sensor = stored(KEY, GlucoseSensor.NAME, GlucoseSensor.ADDRESS, "7", System.currentTimeMillis());
        BGDetailsActivity.start(app, sensor, -1);
        BGDetailsActivity screen = Robolectric.buildActivity(BGDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = screen.findViewById(R.id.vp_cloud);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.app_bloodglucose), pager.getAdapter().getPageTitle(0));
        assertTrue(screen.fragments[0] instanceof DetailsFragment);
        assertTrue(screen.fragments[1] instanceof BehaviorDetailsFragment);
        // the server has the sensor's wearer: the wearer tab becomes the wearer's form
        await(() -> screen.fragments[2] instanceof WearerEditFragment && screen.fragments[2].getView() != null
                && "ZS".equals(text(screen.fragments[2].getView(), R.id.tv_name)));
        for (Fragment tab : screen.fragments) {
            assertTrue(tab.isAdded());
        }

        // a serial scanned from the wearer tab comes back to the screen and reaches the form
        screen.fragments[2].getView().findViewById(R.id.ll_qrc).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(42, request.requestCode);
        SweepActivity sweep = Robolectric.buildActivity(SweepActivity.class, request.intent).setup().get();
        ((EditText) sweep.findViewById(R.id.et_sn)).setText("SN-20260003");
        sweep.findViewById(R.id.tv_sn_save).performClick();
        await(sweep::isFinishing);
        shadowOf(screen).receiveResult(request.intent, shadowOf(sweep).getResultCode(), shadowOf(sweep).getResultIntent());
        assertEquals("已绑定编号：SN-20260003", text(screen.fragments[2].getView(), R.id.tv_qr_sn));
    }

    /** "BGDetails2" (sent when a reference record is deleted) gives the screen a fresh records tab. */
    @Test
    public void recordsTabIsRebuiltOnReload() {
        SensorInfo sensor = stored(KEY, GlucoseSensor.NAME, GlucoseSensor.ADDRESS, "7", System.currentTimeMillis());
        BGDetailsActivity.start(app, sensor, 1);
        BGDetailsActivity screen = Robolectric.buildActivity(BGDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        Fragment before = screen.fragments[1];
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BGDetails2"));
        idle();
        assertTrue(screen.fragments[1] != before);
        assertTrue(screen.fragments[1].isAdded());
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.vp_cloud)).getCurrentItem());
    }

    private void post(String action, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(process.server.getBaseUrl()
                + "/action/jsontwo/patient.jsp?action=" + action).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
