/*
 * Runs the whole app in one AppProcess per test: the real AppContext with an ApiServer and a
 * GlucoseSensor that has been monitoring for 61 minutes. Tests connect the sensor and pump the
 * main looper with await until a screen, notification or server record appears. They then check
 * the alarm sound, the notification text, the dialog activities, the upload service's requests and
 * the running-time report. setUp builds the process and tearDown ends it, which clears the static
 * state the app keeps between tests.
 */
package com.zendaza.utang;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.widget.TextView;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.jalmenex.monitor.app.core.calc.AlarmEvaluator;
import com.telvitia.state.BleStateMessages;
import com.telrezo.ble.data.storage.DateFormats;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.zendaza.utang.activity.PromptDialogActivity;
import com.zendaza.utang.activity.RemindDetailsActivity;
import com.zendaza.utang.activity.WarningDialogActivity;
import com.zendaza.utang.model.IdRecord;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.service.RealTimeUploadService;
import com.zendaza.utang.util.AlertNotifier;
import com.zendaza.xuetang.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    /**
     * The device serial the app reports once connected; the server files readings and references
     * saved under it under the same key.
     */
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    @Test
    public void processStarts() {
        assertNotNull(app.getRealm());
        // A fresh process has no IdRecord stored yet.
        assertNull(app.getRealm().where(IdRecord.class).findFirst());
        assertNotNull(app.getBleManager().getBleDevice());
        // RealTimeUploadService is the first service the app asks to start; Robolectric records
        // the request without creating the service.
        assertEquals(RealTimeUploadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void highReadingSoundsNotifiesAndOpensWarning() throws Exception {
        process.sensor.setGlucoseLevel(2.5); // about 16 mmol/L, above the default 11.1
        process.connect();
        // Waits until the alarm has queued an activity; by then the sound and notification checked
        // below must already be out.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);

        // soundPool is a private static field of AlertNotifier, read by reflection to check which
        // resource played.
        SoundPool sounds = (SoundPool) AppProcess.field(AlertNotifier.class, "soundPool").get(null);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.hyperglycemia));
        // The alert is posted with id 1, and its text must equal the message for state 30501.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(BleStateMessages.describeState(30501), notification.extras.getString(Notification.EXTRA_TEXT));

        // getNextStartedActivity takes the intent peeked at above, and the warning screen is built
        // from it.
        Intent popup = shadowOf(app).getNextStartedActivity();
        WarningDialogActivity warning = Robolectric.buildActivity(WarningDialogActivity.class, popup).setup().get();
        assertEquals(">11.1mmol/L", ((TextView) warning.findViewById(R.id.tv_value)).getText().toString());
        // Muting must set the evaluator's high-alarm interval and finish the warning screen.
        warning.findViewById(R.id.tv_mute_2).performClick();
        AlarmEvaluator evaluator = app.getBleManager().getConnectionState().getAlarmEvaluator();
        assertEquals(5, evaluator.highAlarmInterval); // 15 minutes of readings
        assertTrue(warning.isFinishing());
    }

    /**
     * A detached sensor makes the app raise a device alarm on connection; waits until that alarm
     * has queued an activity. Shared by the two tests that follow.
     */
    private void connectDetachedSensor() {
        process.sensor.setDetached(true);
        process.connect();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void deviceAlarmOpensPrompt() {
        connectDetachedSensor();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PromptDialogActivity.class.getName(), intent.getComponent().getClassName());
        PromptDialogActivity prompt = Robolectric.buildActivity(PromptDialogActivity.class, intent).setup().get();
        assertEquals(BleStateMessages.describeState(30602),
                ((TextView) prompt.findViewById(R.id.tv_calibration_time)).getText().toString());
        // The shown prompt must be registered in getPromptDialogs under its state code, kept as a
        // string key.
        assertEquals(prompt, app.getPromptDialogs().get("30602"));
        prompt.findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void notificationTapOpensReminderDetails() {
        connectDetachedSensor();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // The saved intent of the notification's PendingIntent is what a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        RemindDetailsActivity details = Robolectric.buildActivity(RemindDetailsActivity.class, tap).setup().get();
        assertEquals(app.getString(R.string.ws_low_current),
                ((TextView) details.findViewById(R.id.tv_title)).getText().toString());
        // Opening the details must clear every notification, not only the one tapped.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    @Test
    public void unsyncedReadingsAndReferencesAreUploadedAndMarked() throws Exception {
        // A user with uid 7 is stored before any record is queued for upload.
        UserProfile user = new UserProfile();
        user.setUid("7");
        app.setUserStore(user);
        long start = System.currentTimeMillis() - 60 * 60 * 1000L;
        BgLog startLog = new BgLog();
        // Its timestamp is the one sent as start_time below, divided by 1000 into seconds.
        startLog.setType(6);
        startLog.setSensorId(KEY);
        startLog.setLauncherId("XTCGM");
        startLog.setContent("start");
        startLog.setTimestamp(start);
        startLog.setTime(DateFormats.dateTimeFormat.format(new Date(start)));
        LogRecordHelper.saveLogRecord(app, startLog);
        ArrayList<BgRecord> readings = new ArrayList<>();
        for (int serial = 1; serial <= 3; serial++) {
            BgRecord r = new BgRecord();
            r.setSerialNum(serial);
            r.setSensorId(KEY);
            r.setLauncherId("XTCGM");
            r.setCurrent(10f);
            // Glucose 6, 7 and 8 for serials 1 to 3; the server keys what it receives by serial.
            r.setGlucose(5f + serial);
            r.setTimestamp(start + serial * 180000L);
            readings.add(r);
        }
        AssistantRecordHelper.saveRecords(app, readings);
        BgReference ref = new BgReference();
        ref.setSensorId(KEY);
        ref.setReference(62);
        // Ten seconds after reading 2 (start + 360000 ms), well before reading 3 at start +
        // 540000, so it is sent with serial 2.
        ref.setTimestamp(start + 2 * 180000L + 10000);
        ReferenceRecordHelper.saveNewRecords(app, new ArrayList<>(Arrays.asList(ref)));

        // The service's start command runs directly; the wait ends only when the helpers report no
        // reading and no reference still waiting.
        ServiceController<RealTimeUploadService> service = Robolectric.buildService(RealTimeUploadService.class).create().startCommand(0, 1);
        await(() -> AssistantRecordHelper.findNotUpdatedRecords(app).isEmpty()
                && ReferenceRecordHelper.findNotUpdatedReferences(app).isEmpty());
        service.destroy();

        Map<Integer, JSONObject> sent = process.server.sensorData.get(KEY);
        assertEquals(3, sent.size());
        assertEquals(7.0, sent.get(2).getDouble("bloodglucose"), 1e-6);
        // Reference 62 is sent as 6.2, one tenth of the stored value, alongside reading 2's
        // glucose of 5 + 2.
        assertEquals(6.2, sent.get(2).getDouble("reference"), 1e-9);
        assertEquals(start / 1000, sent.get(2).getLong("start_time"));
        JSONObject sentRef = process.server.records.get(KEY).values().iterator().next();
        // The reference also goes out as a separate record of type 11 carrying the same 6.2.
        assertEquals(11, sentRef.getInt("record_type"));
        assertEquals(6.2, sentRef.getJSONObject("recorddata").getDouble("value"), 1e-9);
    }

    @Test
    public void sensorRunningTimeIsReported() throws Exception {
        process.connect();
        // Battery time is requested only once the serial is known, so the report is filed under
        // KEY.
        await(() -> KEY.equals(app.getBleManager().getDeviceSerial()));
        app.getBleManager().getBleDevice().requestBatteryTime();
        await(() -> process.server.sensorLife.containsKey(KEY));

        // 61 minutes from AppProcess, in seconds, with 60 s of slack for the time the test takes
        // to run.
        assertEquals(61 * 60, process.server.sensorLife.get(KEY).getLong("life"), 60);
    }
}
