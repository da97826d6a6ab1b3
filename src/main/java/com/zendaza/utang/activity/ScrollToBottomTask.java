/*
 * Scrolls the test page's scroll view to its bottom edge, which brings the newest round into view.
 */
package com.zendaza.utang.activity;

import android.view.View;

/**
 * 新加一轮后滚动到底部，显示这一轮。
 */
class ScrollToBottomTask implements Runnable {
    private final TestActivity activity;

    ScrollToBottomTask(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scrollView.fullScroll(View.FOCUS_DOWN);
    }
}
