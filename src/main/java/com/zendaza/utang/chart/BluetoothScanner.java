/*
 * startScan and scanDevice both go through scan. scan ends any running scan, resets targetAddress
 * and the set of seen addresses, posts a timed stop and starts a low-latency scan limited to the
 * BluetoothClient service UUID. scanCallback filters each result by target and by the seen set
 * before it reaches the listener. stopScan both cancels the posted stop and halts the scanner, so
 * one instance runs only one scan at a time.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.jalmenex.monitor.app.core.calc.BluetoothClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 搜索血糖传感器：只看广播了传感器服务的设备，每个设备报告一次，附带信号强度。
 * startScan 在 SCAN_PERIOD 内报告找到的每个传感器；scanDevice 只找给定地址的传感器，找到即停。
 */
public class BluetoothScanner {
    /**
     * Ten seconds in milliseconds; after this delay stopRunnable ends the scan even if nothing was
     * found.
     */
    private static final long SCAN_PERIOD = 10000;

    private final Activity activity;
    private final DeviceFoundListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Addresses already reported in the current scan; the set is cleared at each new scan, so a
     * device can be reported again next time.
     */
    private final HashSet<String> foundAddresses = new HashSet<>();
    private BluetoothLeScanner leScanner;
    private String targetAddress;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // The order matters. Results for other addresses are dropped before they can enter the
            // seen set, and the scan stops before the listener runs, so a target is reported only
            // once.
            if (targetAddress != null && !targetAddress.equals(device.getAddress())) {
                return;
            }
            if (!foundAddresses.add(device.getAddress())) {
                return;
            }
            if (targetAddress != null) {
                stopScan();
            }
            listener.onDeviceFound(device, result.getRssi());
        }
    };

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public BluetoothScanner(Activity activity, DeviceFoundListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startScan() {
        scan(null);
    }

    public void scanDevice(String address) {
        scan(address);
    }

    private void scan(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // With no adapter, or with Bluetooth off, the call returns without scanning and without
        // calling the listener.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        // Stopping first also removes any pending stopRunnable, so a timer left from an earlier
        // scan cannot end this one early.
        stopScan();
        targetAddress = address;
        foundAddresses.clear();
        leScanner = adapter.getBluetoothLeScanner();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BluetoothClient.serviceUuid)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        handler.postDelayed(stopRunnable, SCAN_PERIOD);
        leScanner.startScan(filters, settings, scanCallback);
    }

    private void stopScan() {
        // leScanner is set to null after stopping, so a second call, from the timer or from a
        // found target, does nothing.
        handler.removeCallbacks(stopRunnable);
        if (leScanner != null) {
            leScanner.stopScan(scanCallback);
            leScanner = null;
        }
    }

    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device, int rssi);
    }
}
