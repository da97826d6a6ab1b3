package com.zendaza.utang.activity;

/**
 * 第二轮起的计时，与第一轮相同。
 */
class TestTimerTask extends ScanTimerTask {
    TestTimerTask(TestActivity activity) {
        super(activity);
    }
}
