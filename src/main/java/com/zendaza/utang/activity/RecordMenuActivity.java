/*
 * Shows a menu of record kinds and opens the matching entry screen, passing along the sensor it
 * received in its start intent. start is the entry point and puts the sensor under the key
 * bg_Sensor_Info, which onCreate reads back. Each tap finishes this menu before launching the
 * chosen screen, so the menu does not stay open behind it. The special event option goes through
 * that screen's own start method, while every other entry screen is opened with a shared intent
 * that carries the sensor under the same key.
 */
package com.zendaza.utang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.zendaza.xuetang.R;

public class RecordMenuActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout diabetesLayout;
    private LinearLayout insulinLayout;
    private LinearLayout dietLayout;
    private TextView bloodPressureView;
    private TextView sportView;
    private TextView sleepView;
    private SensorInfo sensorInfo;

    /**
     * The key must match the one read in onCreate and the one RecordDietActivity reads.
     */
    public static void start(Context context, SensorInfo sensor) {
        Intent intent = new Intent(context, RecordMenuActivity.class);
        intent.putExtra("bg_Sensor_Info", sensor);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_menu);
        sensorInfo = (SensorInfo) getIntent().getSerializableExtra("bg_Sensor_Info");
        initViews();
    }

    private void initViews() {

        this.diabetesLayout = (LinearLayout) findViewById(R.id.ll_diabetes);
        this.insulinLayout = (LinearLayout) findViewById(R.id.ll_insulin);
        this.dietLayout = (LinearLayout) findViewById(R.id.ll_diet);
        this.sleepView = (TextView) findViewById(R.id.tv_sleep);
        this.sportView = (TextView) findViewById(R.id.tv_sport);
        this.bloodPressureView = (TextView) findViewById(R.id.tv_blood_pressure);

        this.findViewById(R.id.btn_close).setOnClickListener(this);
        this.findViewById(R.id.tv_special_event).setOnClickListener(this);

        this.insulinLayout.setOnClickListener(this);
        this.dietLayout.setOnClickListener(this);
        this.sleepView.setOnClickListener(this);
        this.sportView.setOnClickListener(this);
        this.bloodPressureView.setOnClickListener(this);
        this.diabetesLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The menu finishes on every tap, whichever option is chosen.
        finish();
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ll_insulin:
                intent.setClass(getActivity(), RecordInsulinActivity.class);
                break;
            case R.id.ll_diet:
                intent.setClass(getActivity(), RecordDietActivity.class);
                break;
            case R.id.tv_sleep:
                intent.setClass(getActivity(), RecordSleepActivity.class);
                break;
            case R.id.tv_special_event:
                // Special events use their own start method with a null third argument, so the
                // shared intent below is skipped.
                RecordSpecialActivity.start(getActivity(), sensorInfo, null);
                return;
            case R.id.ll_diabetes:
                intent.setClass(getActivity(), RecordDiabetesActivity.class);
                break;
            case R.id.btn_close:
                finish();
                return;
            case R.id.tv_sport:
                intent.setClass(getActivity(), RecordSportActivity.class);
                break;
            case R.id.tv_blood_pressure:
                intent.setClass(getActivity(), RecordBloodpressureActivity.class);
                break;
        }

        // Every other option gets the sensor under the same key that RecordDietActivity reads.
        intent.putExtra("bg_Sensor_Info", sensorInfo);
        getActivity().startActivity(intent);
    }

}
