/*
 * Subclass with no changes: later rounds get their own type but keep RoundTimerTask's behaviour.
 */
package com.zendaza.utang.activity;

/**
 * 第二轮起的计时，与第一轮相同。
 */
class NextRoundTimerTask extends RoundTimerTask {
    NextRoundTimerTask(TestActivity activity) {
        super(activity);
    }
}
