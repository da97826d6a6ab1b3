/*
 * Robolectric tests, under the zh-CN locale, of the connection test screen and the review screen,
 * with user "7" in the store. startRun confirms the start dialog, waits for the scan list to fill
 * and picks the first device. The test screen then runs rounds against GlucoseSensor, one child
 * view per round in ll_process, and uploads the results to process.server. The review test
 * installs its own login handler on the server, seeds a sensor record for uid 7 and points
 * testapi.service.base at the server. It clears that property in finally, so it does not leak into
 * later tests.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppProcess;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.xuetang.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class TestAndReviewTest {
    private AppProcess process;

    @Before
    public void setUp() throws Exception {
        // The same 61 * 60 * 1000 ms value that SensorPromptTest passes to AppProcess.
        process = new AppProcess(61 * 60 * 1000L);
        shadowOf(process.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        UserProfile user = new UserProfile();
        user.setUid("7");
        process.app.setUserStore(user);
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    private static android.support.v7.app.AlertDialog latestAlert() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts a run and picks the sensor in the device list. */
    private static TestActivity startRun(TestActivity test) {
        // The same button starts and stops a run, and each time a confirm dialog must be accepted.
        test.findViewById(R.id.tv_start_stop).performClick();
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the device list dialog show before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView devices = (ListView) latestAlert().findViewById(R.id.devicelistView);
        // Scan results arrive asynchronously. The first item is clicked only once there is one.
        await(() -> devices.getAdapter().getCount() > 0);
        devices.performItemClick(null, 0, 0);
        return test;
    }

    @Test
    public void connectionTestRunsTenRoundsAndUploadsThem() throws Exception {
        TestActivity test = startRun(Robolectric.buildActivity(TestActivity.class).setup().get());
        // The header shows the device name, two spaces and then the address.
        assertEquals(GlucoseSensor.NAME + "  " + GlucoseSensor.ADDRESS,
                ((TextView) test.findViewById(R.id.tv_name_mac)).getText().toString());

        final LinearLayout rounds = (LinearLayout) test.findViewById(R.id.ll_process);
        // Waits for each count from 2 to 10 in turn, so the run must reach at least ten round
        // views.
        for (int i = 2; i <= 10; i++) {
            final int round = i;
            await(() -> rounds.getChildCount() >= round);
        }
        await(() -> !process.server.settings.testUploads.isEmpty());
        JSONObject upload = process.server.settings.testUploads.get(0);
        assertEquals("7", upload.getString("userid"));
        assertEquals(GlucoseSensor.ADDRESS, upload.getString("device_mac"));
        // testDataArray is a JSON array sent as a string inside the upload, so it is parsed a
        // second time. All ten entries must have type 0.
        JSONArray results = new JSONArray(upload.getString("testDataArray"));
        assertEquals(10, results.length());
        for (int i = 0; i < 10; i++) {
            assertEquals(0, results.getJSONObject(i).getInt("type"));
        }
        assertEquals(test.getString(R.string.test_linked_status6),
                ((TextView) test.findViewById(R.id.tv_linked_status)).getText().toString());
        // The ranking dialog is awaited by its tv_num view, because other dialogs may be the
        // latest one until it appears.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_num) != null);
        assertEquals("您的排名：1", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_num)).getText().toString());
    }

    @Test
    public void stoppingOrLeavingEndsTheRun() throws Exception {
        ActivityController<TestActivity> screen = Robolectric.buildActivity(TestActivity.class).setup();
        TestActivity test = startRun(screen.get());
        // A second click stops the first run, and its confirm must be accepted before a new run
        // starts.
        test.findViewById(R.id.tv_start_stop).performClick();
        latestAlert().getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a new run: its first round done counts as one round
        startRun(test);
        LinearLayout rounds = (LinearLayout) test.findViewById(R.id.ll_process);
        await(() -> rounds.getChildCount() > 1);
        // Waits for more than one child and then requires exactly 2, so exactly one round has been
        // added, not several.
        assertEquals(2, rounds.getChildCount());

        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // elapsedSeconds is read after the screen is destroyed. If it is unchanged 3 seconds
        // later, the screen's timer has stopped.
        int seconds = test.elapsedSeconds;
        // await serves as a pause here: the condition becomes true only once 3000 ms have passed.
        long end = System.currentTimeMillis() + 3000;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(seconds, test.elapsedSeconds);
        // a later connection of the app's own starts no round
        process.connect();
        // The test knows the app's own connection has reached the sensor when the manager reports
        // the serial, after which it waits a further 5 s.
        await(() -> ("0A17-" + GlucoseSensor.SERIAL).equals(process.app.getBleManager().getDeviceSerial()));
        long later = System.currentTimeMillis() + 5000;
        await(() -> System.currentTimeMillis() > later);
        assertEquals(2, rounds.getChildCount());
    }

    @Test
    public void reviewLogsInListsAndShowsTheAccount() throws Exception {
        // The login handler accepts only the exact name "审核员" with "123456". Since the screen is
        // given " 审核员 " with spaces, the test passes only if the screen trims them before sending.
        process.server.on("action/json/login.jsp", "login", (params, reply) -> {
            if (!"审核员".equals(params.get("username")) || !"123456".equals(params.get("password"))) {
                reply.put("type", false).put("msg", "账号或密码错误");
                return;
            }
            reply.put("userid", "7").put("mem_name", "审核员");
        });
        System.setProperty("testapi.service.base", process.server.getBaseUrl());
        SensorInfo sensor = new SensorInfo();
        sensor.setUid("7");
        // This sensor id for uid 7 is what the review list and account view must show.
        sensor.setSensorId("0A17-74565");
        sensor.setLauncherId("XTCGM");
        sensor.setDeviceAddress(GlucoseSensor.ADDRESS);
        sensor.setDeviceName(GlucoseSensor.NAME);
        sensor.setInitTimeStamp(System.currentTimeMillis() / 1000);
        sensor.setLastTime(System.currentTimeMillis() / 1000);
        // The sensor is saved locally before the screen is built, so the review list can find it.
        LauncherSensorHelper.saveLauncherSensor(process.app, sensor);
        try {
            ReviewActivity review = Robolectric.buildActivity(ReviewActivity.class).setup().get();
            // Login stays disabled while the fields are empty.
            assertTrue(!review.findViewById(R.id.btn_review_login).isEnabled());
            ((EditText) review.findViewById(R.id.et_review_user)).setText(" 审核员 ");
            ((EditText) review.findViewById(R.id.et_review_password)).setText("123456");
            review.findViewById(R.id.btn_review_login).performClick();
            // The list view exists only after a successful login, so its appearance marks the
            // login as done.
            await(() -> review.findViewById(R.id.lv_review) != null);

            ListView list = (ListView) review.findViewById(R.id.lv_review);
            assertEquals("0A17-74565", list.getAdapter().getItem(0));
            list.performItemClick(null, 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // Clicking the sensor shows its account as "账号：7" and its sensor id.
            assertEquals("账号：7", ((TextView) review.findViewById(R.id.tv_review_user)).getText().toString());
            assertEquals("0A17-74565", ((TextView) review.findViewById(R.id.tv_review_sensors)).getText().toString());

            review.findViewById(R.id.btn_review_back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Back removes the account view, so tv_review_user is no longer found.
            assertEquals(null, review.findViewById(R.id.tv_review_user));
            review.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // A back key press on the list view finishes the screen.
            assertTrue(review.isFinishing());
        } finally {
            System.clearProperty("testapi.service.base");
        }
    }
}
