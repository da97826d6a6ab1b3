/*
 * Handles a tap in TestActivity's device list. It reads key_mac and key_name from the map at that
 * position, shows them, closes the scan dialog, cancels any reconnect, marks step 0 done and
 * connects to the chosen address.
 */
package com.zendaza.utang.activity;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

/**
 * 在设备列表里选中要测试的设备：记下名称和地址，关闭列表，停止扫描并连接。
 */
class DeviceClickListener implements AdapterView.OnItemClickListener {
    private final TestActivity activity;

    DeviceClickListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is a raw Map. A missing key leaves macAddress or deviceName null, and the label
        // then shows "null".
        Map item = (Map) activity.deviceItems.get(position);
        activity.macAddress = (String) item.get("key_mac");
        activity.deviceName = (String) item.get("key_name");
        activity.macNameText.setText(activity.deviceName + "  " + activity.macAddress);
        activity.macNameLayout.setVisibility(View.VISIBLE);
        activity.scanDialog.dismiss();
        activity.device.cancelReconnect();
        TestActivity.onStepSuccess(activity, 0);
        activity.device.connect(activity.macAddress);
    }
}
