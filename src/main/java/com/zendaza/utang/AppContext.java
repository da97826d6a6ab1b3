/*
 * Sets up process-wide state when the app starts: onCreate opens the default preferences and a
 * Realm, initialises Bluetooth through a static BloodGlucoseManager, hooks a running-time upload
 * onto it, and starts the alert notifier and two services. Screens reach lazily loaded glucose
 * settings, the user profile, a map of prompt dialogs and the ready and clock-verified flags
 * through this object. Bluetooth setup must run before uploadLifeTime, because uploadLifeTime
 * reads the manager.
 */
package com.zendaza.utang;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.telvitia.sdk.ble.core.listener.CountListener;
import com.telvitia.state.LogHelper;
import com.jalmenex.monitor.app.core.calc.BloodGlucoseManager;
import com.loopj.android.http.RequestParams;
import com.lorrorix.framework.core.HttpHelper;
import com.lorrorix.framework.util.DebugConfig;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.activity.PromptDialogActivity;
import com.zendaza.utang.config.GlucoseSettings;
import com.zendaza.utang.model.UserProfile;
import com.zendaza.utang.service.LogTextService;
import com.zendaza.utang.service.RealTimeUploadService;
import com.zendaza.utang.util.AlertNotifier;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.xuetang.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.Locale;

public class AppContext extends Application {

    /**
     * Static, so one manager serves the whole process; it stays null until checkBluetooth first
     * runs.
     */
    private static BloodGlucoseManager bleManager;

    private Handler mainHandler;
    private GlucoseSettings dataStore;
    private UserProfile userStore;
    private HashMap<String,PromptDialogActivity> promptDialogs = new HashMap<>();
    protected static SharedPreferences prefs;
    protected static SharedPreferences.Editor prefsEditor;

    private Realm realm;
    private boolean ready;
    private boolean timeVerified;
    /**
     * Holds the last code from initBle. It starts at 0, so the first checkBluetooth call always
     * initialises, and only 1 skips later calls.
     */
    private int bleState;

    private void uploadLifeTime() {
        // Each count from the manager is posted to the server as the sensor's life. Both callbacks
        // ignore the reply, so a failed upload is not retried here.
        getBleManager().addRunningTimeListener(new CountListener() {
            @Override
            public void onCount(int i) {
                // lifeUpdateTIme is in seconds: 123456789 ms becomes 123456 through integer
                // division.
                ApiRequestFactory.createBaseRequest(AppContext.this)
                        .path("action/jsontwo/openApi.jsp")
                        .param("action", "setUserTimeBySensorId")
                        .param("sensorId", getBleManager().getDeviceSerial())
                        .param("life", i)
                        .param("lifeUpdateTIme", System.currentTimeMillis() / 1000)
                        .execute(new HttpRequest.HttpCallback() {
                            @Override
                            public void onSuccess(HttpRequest.ApiResult result) {

                            }

                            @Override
                            public void onFailure(HttpRequest.ApiResult result) {

                            }
                        });
            }
        });
    }
    public Realm getRealm(){
        return realm;
    }

    /**
     * The handler matters only on the first call, when the manager is built; later calls reuse
     * that manager. After a failure bleState is not 1, so the next call runs initBle again.
     */
    public void checkBluetooth(Handler handler) {
        if (bleManager == null)
            bleManager = new BloodGlucoseManager(this, handler);

        // 1 means the BLE stack is already initialised
        if (bleState != 1) {
            // ble init
            bleState = bleManager.initBle();
            int msg;
            // Codes -1, -2 and -3 each show a short toast naming the problem; any other code,
            // including 1, returns without a message.
            if (bleState == -1)
                msg = R.string.bg_ble_e_sys;
            else if (bleState == -2)
                msg = R.string.bg_ble_e_hardware;
            else if (bleState == -3)
                msg = R.string.bg_ble_e_off;
            else
                return;
            Toast.makeText(this, getString(msg), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Keeps memory and preferences in step, so getUserStore returns the same profile after the
     * in-memory copy is dropped.
     */
    public void setUserStore(UserProfile userStore){
        this.userStore = userStore;
        UserProfile.saveToPrefs(this, userStore);
    }

    /**
     * Set once the phone's clock has been checked against the network time (MainActivity).
     */
    public void setTimeVerified(boolean timeVerified){
        this.timeVerified = timeVerified;
    }

    public boolean isTimeCalibrated(){
        return timeVerified;
    }

    /**
     * The user declined to grant the permissions the app needs (location for the Bluetooth scan,
     * camera, storage): the app exits as it does from the exit dialog.
     */
    public void onPermissionDenied(){
        exitApp();
    }

    public void setReady(boolean ready){
        this.ready = ready;
    }

    public SharedPreferences getPrefs(){
        return prefs;
    }

    public GlucoseSettings getDataStore(){
        if(dataStore == null)
            dataStore = GlucoseSettings.load(this);
        return dataStore;
    }

    public UserProfile getUserStore(){
        // Reloads from preferences whenever the field is null, as it is after logout.
        if(userStore == null)
            userStore = UserProfile.loadFromPrefs(this);
        return userStore;
    }

    public HashMap<String,PromptDialogActivity> getPromptDialogs(){
        return promptDialogs;
    }

    public boolean isReady(){
        return ready;
    }

    public BloodGlucoseManager getBleManager(){
        return bleManager;
    }

    public int getLanguageIndex() {
        // Only the language part of the default locale counts: zh_TW gives 0 and "zh", while en_US
        // or fr_FR give 1 and "en".
        boolean isChinese = Locale.getDefault().getLanguage().equals("zh");
        return isChinese ? 0 : 1;
    }
    public String getLanguageCode() {
        boolean isChinese = Locale.getDefault().getLanguage().equals("zh");
        return isChinese ? "zh" : "en";
    }

    public boolean isChinese() {
        return Locale.getDefault().getLanguage().equals("zh");
    }

    public void clearUserData(){
        UserProfile.clearPrefs(this);
    }

    /**
     * Clears the stored user, on disk and in memory; the caller then opens the welcome screen.
     */
    public void logout(){
        clearUserData();
        // Nulling the field after the preferences are cleared makes the next getUserStore read the
        // now empty preferences instead of the old profile.
        userStore = null;
    }

    /** Sends RequestParams requests to a full address (older screens). */
    public HttpHelper getHttpHelper(){
        return new HttpHelper(this);
    }

    public RequestParams getRequestParams(){
        return new RequestParams();
    }

    public void exitApp(){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. The home
        // intent brings the launcher forward before the process dies.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Kills this process, so code after exitApp in the caller does not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // debug false
        DebugConfig.enabled = false;

        if (prefs == null)
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefsEditor == null)
            prefsEditor = prefs.edit();

        // realm init
        Realm.init(this);
        // A schema change deletes the stored Realm data instead of migrating it.
        RealmConfiguration config = new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);
        // Opened on the main thread and handed out by getRealm; Realm instances are tied to the
        // thread that opened them.
        realm = Realm.getDefaultInstance();

        // Created in onCreate, so this Handler is bound to the main thread's looper;
        // checkBluetooth and AlertNotifier receive it.
        mainHandler = new Handler();
        DebugConfig.enabled = false;
        LogHelper.enabled = false;

        // Must come before uploadLifeTime, which dereferences getBleManager().
        checkBluetooth(mainHandler);
        uploadLifeTime();

        // start alert notifier
        AlertNotifier.startAlerts(this, mainHandler);
        // start real time upload service
        startService(new Intent(this, RealTimeUploadService.class));
        startService(new Intent(this, LogTextService.class));
    }

}
