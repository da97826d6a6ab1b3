/*
 * Describes one paired sensor: its identifiers, Bluetooth address and name, first-pairing and
 * last-connection times, reference count, wearer flag, note and state. Values are stored as given.
 * The one exception is resolveTimestamp, which replaces an initTimeStamp below a fixed cutoff with
 * a time looked up by LogRecordHelper. toString leaves out note and state.
 */
package com.vellanor.ble.sdk.core.entity;

import android.content.Context;

import com.d.a.a.a.sensordb.LogRecordHelper;

import java.io.Serializable;

/**
 * 血糖监测仪的实体类
 */
public class SensorInfo implements Serializable {

    /**
     * id
     */
    private int id;
    private String uid;
    /**
     * 此血糖仪的序列号
     */
    private String sensorId;
    /**
     * 血糖仪的唯一标识符
     */
    private String launcherId;
    /**
     * 血糖仪的蓝牙连接地址,可以用于自动连接
     */
    private String deviceAddress;
    /**
     * 手机连接的血糖仪的名称
     */
    private String deviceName;
    /**
     * 初始化显示第一次配对成功的时间
     */
    private long initTimeStamp;
    /**
     * 上次连接成功的时间
     */
    private long lastTime;
    /**
     * 记录血糖仪配对成功后血糖仪和手机两者产生的关联的血糖值个数
     */
    private int referenceNumber;
    /**
     * 该血糖仪是否有属于它的信息穿戴者
     */
    private int isHasInformationWearer;

    private String note;

    /**
     *
     * 当前 血糖仪的状态
     */
    private int state;

    public int getState() {
        return state;
    }

    /**
     * 初始化时间早于 1262278861000L 时视为无效，改从日志记录中获取
     */
    public long resolveTimestamp(Context context) {
        // Any initTimeStamp below the cutoff, including 0 when it was never set, triggers
        // LogRecordHelper.getLatestType6Time with the context and the current sensorId. A value at
        // or above the cutoff is returned unchanged. The stored field is never updated.
        return this.initTimeStamp < 1262278861000L ? LogRecordHelper.getLatestType6Time(context, this.sensorId) : this.initTimeStamp;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Any value is kept as passed; a value below the cutoff is bypassed only when resolveTimestamp
     * is called.
     */
    public void setInitTimeStamp(long initTimeStamp) {
        this.initTimeStamp = initTimeStamp;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    /**
     * Stored as given; nothing here counts references.
     */
    public void setReferenceNumber(int referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getReferenceNumber() {
        return referenceNumber;
    }

    /**
     * id has no getter; toString is its only reader.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The setter and getter drop the field's "is" prefix, and the flag is an int, not a boolean.
     */
    public void setHasInformationWearer(int isHasInformationWearer) {
        this.isHasInformationWearer = isHasInformationWearer;
    }

    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getLauncherId() {
        return launcherId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public long getInitTimeStamp() {
        return initTimeStamp;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getHasInformationWearer() {
        return isHasInformationWearer;
    }

    /**
     * Fields are printed raw, so timestamps appear as numbers and unset strings as null.
     */
    @Override
    public String toString() {
        return "BGSensorInfo{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", sensorId='" + sensorId + '\'' +
                ", launcherId='" + launcherId + '\'' +
                ", deviceAddress='" + deviceAddress + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", initTimeStamp=" + initTimeStamp +
                ", lastTime=" + lastTime +
                ", referenceNumber=" + referenceNumber +
                ", isHasInformationWearer=" + isHasInformationWearer +
                '}';
    }
}
