/*
 * Keeps the app's work alive as a foreground service. BLEService goes to the foreground with
 * notification id 3394 and, on each start command, launches KernelService. KernelService starts
 * the Bluetooth check and the alerts on a background thread. On each start it takes the same
 * foreground id, then makes BLEService briefly re-post and drop its notification before stopping
 * it. The two services meet through the static currentService field, so BLEService.onCreate must
 * run before the hand-over can succeed.
 */
package com.zendaza.utang.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zendaza.utang.AppContext;
import com.zendaza.utang.util.AlertNotifier;

/**
 * 主要负责开启KernelService的前台通知
 */
public class BLEService extends Service {

    /**
     * Set in onCreate and read by KernelService.onStartCommand to reach this instance for the
     * hand-over.
     */
    private static BLEService currentService;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        currentService = this;
        // Uses the same id, 3394, as KernelService, so both services post into one notification
        // slot.
        startForeground(3394,new Notification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command; repeated starts reach KernelService.onStartCommand again,
        // while onCreate runs only once per instance.
        getApplicationContext().startService(new Intent(getApplicationContext(), KernelService.class));
        return super.onStartCommand(intent, flags, startId);
    }

    public static class KernelService extends Service {
        private Handler handler;
        private AppContext appContext;

        private static KernelService currentKernelService;
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            currentKernelService = this;
            // Created on the main thread, so work posted through it from the background thread
            // runs on the main looper.
            handler = new Handler();
            appContext = (AppContext) getApplicationContext();

            // checkBluetooth finishes before startAlerts begins, and both stay off the main
            // thread.
            new Thread(){
                @Override
                public void run() {
                    appContext.checkBluetooth(handler);

                    AlertNotifier.startAlerts(appContext,handler);

                }
            }.start();

        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            currentKernelService = null;
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            super.onStartCommand(intent, flags, startId);

            // This service goes to the foreground first. If BLEService was never created,
            // currentService is null and the exception, which then skips only the hand-over, is
            // swallowed.
            startForeground(3394,new Notification());
            try {
                // 在这里主动开启前台通知，停掉蓝牙service。
                currentService.startForeground(3394,new Notification());
                currentService.stopForeground(true);
                stopService(new Intent(getApplicationContext(), BLEService.class));
            }catch (Exception ignored){}


            // START_STICKY has the system re-create the service after it is killed, which repeats
            // the foreground hand-over.
            return START_STICKY;
        }
    }
}
