/*
 * Runs a seven-step firmware upgrade of a Bluetooth device and shows its progress in a row of step
 * indicators. A tap on start begins a scan, and the first device found is connected. The device
 * then reports progress codes to the inner UpgradeCallback, which moves the steps forward and asks
 * the server for the firmware link. The image is downloaded to the cache directory and handed to
 * the BLE device to write. After the completion code the device is disconnected and reconnected,
 * and the name it reports then produces the final dialog; success and failure are both uploaded as
 * a firmware log with the duration.
 */
package com.zendaza.utang.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.telvitia.sdk.ble.core.listener.NoOpCallback;
import com.jalmenex.monitor.app.core.calc.BluetoothClient;
import com.lorrorix.framework.util.HttpRequest.ApiResult;
import com.lorrorix.framework.util.HttpRequest.HttpCallback;
import com.zendaza.utang.chart.BluetoothScanner;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.DialogHelper;
import com.zendaza.utang.util.FileUtils;
import com.zendaza.utang.util.FirmwareLogUploader;
import com.zendaza.xuetang.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UpdateFirmwareActivity extends BaseActivity implements View.OnClickListener,
    BluetoothScanner.DeviceFoundListener {

    /**
     * Starts a new instance; the failure dialogs call this before finish() so that a retry begins
     * with fresh field state.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, UpdateFirmwareActivity.class);
        context.startActivity(intent);
    }

    private ProgressBar downloadProgress;

    private ProgressBar writeProgress;

    private Button startButton;

    /**
     * Parallel to stepTexts: index 0..6 is one upgrade step, filled from indicatorIds and textIds
     * in initViews.
     */
    private ImageView[] stepIndicators;

    private TextView[] stepTexts;

    private int[] indicatorIds = new int[] {
        R.id.iv_review_indicator1,
        R.id.iv_review_indicator2,
        R.id.iv_review_indicator3,
        R.id.iv_review_indicator4,
        R.id.iv_review_indicator5,
        R.id.iv_review_indicator6,
        R.id.iv_review_indicator7
    };

    private int[] textIds = new int[] {
        R.id.tv_review_text1,
        R.id.tv_review_text2,
        R.id.tv_review_text3,
        R.id.tv_review_text4,
        R.id.tv_review_text5,
        R.id.tv_review_text6,
        R.id.tv_review_text7
    };

    /**
     * One shared spinner, started on whichever step is active and stopped by clearAnimation when
     * that step leaves the active state.
     */
    private RotateAnimation spinAnimation;

    private Activity activity;

    /**
     * A single instance, registered as the device responder both in onCreate and again on every
     * start tap.
     */
    private UpgradeCallback callback = new UpgradeCallback();

    /**
     * Becomes true at completion code 11406; after that, step codes are ignored, 10804 counts as
     * failure, and onNameTime shows the result dialog.
     */
    private boolean upgradeFinished = false;

    /**
     * True from the completion code until the 12-second reconnect, so failure codes 1209 and 10198
     * that arrive during that window do not open the failure dialog.
     */
    private boolean resetting = false;

    /**
     * Holds the last index from onIndexChanged; it is printed as the resend count in the
     * completion dialog.
     */
    private int resendCount;
    /**
     * Captured in onDeviceFound and reused to reconnect after the device restarts.
     */
    private String deviceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware);

        // The full wake lock has no timeout and is held for the whole activity; onDestroy is the
        // only place that releases it.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClassName());
        wakeLock.acquire();
        initViews();

        // Upgrade mode and the responder are set before any connection, so the device's events go
        // to callback from the start.
        getAppContext().getBleManager().getBleDevice().setWorkMode(BluetoothClient.WorkMode.FIRMWARE_UPGRADE);
        getAppContext().getBleManager().getBleDevice().setResponder(callback);

        // Only the start button begins scanning; results come back through onDeviceFound.
        scanner = new BluetoothScanner(this, this);
    }

    private void initViews() {
        activity = this;

        setupToolbar().setTitle(R.string.update_firmware_title);

        downloadProgress = (ProgressBar) findViewById(R.id.progressBar_download);
        writeProgress = (ProgressBar) findViewById(R.id.progressBar_write);

        startButton = (Button) findViewById(R.id.btn_review_start);
        startButton.setOnClickListener(this);

        // Rotates about the view's centre, 1.2 s per turn, and restarts forever until cleared.
        spinAnimation = new RotateAnimation(0, 360,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spinAnimation.setDuration(1200);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setRepeatMode(Animation.RESTART);
        spinAnimation.setFillAfter(true);

        stepIndicators = new ImageView[indicatorIds.length];
        stepTexts = new TextView[textIds.length];

        // Both arrays use indicatorIds.length, so textIds needs at least as many entries as
        // indicatorIds.
        for (int i = 0; i < indicatorIds.length; i++) {
            stepIndicators[i] = (ImageView) findViewById(indicatorIds[i]);
            stepTexts[i] = (TextView) findViewById(textIds[i]);
        }
    }

    private void requestFirmwareInfo() {
        // Reached only from code 10802 and from the confirm button of 10804. On failure the error
        // is handled and the activity closes; on success the JSON goes to downloadFirmware.
        ApiRequestFactory.createBaseRequest(activity)
            .path("action/json/hardwareVersion.jsp")
            .execute(new HttpCallback() {
                @Override
                public void onFailure(ApiResult apiResult) {
                    apiResult.handleError();
                    finish();
                }

                @Override
                public void onSuccess(ApiResult apiResult) {
                    JSONObject jsonObject = apiResult.getJson(false);
                    downloadFirmware(jsonObject);
                }
            });
    }

    Handler handler = new Handler();

    /**
     * 根据服务器提供的固件版本信息，下载固件
     */
    private void downloadFirmware(JSONObject jsonObject) {
        // With null JSON or a false type the method returns without downloading, and the steps
        // stay where they were.
        if (jsonObject != null) {
            // 判断APP服务器上是否有最新的固件
            boolean haveVersion = jsonObject.optBoolean("type");
            if (!haveVersion) {
                return;
            }
            try {
                String url = jsonObject.optString("downloadUrl");
                // For a URL ending in "CGMS_SRC_V1.2.bin", group 2 is "1.2", which becomes
                // firmwarePrefix for the log upload. Exceptions are only printed, so a bad URL
                // never stops the download.
                Pattern p = Pattern.compile("(.*)CGMS_SRC_V(.*)\\.bin");
                Matcher matcher = p.matcher(url);
                if (matcher.find() && matcher.groupCount() > 1) {
                    String group = matcher.group(2);
                    if (group == null || group.isEmpty()) {
                        group = "";
                    }
                    firmwarePrefix = group;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 开始下载固件
            File file = new File(getAppContext().getCacheDir(), "firmware.bin");
            if (file.exists()) {
                FileUtils.deleteFiles(new File[]{file});
            }
            FileUtils.deleteFiles(file);
            Request request = new Request.Builder().url(jsonObject.optString("downloadUrl")).get().build();
            OkHttpClient okHttpClient = new OkHttpClient();
            // The call runs off the main thread and so do its callbacks, which is why the failure
            // dialog is posted through runOnUiThread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call e, IOException ioException) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both buttons disconnect first; confirm relaunches this screen for a
                            // fresh attempt, and cancel only closes it.
                            DialogHelper.showConfirmDialog(activity, null, getString(R.string.update_failed), new DialogHelper.ConfirmDialogListener() {
                                @Override
                                public void onNegative(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getAppContext().getBleManager().disconnect();
                                    finish();
                                }

                                @Override
                                public void onPositive(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    getAppContext().getBleManager().disconnect();
                                    launch(activity);
                                    finish();
                                }
                            });
                        }
                    });
                }

                @Override
                public void onResponse(Call e, Response response) throws IOException {
                    // A non-2xx status goes through onFailure, so the user sees the same retry
                    // dialog as for a network error.
                    if (!response.isSuccessful()) {
                        onFailure(e, new IOException("HTTP " + response.code()));
                        return;
                    }
                    File file = new File(getAppContext().getCacheDir(), "firmware.bin");
                    // The whole body is read into memory and then written to the cache file.
                    byte[] bytes = response.body().bytes();
                    if (file.exists()) {
                        FileUtils.deleteFiles(new File[]{file});
                    }
                    FileUtils.deleteFiles(file);
                    FileUtils.writeBytes(bytes, file);
                    // Order matters here. Step 4 is shown, the image is set as the device's
                    // pending data, and the start time is stored, all before requestUpgrade is
                    // called.
                    setCurrentStep(4);
                    writeFirmware(file);
                    elapsedTime = System.currentTimeMillis();
                    getAppContext().getBleManager().getBleDevice().requestUpgrade();
                }
            });
        }
    }

    private BluetoothScanner scanner;
    /**
     * Stays "" when the URL does not match the pattern, and that empty text is what the log upload
     * receives.
     */
    private String firmwarePrefix = "";
    /**
     * Holds a start timestamp in milliseconds until completion or failure, which overwrite it with
     * the duration in seconds.
     */
    private long elapsedTime;

    @Override
    public void onDestroy() {
        // Teardown: disconnect, release the wake lock taken in onCreate, and put the device back
        // into DATA work mode.
        super.onDestroy();
        getAppContext().getBleManager().disconnect();
        wakeLock.release();
        getAppContext().getBleManager().getBleDevice().setWorkMode(BluetoothClient.WorkMode.DATA);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_review_start:
                // Any current connection is dropped and mode and responder are set again before
                // scanning; the connection itself is made in onDeviceFound.
                getAppContext().getBleManager().disconnect();
                getAppContext().getBleManager().getBleDevice().setWorkMode(BluetoothClient.WorkMode.FIRMWARE_UPGRADE);
                getAppContext().getBleManager().getBleDevice().setResponder(callback);
                scanner.startScan();
                break;
        }
    }

    private PowerManager.WakeLock wakeLock;

    /**
     * A pending step: indicator enabled, not selected and not spinning. Like the other two state
     * setters, it posts to the UI thread so BLE and OkHttp threads can call it.
     */
    private void setStepIdle(final int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepIndicators[i].setEnabled(true);
                stepIndicators[i].setSelected(false);
                stepIndicators[i].clearAnimation();
                stepTexts[i].setEnabled(true);
            }
        });
    }

    /**
     * The current step: indicator selected and spinning, with its label disabled.
     */
    private void setStepActive(final int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepIndicators[i].setEnabled(true);
                stepIndicators[i].setSelected(true);
                stepIndicators[i].startAnimation(spinAnimation);
                stepTexts[i].setEnabled(false);
            }
        });
    }

    /**
     * Indicator and label both disabled, not spinning; used for steps before the current one, and
     * for every step when the index is past the end.
     */
    private void setStepDisabled(final int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stepIndicators[i].setEnabled(false);
                stepIndicators[i].setSelected(false);
                stepIndicators[i].clearAnimation();
                stepTexts[i].setEnabled(false);
            }
        });
    }

    /**
     * For example, setCurrentStep(3) disables steps 0-2, spins step 3 and leaves 4-6 idle. An
     * index of -1 sets every step idle, and an index of 7 or more disables them all.
     */
    private void setCurrentStep(int index) {
        if (index == -1) {
            for (int i = 0; i < stepIndicators.length; i++) {
                setStepIdle(i);
            }
            return;
        }

        if (index >= stepIndicators.length) {
            for (int i = 0; i < stepIndicators.length; i++) {
                setStepDisabled(i);
            }
        } else {
            for (int i = 0; i < index; i++) {
                setStepDisabled(i);
            }

            setStepActive(index);

            for (int i = index + 1; i < stepIndicators.length; i++) {
                setStepIdle(i);
            }
        }
    }

    @Override
    public void onDeviceFound(BluetoothDevice device, int rssi) {
        // 开始更新固件
        setCurrentStep(0);
        deviceAddress = device.getAddress();
        startButton.setEnabled(false);
        getAppContext().getBleManager().connect(deviceAddress);
    }

    /**
     * 添加一个需要写入到硬件的固件
     *
     * @param file 固件数据
     */
    public void writeFirmware(File file) {
        // Reads the whole file in one read call sized by available(). If opening or reading
        // throws, the error is printed and null is passed to setPendingData.
        byte[] data = null;
        try {
            FileInputStream is = new FileInputStream(file);
            int size = is.available();
            data = new byte[size];
            is.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        getAppContext().getBleManager().getBleDevice().setPendingData(data);
    }

    private String deviceName = "";

    /**
     * Overrides only the events this screen needs from NoOpCallback. It may be called off the UI
     * thread, so any view work is posted.
     */
    class UpgradeCallback extends NoOpCallback {

        @Override
        public void onProgress(final int code) {
            switch (code) {
                // Failure codes are checked against resetting only, not upgradeFinished, so they
                // still fail the upgrade after completion except during the reset window.
                case 1209:
                case 10198:
                    if (resetting) return;
                    onUpgradeFailed();
                    break;
                case 10101:
                    if (upgradeFinished) return;
                    setCurrentStep(1);
                    break;
                case 10102:
                    if (upgradeFinished) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCurrentStep(2);
                        }
                    });
                    break;
                case 10801:
                    if (upgradeFinished) return;
                    setCurrentStep(2);
                    break;
                case 10802:
                    if (upgradeFinished) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // this firmware version cannot be upgraded
                            if (getAppContext().getBleManager().getBleDevice().getFirmwareVersionCode() == 0x20001) {
                                // A refused version resets every step to idle and re-enables
                                // start, so the user can try again.
                                setCurrentStep(-1);
                                getAppContext().getBleManager().disconnect();
                                startButton.setEnabled(true);
                                Toast.makeText(activity, R.string.can_not_be_upgraded, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Step 3 stays active while the server query and download run.
                            setCurrentStep(3);
                            requestFirmwareInfo();
                        }
                    });
                    break;
                case 10804:
                    // After completion 10804 means failure. Before it, a confirm dialog appears:
                    // confirm goes straight to the server query without the version check of
                    // 10802, and cancel disconnects and closes.
                    if (upgradeFinished) {
                        onUpgradeFailed();
                        return;
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showConfirmDialog(activity, null, getString(R.string.forced_updated_version), new DialogHelper.ConfirmDialogListener() {
                                    @Override
                                    public void onNegative(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getAppContext().getBleManager().disconnect();
                                        finish();
                                    }

                                    @Override
                                    public void onPositive(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        requestFirmwareInfo();
                                    }
                                });
                            }
                        });
                    }
                    return;
                case 11406:
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Step 5 shows while the device restarts. It is disconnected at 10 s
                            // and reconnected at 12 s, when step 6 appears and resetting is
                            // cleared.
                            setCurrentStep(5);
                            resetting = true;
                            // disconnect, then reconnect to the restarted device
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getAppContext().getBleManager().disconnect();
                                }
                            }, 1000 * 10);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    setCurrentStep(6);
                                    getAppContext().getBleManager().connect(deviceAddress);
                                    resetting = false;
                                }
                            }, 1000 * 12);
                            // Converts the stored start time into whole seconds: a start at
                            // 1,000,000 ms and completion at 1,125,000 ms gives 125.
                            elapsedTime = System.currentTimeMillis() - elapsedTime;
                            elapsedTime /= 1000;
                            upgradeFinished = true;
                            FirmwareLogUploader.uploadFirmwareLog(activity, deviceName, getAppContext().getBleManager().getDeviceSerial(), "update", "success", (int) elapsedTime, firmwarePrefix);
                        }
                    });
                    break;
            }
        }

        /**
         * Turns elapsedTime into seconds, uploads a failure log, then shows the same retry or
         * close dialog as a failed download.
         */
        private void onUpgradeFailed() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    elapsedTime = System.currentTimeMillis() - elapsedTime;
                    elapsedTime /= 1000;
                    FirmwareLogUploader.uploadFirmwareLog(activity, deviceName, getAppContext().getBleManager().getDeviceSerial(), "update", "failure", (int) elapsedTime, firmwarePrefix);
                    DialogHelper.showConfirmDialog(activity, null, getString(R.string.update_failed), new DialogHelper.ConfirmDialogListener() {
                        @Override
                        public void onNegative(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getAppContext().getBleManager().disconnect();
                            finish();
                        }

                        @Override
                        public void onPositive(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getAppContext().getBleManager().disconnect();
                            launch(activity);
                            finish();
                        }
                    });
                }
            });
        }

        @Override
        public void onNameTime(final String name, long timestamp) {
            super.onNameTime(name, timestamp);
            // Only a name reported after completion counts; it comes from the reconnect that
            // follows the restart and is appended to the upgraded-to text.
            if (upgradeFinished) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAppContext().getBleManager().disconnect();
                        // For example, 3725 s gives 1, 2 and 5, printed as 01:02:05; the hours
                        // wrap at 24.
                        int h = (int) (elapsedTime / 60 / 60 % 24);
                        int m = (int) (elapsedTime / 60 % 60);
                        int s = (int) (elapsedTime % 60);
                        String message = String.format("\n重发了:%d,用时:%02d:%02d:%02d", resendCount, h, m, s);
                        DialogHelper.showConfirmDialog(activity, null, getString(R.string.It_has_been_upgraded_to) + name + message, new DialogHelper.ConfirmDialogListener() {
                            @Override
                            public void onPositive(DialogInterface dialog, int which) {
                                finish();
                            }

                            @Override
                            public void onNegative(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onRangeChanged(final int min, final int max) {
            super.onRangeChanged(min, max);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bar's maximum is set to the second argument and its progress to the
                    // first, so (300, 1200) shows a quarter full.
                    writeProgress.setVisibility(View.VISIBLE);
                    writeProgress.setMax(max);
                    writeProgress.setProgress(min);
                }
            });
        }

        @Override
        public void onIndexChanged(int index) {
            super.onIndexChanged(index);
            // Each reported index overwrites the previous one, so the dialog shows the last value
            // received.
            resendCount = index;
        }
    }
}
