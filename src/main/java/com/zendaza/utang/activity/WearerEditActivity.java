/*
 * Hosts WearerEditFragment for adding or editing a wearer. start packs the patient, sensor and
 * launcher ids, plus FromType and EditType, into the Intent. onCreate sets the title from EditType
 * and, on first creation only, builds the fragment from the same extras. Results of activities
 * that this page itself started are handed on to that fragment.
 */
package com.zendaza.utang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zendaza.utang.fragment.WearerEditFragment;
import com.zendaza.xuetang.R;

/**
 * 新增或修改佩戴人信息，界面由 WearerEditFragment 提供。
 */
public class WearerEditActivity extends BaseActivity {

    /**
     * Keys shared by start and onCreate; each extra must be written and read under the same
     * string.
     */
    private static final String ARG_PATIENT_ID = "ARG_PATIENT_ID";
    private static final String ARG_SENSOR_ID = "ARG_SENSOR_ID";
    private static final String ARG_LAUNCHER_ID = "ARG_LAUNCHER_ID";
    private static final String From_Type = "From_Type";
    private static final String Edit_Type = "Edit_Type";

    public static void start(Activity activity, String patientId, String sensorId, String launcherId,
                             WearerActivity.FromType fromType, WearerActivity.EditType editType) {
        Intent intent = new Intent(activity, WearerEditActivity.class);
        intent.putExtra(ARG_PATIENT_ID, patientId);
        intent.putExtra(ARG_SENSOR_ID, sensorId);
        intent.putExtra(ARG_LAUNCHER_ID, launcherId);
        intent.putExtra(From_Type, fromType);
        intent.putExtra(Edit_Type, editType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearer_edit);
        setupToolbar();
        WearerActivity.EditType editType = (WearerActivity.EditType) getIntent().getSerializableExtra(Edit_Type);
        // Only ADD picks the add title; EDIT, MANAGE_EDIT and a missing extra all pick the edit
        // title.
        setTitle(editType == WearerActivity.EditType.ADD ? R.string.wearer_add_title : R.string.wearer_edit_title);
        // After recreation the FragmentManager restores the fragment by itself, so adding one here
        // again would put a second form in the container.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Fragment fragment = WearerEditFragment.FACTORY.newInstance(intent.getStringExtra(ARG_PATIENT_ID),
                    intent.getStringExtra(ARG_SENSOR_ID), intent.getStringExtra(ARG_LAUNCHER_ID),
                    (WearerActivity.FromType) intent.getSerializableExtra(From_Type), editType);
            getSupportFragmentManager().beginTransaction().add(R.id.fl_wearer_edit_container, fragment).commit();
        }
    }

    /**
     * 扫描传感器编号的结果回到本页面（SweepActivity 由本页面启动），转交给佩戴人表单
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The support FragmentActivity marks requests started from a fragment with a nonzero upper
        // 16 bits and routes those itself in super. A zero upper half means this activity started
        // the request, so the result is forwarded to the fragment by hand.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_wearer_edit_container);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
