/*
 * Toggles the step log of the round whose title row was tapped. The row is found by identity in
 * itemTitleLayouts, and the log view at the same index switches between VISIBLE and GONE.
 */
package com.zendaza.utang.activity;

import android.view.View;

/**
 * 点击一轮的标题行：展开或收起这一轮的步骤。
 */
class ItemTitleClickListener implements View.OnClickListener {
    private final TestActivity activity;

    ItemTitleClickListener(TestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < activity.itemTitleLayouts.length; i++) {
            if (activity.itemTitleLayouts[i] == v) {
                View log = activity.itemLogLayouts[i];
                log.setVisibility(log.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
    }
}
