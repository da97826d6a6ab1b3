/*
 * Feeds BLE scan results into TestActivity on the UI thread. A result whose address equals the
 * selected macAddress ends the search step and connects to that device. Any other address is added
 * once to both scanResults and deviceItems, and then the list adapter is refreshed. Scan state
 * changes are passed on to onScanStateChanged unchanged.
 */
package com.zendaza.utang.activity;

import android.bluetooth.BluetoothDevice;

import com.telvitia.sdk.ble.core.listener.BleScanListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 测试页的扫描监听：把搜到的设备加入设备列表（名称、地址各一次）；测试中再次搜到所选设备时停止扫描并连接；
 * 扫描结束的状态交给测试页处理。
 */
class ScanResultCallback implements BleScanListener {
    private final TestActivity activity;

    ScanResultCallback(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceFound(final BluetoothDevice device, int rssi) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String address = device.getAddress();
                // equals is called on the found address, so a null macAddress never matches and
                // every device goes to the list instead.
                if (address.equals(activity.macAddress)) {
                    // 下一轮测试：搜到了所选设备
                    activity.device.cancelReconnect();
                    TestActivity.onStepSuccess(activity, 0);
                    activity.device.connect(address);
                    return;
                }
                // Rows are matched by their "key_mac" entry, so a device already shown is skipped
                // even if it now reports a different name.
                for (Object item : activity.deviceItems) {
                    if (address.equals(((Map) item).get("key_mac"))) {
                        return;
                    }
                }
                Map<String, String> item = new HashMap<>();
                item.put("key_name", device.getName() == null ? "" : device.getName());
                item.put("key_mac", address);
                // scanResults and deviceItems are appended together, so a row's position also
                // indexes its device.
                activity.scanResults.add(device);
                activity.deviceItems.add(item);
                activity.deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onStateChanged(final int state) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onScanStateChanged(state);
            }
        });
    }
}
