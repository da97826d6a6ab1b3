/*
 * Robolectric tests for the local sensor database helpers. They store and read back readings,
 * references and logs, and open a database left at schema version 14 that still has references in
 * the readings table. A few single checks cover file hashing, duplicate logs and connection log
 * text. Every reading and log built here belongs to one sensor id and one launcher id.
 */
package com.d.a.a.a.sensordb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;


import com.lorrorix.framework.util.Md5Helper;
import com.telrezo.ble.data.storage.DateFormats;
import com.telrezo.ble.data.storage.SensorRecords;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.vellanor.ble.sdk.core.entity.ConnectLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SensorDbTest {

    private static final String SENSOR = "S-100";
    private static final String DEVICE = "XT-01";

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a reading of SENSOR on DEVICE with the given serial, current, glucose and millisecond
     * time.
     */
    private static BgRecord reading(int serial, float current, float glucose, long time) {
        BgRecord record = new BgRecord();
        record.setSerialNum(serial);
        record.setCurrent(current);
        record.setGlucose(glucose);
        record.setSensorId(SENSOR);
        record.setLauncherId(DEVICE);
        record.setTimestamp(time);
        return record;
    }

    /**
     * Builds a log whose content names its type and whose time string is the timestamp formatted
     * with DateFormats.dateTimeFormat.
     */
    private static BgLog log(int type, long time) {
        BgLog log = new BgLog();
        log.setType(type);
        log.setSensorId(SENSOR);
        log.setLauncherId(DEVICE);
        log.setContent("type " + type);
        log.setTimestamp(time);
        log.setTime(DateFormats.dateTimeFormat.format(new Date(time)));
        return log;
    }

    @Test
    public void storesReadingsReferencesAndLogsOfASensor() {
        long start = 1_700_000_000_000L;
        // Serials 1, 2 and 5 are placed at start, start plus 3 minutes and start plus 12 minutes.
        List<BgRecord> readings = Arrays.asList(reading(1, 12.5f, 5.6f, start),
                reading(2, 13f, 5.9f, start + 180_000), reading(5, 14f, 6.3f, start + 720_000));
        assertTrue(AssistantRecordHelper.saveRecords(context, readings));

        List<BgRecord> stored = SensorRecords.getSensorRecords(DEVICE, SENSOR, context);
        assertEquals(3, stored.size());
        // Readings come back in the order they were saved, so index 1 is serial 2 with 5.9.
        assertEquals(5.9f, stored.get(1).getGlucose(), 0.001f);
        assertEquals(DEVICE, stored.get(1).getLauncherId());
        assertEquals(3, SensorRecords.countRecords(DEVICE, SENSOR, context));
        // findLatestRecord takes only the sensor id and returns the highest serial, 5.
        assertEquals(5, AssistantRecordHelper.findLatestRecord(context, SENSOR).getSerialNum());
        // serials 3 and 4 are missing and are asked of the sensor again
        assertEquals(Arrays.asList(3, 4), SensorRecords.getSerialGroups(DEVICE, SENSOR, context).get(0));

        BgReference ref = new BgReference();
        ref.setSensorId(SENSOR);
        ref.setReference(62);
        ref.setTimestamp(start + 200_000);
        // The reference is timed at start plus 200000 ms, between the first two readings.
        ReferenceRecordHelper.saveNewRecords(context, new ArrayList<>(Arrays.asList(ref)));
        List<BgReference> refs = ReferenceRecordHelper.findBySensorIdOrdered(context, SENSOR);
        assertEquals(1, refs.size());
        assertEquals(62, refs.get(0).getReference());
        // the same time again with a changed value updates the stored reference
        ref.setReference(70);
        ReferenceRecordHelper.saveNewRecords(context, new ArrayList<>(Arrays.asList(ref)));
        refs = ReferenceRecordHelper.findBySensorIdOrdered(context, SENSOR);
        assertEquals(1, refs.size());
        assertEquals(70, refs.get(0).getReference());

        assertTrue(LogRecordHelper.saveLogRecord(context, log(4, start - 60_000)));
        // The type-4 log, one minute before the first reading, gives both the latest type-4 time
        // and the first record time of this sensor on DEVICE.
        assertEquals(start - 60_000, LogRecordHelper.getLatestType4Time(context, SENSOR));
        assertEquals(start - 60_000, SensorRecords.getFirstRecordTime(context, SENSOR, DEVICE));
        assertEquals(4, LogRecordHelper.findSensorLogs(context, SENSOR).get(0).getType());
    }

    @Test
    public void upgradeFromVersion14CopiesAReferenceTwoLaunchersShare() {
        // ucom.db as version 14 left it: references still in the readings table
        File file = context.getDatabasePath("ucom.db");
        file.getParentFile().mkdirs();
        // The file is created at the app's database path for ucom.db, so the helper calls below
        // open this file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table bg_record_assistant(_id integer primary key autoincrement,"
                + "user_id integer not null, serial_num integer not null, eletricity real not null,"
                + "reference real not null, bloodglucose real not null, sensor_id text not null,"
                + "launcher_id text not null, reserved text, isupdate integer, time text,"
                + "timestamp integer not null, unique (serial_num, sensor_id, launcher_id))");
        // The two rows differ only in launcher id and share one reference at the same time, which
        // the asserts expect to be stored once.
        for (String launcher : new String[]{DEVICE, "XT-02"}) {
            old.execSQL("insert into bg_record_assistant (user_id, serial_num, eletricity, reference,"
                    + " bloodglucose, sensor_id, launcher_id, timestamp) values (7, 3, 12.5, 6.5, 6.4, ?, ?, ?)",
                    new Object[]{SENSOR, launcher, 1_700_000_000_000L});
        }
        // The asserts below hold only if the helpers' open upgrades the file from this version.
        old.setVersion(14);
        old.close();

        List<BgReference> refs = ReferenceRecordHelper.findBySensorIdOrdered(context, SENSOR);
        assertEquals(1, refs.size());
        // The expected 65 is ten times the 6.5 in the old reference column.
        assertEquals(65, refs.get(0).getReference());
        // Looking up DEVICE finds both rows, including the one inserted under XT-02.
        assertEquals(2, SensorRecords.getSensorRecords(DEVICE, SENSOR, context).size());
    }

    /**
     * Runs with English resources so the state text below matches the English string.
     */
    @Test
    @Config(qualifiers = "en")
    public void mendedSlips() throws Exception {
        // an MD5 with a leading zero nibble keeps all 32 hex characters
        File file = folder.newFile("log.txt");
        Files.write(file.toPath(), "a27".getBytes("UTF-8"));
        assertEquals("07ae153a4f9e087201edbdd5a4c12d5e", Md5Helper.hashFile(file));

        // saving a new log reports success; the same log again is a duplicate
        BgLog log = log(6, 1_700_000_000_000L);
        assertTrue(LogRecordHelper.saveLogRecord(context, log));
        assertFalse(LogRecordHelper.saveLogRecord(context, log));

        // a state-code connection event shows its own time
        Date now = new Date(1_700_000_000_000L);
        // ConnectLog's time string uses the same DateFormats.dateTimeFormat as the logs built
        // above.
        assertEquals(DateFormats.dateTimeFormat.format(now), new ConnectLog(now, 10101, null).getTimeString());
        // the time-correction reminder has its English text
        assertEquals("remind the user to calibrate the time", new ConnectLog(now, 30801, null).getStateString());
    }
}
