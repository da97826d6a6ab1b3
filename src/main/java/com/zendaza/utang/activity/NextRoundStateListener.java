/*
 * Subclass with no changes: later rounds get their own type but keep RoundStateListener's
 * behaviour.
 */
package com.zendaza.utang.activity;

/**
 * 第二轮起的连接状态监听，与第一轮相同。
 */
class NextRoundStateListener extends RoundStateListener {
    NextRoundStateListener(TestActivity activity) {
        super(activity);
    }
}
