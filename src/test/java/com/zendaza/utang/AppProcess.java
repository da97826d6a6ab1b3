/*
 * Builds one app process for a test: the Robolectric application cast to AppContext, with an
 * ApiServer started first and then a GlucoseSensor running for the given time. connect and the
 * static await move a test forward on the main looper. end must run after each test: it
 * disconnects, stops the server and nulls the static fields listed there, which would otherwise
 * carry over into the next test. field opens a private field by reflection, and the tests use it
 * too.
 */
package com.zendaza.utang;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.d.a.a.a.sensordb.LogRecordHelper;
import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.telvitia.state.LogHelper;
import com.zendaza.utang.activity.DialogActivity;
import com.zendaza.utang.chart.ActivityDialogHandler;
import com.zendaza.utang.service.BLEService;
import com.zendaza.utang.util.AlertNotifier;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.GlucoseSensor;

/**
 * The app's process in a test: the real AppContext from the manifest with the server and sensor
 * stand-ins; end() drops the process's static state, as a process that ends does.
 */
public class AppProcess {
    public final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
    public final ApiServer server;
    public final GlucoseSensor sensor;

    public AppProcess(long monitoringMs) throws Exception {
        server = ApiServer.startForApp();
        sensor = GlucoseSensor.start(app, monitoringMs);
        // Bluetooth came on after the app started: the app checks it again
        app.checkBluetooth(new Handler(Looper.getMainLooper()));
    }

    /** Connects to the sensor; the first connection asks for the time to be set, as the main screen does. */
    public void connect() {
        final BloodGlucoseManager manager = app.getBleManager();
        // Each call adds another listener; when state 30801 is reported, the device time is
        // synced.
        manager.addConnectStateListener(code -> {
            if (code == 30801) {
                manager.syncDeviceTime();
            }
        });
        manager.connectDevice(GlucoseSensor.ADDRESS, 7);
    }

    /** Runs the main looper until done, for at most 40 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 40000;
        // The condition is checked before the looper runs, so a condition that is already true
        // returns at once.
        while (!done.getAsBoolean()) {
            // The 40 s limit counts wall-clock time, not looper time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper by 50 ms of simulated time, running posted work and timers;
            // the short real sleep gives work on other threads time to progress before the next
            // check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void end() throws Exception {
        // Disconnects first, while the manager is still the live one, and only then stops the
        // server and nulls the statics.
        app.getBleManager().disconnect();
        server.stop();
        Timer batteryTimer = (Timer) field(AlertNotifier.class, "batteryTimer").get(null);
        if (batteryTimer != null) {
            batteryTimer.cancel();
        }
        // These static fields of AppContext are nulled so that the next test's AppContext creates
        // its own manager and preferences instead of finding the previous ones.
        for (String name : new String[]{"bleManager", "prefs", "prefsEditor"}) {
            field(AppContext.class, name).set(null, null);
        }
        field(AlertNotifier.class, "soundPool").set(null, null);
        field(ActivityDialogHandler.class, "instance").set(null, null);
        field(BLEService.class, "currentService").set(null, null);
        DialogActivity.instance = null;
        AlertNotifier.lastAlertTime = 0;
        field(LogRecordHelper.class, "timestampCacheType6").set(null, null);
        field(LogRecordHelper.class, "timestampCacheType4").set(null, null);
        LogHelper.setPrinter(null);
        // the receivers of this test's screens, which were never destroyed
        field(LocalBroadcastManager.class, "mInstance").set(null, null);
    }

    /**
     * getDeclaredField finds only fields declared by type itself, not inherited ones, and throws
     * NoSuchFieldException for a wrong name. setAccessible allows private fields to be read and
     * written; for static fields the instance argument is null.
     */
    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
