package com.zendaza.utang.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * 佩戴者页面的入口（页面本身由佩戴者模块提供）
 */
public class WearerActivity extends BaseActivity {

    public enum FromType {FROM_EDIT, FROM_REFERENCE, FROM_MAIN, FROM_MANAGE}

    public enum EditType {ADD, EDIT, MANAGE_EDIT}

    public static void start(Activity activity, String sensorId, String launcherId, FromType fromType) {
        Intent intent = new Intent(activity, WearerActivity.class);
        intent.putExtra("sensorId", sensorId);
        intent.putExtra("launcherId", launcherId);
        intent.putExtra("From_Type", fromType);
        activity.startActivity(intent);
    }
}
