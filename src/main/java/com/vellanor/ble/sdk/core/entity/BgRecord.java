package com.vellanor.ble.sdk.core.entity;

import java.io.Serializable;

/**
 * 血糖记录
 */
public final class BgRecord implements Serializable {
	/**
	 * id
	 */
	private int id;
	/**
	 * 血糖值属于哪个用户
	 */
	private int userId;
	/**
	 * 时间戳
	 */
	private long timestamp;

	/**
	 * 电流值
	 */
	private float current;

	/**
	 * reference to rawGlucose are stored as given, like current. None of the four readings is
	 * checked or derived from another here.
	 */
	private float reference;

	private float glucose;

	private float rawGlucose;
	/**
	 * 传感器ID
	 */
	private String sensorId;

	/**
	 * 设备名（launcher_id）
	 */
	private String launcherId;

	/**
	 * 时间（文本）
	 */
	private String time;

	/**
	 * 保留字段
	 */
	private String reserved;
	/**
	 * 上传至服务器的状态
	 */
	private int status;
	/**
	 * 数据的序列号
	 */
	private int serialNum;

	public int getUserId() {
		return userId;
	}

	public void setCurrent(float current) {
		this.current = current;
	}

	/**
	 * id can be set but has no getter, and this class has no toString of its own.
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

	public int getSerialNum() {
		return serialNum;
	}

	public void setReference(float reference) {
		this.reference = reference;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setLauncherId(String launcherId) {
		this.launcherId = launcherId;
	}

	public float getCurrent() {
		return current;
	}

	public void setGlucose(float glucose) {
		this.glucose = glucose;
	}

	/**
	 * GlobalState.setBgRecord compares this value: a new record replaces the held one only when
	 * its serial number is equal or higher.
	 */
	public void setSerialNum(int serialNum) {
		this.serialNum = serialNum;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public float getReference() {
		return reference;
	}

	public void setRawGlucose(float rawGlucose) {
		this.rawGlucose = rawGlucose;
	}

	/**
	 * Any int is accepted as the upload status, and no allowed values are checked here.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public float getGlucose() {
		return glucose;
	}

	public float getRawGlucose() {
		return rawGlucose;
	}

	public String getSensorId() {
		return sensorId;
	}

	public String getLauncherId() {
		return launcherId;
	}

	public String getTime() {
		return time;
	}

	public String getReserved() {
		return reserved;
	}

	public int getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
