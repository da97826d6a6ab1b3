/*
 * Dialog button handler that abandons a test started from TestActivity's device list. It cancels
 * the activity's timer, stops the device's reconnect, clears the step views and resets the start
 * button and the link status text.
 */
package com.zendaza.utang.activity;

import android.content.DialogInterface;

import com.zendaza.xuetang.R;

/**
 * 取消选择设备：停止计时和扫描，放弃这次测试。
 */
class CancelScanListener implements DialogInterface.OnClickListener {
    private final TestActivity activity;

    CancelScanListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.timer.cancel();
        activity.device.cancelReconnect();
        activity.processLayout.removeAllViews();
        activity.startStopText.setText(R.string.test_start);
        activity.linkedStatusText.setText(R.string.test_linked_status1);
    }
}
