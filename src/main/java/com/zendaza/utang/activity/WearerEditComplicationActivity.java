/*
 * Option page for complications; it uses the base page's multiple choice and its two-list result.
 */
package com.zendaza.utang.activity;

import com.zendaza.xuetang.R;

/**
 * 佩戴人信息：并发症，多选
 */
public class WearerEditComplicationActivity extends WearerEditChoiceActivity {

    @Override
    protected int getOptionsRes() {
        return R.array.wearer_edit_complication_options;
    }

    @Override
    protected int getTitleRes() {
        return R.string.wearer_edit_complication_title;
    }
}
