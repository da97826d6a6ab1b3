/*
 * Checks the two reminder screens against reminders that a connected sensor's alarm stored. setUp
 * sets the sensor's glucose level, connects and waits until RemindDbUtils holds a reminder for the
 * sensor. It then drains every activity the alarm started, so the tests see only the activities
 * they start themselves. One test opens RemindActivity with the stored SensorInfo and follows a
 * row to RemindDetailsActivity; the other builds BGRemindActivity and compares its rows with the
 * stored reminders.
 */
package com.zendaza.utang.activity;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.d.a.a.a.sensordb.LauncherSensorHelper;
import com.d.a.a.a.sensordb.RemindDbUtils;
import com.lorrorix.framework.util.TimeUtil;
import com.telvitia.state.BleStateMessages;
import com.vellanor.ble.sdk.core.entity.Reminder;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.AppProcess;
import com.zendaza.xuetang.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
public class RemindActivityTest {
    private static final String KEY = "0A17-" + GlucoseSensor.SERIAL;
    private AppProcess process;
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        // 61 * 60 * 1000 = 3,660,000 ms, a 61-minute span in milliseconds given to AppProcess.
        process = new AppProcess(61 * 60 * 1000L);
        app = process.app;
        // a high reading: the manager raises the alarm and stores a reminder for the sensor
        process.sensor.setGlucoseLevel(2.5);
        process.connect();
        // Reminders are stored asynchronously after the connection, so the first one is awaited.
        await(() -> !RemindDbUtils.getRemindsBySensorId(app, KEY).isEmpty());
        // Each call removes one recorded intent, and the loop ends once none remain.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the alarm's own pop-up is not looked at here
        }
    }

    @After
    public void tearDown() throws Exception {
        process.end();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void reminderListOpensDetails() {
        // as the sensor details' remind button opens it
        Intent intent = new Intent(app, RemindActivity.class);
        // Passes the SensorInfo that the connection stored, under the "DATA" extra the activity
        // reads.
        intent.putExtra("DATA", LauncherSensorHelper.findBySensorId(app, KEY));
        RemindActivity reminders = Robolectric.buildActivity(RemindActivity.class, intent).setup().get();
        ListView list = (ListView) reminders.findViewById(R.id.lv_remind);
        // The reminder list loads asynchronously, so at least one row is awaited.
        await(() -> list.getAdapter().getCount() > 0);

        // getView builds the first row directly, without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        // The expected title is BleStateMessages' text for state 30501.
        assertEquals(BleStateMessages.describeState(30501), text(row, R.id.tv_item_title));
        assertEquals(app.getString(R.string.click_for_details), text(row, R.id.tv_item_introduction));
        assertEquals(View.GONE, reminders.findViewById(R.id.rl_empty).getVisibility());
        row.performClick();

        // The details activity is read from the application's started intents.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindDetailsActivity.class.getName(), next.getComponent().getClassName());
        RemindDetailsActivity details = Robolectric.buildActivity(RemindDetailsActivity.class, next).setup().get();
        // Details for this reminder are titled with the ws_hyperglycemia string.
        assertEquals(app.getString(R.string.ws_hyperglycemia), text(details.getWindow().getDecorView(), R.id.tv_title));
    }

    /** The glucose reminder list fills from the stored reminders of the connected sensor. */
    @Test
    public void glucoseReminderListIsFilled() {
        // Built without an intent, so its rows can only come from the reminders stored for the
        // connected sensor.
        BGRemindActivity reminders = Robolectric.buildActivity(BGRemindActivity.class).setup().get();
        // Runs the main looper's queued work, so the list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) reminders.findViewById(R.id.lv_remind);
        // One row for each reminder stored for the sensor.
        assertEquals(RemindDbUtils.getRemindsBySensorId(app, KEY).size(), list.getAdapter().getCount());
        // The first stored reminder is the one the first row must show.
        Reminder newest = RemindDbUtils.getRemindsBySensorId(app, KEY).get(0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BleStateMessages.describeState(30501), text(row, R.id.tv_content));
        // The row's time is the reminder's timestamp formatted by TimeUtil.formatTime.
        assertEquals(TimeUtil.formatTime(newest.getTimeStamp()), text(row, R.id.tv_time));
        assertEquals(View.GONE, reminders.findViewById(R.id.rl_empty).getVisibility());
        assertTrue(list.getAdapter().getCount() > 0);
    }
}
