/*
 * Handles the confirm button of the stop dialog: the round timer is cancelled, pending reconnects
 * are cancelled before the device is disconnected, and the button and link-status texts return to
 * their idle strings.
 */
package com.zendaza.utang.activity;

import android.content.DialogInterface;

import com.zendaza.xuetang.R;

/**
 * 确认停止测试：停止计时和扫描，断开设备，按钮恢复为“开始”。
 */
class StopConfirmListener implements DialogInterface.OnClickListener {
    private final TestActivity activity;

    StopConfirmListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.timer.cancel();
        activity.device.cancelReconnect();
        activity.device.disconnect();
        activity.startStopText.setText(R.string.test_start);
        activity.linkedStatusText.setText(R.string.test_linked_status5);
    }
}
