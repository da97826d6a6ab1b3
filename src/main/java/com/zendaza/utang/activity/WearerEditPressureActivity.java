/*
 * Option page for mental pressure, in single choice. Its getChoice stores one int and one String
 * under the base keys instead of two lists, so the caller must read them as single values.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.widget.ListView;

import com.zendaza.xuetang.R;

/**
 * 佩戴人信息：精神压力，单选；返回一个编号（从 1 开始，未选为 0）和它的文字
 */
public class WearerEditPressureActivity extends WearerEditChoiceActivity {

    @Override
    protected int getOptionsRes() {
        return R.array.wearer_edit_pressure_options;
    }

    @Override
    protected int getTitleRes() {
        return R.string.wearer_edit_pressure_title;
    }

    @Override
    protected boolean isMultiChoice() {
        return false;
    }

    @Override
    protected Intent getChoice() {
        int position = choiceList.getCheckedItemPosition();
        Intent intent = new Intent();
        // For example, a checked third row gives position 2, so the result is 3 and options[2].
        // With nothing checked the result is 0 and an empty text.
        intent.putExtra("ILLNESS_TYPE", position == ListView.INVALID_POSITION ? 0 : position + 1);
        intent.putExtra("ILLNESS_TXT", position == ListView.INVALID_POSITION ? "" : options[position]);
        return intent;
    }
}
