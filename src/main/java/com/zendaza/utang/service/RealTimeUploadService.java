/*
 * Uploads locally stored sensor data to the server in the background. A thread loops once a minute
 * and queues three jobs on a single-thread executor: pending glucose records, finger-stick
 * reference values and glucose target limits. Each job sends an HTTP request; the success callback
 * queues the database update back onto the same executor, so database writes and follow-up uploads
 * never run in parallel. Records and references re-run themselves after success, sending one
 * sensor's batch at a time until nothing is left. A local broadcast with int extra "witch" pauses
 * uploads with 0, by setting uploadPaused and shutting the executor down, and resumes with 1 by
 * creating a new executor.
 */
package com.zendaza.utang.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.vellanor.ble.sdk.core.entity.BgReference;
import com.d.a.a.a.sensordb.AssistantRecordHelper;
import com.d.a.a.a.sensordb.LogRecordHelper;
import com.d.a.a.a.sensordb.ReferenceRecordHelper;
import com.d.a.a.a.sensordb.SensorRecordHelper;
import com.telvitia.state.LogHelper;
import com.lorrorix.framework.util.HttpRequest;
import com.zendaza.utang.AppContext;
import com.zendaza.utang.util.ApiRequestFactory;
import com.zendaza.utang.util.GlucoseRecordSync;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时上传的service。
 * 在无限循环中按固定间隔把未同步的记录、手指血和目标上传。
 */
public class RealTimeUploadService extends Service {
    private static int defaultLimit = 100;
    private Handler handler;
    private UploadThread uploadThread;
    private AppContext appContext;
    private ExecutorService executor;
    private boolean uploadPaused;   // 用以标记当前是否暂停了上传,true 暂停.通过广播接收器接收提醒改变此值

    public RealTimeUploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uploadThread = new UploadThread();
        handler = new Handler();
        appContext = (AppContext) getApplication();
        executor = Executors.newSingleThreadExecutor();
        // The receiver must exist before the upload thread starts, because the loop synchronizes
        // on it; onStartCommand, which starts the thread, always runs after onCreate.
        controlReceiver = new ControlReceiver();

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app with
        // action "RealTimeUploadService" reach it.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(controlReceiver,new IntentFilter("RealTimeUploadService"));


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The interrupt ends the upload loop through the InterruptedException of its sleep.
        uploadThread.interrupt();
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(controlReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A Thread can be started only once, so later start commands find it past NEW and leave it
        // running.
        if (uploadThread.getState() == Thread.State.NEW) {
            uploadThread.start();
        }
        // After being killed, the service is re-created with its last intent, which restarts the
        // loop.
        return Service.START_REDELIVER_INTENT;
    }

    private ControlReceiver controlReceiver;
    /**
     * 用以控制是否暂停上传
     */
    class ControlReceiver extends BroadcastReceiver{
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            // A missing extra reads as -1 and is ignored; values other than 0 and 1 also change
            // nothing.
            if (intent.getIntExtra("witch",-1) != -1){
                switch (intent.getIntExtra("witch",-1)){
                    case 0:
                        uploadPaused = true;

                        LogHelper.debug("RealTimeUploadService",
                                "自动上传线程关闭");

                        // shutdownNow drops the queued jobs, whose count is logged, and interrupts
                        // the running one; callbacks of requests still in flight see isShutdown
                        // and skip their follow-up.
                        if (! executor.isShutdown()){
                            LogHelper.debug("RealTimeUploadService",
                                    "自动上传线程池中断,数量："+executor.shutdownNow().size());

                        }
                        break;

                    case 1:
                        uploadPaused = false;

                        LogHelper.debug("RealTimeUploadService",
                                "自动上传线程池开启");

                        // The loop and every callback read the executor field each time, so they
                        // all switch to this new one.
                        if (executor.isShutdown()){
                            executor = Executors.newSingleThreadExecutor();
                        }

                        break;
                }
            }

        }
    }

    /**
     * 无限循环的上传线程内容
     */
    class UploadThread extends Thread {
        /**
         * Sends each target set not yet synced as its own request for its sensor; unlike records
         * and references it does not re-run, and unsent or failed sets wait for the next minute.
         */
        private void uploadTargets() throws JSONException {
            List<AppropriateLimits> list = SensorRecordHelper.findNotUpdated(appContext);
            if (list == null) {
                return;
            }
            if (list.isEmpty()) {
                return;
            }

            for (final AppropriateLimits bgTarget : list) {
                JSONObject json = new JSONObject();
                json.put("high", bgTarget.getHyperglycemia());
                json.put("low", bgTarget.getHypoglycemia());
                json.put("severeLow", bgTarget.getSevereHypoglycemia());
                json.put("afterEaten", bgTarget.getPostprandial2Hour());

                // 数据上传服务对象
                ApiRequestFactory.createBaseRequest(appContext)
                        .path("action/jsontwo/patient.jsp")
                        .asForm()
                        .param("action", "setPatientBgTargetBySensorId")
                        .param("sensorId", bgTarget.getSensorId())
                        .param("bgTarget", json.toString())
                        .execute(new HttpRequest.HttpCallback() {
                            @Override
                            public void onFailure(HttpRequest.ApiResult result) {
                            }

                            @Override
                            public void onSuccess(HttpRequest.ApiResult result) {
                                // The database work is moved to the executor so it runs in line
                                // with the other upload jobs.
                                final JSONObject json = result.getJson(false);

                                if (!executor.isShutdown()){
                                    executor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                markTargetSynced(json, bgTarget);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                }
                            }
                        });
            }
        }

        // 将blood target表内没有同步到网络的记录改为已同步状态
        private void markTargetSynced(JSONObject json, AppropriateLimits bgTarget){
            // A missing or false "type" means the server did not accept it, and the set stays
            // unsynced for the next cycle.
            if (!json.optBoolean("type")) {
                return;
            }

            // 确定本地数据与同步记录相同时,将此数据的上传标记变成 1
            final AppropriateLimits limits = SensorRecordHelper.findBySensorId(appContext, bgTarget.getSensorId());
            // Marks the set only if the stored row still equals what was sent; a row changed
            // during the request stays unsynced and goes out again next minute.
            if (bgTarget.equals(limits)) {
                bgTarget.setIsUpdate(1);
                SensorRecordHelper.saveSensorRecord(appContext, bgTarget);
            }
        }

        /**
         * Runs on the executor after a records request succeeds. A null response or false "type"
         * leaves the records pending for the next minute. Otherwise it marks them synced and calls
         * uploadRecords again for the next sensor, which stops when nothing is pending or uploads
         * are paused.
         */
        private void onRecordsUploaded(JSONObject json, List<BgRecord> records) throws JSONException {
            if (json == null) {
                return;
            }
            if (!json.optBoolean("type")) {
                return;
            }

            // 本次网络请求成功,将没同步的标志位改变为已经同步
            AssistantRecordHelper.markRecordsUpdated(appContext, records, 1);
            uploadRecords();
        }


        // 上传没有同步的记录,网络请求成功，则将标志位改成1
        private void uploadRecords() throws JSONException {
            // Also stops the chain started by onRecordsUploaded once a pause has arrived.
            if (uploadPaused){
                return;
            }

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RealTimeUploadService.this);
            String sensorId;
            String launcherId;
            long startTimeStamp;
            final List<BgRecord> records;

            // 取第一条没有同步的记录所属的传感器
            List<BgRecord> notUpdatedRecords = AssistantRecordHelper.findNotUpdatedRecords(appContext);
            if (notUpdatedRecords == null) {
                return;
            }
            if (notUpdatedRecords.size() == 0) {
                return;
            }
            // Only the sensor of the first pending record is sent in this call; other sensors
            // follow through the chain or in a later cycle.
            sensorId = notUpdatedRecords.get(0).getSensorId();
            launcherId = notUpdatedRecords.get(0).getLauncherId();

            // Milliseconds are cut to whole seconds: 1,700,000,123,456 ms becomes 1,700,000,123 s,
            // dropping the 456 ms.
            startTimeStamp = LogRecordHelper.getLatestType6Time(appContext, sensorId) / 1000L;

            // 找到仍未上传的数据
            records = AssistantRecordHelper.findPendingBySensorId(appContext, sensorId);
            if (records == null) {
                return;
            }
            if (records.size() == 0) {
                return;
            }
            // 本次记录的传感器的参考值，按记录序号归类
            List<BgReference> references = ReferenceRecordHelper.findBySensorIdOrdered(appContext, sensorId);
            Map<Integer, BgReference> map = new HashMap<>();
            for (BgReference ref : references) {
                // 每次记录间隔取 180秒
                int recordNum = (int) (((ref.getTimestamp() - startTimeStamp * 1000L) / 3L / 60L / 1000L));
                map.put(recordNum, ref);
            }

            // 发起上传请求
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < records.size(); i++) {
                JSONObject obj = new JSONObject();
                BgRecord record = records.get(i);
                obj.put("record_num", record.getSerialNum());
                obj.put("eletricity", record.getCurrent());
                if (map.get(record.getSerialNum()) != null) {
                    // 手指血的结果是int类型,保留一位小数
                    obj.put("reference", map.get(record.getSerialNum()).getReference() / 10d);
                }

                obj.put("bloodglucose", record.getGlucose());
                obj.put("bg_original", record.getRawGlucose());
                obj.put("update", true);
                jsonArray.put(obj);
            }

            // One request carries every pending record of this sensor, together with the
            // references matched to them.
            ApiRequestFactory.createBaseRequest(appContext)
                    .asForm()
                    .path("action/json/bloodglucose.jsp")
                    .param("action", "SetXTSensorDataTwo")
                    .param("userid", appContext.getUserStore().getUid())
                    .param("sensordata", jsonArray.toString())
                    .param("sensor_id", sensorId)
                    .param("launcher_id", launcherId)
                    .param("devid", "0")
                    .param("start_time", startTimeStamp)
                    .execute(new HttpRequest.HttpCallback() {

                        @Override
                        public void onFailure(HttpRequest.ApiResult result) {

                        }

                        @Override
                        public void onSuccess(final HttpRequest.ApiResult result) {
                            // If the executor was shut down by a pause, the response is dropped
                            // and the records stay pending.
                            if (!executor.isShutdown()){
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // 使回调在同一个线程队列中执行
                                            if (uploadPaused){
                                                return;
                                            }
                                            // Pause is checked again above, because it may have
                                            // arrived while the request was in flight and a resume
                                            // may have replaced the executor since.
                                            JSONObject json = result.getJson(false);
                                            onRecordsUploaded(json, records);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }


                        }
                    });
        }


        /**
         * Takes the sensor of the first unsynced reference and sends all references of that sensor
         * through GlucoseRecordSync. On success every reference of that sensor is marked synced on
         * the executor, and the method runs again for the next sensor. On failure nothing changes
         * and the next minute retries.
         */
        private void uploadReferences() throws JSONException {
            List<BgReference> notUpdatedReferences = ReferenceRecordHelper.findNotUpdatedReferences(appContext);

            if (notUpdatedReferences == null) {
                return;
            }
            if (notUpdatedReferences.isEmpty()) {
                return;
            }

            // 扫描到需要上传的记录后,将此传感器的记录全部上传
            final BgReference first = notUpdatedReferences.get(0);
            List<BgReference> references = ReferenceRecordHelper.findBySensorIdOrdered(appContext, first.getSensorId());
            if (references == null) return;


            // 成功了更改数据库里面的标志位
            GlucoseRecordSync.uploadSensorRecords(appContext, first.getSensorId(), references, new HttpRequest.HttpCallback() {
                @Override
                public void onFailure(HttpRequest.ApiResult result) {

                }

                @Override
                public void onSuccess(HttpRequest.ApiResult result) {
                    if (executor.isShutdown()) {
                        return;
                    }
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            ReferenceRecordHelper.updateIsUpdate(appContext, first.getSensorId(), 1);
                            try {
                                uploadReferences();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }

        public UploadThread() {
        }

        @Override
        public void run() {
            super.run();

            // 在这里做上传线程的死循环.循环间隔是1分钟。
            while (true) {
                // While paused, the executor is shut down and this cycle queues nothing. The check
                // and the queuing hold the receiver's lock, so a pause cannot shut the executor down
                // between them.
                synchronized (controlReceiver) {
                    if (!executor.isShutdown()) {
                        // 上传记录
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    uploadRecords();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        executor.execute(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                        // 上传手指血
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    uploadReferences();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });


                        // 上传目标
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    uploadTargets();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }

                // 1分钟 间隔
                try {
                    // The minute is counted from the end of queuing, not from the end of the
                    // uploads.
                    Thread.sleep(1000 * 60);

                } catch (InterruptedException e) {
                    // An interrupt that arrives outside the sleep sets the thread's flag, so the
                    // next sleep throws at once and the loop still ends.
                    e.printStackTrace();
                    // 服务销毁时中断线程，结束循环
                    return;
                }

            }
        }


    }


}
