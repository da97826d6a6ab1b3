/*
 * Lists the current user's wearers, or an add entry when there are none. start packs the sensor
 * id, launcher id and FromType into the Intent, and onCreate reads them back and registers a local
 * receiver. Every onResume queries the server again, so the screen reflects edits made on other
 * pages. showWearers swaps the container fragment only when the kind of fragment must change. Any
 * local broadcast with the action "WearerActivity" closes the page.
 */
package com.zendaza.utang.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.fragment.WearerListFragment;
import com.zendaza.utang.fragment.WearerNullFragment;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.xuetang.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 佩戴人列表：有佩戴人时显示列表，没有时显示添加入口。
 * 为传感器选定佩戴人并保存后（本地广播 "WearerActivity"）关闭。
 */
public class WearerActivity extends BaseActivity {

    /**
     * Extra keys shared by start and onCreate; if a key changes in one place and not the other,
     * that extra reads back as null.
     */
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

    /**
     * Finishes on any intent it receives. The IntentFilter set in onCreate limits it to the
     * "WearerActivity" action, and onDestroy unregisters it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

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
        setContentView(R.layout.activity_wearer);
        setupToolbar();
        setTitle(R.string.wearer_title);
        Intent intent = getIntent();
        sensorId = intent.getStringExtra(ARG_SENSOR_ID);
        launcherId = intent.getStringExtra(ARG_LAUNCHER_ID);
        // A null FromType, which start also accepts, falls through to the default below.
        fromType = (FromType) intent.getSerializableExtra(From_Type);
        // 菜单直接打开时没有传感器，按管理方式打开
        if (fromType == null) {
            fromType = FromType.FROM_MANAGE;
        }
        // LocalBroadcastManager delivers only broadcasts sent through it inside this process, so
        // system broadcasts and broadcasts from other apps never close the page.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("WearerActivity"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume after onCreate, so this single call does both the initial
        // load and every later refresh.
        loadWearers();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 查询佩戴人列表，按是否为空显示列表或添加入口
     */
    private void loadWearers() {
        // The reply only decides which fragment to show; the entries of "data" are not read here.
        ApiRequestFactory.createBaseRequest(this)
                .path("action/jsontwo/patient.jsp")
                .param("action", "getPatientList")
                .param("userid", getAppContext().getUserStore().getUid())
                .execute(new HttpRequest.HttpCallback() {
                    @Override
                    public void onSuccess(HttpRequest.ApiResult result) {
                        JSONObject json = result.getJson(false);
                        JSONArray data = json.optJSONArray("data");
                        // For example, {"data":[]} or a reply without "data" gives false and shows
                        // the add entry, while a reply with one wearer gives true and shows the
                        // list.
                        showWearers(data != null && data.length() > 0);
                    }

                    @Override
                    public void onFailure(HttpRequest.ApiResult result) {
                        result.handleError();
                        // 列表页自带重新加载
                        showWearers(true);
                    }
                });
    }

    private void showWearers(boolean hasWearers) {
        // The reply can arrive after the page is finishing or after onSaveInstanceState.
        // Committing a transaction then would throw IllegalStateException, so the reply is
        // dropped.
        if (isFinishing() || getSupportFragmentManager().isStateSaved()) {
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fl_wearer_container);
        // If the right kind of fragment is already showing, the else branch returns and keeps it
        // as it is. For example, a list on screen plus a non-empty reply causes no transaction.
        if (hasWearers && !(current instanceof WearerListFragment)) {
            current = WearerListFragment.newInstance(sensorId, launcherId, fromType);
        } else if (!hasWearers && !(current instanceof WearerNullFragment)) {
            current = WearerNullFragment.newInstance(sensorId, launcherId, fromType, EditType.ADD);
        } else {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_wearer_container, current).commit();
    }
}
