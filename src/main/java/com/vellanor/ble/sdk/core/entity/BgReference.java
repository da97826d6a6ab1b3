/*
 * Holds one reference value for a sensor, with its owner, millisecond timestamp, int sync flag and
 * serial number. Values are stored as given. Only toString derives anything, rendering the
 * timestamp through the shared DateFormats.dateTimeFormat.
 */
package com.vellanor.ble.sdk.core.entity;

import com.telrezo.ble.data.storage.DateFormats;

import java.io.Serializable;
import java.util.Date;

/**
 * 血糖监测仪的参比值
 */
public class BgReference implements Serializable {

    /**
     * id
     */
    private int id;
    /**
     * 此参比值属于哪个用户
     */
    private int userId;
    /**
     * 血糖监测仪的唯一标识符
     */
    private String sensorId;
    /**
     * 血糖监测仪的参比值
     */
    private int reference;

    /**
     * 时间戳 精确到毫秒
     */
    private long timestamp;

    /**
     * 是否已经同步至服务器
     */
    private int isUpdate;

    /**
     * 数据的序列号
     */
    private int serialNum;

    public int getSerialNum() {
        return serialNum;
    }

    /**
     * Stored unchecked; no ordering between serial numbers is enforced here.
     */
    public void setSerialNum(int serialNum) {
        this.serialNum = serialNum;
    }

    /**
     * Read as milliseconds, since toString passes it straight to new Date.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setReference(int reference) {
        this.reference = reference;
    }

    public int getReference() {
        return reference;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Prints the timestamp twice, raw and formatted. A timestamp left at 0 is formatted as the
     * epoch start in that format's time zone.
     */
    @Override
    public String toString() {
        return "BGReference{" +
                "id=" + id +
                ", userID=" + userId +
                ", sensorID='" + sensorId + '\'' +
                ", reference=" + reference +
                ", timestamp=" + timestamp +
                ", time=" + DateFormats.dateTimeFormat.format(new Date(timestamp)) +
                ", isUpdate=" + isUpdate +
                ", serialNum=" + serialNum +
                '}';
    }
}
