/*
 * Shows the app and stored firmware versions and lets the user fetch the connected device's
 * battery and running times through the BLE manager. A tap on either time row opens a progress
 * dialog and sends a request. The answer comes back through onCode for battery or onCount for
 * running time, or as a failure code through the connect-state listener. Each path dismisses the
 * same progressDialog field on the UI thread before touching the screen. Other taps open bundled
 * HTML pages, an update check, a share chooser or the feedback screen.
 */
package com.zendaza.utang.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitia.sdk.ble.core.listener.CodeListener;
import com.telvitia.sdk.ble.core.listener.CountListener;
import com.telvitia.sdk.ble.core.listener.ProgressListener;
import com.zendaza.utang.util.AppInfoUtil;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.UpdateChecker;
import com.zendaza.xuetang.R;

import java.util.Locale;

public class AboutActivity extends BaseActivity implements View.OnClickListener, CodeListener, CountListener {

    private TextView versionView;
    private TextView deviceVersionView;
    /**
     * Built once in createIntroduceDialog and reused for every tv_introduce tap; its message is
     * replaced before each show.
     */
    private AlertDialog dialog;
    /**
     * Only one progress dialog is tracked: a new request dismisses the previous one, and any reply
     * or failure dismisses whichever is current.
     */
    private ProgressDialog progressDialog;
    private TextView batteryTimeView;
    private TextView runningTimeView;
    private TextView clauseView;
    /**
     * Kept in a field so onDestroy can pass this same instance to removeConnectStateListener.
     */
    private ProgressListener progressListener;

    /**
     * Binds views and registers listeners. This must run before showVersions, which
     * writes into versionView and deviceVersionView.
     */
    private void initViews() {
        setupToolbar().setTitle(R.string.about_title);

        versionView = (TextView) findViewById(R.id.tv_version);
        deviceVersionView = (TextView) findViewById(R.id.tv_device_version);
        findViewById(R.id.ll_device_battery_time).setOnClickListener(this);
        findViewById(R.id.ll_device_running_time).setOnClickListener(this);
        batteryTimeView = (TextView) findViewById(R.id.tv_device_battery_time);
        runningTimeView = (TextView) findViewById(R.id.tv_device_running_time);

        // These three registrations are undone in onDestroy.
        this.getAppContext().getBleManager().addRunningTimeListener(this);
        this.getAppContext().getBleManager().addBatteryTimeListener(this);
        this.getAppContext().getBleManager().addConnectStateListener(progressListener = new ProgressListener() {
            @Override public void onProgress(final int cmd) {
                // Only these two codes close the dialog and show a toast; every other code is
                // ignored. The work is posted to the UI thread so the dialog and toast are touched
                // there, whichever thread the manager calls back on.
                if (cmd == 11104 || cmd == 14104) { //get failed
                    getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), R.string.get_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // Outside Chinese-language locales the common-problems and introduction entries are
        // hidden.
        if (!Locale.getDefault().getLanguage().equals("zh")) {
            findViewById(R.id.tv_normal_problem).setVisibility(View.GONE);
            findViewById(R.id.tv_introduce).setVisibility(View.GONE);
        }
        clauseView = (TextView) findViewById(R.id.tv_clause);
        clauseView.setOnClickListener(this);
    }

    private void showVersions() {
        String app_name = getString(R.string.app_name);
        versionView.setText(app_name + "  " + AppInfoUtil.getVersionName(getAppContext()));

        // The version is the value the BLE manager has stored, so it can show without a live
        // connection. When it is null or empty, deviceVersionView is left as the layout set it.
        String device_version = this.getAppContext().getBleManager().getStoredFirmwareVersion();
        if (device_version != null && device_version.length() > 0) {
            deviceVersionView.setText(device_version);
        }
    }



    private void createIntroduceDialog() {
         // The positive button has an empty handler, so tapping it only closes the dialog; the
         // message starts empty and is filled at click time.
         dialog = new AlertDialog.Builder(this).
                setCancelable(true).
                setTitle(R.string.test_hint_title1).
                setMessage("").
                setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create();
        dialog.getWindow().setWindowAnimations(R.style.dialogStyle);
    }

    /**
     * Treats the value as seconds and shows it as days plus HH:MM:SS. For 90061: days =
     * 90061/86400 = 1, hours = 90061/3600 = 25 % 24 = 1, minutes = 1501 % 60 = 1, seconds = 1,
     * giving "1D 01:01:01".
     */
    @Override
    public void onCode(final int code) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                int days = code/60/60/24;
                int hours = code/60/60%24;
                int minutes = code/60%60;
                int second = code%60;
                batteryTimeView.setText(String.format("%dD %02d:%02d:%02d",days,hours,minutes,second));
            }
        });
    }

    /**
     * Same conversion as onCode, shown in the running-time row; 3599 seconds gives days 0, hours
     * 0, minutes 59 and seconds 59, shown as "0D 00:59:59".
     */
    @Override
    public void onCount(final int count) {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                int days = count/60/60/24;
                int hours = count/60/60%24;
                int minutes = count/60%60;
                int second = count%60;
                runningTimeView.setText(String.format("%dD %02d:%02d:%02d",days,hours,minutes,second));
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
        case R.id.tv_check_update:
            UpdateChecker.create(getActivity()).setManualCheck(1).checkForUpdate();
            break;
        case R.id.tv_normal_problem:
            WebpageView.start(getActivity(),
                    "file:///android_asset/commonProblemList.html",
                    getResources().getString(R.string.about_normal_problem));
            break;
        case R.id.tv_clause:
            // The terms page opens in a transparent dialog with its own WebView; it closes on
            // back, on a touch outside, or through the close icon.
            final Dialog tipsDialog = new Dialog(this,R.style.TransparentDialog);
            tipsDialog.setCancelable(true);
            tipsDialog.setCanceledOnTouchOutside(true);
            tipsDialog.setContentView(R.layout.dlg_present_tips_detail);
            final WebView webView = (WebView) tipsDialog.findViewById(R.id.webView_hint);
            webView.loadUrl("file:///android_asset/clause.html");
            tipsDialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tipsDialog.dismiss();
                }
            });
            tipsDialog.show();
            break;

        case R.id.ll_device_battery_time:
            // A request is sent only while the device is active. Any earlier dialog is dismissed
            // before a new one is stored, and the reply later arrives in onCode, which dismisses
            // it.
            if (this.getAppContext().getBleManager().isActive()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.retrieving));
                this.getAppContext().getBleManager().getBleDevice().requestBatteryTime();
            } else{
                Toast.makeText(getActivity(),R.string.device_is_not_connected_please_try_again, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.ll_device_running_time:
            // Same flow as the battery row, with the reply arriving in onCount.
            if (this.getAppContext().getBleManager().isActive()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = DialogHelper.createProgressDialog(getActivity(), getString(R.string.retrieving));
                this.getAppContext().getBleManager().getBleDevice().requestRunningTime();
            } else {
                Toast.makeText(getActivity(), R.string.device_is_not_connected_please_try_again, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.ll_firmware_version:
            if(!"_studio".equals("_partner")) {
                if (getAppContext().isChinese()) {
                    WebpageView.start(getActivity(),
                            "file:///android_asset/upgrade_guide/zh/index.html",
                            getString(R.string.upgrade_guide));
                } else {
                    WebpageView.start(getActivity(),
                            "file:///android_asset/upgrade_guide/en/index.html",
                            getString(R.string.upgrade_guide));
                }
            }
            break;
        case R.id.tv_introduce:
            // The message is reloaded from AppInfoUtil.getUpdateInfo each time, so the dialog
            // always shows the current text.
            dialog.setMessage(AppInfoUtil.getUpdateInfo(getAppContext()));
            dialog.show();
            break;
        case R.id.tv_share:
            // The plain-text share carries the localized share text followed by the download page
            // address, and the chooser lets the user pick any app that accepts it.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.aboutme_share_text)
                            + "http://app.sample.example/app/down_xt.html");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent = Intent.createChooser(shareIntent, getTitle());
            startActivity(intent);
            break;
        case R.id.tv_feedback:
            intent = new Intent(this, FeedBackActivity.class);
            startActivity(intent);

        default:break;
        }
    }

    /**
     * Order matters: the dialog and views must exist before showVersions fills them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // createIntroduceDialog runs first so the dialog field is set before any tap can reach
        // tv_introduce.
        createIntroduceDialog();
        initViews();
        showVersions();
        if("_studio".equals("_partner")) {
            clauseView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the listeners added in initViews so the device manager stops calling
     * into this finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.getAppContext().getBleManager().removeBatteryTimeListener(this);
        this.getAppContext().getBleManager().removeRunningTimeListener(this);
        this.getAppContext().getBleManager().removeConnectStateListener(progressListener);
    }
}
