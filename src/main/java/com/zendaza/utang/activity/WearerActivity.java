package com.zendaza.utang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 佩戴人列表：有佩戴人时显示列表，没有时显示添加入口。
 */
public class WearerActivity extends BaseActivity {

    private static final String ARG_SENSOR_ID = "ARG_SENSOR_ID";
    private static final String ARG_LAUNCHER_ID = "ARG_LAUNCHER_ID";
    private static final String From_Type = "From_Type";

    /**
     * 打开来源：传感器详情的佩戴人页、参考值列表、首页记录、菜单的佩戴人管理
     */
    public enum FromType {
        FROM_EDIT, FROM_REFERENCE, FROM_MAIN, FROM_MANAGE
    }

    /**
     * 编辑方式：新增、按传感器编辑、按佩戴人编辑
     */
    public enum EditType {
        ADD, EDIT, MANAGE_EDIT
    }

    private String sensorId;
    private String launcherId;
    private FromType fromType;

    public static void start(Activity activity, String sensorId, String launcherId, FromType fromType) {
        Intent intent = new Intent(activity, WearerActivity.class);
        intent.putExtra(ARG_SENSOR_ID, sensorId);
        intent.putExtra(ARG_LAUNCHER_ID, launcherId);
        intent.putExtra(From_Type, fromType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        sensorId = intent.getStringExtra(ARG_SENSOR_ID);
        launcherId = intent.getStringExtra(ARG_LAUNCHER_ID);
        fromType = (FromType) intent.getSerializableExtra(From_Type);
        // 菜单直接打开时没有传感器，按管理方式打开
        if (fromType == null) {
            fromType = FromType.FROM_MANAGE;
        }
    }
}
