/*
 * Listens to one round's connection progress from the sensor SDK and forwards mapped step codes to
 * TestActivity. Each code is posted to the activity's handler and handled later on that thread, in
 * the order it arrived. started and finished bound the round: codes before the start code are
 * dropped, and the first end code removes the listener, disconnects the device and blocks all
 * later codes.
 */
package com.zendaza.utang.activity;

import com.telvitia.sdk.ble.core.listener.ProgressListener;

/**
 * 测试一轮连接时的连接状态监听：把传感器的连接状态码换成测试页各步骤的状态码
 * （2/3 连接，6/8 发现服务，10/13 固件版本，28/27 绑定，23/22 读取数据，9999 断开）。
 * 本轮发起连接（10101）之前的状态码不属于本轮，不处理；一轮有了结果后断开设备，不再处理后来的状态码。
 */
class RoundStateListener implements ProgressListener {
    private final TestActivity activity;
    private boolean started;
    private boolean finished;

    RoundStateListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgress(final int code) {
        // 总是排到主线程稍后处理：监听可能在设备管理器遍历监听列表时被移除
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                handle(code);
            }
        });
    }

    private void handle(int code) {
        // finished is checked first, so codes still queued after the disconnect are ignored.
        if (finished) {
            return;
        }
        if (code == 10101) {
            started = true;
            return;
        }
        if (!started) {
            return;
        }
        int stateCode;
        switch (code) {
            case 10102:
                stateCode = 2;
                break;
            case 10103:
                stateCode = 3;
                break;
            case 10202:
                stateCode = 6;
                break;
            case 10204:
                stateCode = 8;
                break;
            case 10802:
                stateCode = 10;
                break;
            case 10804:
                stateCode = 13;
                break;
            case 10402:
                stateCode = 28;
                break;
            case 10404:
            case 10406:
                stateCode = 27;
                break;
            case 30801:
            case 10505:
                stateCode = 23;
                break;
            case 10304:
            case 10504:
            case 10604:
                stateCode = 22;
                break;
            case 10198:
                stateCode = 9999;
                break;
            default:
                // Codes not listed here are not steps of the test page and are dropped.
                return;
        }
        // Example: 10103 maps to 3, which is odd, so the round ends; 10102 maps to 2, which is
        // even, so the round goes on.
        if (stateCode % 2 == 1 || stateCode == 8 || stateCode == 22) {
            // 本轮结束（23 成功，奇数码、8、22 失败）：断开设备，下一轮重新搜索、连接
            finished = true;
            // The listener is removed before the disconnect so no further codes arrive here, and
            // codes already queued are stopped by finished.
            activity.device.removeConnectStateListener(this);
            activity.device.disconnect();
        }
        // Runs after the round is closed, so the final code reaches the page exactly once.
        TestActivity.onStateCode(activity, stateCode);
    }
}
