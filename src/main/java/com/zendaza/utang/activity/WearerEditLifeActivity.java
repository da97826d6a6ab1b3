/*
 * Option page for daily rhythm; multiple choice, returning the base page's lists of numbers and
 * texts.
 */
package com.zendaza.utang.activity;

import com.zendaza.xuetang.R;

/**
 * 佩戴人信息：生活节奏，多选
 */
public class WearerEditLifeActivity extends WearerEditChoiceActivity {

    @Override
    protected int getOptionsRes() {
        return R.array.wearer_edit_life_options;
    }

    @Override
    protected int getTitleRes() {
        return R.string.wearer_edit_life_title;
    }
}
