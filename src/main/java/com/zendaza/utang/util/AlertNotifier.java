/*
 * Turns BLE manager events into user alerts. startAlerts loads seven voice clips into a static
 * SoundPool once, then registers three listeners on the BloodGlucoseManager. A disconnect raises a
 * notification and a prompt. Battery-time reports can start a repeating Timer that raises code
 * 30701 through the same alarm listener. Each alarm code picks a clip, a ringtone and a vibration
 * pattern, posts a notification, and then shows a dialog through the handler. All state is static,
 * so it is shared across calls and across every AppContext passed in.
 */
package com.zendaza.utang.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvitia.sdk.ble.core.listener.CodeListener;
import com.telvitia.sdk.ble.core.listener.SelectListener;
import com.telvitia.sdk.ble.core.listener.StartedListener;
import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.vellanor.ble.sdk.core.entity.LimitsSettings;
import com.telvitia.state.BleStateMessages;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.activity.RemindDetailsActivity;
import com.zendaza.utang.activity.WarningDialogActivity;
import com.zendaza.utang.model.IdRecord;
import com.zendaza.xuetang.R;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AlertNotifier {
    /**
     * Shared by every call to startAlerts and never released in this class, so the sound IDs below
     * stay valid once loaded.
     */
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
    /**
     * Time of the last battery check that passed the device test. 0 means the repeating battery
     * timer has not yet recorded a run, and only then may a battery report arm a new one.
     */
    public static long lastAlertTime = 0;
    /**
     * Serial of the device the battery timer was armed for; the timer only alarms while the active
     * device still has this serial.
     */
    private static String lastDeviceSerial = "";
    /**
     * Replaced each time the battery alert is armed, after the previous timer is cancelled.
     */
    private static Timer batteryTimer;

    public static void startAlerts(final AppContext context, final Handler handler) {
        if (soundPool == null) {
            // Allows up to seven streams at once, one per loaded clip. The null check keeps
            // repeated startAlerts calls from loading the clips again.
            soundPool = new SoundPool(7, AudioManager.STREAM_SYSTEM, 0);

            tooHighSoundId = soundPool.load(context, R.raw.current_is_too_high, 1);
            tooLowSoundId = soundPool.load(context, R.raw.current_is_too_low, 1);
            hyperSoundId = soundPool.load(context, R.raw.hyperglycemia, 1);
            hypoSoundId = soundPool.load(context, R.raw.hypoglycemia, 1);
            severeHypoSoundId = soundPool.load(context, R.raw.severe_hypoglycemia, 1);
            monitoringEndSoundId = soundPool.load(context, R.raw.monitoringend, 1);
            lowVoltageSoundId = soundPool.load(context, R.raw.low_voltage, 1);
        }

        BloodGlucoseManager manager = context.getBleManager();

        manager.addDisconnectListener(
                new StartedListener() {
                    @Override
                    public void onStarted() {
                        // The notification and prompt are built on the handler's thread rather
                        // than on the thread that calls onStarted.
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationCompat.Builder builder;
                                        builder = new NotificationCompat.Builder(context);
                                        builder.setSmallIcon(R.drawable.ic_stat_name)
                                                .setContentTitle(context.getString(R.string.warning_text1))
                                                .setSound(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION))
                                                .setContentText(context.getString(R.string.warning_text2));

                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Uses notification id 1, the same id the alarm listener
                                        // uses, so a disconnect notice replaces the last alarm
                                        // notice and the reverse.
                                        notificationManager.notify(1, builder.build());

                                        DialogHelper.showPrompt(context, context.getString(R.string.warning_text3), context.getString(R.string.warning_text4), context.getString(R.string.warning_text4));
                                    }
                                }
                        );
                    }
                }
        );

        // Created here so the cancel below always has a timer to stop; it is replaced before any
        // task is scheduled.
        batteryTimer = new Timer();

        // 开启定时提醒
        manager.addBatteryTimeListener(
                new CodeListener() {
                    @Override
                    public void onCode(final int second) {
                        Log.e("NotificationUtil", "NotificationUtil.onGetBatteryRuntime(second = [" + second + "])");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Log.e("NotificationUtil", "NotificationUtil.run(" + lastAlertTime + ")");
                                final IdRecord idRecord = context.getRealm().where(IdRecord.class).findFirst();
                                // Reminder period comes from the first stored IdRecord, else 30 *
                                // 60 * 1000 = 1,800,000. It is also the Timer period below, which
                                // Timer reads in milliseconds.
                                final long interval = idRecord != null ? idRecord.getInterval() : (30 * 60 * 1000);
                                // Arms the timer only when the reported value exceeds 72 * 60 *
                                // 1000 = 4,320,000 and no timer run has set lastAlertTime yet.
                                // Once a run sets it, later reports skip this block.
                                if (second > 72 * 60 * 1000 && lastAlertTime == 0) {

                                    // Records the current device serial. The timer task compares
                                    // against it, so switching to a different device stops alarms
                                    // from this timer.
                                    if (!context.getBleManager().getDeviceSerial().equals(lastDeviceSerial)) {
                                        lastAlertTime = 0;
                                        lastDeviceSerial = context.getBleManager().getDeviceSerial();
                                    }

                                    // Cancelling first keeps at most one battery task scheduled at
                                    // a time.
                                    if (batteryTimer != null) {
                                        batteryTimer.cancel();

                                    }

                                    batteryTimer = new Timer();

                                    // Delay 0 runs the first check at once, then once every
                                    // interval; each run is posted to the handler.
                                    batteryTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        Log.e("NotificationUtil", "执行timer");

                                                        // While the manager is inactive or connected to
                                                        // another device there is no alarm and no timestamp
                                                        // update; the timer keeps firing and checks again
                                                        // next period.
                                                        if (!(context.getBleManager().isActive() && context.getBleManager().getDeviceSerial().equals(lastDeviceSerial))) {
                                                            System.out.println(context.getBleManager().isActive());
                                                            System.out.println(context.getBleManager().getDeviceSerial().equals(lastDeviceSerial));
                                                            return;
                                                        }
                                                        long currentTime = System.currentTimeMillis();
                                                        // The 5000 ms slack lets a run that fires slightly
                                                        // early still alarm. With interval 1,800,000, a gap
                                                        // of 1,797,000 alarms and a gap of 1,790,000 only
                                                        // logs. The first run sees lastAlertTime 0, so the
                                                        // gap is the whole current time and it alarms at
                                                        // once.
                                                        if (currentTime - lastAlertTime < interval - 5000) {
                                                            Log.e("NotificationUtil", "" + (currentTime - lastAlertTime));
                                                            Log.e("NotificationUtil", "" + interval);
                                                        } else {
                                                            Log.e("NotificationUtil", "电量警告");
                                                            // Reads the static alarmListener when the run
                                                            // happens; startAlerts assigns it further down. The
                                                            // alarm then takes the same sound and notification
                                                            // path as device alarms.
                                                            alarmListener.onSelected(30701);
                                                        }
                                                        // Updated whether or not this run alarmed, so the
                                                        // gap is always measured from the previous passing
                                                        // run.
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
                        // Two raw codes are folded into the codes that carry their clips: 30102 is
                        // handled as 30601 and 30101 as 30602. The notification text, details
                        // intent and dialog all use the folded code.
                        if (code == 30102) {
                            code = 30601;
                        } else if (code == 30101) {
                            code = 30602;
                        }
                        // 0 means no clip. Codes outside the switch keep it and get only the
                        // notification's ringtone and vibration.
                        int soundId = 0;

                        // Copied because code is reassigned above and the posted runnable needs an
                        // effectively final value.
                        final int finalCode = code;
                        // Loaded on every alarm call, so changed flags apply to the next alarm.
                        LimitsSettings limits = LimitsSettings.load(context);
                        Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
                        // Default vibration: wait 300 ms, vibrate 100, pause 300, vibrate 100.
                        long[] pattern = new long[]{300, 100, 300, 100};

                        switch (code) {
                            case 30501:
                                // For the three limit codes, the ones flag enables the voice clip,
                                // the tens flag keeps the ringtone and the hundreds flag keeps
                                // vibration. A cleared flag drops that channel.
                                if (limits.getHighLimits().isWarningOnes()) {
                                    soundId = hyperSoundId;
                                }
                                if (!limits.getHighLimits().isWarningTens()) {
                                    soundUri = null;
                                }
                                if (!limits.getHighLimits().isWarningHundreds()) {
                                    pattern = null;
                                }
                                break;
                            case 30502:
                                if (limits.getLowLimits().isWarningOnes()) {
                                    soundId = hypoSoundId;
                                }
                                if (!limits.getLowLimits().isWarningTens()) {
                                    soundUri = null;
                                }
                                if (!limits.getLowLimits().isWarningHundreds()) {
                                    pattern = null;
                                }
                                break;

                            case 30503:
                                if (limits.getSevereLowLimits().isWarningOnes()) {
                                    soundId = severeHypoSoundId;
                                }
                                if (!limits.getSevereLowLimits().isWarningTens()) {
                                    soundUri = null;
                                }
                                if (!limits.getSevereLowLimits().isWarningHundreds()) {
                                    pattern = null;
                                }
                                break;

                            // The folded codes, 20101 and 30701 always play their clip and keep
                            // the default ringtone and vibration; no limit flags are read for
                            // them.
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
                            // Plays at full left and right volume, priority 1, no loop, normal
                            // rate.
                            soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                        }

                        NotificationCompat.Builder builder =
                                new NotificationCompat.Builder(context);

                        builder.setSmallIcon(R.drawable.ic_stat_name)
                                .setContentTitle(context.getString(R.string.warm))
                                .setVibrate(pattern)
                                .setSound(soundUri).setContentText(BleStateMessages.describeState(code));


                        Intent detailsIntent = new Intent(context, RemindDetailsActivity.class);
                        // The details screen receives the folded code under ARG_TYPE.
                        detailsIntent.putExtra("ARG_TYPE", code);

                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                        // overwrites its extras, so a tap opens details for the latest code.
                        PendingIntent intent = PendingIntent.getActivity(context, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        builder.setContentIntent(intent);

                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Id 1 again, so each alarm replaces the previous notification rather than
                        // stacking.
                        notificationManager.notify(1, builder.build());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                switch (finalCode) {
                                    // The three limit codes get the warning activity and 30401
                                    // gets the notification only. Any other code gets a prompt
                                    // unless getPromptDialogs already holds an entry under the
                                    // code's text, which keeps one prompt per code.
                                    case 30501:
                                    case 30502:
                                    case 30503:
                                        WarningDialogActivity.launch(context, finalCode);
                                        break;
                                    default:
                                        if (finalCode == 30401) {
                                            return;
                                        }
                                        if (context.getPromptDialogs().get("" + finalCode) == null) {
                                            DialogHelper.showPrompt(context, context.getString(R.string.warning_text3), BleStateMessages.describeState(finalCode), "" + finalCode);
                                        } else {

                                            LogHelper.debug("警告", "重复了哦我不显示了>>>" + finalCode);

                                        }
                                }
                            }
                        });


                    }
                };

        // Registered only after alarmListener is assigned, so the manager never receives a null
        // listener.
        manager.addAlarmListener(alarmListener);
    }
}
