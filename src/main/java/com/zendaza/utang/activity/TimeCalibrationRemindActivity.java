/*
 * Prompt asking whether to set the connected BLE device's clock, showing the current time to the
 * minute. OK calls syncDeviceTime and closes. Cancel disconnects from the device, dismisses the
 * ActivityDialogHandler dialog and closes.
 */
package com.zendaza.utang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.zendaza.utang.chart.ActivityDialogHandler;
import com.zendaza.xuetang.R;

import java.util.Date;

/**
 *
 * 时间校准提醒。
 *
 */
public class TimeCalibrationRemindActivity extends BaseActivity implements View.OnClickListener {

    private void initViews() {
        TextView tvCalibrationTime = (TextView) findViewById(R.id.tv_calibration_time);
        // The time is read once when the views are built, so it does not advance while the prompt
        // stays open.
        tvCalibrationTime.setText(getString(R.string.calibration_time) + " " + DateFormats.minuteFormat.format(new Date(System.currentTimeMillis())));
        Button btnDialogOk = (Button) findViewById(R.id.btn_dialog_ok);
        Button btnDialogCancel = (Button) findViewById(R.id.btn_dialog_cancel);

        btnDialogOk.setOnClickListener(this);
        btnDialogCancel.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_calibration_remind);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_cancel:
                // Declining also ends the BLE connection, while OK keeps it open.
                getAppContext().getBleManager().disconnect();
                ActivityDialogHandler.getInstance(getAppContext()).dismissDialog();
                finish();
                break;

            case R.id.btn_dialog_ok:
                getAppContext().getBleManager().syncDeviceTime();
                finish();
                break;
        }
    }
}
