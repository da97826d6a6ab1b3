/*
 * Holds one set of four glucose thresholds, with the sensor id, timestamp and sync flag stored
 * alongside them. createDefault supplies a fixed starting set. equals and hashCode look only at
 * the four thresholds, so objects from different sensors or times compare equal when their
 * thresholds match.
 */
package com.vellanor.ble.sdk.core.entity;

import java.io.Serializable;

/**
 * 显示用户适应控制范围的实体类
 */
public class AppropriateLimits implements Serializable {

    /**
     * id
     */
    private int id;
    /**
     * 血糖仪唯一编号
     */
    private String sensorId;
    /**
     * 高于此值为高血糖
     */
    private int hyperglycemia;
    /**
     * 低于此值为低血糖
     */
    private int hypoglycemia;

    /**
     * 严重低血糖（危险）
     */
    private int severeHypoglycemia;

    /**
     * 餐后两小时
     */
    private int postprandial2Hour;

    /**
     * 时间戳
     */
    private long timestamp;

    /**
     * 是否同步到服务器
     */
    private int isUpdate;

    /**
     * Only the four thresholds are set (high 111, two-hour postprandial 78, low 39, severe low
     * 25). id, timestamp and isUpdate stay 0 and sensorId stays null.
     */
    public static AppropriateLimits createDefault(){
        AppropriateLimits userControl = new AppropriateLimits();
        userControl.setHyperglycemia(111);
        userControl.setPostprandial2Hour(78);
        userControl.setHypoglycemia(39);
        userControl.setSevereHypoglycemia(25);
        return userControl;
    }

    public String getSensorId() {
        return sensorId;
    }

    /**
     * id has no getter; it is read back only by toString.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    public int getHyperglycemia() {
        return hyperglycemia;
    }

    public void setHyperglycemia(int hyperglycemia) {
        this.hyperglycemia = hyperglycemia;
    }

    public int getHypoglycemia() {
        return hypoglycemia;
    }

    public void setHypoglycemia(int hypoglycemia) {
        this.hypoglycemia = hypoglycemia;
    }

    public int getSevereHypoglycemia() {
        return severeHypoglycemia;
    }

    public void setSevereHypoglycemia(int severeHypoglycemia) {
        this.severeHypoglycemia = severeHypoglycemia;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setIsUpdate(int isUpdate) {
        this.isUpdate = isUpdate;
    }

    public int getIsUpdate() {
        return isUpdate;
    }

    public void setPostprandial2Hour(int postprandial2Hour) {
        this.postprandial2Hour = postprandial2Hour;
    }

    public int getPostprandial2Hour() {
        return postprandial2Hour;
    }
    /**
     * Equality rests only on the four threshold getters, and id, sensorId, timestamp and isUpdate
     * are ignored. So createDefault() equals any stored set holding 111, 39, 25 and 78.
     */
    @Override
    public boolean equals(Object o) {
        //noinspection ConstantConditions
        super.equals(o);
        // instanceof is false for null as well as for other types, so equals(null) returns false
        // without a separate check.
        if(!(o instanceof AppropriateLimits)){
            return false;
        }
        AppropriateLimits that = (AppropriateLimits) o;
        if (getHypoglycemia() != that.getHypoglycemia()) return false;
        if (getSevereHypoglycemia() != that.getSevereHypoglycemia()) return false;
        if (getPostprandial2Hour() != that.getPostprandial2Hour()) return false;
        return getHyperglycemia() == that.getHyperglycemia();
    }

    @Override
    public int hashCode() {
        // the same four thresholds as equals
        return java.util.Objects.hash(hyperglycemia, hypoglycemia, severeHypoglycemia, postprandial2Hour);
    }

    /**
     * Prints all eight fields, including id and isUpdate, which equals ignores.
     */
    @Override
    public String toString() {
        return "BGAppropriateLimits{" +
                "id=" + id +
                ", sensorID='" + sensorId + '\'' +
                ", hyperglycemia=" + hyperglycemia +
                ", hypoglycemia=" + hypoglycemia +
                ", severeHypoglycemia=" + severeHypoglycemia +
                ", postprandial2Hour=" + postprandial2Hour +
                ", timestamp=" + timestamp +
                ", isUpdata=" + isUpdate +
                '}';
    }
}
