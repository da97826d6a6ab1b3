/*
 * Option page for living habits; multiple choice, returning the base page's lists of numbers and
 * texts.
 */
package com.zendaza.utang.activity;

import com.zendaza.xuetang.R;

/**
 * 佩戴人信息：生活习惯，多选
 */
public class WearerEditHabitActivity extends WearerEditChoiceActivity {

    @Override
    protected int getOptionsRes() {
        return R.array.wearer_edit_habit_options;
    }

    @Override
    protected int getTitleRes() {
        return R.string.wearer_edit_habit_title;
    }
}
