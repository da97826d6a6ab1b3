package com.vellanor.ble.sdk.core.entity;

import java.io.Serializable;

/**
 * Serializable data holder for one user record: record id, user id, type, behavior text, time
 * string, numeric timestamp, update flag, sensor id and uniqueness id, each set and read through
 * plain accessors.
 */
public final class UserRecord implements Serializable {
    /**
     * timestamp and time are set separately; nothing in this class keeps the number and the string
     * consistent.
     */
    private long timestamp;
    private String time;
    private String behavior;
    private int recordId;
    private int type;
    private int userId;
    private int isUpdate;
    private String sensorId;
    private String uniquenessId;

    /**
     * Leaves numeric fields at zero and strings null until the setters fill them.
     */
    public UserRecord() {
    }

    public int getUserId() {
        return this.userId;
    }


    /**
     * recordId has no getter, so its value can only be read through toString, where it is labeled
     * id.
     */
    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }


    public int getType() {
        return this.type;
    }


    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTime(String time) {
        this.time = time;
    }


    public String getBehavior() {
        return this.behavior;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUniquenessId(String uniquenessId) {
        this.uniquenessId = uniquenessId;
    }

    public String getTime() {
        return this.time;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }


    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public int getIsUpdate() {
        return this.isUpdate;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getUniquenessId() {
        return this.uniquenessId;
    }

    public String getSensorId() {
        return this.sensorId;
    }

    /**
     * Prints every field, labeling recordId as id and isUpdate as isupdate; string fields are
     * quoted, so an unset one appears as 'null'.
     */
    @Override
    public String toString() {
        return "UserRecord{" +
                "id=" + this.recordId +
                ", userId=" + this.userId +
                ", type=" + this.type +
                ", behavior='" + this.behavior + '\'' +
                ", time='" + this.time + '\'' +
                ", isupdate=" + this.isUpdate +
                ", timestamp=" + this.timestamp +
                ", uniquenessID='" + this.uniquenessId + '\'' +
                ", sensorId='" + this.sensorId + '\'' +
                '}';
    }
}
