/*
 * Drives BluetoothClient through BloodGlucoseManager against a GlucoseSensor started in the
 * Robolectric application. setUp starts the sensor before it builds the manager, then takes the
 * client from the manager, so each test works on the same client the manager connects; tearDown
 * disconnects it. One test streams a firmware image and checks that the sensor ends with every
 * byte. The other feeds raw replies and checks that only the one whose last byte is the XOR of the
 * bytes before it changes the firmware version.
 */
package com.jalmenex.monitor.app.core.calc;

import static com.zendaza.utang.AppProcess.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Handler;

import com.telvitia.sdk.ble.core.listener.NoOpCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GlucoseSensor sensor;
    private BloodGlucoseManager manager;
    private BluetoothClient client;

    @Before
    public void setUp() {
        // 61 minutes of monitoring, in milliseconds.
        sensor = GlucoseSensor.start(app, 61 * 60 * 1000L);
        manager = new BloodGlucoseManager(app, new Handler());
        manager.initBle();
        client = manager.getBleDevice();
    }

    @After
    public void tearDown() {
        manager.disconnect();
    }

    @Test
    public void sendsFirmwareImageInChunks() {
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final List<Integer> done = new CopyOnWriteArrayList<>();
        // Mode, responder and pending data are all set before connecting, so the progress codes of
        // the connection itself reach the lists.
        client.setWorkMode(BluetoothClient.WorkMode.FIRMWARE_UPGRADE);
        client.setResponder(new NoOpCallback() {
            @Override
            public void onProgress(int code) {
                codes.add(code);
            }

            @Override
            public void onIndexChanged(int i) {
                done.add(i);
            }
        });
        // Each byte is i * 7 cut to a byte (index 40 gives 280, stored as 24), so a dropped,
        // repeated or reordered chunk changes the array the sensor ends with.
        byte[] image = new byte[200];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        client.setPendingData(image);
        manager.connect(GlucoseSensor.ADDRESS);
        // The upgrade is requested only once progress code 10802 has been reported; the second
        // wait ends at the first onIndexChanged.
        await(() -> codes.contains(10802));
        client.requestUpgrade();
        await(() -> !done.isEmpty());

        assertArrayEquals(image, sensor.getFirmwareImage());
    }

    @Test
    public void replyWithBadChecksumIsNotTaken() {
        final List<Long> versions = new CopyOnWriteArrayList<>();
        manager.setFirmwareListener((name, code) -> versions.add(code));
        manager.connect(GlucoseSensor.ADDRESS);
        // The first version comes from the connection itself, so the raw replies below must add
        // exactly one more.
        await(() -> versions.size() == 1);

        byte[] bad = {0x1F, (byte) 0xAB, 9, 9, 9, 0, 0};
        byte[] good = {0x1F, (byte) 0xAB, 5, 4, 1, 0, 0};
        // The last byte is the XOR of the six before it: 5 ^ 4 ^ 1 is 0, so it equals 0x1F ^ 0xAB,
        // which is 0xB4.
        good[6] = (byte) (0x1F ^ 0xAB ^ 5 ^ 4 ^ 1);
        // This gives 0xB5, while the XOR of bad's own first six bytes is 0xB4 ^ 9 = 0xBD, so bad
        // fails the check.
        bad[6] = (byte) (good[6] ^ 1);
        sensor.sendRaw(bad);
        sensor.sendRaw(good);
        await(() -> versions.size() == 2);

        // The version bytes 5, 4, 1 read lowest first: 1 << 16 | 4 << 8 | 5 is 0x010405. Had the
        // bad reply been taken, the second entry would hold its version instead.
        assertEquals(Long.valueOf(0x010405), versions.get(1));
        assertEquals(0x010405, client.getFirmwareVersionCode());
    }
}
