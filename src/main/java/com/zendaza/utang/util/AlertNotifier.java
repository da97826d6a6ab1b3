package com.zendaza.utang.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.aa;
import android.util.Log;

import com.telvitia.sdk.ble.core.listener.CodeListener;
import com.telvitia.sdk.ble.core.listener.SelectListener;
import com.telvitia.sdk.ble.core.listener.StartedListener;
import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.vellanor.ble.sdk.core.entity.LimitsSettings;
import com.telvitia.state.BleStateMessages;
import com.lorrorix.framework.util.LogUtil;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.activity.RemindDetailsActivity;
import com.zendaza.utang.activity.WarningDialogActivity;
import com.zendaza.utang.model.IdRecord;
import com.zendaza.xuetang.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlertNotifier {
    private static SoundPool soundPool;
    private static int tooHighSoundId;
    private static int tooLowSoundId;
    private static int hyperSoundId;
    private static int hypoSoundId;
    private static int severeHypoSoundId;
    private static int monitoringEndSoundId;
    private static int lowVoltageSoundId;
    private static SelectListener alarmListener;
    private static HashMap<Integer, Boolean> handledCodes = new HashMap<>();
    public static long lastAlertTime = 0;
    private static String lastUserKey = "";
    private static Timer batteryTimer;

    public static void startAlerts(final AppContext context, final Handler handler) {
        if (soundPool == null) {
            soundPool = new SoundPool(7, AudioManager.STREAM_SYSTEM, 0);

            tooHighSoundId = soundPool.load(context, R.raw.current_is_too_high, 1);
            tooLowSoundId = soundPool.load(context, R.raw.current_is_too_low, 1);
            hyperSoundId = soundPool.load(context, R.raw.hyperglycemia, 1);
            hypoSoundId = soundPool.load(context, R.raw.hypoglycemia, 1);
            severeHypoSoundId = soundPool.load(context, R.raw.severe_hypoglycemia, 1);
            monitoringEndSoundId = soundPool.load(context, R.raw.monitoringend, 1);
            lowVoltageSoundId = soundPool.load(context, R.raw.low_voltage, 1);
        }

        BloodGlucoseManager manager = context.getGlucoseManager();

        manager.setStartedListener(
                new StartedListener() {
                    @Override
                    public void onStarted() {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        aa.b_2 builder;
                                        builder = new aa.b_2(context);
                                        builder.a(R.drawable.ic_stat_name)
                                                .a(context.getString(R.string.warning_text1))
                                                .a(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION))
                                                .b(context.getString(R.string.warning_text2));

                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.notify(1, builder.a());

                                        DialogHelper.showPrompt(context, context.getString(R.string.warning_text3), context.getString(R.string.warning_text4), context.getString(R.string.warning_text4));
                                    }
                                }
                        );
                    }
                }
        );

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

            }
        };

        batteryTimer = new Timer();

        // 开启定时提醒
        manager.setCodeListener(
                new CodeListener() {
                    @Override
                    public void onCode(final int second) {
                        Log.e("NotificationUtil", "NotificationUtil.onGetBatteryRuntime(second = [" + second + "])");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Log.e("NotificationUtil", "NotificationUtil.run(" + lastAlertTime + ")");
                                final IdRecord idRecord = context.getDb().selector(IdRecord.class).findFirst();
                                final long interval = idRecord != null ? idRecord.getInterval() : (30 * 60 * 1000);
                                if (second > 72 * 60 * 1000 && lastAlertTime == 0) {

                                    if (!context.getGlucoseManager().getDeviceSerial().equals(lastUserKey)) {
                                        lastAlertTime = 0;
                                        lastUserKey = context.getGlucoseManager().getDeviceSerial();
                                    }

                                    if (batteryTimer != null) {
                                        batteryTimer.cancel();

                                    }

                                    batteryTimer = new Timer();

                                    batteryTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.e("NotificationUtil", "执行timer");

                                                        if (!(context.getGlucoseManager().isActive() && context.getGlucoseManager().getDeviceSerial().equals(lastUserKey))) {
                                                            System.out.println(context.getGlucoseManager().isActive());
                                                            System.out.println(context.getGlucoseManager().getDeviceSerial().equals(lastUserKey));
                                                            return;
                                                        }
                                                        long currentTime = System.currentTimeMillis();
                                                        if (currentTime - lastAlertTime < interval - 5000) {
                                                            Log.e("NotificationUtil", "" + (currentTime - lastAlertTime));
                                                            Log.e("NotificationUtil", "" + interval);
                                                        } else {
                                                            Log.e("NotificationUtil", "电量警告");
                                                            alarmListener.onSelected(30701);
                                                        }
                                                        lastAlertTime = currentTime;
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    }, 0, interval);
                                }

                            }
                        });
                    }
                }
        );



        alarmListener =
                new SelectListener() {
                    @Override
                    public void onSelected(int code) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        // 是否允许上传实时数据
                        final boolean realTimeSubmitUrl = preferences.getBoolean("upload_real_time", false);
                        if (code == 30102) {
                            code = 30601;
                        } else if (code == 30101) {
                            code = 30602;
                        }
                        int soundId = 0;

                        final int finalCode = code;
                        LimitsSettings limits = LimitsSettings.load(context);
                        Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                        long[] pattern = new long[]{300, 100, 300, 100};

                        switch (code) {
                            case 30501:
                                if (limits.getHighLimits().isVoiceEnabled()) {
                                    soundId = hyperSoundId;
                                }
                                if (!limits.getHighLimits().isSoundEnabled()) {
                                    soundUri = null;
                                }
                                if (!limits.getHighLimits().isVibrateEnabled()) {
                                    pattern = null;
                                }
                                break;
                            case 30502:
                                if (limits.getLowLimits().isVoiceEnabled()) {
                                    soundId = hypoSoundId;
                                }
                                if (!limits.getLowLimits().isSoundEnabled()) {
                                    soundUri = null;
                                }
                                if (!limits.getLowLimits().isVibrateEnabled()) {
                                    pattern = null;
                                }
                                break;

                            case 30503:
                                if (limits.getSevereLowLimits().isVoiceEnabled()) {
                                    soundId = severeHypoSoundId;
                                }
                                if (!limits.getSevereLowLimits().isSoundEnabled()) {
                                    soundUri = null;
                                }
                                if (!limits.getSevereLowLimits().isVibrateEnabled()) {
                                    pattern = null;
                                }
                                break;

                            case 30601:
                                soundId = tooHighSoundId;
                                break;

                            case 30602:
                                soundId = tooLowSoundId;
                                break;

                            case 20101:
                                soundId = monitoringEndSoundId;
                                break;

                            case 30701:
                                soundId = lowVoltageSoundId;
                                break;

                        }

                        if (soundId != 0) {
                            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }

                        aa.b_2 builder =
                                new aa.b_2(context);

                        builder.a(R.drawable.ic_stat_name)
                                .a(context.getString(R.string.warm))
                                .a(pattern)
                                .a(soundUri).b(BleStateMessages.describeState(code));


                        Intent detailsIntent = new Intent(context, RemindDetailsActivity.class);
                        detailsIntent.putExtra("ARG_TYPE", code);

                        PendingIntent intent = PendingIntent.getActivity(context, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        builder.a(intent);

                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(1, builder.a());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                switch (finalCode) {
                                    case 30501:
                                    case 30502:
                                    case 30503:
                                        WarningDialogActivity.launch(context, finalCode);
                                        break;
                                    default:
                                        if (finalCode == 30401) {
                                            return;
                                        }
                                        if (context.getWarningDialogs().get("" + finalCode) == null) {
                                            DialogHelper.showPrompt(context, context.getString(R.string.warning_text3), BleStateMessages.describeState(finalCode), "" + finalCode);
                                        } else {

                                            LogUtil.log("警告", "重复了哦我不显示了>>>" + finalCode);

                                        }
                                }
                            }
                        });


                    }
                };

        manager.setSelectListener(alarmListener);
    }
}
