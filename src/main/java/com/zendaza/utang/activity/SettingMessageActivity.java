/*
 * Four on/off message settings, each kept in the default SharedPreferences under its own key. The
 * switches are found and given this activity as their listener, then set from the stored values.
 * Every change, whether from the switch itself or from a tap on its row through onClick, runs
 * onCheckedChanged, which writes the new state back under the matching key.
 */
package com.zendaza.utang.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.zendaza.xuetang.R;

public class SettingMessageActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /** 免打扰模式开关 */
    private SwitchCompat notDisturbSwitch;

    /** 是否接收消息开关 */
    private SwitchCompat receiveSwitch;

    /** 实时上传测量血糖数据开关 */
    private SwitchCompat realTimeSwitch;

    /** 静音开关 */
    private SwitchCompat muteSwitch;

    /**
     * Default shared preferences, used both for loading and for every write in onCheckedChanged;
     * null until loadSwitchStates runs.
     */
    private SharedPreferences preferences;

    /**
     * This must run after initViews, because the switches have to exist. preferences
     * is assigned first because the listeners are already attached: setChecked below fires
     * onCheckedChanged, which writes through it.
     */
    private void loadSwitchStates() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys fall back to on for the first three switches and to off for mute.
        notDisturbSwitch.setChecked(preferences.getBoolean("mode_not_disturb", true));
        receiveSwitch.setChecked(preferences.getBoolean("msg_receive_push", true));
        realTimeSwitch.setChecked(preferences.getBoolean("upload_real_time", true));
        muteSwitch.setChecked(preferences.getBoolean("mode_mute", false));
    }

    private void initViews() {
        setupToolbar().setTitle(R.string.setting_message);

        notDisturbSwitch = (SwitchCompat) findViewById(R.id.sw_not_disturb);
        receiveSwitch = (SwitchCompat) findViewById(R.id.sw_receive);
        realTimeSwitch = (SwitchCompat) findViewById(R.id.sw_real_time);
        muteSwitch = (SwitchCompat) findViewById(R.id.sw_mute);

        notDisturbSwitch.setOnCheckedChangeListener(this);
        receiveSwitch.setOnCheckedChangeListener(this);
        realTimeSwitch.setOnCheckedChangeListener(this);
        muteSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_message);
        initViews();
        loadSwitchStates();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each call opens one editor and writes a single key; ids other than the four switches
        // leave it unused.
        SharedPreferences.Editor editor = preferences.edit();

        switch (buttonView.getId()) {
            case R.id.sw_not_disturb:
                // The stored value is read from the switch field, which matches isChecked for the
                // switch that fired.
                editor.putBoolean("mode_not_disturb", notDisturbSwitch.isChecked()).apply();
                break;

            case R.id.sw_receive:
                // commit writes to disk synchronously and returns success, while apply, used for
                // the other keys, writes in the background; either way the in-memory preference
                // updates at once.
                editor.putBoolean("msg_receive_push", receiveSwitch.isChecked()).commit();
                break;

            case R.id.sw_real_time:
                editor.putBoolean("upload_real_time", realTimeSwitch.isChecked()).apply();
                break;

            case R.id.sw_mute:
                editor.putBoolean("mode_mute", muteSwitch.isChecked()).apply();
                break;

            default:
                break;
        }
    }

    /**
     * 点击整行时切换对应开关
     */
    public void onClick(View v) {
        SwitchCompat switchCompat = null;
        switch (v.getId()) {
            case R.id.ll_mutell_mute:
                switchCompat = muteSwitch;
                break;
            case R.id.ll_not_disturb:
                switchCompat = notDisturbSwitch;
                break;
            case R.id.ll_real_time:
                switchCompat = realTimeSwitch;
                break;
            case R.id.ll_receive:
                switchCompat = receiveSwitch;
                break;
            default:
                // Any other id returns here, so switchCompat is never null at the toggle below.
                return;
        }
        // Flipping the switch fires onCheckedChanged, which persists the new state, so no write is
        // needed here.
        switchCompat.setChecked(!switchCompat.isChecked());
    }
}
