/*
 * Checks that BluetoothScanner reports only the device set up by GlucoseSensor.start, together
 * with its RSSI. An extra scan result, and a scanDevice call aimed at that extra address, must
 * report nothing.
 */
package com.zendaza.utang.chart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.GlucoseSensor;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothScannerTest {

    @Test
    public void reportsSensorsOnlyWithRssi() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        GlucoseSensor.start(activity, 0);
        // a device that does not advertise the sensor service
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The extra device has RSSI -40, so reporting it would add its own entry to found.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(new byte[]{2, 0x01, 0x06}), -40, 0));

        List<String> found = new ArrayList<>();
        // Two scanners with separate listeners: the second one adds "other" if scanDevice reports
        // anything for the extra address.
        new BluetoothScanner(activity, (device, rssi) -> found.add(device.getAddress() + " " + rssi)).startScan();
        new BluetoothScanner(activity, (device, rssi) -> found.add("other")).scanDevice("00:11:22:33:44:55");
        // Idling the main looper lets work posted there reach the listeners before the assert.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one entry is expected: the sensor's address with RSSI -62.
        assertEquals(Collections.singletonList(GlucoseSensor.ADDRESS + " -62"), found);
    }
}
