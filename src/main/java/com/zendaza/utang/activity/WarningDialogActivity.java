/*
 * Shows a glucose alarm for one warning type, either severe low, low or high. It looks up the
 * threshold from the current sensor's limits record, or defaults if none is stored, and shows it
 * in the user's unit. Three mute options each set that type's alarm interval on the alarm
 * evaluator and then close the dialog. A local broadcast with the action "WarningDialogActivity"
 * makes showLimits run again, so the shown threshold follows changes to the record.
 */
package com.zendaza.utang.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.telvitia.state.BleStateMessages;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;

public class WarningDialogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets an alarm raised outside an activity open this dialog.
     */
    public static void launch(Context context, int type) {
        Intent intent = new Intent(context, WarningDialogActivity.class);
        intent.putExtra("ARG_TYPE", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private RefreshReceiver refreshReceiver;

    private TextView titleView;

    private TextView valueView;

    private TextView mute1View;

    private TextView mute2View;

    private TextView mute3View;

    private TextView contentView;

    /**
     * The three mute choices are 3, 15 and 60. The same numbers are used both as button labels and
     * as the values passed to the alarm interval setters.
     */
    private int muteMinutes1 = 3;

    private int muteMinutes2 = 3 * 5;

    private int muteMinutes3 = 3 * 20;

    private int warningType;

    private String sensorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning_dialog);

        refreshReceiver = new RefreshReceiver();

        // Registered here and unregistered in onDestroy, so refreshes arrive only while the dialog
        // exists.
        LocalBroadcastManager.getInstance(getAppContext())
                .registerReceiver(refreshReceiver, new IntentFilter("WarningDialogActivity"));

        titleView = (TextView) findViewById(R.id.tv_title);
        valueView = (TextView) findViewById(R.id.tv_value);
        mute1View = (TextView) findViewById(R.id.tv_mute_1);
        mute2View = (TextView) findViewById(R.id.tv_mute_2);
        mute3View = (TextView) findViewById(R.id.tv_mute_3);
        contentView = (TextView) findViewById(R.id.tv_content);

        // A missing extra gives 0, which matches no case: the value text stays unset, the content
        // is empty, and mute taps just close the dialog.
        warningType = getIntent().getIntExtra("ARG_TYPE", 0);
        titleView.setText(BleStateMessages.describeState(warningType));
        // The sensor id is read once, so each refresh looks up the same sensor's record.
        sensorId = getAppContext().getBleManager().getDeviceSerial();

        showLimits();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(refreshReceiver);
    }

    private void showLimits() {
        // With no stored record for this sensor, default limits are shown instead.
        AppropriateLimits record = SensorRecordHelper.findBySensorId(getAppContext(), sensorId);
        if (record == null) {
            record = AppropriateLimits.createDefault();
        }

        String content = "";
        String unit = UnitConverter.getUnitLabel(getActivity());
        switch (warningType) {
            case 30503:
                // lowerLimit is declared here but is in scope for the whole switch, so case 30502
                // can assign it without declaring it; moving that case above this one would not
                // compile.
                double lowerLimit = UnitConverter.toUnitInt(getActivity(), record.getSevereHypoglycemia());
                valueView.setText("<" + lowerLimit + unit);
                content = getString(R.string.ws_hypoglycemia_serious_0);
                break;
            case 30502:
                lowerLimit = UnitConverter.toUnitInt(getActivity(), record.getHypoglycemia());
                valueView.setText("<" + lowerLimit + unit);
                content = getString(R.string.ws_hypoglycemia_0);
                break;
            case 30501:
                double upperLimit = UnitConverter.toUnitInt(getActivity(), record.getHyperglycemia());
                valueView.setText(">" + upperLimit + unit);
                content = getString(R.string.ws_hyperglycemia_0);
                break;
        }

        contentView.setText(content);
        // The mute suffix string is appended to each number.
        mute1View.setText("" + muteMinutes1 + getString(R.string.warning_dialog_mute_hou));
        mute2View.setText("" + muteMinutes2 + getString(R.string.warning_dialog_mute_hou));
        mute3View.setText("" + muteMinutes3 + getString(R.string.warning_dialog_mute_hou));
    }

    @Override
    public void onClick(View v) {
        // Each mute button sets only the interval that matches warningType, then closes; for an
        // unknown type it only closes.
        switch (v.getId()) {
            case R.id.tv_mute_1:
                switch (warningType) {
                    case 30503:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setSevereLowAlarmInterval(muteMinutes1);
                        break;
                    case 30502:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setLowAlarmInterval(muteMinutes1);
                        break;
                    case 30501:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setHighAlarmInterval(muteMinutes1);
                        break;
                }
                finish();
                break;
            case R.id.tv_mute_2:
                switch (warningType) {
                    case 30503:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setSevereLowAlarmInterval(muteMinutes2);
                        break;
                    case 30502:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setLowAlarmInterval(muteMinutes2);
                        break;
                    case 30501:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setHighAlarmInterval(muteMinutes2);
                        break;
                }
                finish();
                break;
            case R.id.tv_mute_3:
                switch (warningType) {
                    case 30503:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setSevereLowAlarmInterval(muteMinutes3);
                        break;
                    case 30502:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setLowAlarmInterval(muteMinutes3);
                        break;
                    case 30501:
                        getAppContext().getBleManager().getConnectionState().getAlarmEvaluator().setHighAlarmInterval(muteMinutes3);
                        break;
                }
                finish();
                break;
        }
    }

    /**
     * Re-runs showLimits on each broadcast, so an updated limits record replaces the threshold and
     * text already on screen.
     */
    class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            showLimits();
        }
    }
}
