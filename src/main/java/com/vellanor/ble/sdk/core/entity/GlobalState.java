package com.vellanor.ble.sdk.core.entity;

import android.content.Context;

import com.jalmenex.monitor.app.core.calc.AlarmEvaluator;

import java.io.Serializable;

/**
 * 蓝牙全局状态
 */
public final class GlobalState implements Serializable {

    /**
     * 当前的血糖记录
     */
    public BgRecord bgRecord;
    /**
     * 血糖参数分析助手
     */
    public AlarmEvaluator alarmEvaluator;

    /**
     * 参比值
     */
    public float reference = 0.0f;
    /**
     * 参比值个数
     */
    public int referenceNumber = 0;

    /**
     * 还未显示给用户的新血糖值个数
     */
    public int newNum = 0;
    /**
     * 当前连接设备的蓝牙设备地址
     */
    public String address = "";
    /**
     * 表示当前是否连接上设备
     */
    public boolean isConnect = false;
    /**
     * 当前是否已与血糖仪配对
     */
    public boolean isPaired = false;
    /**
     * 记录蓝牙和血糖监测仪的交互状态
     */
    public int deviceWorkingState = -1;
    public boolean isSyncing = false;
    /**
     * 记录上一次和蓝牙服务交互的消息id
     */
    public int bleWorkingState = -1;
    /**
     * 对血糖数据进行完整性校验的次数
     */
    public int checkIntegrityCount = 0;
    /**
     * 已监测的时长（毫秒）
     */
    public long elapsedTime = 0;
    /**
     * 上次进行完整性校验的时间
     */
    public long lastCheckTime = 0;
    /**
     * 血糖数据同步的重试次数
     */
    public int retryCount = 0;
    private Context context;

    /**
     * The context is kept only to build the AlarmEvaluator on first use.
     */
    public GlobalState(Context c) {
        context = c;
    }

    /**
     * Built on the first call and reused after that. Reading the public field directly can still
     * give null before this has been called.
     */
    public AlarmEvaluator getAlarmEvaluator() {
        if (alarmEvaluator == null) {
            alarmEvaluator = new AlarmEvaluator(context);
        }
        return alarmEvaluator;
    }

    public void setBgRecord(BgRecord v) {
        // Keeps the held record unless the new one has a lower serial number, and an equal one
        // replaces it. Once a record is held, v must be non-null, because its number is read.
        if (bgRecord == null || bgRecord.getSerialNum()<= v.getSerialNum()){
            this.bgRecord = v;
        }
    }

    @Override
    public String toString() {
        return "BleGlobalState{" +
                "bgRecordAssistant=" + bgRecord +
                ", reference=" + reference +
                ", referenceNam=" + referenceNumber +
                ", newNum=" + newNum +
                ", address='" + address + '\'' +
                ", isConnect=" + isConnect +
                ", deviceWorkingState=" + deviceWorkingState +
                ", bleWorkingState=" + bleWorkingState +
                ", checkIntegrityCount=" + checkIntegrityCount +
                '}';
    }
}
