/*
 * Shows a drop-down popup of record-entry shortcuts and opens the matching record screen for the
 * item the user taps. The constructor inflates the layout, wraps it in a focusable PopupWindow and
 * registers this object as the click listener of seven item views. show must come before a click
 * that matters: it stores the SensorInfo that onClick passes to the record screen, and sensorInfo
 * is null until then. Each click starts one screen and then dismisses the popup.
 */
package com.zendaza.utang.chart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.activity.RecordBloodpressureActivity;
import com.zendaza.utang.activity.RecordDiabetesActivity;
import com.zendaza.utang.activity.RecordDietActivity;
import com.zendaza.utang.activity.RecordInsulinActivity;
import com.zendaza.utang.activity.RecordSleepActivity;
import com.zendaza.utang.activity.RecordSpecialActivity;
import com.zendaza.utang.activity.RecordSportActivity;
import com.zendaza.xuetang.R;

public class BehaviorAddPopup  implements View.OnClickListener {

    ///////////////////////////////////////////////////////////////////////////
    // fields
    ///////////////////////////////////////////////////////////////////////////

    /**
     * application context
     */
    private AppContext appContext;

    /**
     * popup window
     */
    private final View contentView;
    /**
     * Full width, and only as tall as its content.
     */
    private final PopupWindow popupWindow;

    /**
     * activity
     */
    private Activity activity;

    ///////////////////////////////////////////////////////////////////////////
    // item views
    ///////////////////////////////////////////////////////////////////////////

    private LinearLayout diabetesLayout;
    private LinearLayout insulinLayout;
    private LinearLayout dietLayout;
    private TextView sleepText;
    private TextView sportText;
    private TextView bloodPressureText;

    /**
     * Set by each show call and read by onClick. Every launched screen receives it under the
     * "bg_Sensor_Info" extra.
     */
    private SensorInfo sensorInfo;

    ///////////////////////////////////////////////////////////////////////////
    // methods
    ///////////////////////////////////////////////////////////////////////////

    public BehaviorAddPopup(Activity activity) {
        this.activity = activity;
        // The cast requires the application class to be AppContext; any other application class
        // throws ClassCastException here.
        appContext = (AppContext) this.activity.getApplication();
        // There is no parent view, so the root layout's own size attributes are not applied. The
        // PopupWindow size set below decides the dimensions instead.
        contentView = LayoutInflater.from(this.activity).
                inflate(R.layout.window_behavior_add, null);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        // On older platform versions, a PopupWindow without a background drawable does not react
        // to outside touches or the back key. An empty drawable is set for that reason.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        bindViews();
    }

    private void bindViews() {
        diabetesLayout = (LinearLayout) contentView.findViewById(R.id.ll_diabetes);
        insulinLayout = (LinearLayout) contentView.findViewById(R.id.ll_insulin);
        dietLayout = (LinearLayout) contentView.findViewById(R.id.ll_diet);
        sleepText = (TextView) contentView.findViewById(R.id.tv_sleep);
        sportText = (TextView) contentView.findViewById(R.id.tv_sport);
        bloodPressureText = (TextView) contentView.findViewById(R.id.tv_blood_pressure);

        // view listener
        insulinLayout.setOnClickListener(this);
        dietLayout.setOnClickListener(this);
        sleepText.setOnClickListener(this);
        sportText.setOnClickListener(this);
        bloodPressureText.setOnClickListener(this);
        diabetesLayout.setOnClickListener(this);
        // The special event view is not kept in a field, because only its click is needed.
        contentView.findViewById(R.id.tv_special_event).setOnClickListener(this);
    }

    public void show(View anchor, SensorInfo sensorInfo) {
        this.sensorInfo = sensorInfo;
        // The popup drops down below the anchor view.
        popupWindow.showAsDropDown(anchor);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // update applies the focus and outside-touch settings to a popup that is already showing.
        popupWindow.update();
    }

    ///////////////////////////////////////////////////////////////////////////
    // implement OnClickListener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        // The case is chosen by view id. In every case the popup is dismissed after the switch,
        // once the screen has been started.
        switch (v.getId()) {
            case R.id.ll_diabetes:
                intent.setClass(activity, RecordDiabetesActivity.class);
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);

                break;
            case R.id.ll_diet:
                intent.setClass(activity, RecordDietActivity.class);
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);
                break;
            case R.id.ll_insulin:
                intent.setClass(activity, RecordInsulinActivity.class);
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);
                break;
            case R.id.tv_special_event:
                // The special event screen is launched through its own static start helper with a
                // null third argument. The shared intent and the "bg_Sensor_Info" extra are not
                // used for it.
                RecordSpecialActivity.start(activity, sensorInfo, null);
                break;
            case R.id.tv_sleep:
                intent.setClass(activity, RecordSleepActivity.class);
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);
                break;
            case R.id.tv_sport:
                intent.setClass(activity, RecordSportActivity.class);
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);
                break;
            case R.id.tv_blood_pressure:
                intent.setClass(activity, RecordBloodpressureActivity.class);
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);
                break;
            default:
                intent.putExtra("bg_Sensor_Info", sensorInfo);
                activity.startActivity(intent);
                break;


        }
        // close popup window
        popupWindow.dismiss();
    }
}
