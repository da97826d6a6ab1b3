/*
 * Base class for the option pages of the wearer form. A subclass names the string-array and the
 * title, and may switch to single choice. onCreate loads the options into a ListView whose choice
 * mode and row layout both follow isMultiChoice. The save button returns getChoice with RESULT_OK
 * and closes the page.
 */
package com.zendaza.utang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendaza.xuetang.R;

import java.util.ArrayList;

/**
 * 佩戴人信息的选项页：列出一组选项，保存时返回选中项的编号（从 1 开始，ILLNESS_TYPE）和文字（ILLNESS_TXT）。
 */
public abstract class WearerEditChoiceActivity extends BaseActivity {

    /**
     * Both are set in onCreate and read by getChoice, which subclasses may override.
     */
    protected ListView choiceList;
    protected String[] options;

    /**
     * 选项的 string-array
     */
    protected abstract int getOptionsRes();

    protected abstract int getTitleRes();

    /**
     * 多选时 true
     */
    protected boolean isMultiChoice() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearer_edit_choice);
        setupToolbar();
        setTitle(getTitleRes());
        options = getResources().getStringArray(getOptionsRes());
        choiceList = (ListView) findViewById(R.id.lv_choice);
        // Choice mode and row layout read the same flag, so the check marks always match the
        // selection rule.
        choiceList.setChoiceMode(isMultiChoice() ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
        choiceList.setAdapter(new ArrayAdapter<>(this, isMultiChoice()
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, options));
        findViewById(R.id.tv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK, getChoice());
                finish();
            }
        });
    }

    /**
     * 多选结果：编号和文字两个列表
     */
    protected Intent getChoice() {
        ArrayList<Integer> types = new ArrayList<>();
        ArrayList<String> texts = new ArrayList<>();
        SparseBooleanArray checked = choiceList.getCheckedItemPositions();
        // Positions run over the whole options array. For example, with three options and the
        // second and third checked, ILLNESS_TYPE is [2, 3] and ILLNESS_TXT holds those two
        // strings. With nothing checked, both lists are empty.
        for (int i = 0; i < options.length; i++) {
            if (checked.get(i)) {
                types.add(i + 1);
                texts.add(options[i]);
            }
        }
        Intent intent = new Intent();
        intent.putIntegerArrayListExtra("ILLNESS_TYPE", types);
        intent.putStringArrayListExtra("ILLNESS_TXT", texts);
        return intent;
    }
}
