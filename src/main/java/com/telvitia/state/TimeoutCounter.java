/*
 * Counts repeated timeouts for one operation. startTimer schedules a one-shot task after timeoutMs
 * on a new Timer, replacing any pending one. countTimeout cancels the timer, increments count and
 * reports whether count has reached maxCount. reset cancels the timer and sets count back to zero.
 */
package com.telvitia.state;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class TimeoutCounter implements Serializable {
    /**
     * 超时计时器
     */
    public Timer timer = null;
    /**
     * 单次最长时间
     */
    public long timeoutMs = 1000;
    /**
     * 超时计数
     */
    public int count = 0;
    /**
     * 最大超时次数
     */
    public int maxCount = 10;


    public TimeoutCounter(long timeoutMs, int maxCount) {

        this.timeoutMs = timeoutMs;
        this.maxCount = maxCount;
    }

    /**
     * 取消计时器
     */
    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void startTimer(TimerTask timerTask) {
        // Cancels the earlier timer so its task does not also fire; a cancelled Timer cannot
        // schedule again, so a fresh one is created.
        cancelTimer();
        this.timer = new Timer();
        this.timer.schedule(timerTask, timeoutMs);
    }

    /**
     * 重置
     */
    public void reset() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        this.count = 0;
    }

    /**
     * 达到最大计数
     */
    public boolean isLimitReached() {

        // With maxCount 10, the tenth countTimeout returns true; a maxCount of 0 or below counts
        // as reached even before any timeout.
        return this.count >= this.maxCount;
    }

    /**
     * 超时计数
     *
     * @return 是否达到最大计数
     */
    public boolean countTimeout() {
        cancelTimer();

        count += 1;

        LogHelper.error("BleSetup", "超时计次》" + count);
        return isLimitReached();
    }
}
