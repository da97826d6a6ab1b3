/*
 * Handles the confirm button of the start dialog: the start/stop text switches to the stop label,
 * and then startScan is called on the test page.
 */
package com.zendaza.utang.activity;

import android.content.DialogInterface;

import com.zendaza.xuetang.R;

/**
 * 确认开始测试：按钮变为“停止”，开始搜索设备和第一轮测试。
 */
class StartConfirmListener implements DialogInterface.OnClickListener {
    private final TestActivity activity;

    StartConfirmListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startStopText.setText(R.string.test_stop);
        activity.startScan();
    }
}
