/*
 * Counts test time on each timer tick: run is called off the main thread, so it posts the work to
 * the UI thread, where the round counter and the total counter each go up by one and their two
 * text views are refreshed.
 */
package com.zendaza.utang.activity;

import com.zendaza.xuetang.R;

import java.util.TimerTask;

/**
 * 每秒计时一次：本轮用时和总用时。
 */
class RoundTimerTask extends TimerTask {
    private final TestActivity activity;

    RoundTimerTask(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.itemTime++;
                activity.elapsedSeconds++;
                activity.timeText.setText(activity.itemTime + activity.getString(R.string.test_unit));
                activity.totalTimeText.setText(String.valueOf(activity.elapsedSeconds));
            }
        });
    }
}
