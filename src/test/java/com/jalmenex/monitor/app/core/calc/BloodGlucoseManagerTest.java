/*
 * Drives BloodGlucoseManager against GlucoseSensor under Robolectric. The tests cover scanning and
 * connecting, syncing readings into the database, reading battery and running time, device logs
 * and time sync, and writing references and alarm limits. Listeners added in setUp collect state
 * codes and shown readings into lists. Each test then waits with await until the expected code or
 * stored data appears before it asserts.
 */
package com.jalmenex.monitor.app.core.calc;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.telvitia.sdk.ble.core.listener.BleScanListener;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BloodGlucoseManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write lists let listener callbacks append while await and the asserts read them from
     * the test thread.
     */
    private final List<Integer> codes = new CopyOnWriteArrayList<>();
    private final List<BgRecord> shown = new CopyOnWriteArrayList<>();
    private GlucoseSensor sensor;
    private BloodGlucoseManager manager;

    @Before
    public void setUp() {
        // readsBatteryAndRunningTime expects this 61-minute value back as the running time, 61 *
        // 60 seconds.
        sensor = GlucoseSensor.start(app, 61 * 60 * 1000L);
        // as AppContext.checkBluetooth makes it
        manager = new BloodGlucoseManager(app, new Handler());
        // The asserted 1 from initBle is checked before any listener is added or any connection is
        // tried.
        assertEquals(1, manager.initBle());
        manager.addConnectStateListener(codes::add);
        manager.addGlucoseListener(shown::add);
    }

    @After
    public void tearDown() {
        // Disconnecting after each test ends the connection that test opened.
        manager.disconnect();
    }

    /**
     * Connects directly to the sensor's address and blocks until state code 10402 has been
     * reported.
     */
    private void connect() {
        manager.connectDevice(GlucoseSensor.ADDRESS, 7);
        await(() -> codes.contains(10402));
    }

    @Test
    public void scanConnectsAndReadsSerialAndVersion() {
        final List<Integer> rssi = new CopyOnWriteArrayList<>();
        manager.setScanListener(new BleScanListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onDeviceFound(BluetoothDevice device, int level) {
                rssi.add(level);
                // Connecting from the found callback drives the scan into the connect path, and
                // only one device, at level -62, is expected.
                manager.connectDevice(device.getAddress(), 7);
            }
        });
        manager.startScanWithTimeout(10000);
        await(() -> codes.contains(10402));

        assertEquals(Arrays.asList(-62), rssi);
        assertEquals("0A17-" + GlucoseSensor.SERIAL, manager.getDeviceSerial());
        // 0x010304 holds the parts 1, 3 and 4 of the version string checked below.
        assertEquals(0x010304, manager.getBleDevice().getFirmwareVersionCode());
        assertEquals("1.3.4", manager.getStoredFirmwareVersion());
    }

    @Test
    public void syncStoresReadingsWithComputedGlucose() {
        // the first connection asks for the time to be calibrated, as MainLeftFragment does
        manager.addConnectStateListener(code -> {
            if (code == 30801) {
                manager.syncDeviceTime();
            }
        });
        manager.connectDevice(GlucoseSensor.ADDRESS, 7);
        // The wait ends at the first shown reading, yet the asserts expect all 20 readings stored
        // and the last shown reading to be serial 20.
        await(() -> !shown.isEmpty());

        List<BgRecord> stored = AssistantRecordHelper.findSensorRecords(app, manager.getDeviceSerial());
        assertEquals(20, stored.size());
        for (BgRecord r : stored) {
            assertEquals(GlucoseSensor.current(r.getSerialNum()), r.getCurrent(), 0);
            // The stored glucose must equal the calculator's result for the current divided by 100
            // at the reading's timestamp, within 1e-4.
            double bg = GlucoseCalculator.createCalculator().calcBloodGlucose(r.getCurrent() / 100f, r.getTimestamp()).getBG();
            assertEquals(bg, r.getGlucose(), 1e-4);
        }
        assertEquals(20, shown.get(shown.size() - 1).getSerialNum());
    }

    @Test
    public void readsBatteryAndRunningTime() {
        final List<Integer> battery = new CopyOnWriteArrayList<>();
        final List<Integer> running = new CopyOnWriteArrayList<>();
        manager.addBatteryTimeListener(battery::add);
        manager.addRunningTimeListener(running::add);
        connect();
        manager.getBleDevice().requestBatteryTime();
        // the battery time is followed by a request for the running time
        await(() -> !running.isEmpty());

        // powered on an hour before monitoring began, 61 minutes ago
        assertEquals(121 * 60, battery.get(0), 60);
        // Running time is 61 * 60 = 3660 seconds and the battery value is 121 * 60 = 7260, one
        // hour more, both within 60 seconds.
        assertEquals(61 * 60, running.get(0), 60);
    }

    @Test
    public void readsDeviceLogs() {
        connect();
        manager.getBleDevice().requestLogs();
        String key = manager.getDeviceSerial();
        await(() -> LogRecordHelper.findByLogType(app, key, 6).size() == 1);

        // Monitoring began 61 minutes before now, so the type-6 log must carry that time within 5
        // seconds.
        long start = System.currentTimeMillis() - 61 * 60 * 1000L;
        assertEquals(start, LogRecordHelper.findByLogType(app, key, 6).get(0).getTimestamp(), 5000);
        // Exactly one type-4 log arrives from the same request.
        assertEquals(1, LogRecordHelper.findByLogType(app, key, 4).size());
    }

    @Test
    public void syncsDeviceTime() {
        connect();
        manager.syncDeviceTime();
        String key = manager.getDeviceSerial();
        // the sensor logs the time it was set to; the app reads the logs once the time is set
        await(() -> LogRecordHelper.findByLogType(app, key, 2).size() == 1);

        BgLog log = LogRecordHelper.findByLogType(app, key, 2).get(0);
        // The type-2 log's timestamp must be within 5 seconds of now, since the sensor was just
        // set to the current time.
        assertEquals(System.currentTimeMillis(), log.getTimestamp(), 5000);
        // Code 10302 must also have been reported during the sync.
        assertTrue(codes.contains(10302));
    }

    @Test
    public void writesReferences() {
        connect();
        // The value is cut to whole seconds, and the exact timestamp comparison at the end relies
        // on that.
        long now = System.currentTimeMillis() / 1000 * 1000;
        List<BgReference> refs = new ArrayList<>();
        refs.add(reference(56, now - 20 * 60 * 1000));
        refs.add(reference(81, now - 5 * 60 * 1000));
        manager.getBleDevice().sendReferences(refs);
        await(() -> codes.contains(11202));

        // read back from the sensor into the app's store
        manager.getBleDevice().requestReferences();
        await(() -> ReferenceRecordHelper.findBySensorIdOrdered(app, manager.getDeviceSerial()).size() == 2);
        List<BgReference> stored = ReferenceRecordHelper.findBySensorIdOrdered(app, manager.getDeviceSerial());
        // The list comes back newest first, so 81 from five minutes ago comes before 56 from
        // twenty minutes ago.
        assertEquals(81, stored.get(0).getReference());
        assertEquals(now - 20 * 60 * 1000, stored.get(1).getTimestamp());
    }

    @Test
    public void writesAlarmLimits() {
        connect();
        AppropriateLimits limits = new AppropriateLimits();
        limits.setSevereHypoglycemia(30);
        limits.setHypoglycemia(42);
        limits.setHyperglycemia(130);
        limits.setPostprandial2Hour(90);
        manager.getBleDevice().sendLimits(limits);
        await(() -> codes.contains(12202));

        // The sensor holds the four limits as bytes in this order, and 130 needs a cast because it
        // is above the byte maximum of 127.
        assertArrayEquals(new byte[]{30, 42, (byte) 130, 90}, sensor.getLimits());
    }

    private static BgReference reference(int value, long time) {
        BgReference r = new BgReference();
        r.setReference(value);
        r.setTimestamp(time);
        return r;
    }
}
