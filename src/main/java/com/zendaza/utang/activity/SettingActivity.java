/*
 * Settings screen that routes each tapped row to its action: opening sub-screens, clearing the
 * cache, switching the glucose unit, logging out, or uploading the database file and logs.
 * initViews registers this activity as the click listener on the rows and shows the current unit
 * and cache size, and onClick then dispatches on the view id. The unit choice is written to the
 * app data store and read back through UnitConverter for the label. Logout clears the cache before
 * ending the session and returning to the welcome screen.
 */
package com.zendaza.utang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrezo.ble.data.storage.DateFormats;
import com.zendaza.utang.debugging.DebugActivity;
import com.zendaza.utang.util.AppInfoUtil;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.LogUploader;
import com.zendaza.utang.util.UnitConverter;
import com.zendaza.xuetang.R;

import java.io.File;
import java.util.Date;

/**
 *
 * Setting View.
 *
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shows the label for the stored unit; refreshed whenever the unit dialog writes a new choice.
     */
    private TextView glucoseUnitsView;

    private LinearLayout glucoseUnitsLayout;

    /**
     * Filled once from AppInfoUtil.getCacheSizeText in initViews.
     */
    private TextView cacheSizeView;

    /**
     * Kept as a field so the Cancel listener, built before the dialog exists, can dismiss it; it
     * is assigned before show, so it is set by the time Cancel can be tapped.
     */
    private Dialog logoutDialog;

    /**
     * Wires every row to this activity's onClick and fills the unit and cache-size labels. It
     * needs the layout already set, so onCreate calls it after setContentView. Rows with no case
     * in onClick, such as ll_invite_friends, do nothing when tapped.
     */
    private void initViews() {

        setupToolbar().setTitle(R.string.setting_title);

        findViewById(R.id.ll_invite_friends).setOnClickListener(this);
        findViewById(R.id.ll_message_setting).setOnClickListener(this);
        findViewById(R.id.ll_test).setOnClickListener(this);
        findViewById(R.id.ll_review).setOnClickListener(this);
        findViewById(R.id.ll_about).setOnClickListener(this);
        findViewById(R.id.ll_clear_cache).setOnClickListener(this);
        findViewById(R.id.ll_exit).setOnClickListener(this);
        findViewById(R.id.ll_modify_password).setOnClickListener(this);
        glucoseUnitsLayout = (LinearLayout) findViewById(R.id.ll_glucose_units);
        glucoseUnitsLayout.setOnClickListener(this);
        glucoseUnitsView = (TextView) findViewById(R.id.tv_glucose_units);
        glucoseUnitsView.setText(UnitConverter.getUnitLabel(getActivity()));
        cacheSizeView = (TextView) findViewById(R.id.tv_size);
        cacheSizeView.setText(AppInfoUtil.getCacheSizeText(getAppContext()));
    }

    /**
     * 选择血糖单位
     */
    private void showUnitDialog() {
        // The position in this array is what gets stored: tapping "mmol/L" saves glucoseUnits = 0
        // and "mg/dL" saves 1, so reordering these entries changes what the stored numbers mean.
        String[] units = new String[] {
                "mmol/L", "mg/dL"
        };
        new AlertDialog.Builder(this).setItems(units, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int index) {
                getAppContext().getDataStore().glucoseUnits = index;
                // save persists the data store change, and the label is then recomputed from the
                // stored value rather than taken from the tapped string.
                getAppContext().getDataStore().save();
                glucoseUnitsView.setText(UnitConverter.getUnitLabel(getActivity()));
            }
        }).show();
    }

    /**
     * 退出登录确认对话框
     */
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.setting_logout_text));
        builder.setPositiveButton(getString(R.string.setting_logout_account), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The cache is cleared before logout ends the session; then the welcome screen is
                // started and this activity finished so Back does not return to settings.
                AppInfoUtil.clearCache(getAppContext());
                getAppContext().logout();
                startActivity(new Intent(SettingActivity.this, WellcomeViewPagerActivity.class));
                finish();
            }
        });
        builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                logoutDialog.dismiss();
            }
        });
        logoutDialog = builder.create();
        logoutDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initViews();
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Ids with no case fall out of the switch with no effect.
        switch (v.getId()) {

            case R.id.ll_about:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_clear_cache:
                // Clears through the same helper that logout uses; the size label is blanked
                // rather than measured again.
                AppInfoUtil.clearCache(getAppContext());
                cacheSizeView.setText("");
                break;
            case R.id.ll_debug:
                intent = new Intent(this, DebugActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_exit:
                showLogoutDialog();

                break;

            case R.id.ll_glucose_units:

                showUnitDialog();
                break;
            case R.id.ll_message_setting:
                intent = new Intent(this, SettingMessageActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_modify_password:
                // The password screen is opened through its static start helper instead of a bare
                // Intent like the other rows.
                ModifyPasswordActivity.start(getActivity());
                break;
            case R.id.ll_up_data_base:
                String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                        + DateFormats.dateTimeFormat.format(new Date(System.currentTimeMillis())) + ".db";
                // Sends the app database named ucom.db through LogUploader; an exception thrown
                // while starting the upload is only printed, and the case then ends normally.
                File dbFile = getDatabasePath("ucom.db");
                final ProgressDialog progressDialog = DialogHelper.createProgressDialog(this,
                        getString(R.string.uploading_database));
                try {
                    new LogUploader(this).uploadFile(dbFile,
                            0,
                            false,
                            new LogUploader.UploadCallback() {

                                @Override
                                public void onResult(boolean success) {
                                    // The upload result may be delivered off the main thread, so
                                    // the dialog is dismissed through runOnUiThread, whether or
                                    // not the upload succeeded.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_up_log:
                try {
                    // The log upload has no progress UI or result callback here; a failure to
                    // start it is only printed.
                    new LogUploader(this).uploadLogs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_test:
                startActivity(new Intent(this, TestActivity.class));
                break;
            case R.id.ll_review:
                startActivity(new Intent(this, ReviewActivity.class));
                break;
        }
    }
}
