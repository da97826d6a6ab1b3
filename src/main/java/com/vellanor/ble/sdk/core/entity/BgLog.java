/*
 * Plain serializable holder for one glucose log entry: owner, numeric type, sensor and app
 * identifiers, text content, text time, a reserved string, an int sync flag and a timestamp. No
 * field is checked or derived from another.
 */
package com.vellanor.ble.sdk.core.entity;

import java.io.Serializable;

/**
 * 血糖日志
 */
public final class BgLog implements Serializable {

	/**
	 * id
	 */
	private int id;
	/**
	 * 表示血糖日志属于哪个用户
	 */
	private int userId;
	/**
	 * 记录日志的类型，系统状态？用户操作？血糖?还是一些什么预警？
	 * 用多个int型表示
	 */
	private int type;
	/**
	 * 当前记录此日志的血糖监测仪的唯一标识符
	 */
	private String sensorId;
	/**
	 * 当前记录此条日志的app的唯一标识符
	 */
	private String launcherId;
	/**
	 * 记录日志的具体内容
	 */
	private String content;
	/**
	 *
	 * 数据同步时间
	 */
	private String time;

	/**
	 * 保留字段
	 */
	private String reserved;
	/**
	 * 是否同步到服务器
	 */
	private int isupdate;

	/**
	 * 时间戳
	 */
	private long timestamp;

	public int getUserId() {
		return userId;
	}

	/**
	 * id has no getter; toString is the only place it is read back.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Set apart from time, so nothing keeps the numeric timestamp and the text time in step.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public int getType() {
		return type;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setLauncherId(String launcherId) {
		this.launcherId = launcherId;
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getLauncherId() {
		return launcherId;
	}

	/**
	 * The sync flag is an int, and any value the caller passes is stored unchecked.
	 */
	public void setIsupdate(int isupdate) {
		this.isupdate = isupdate;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public String getTime() {
		return time;
	}

	public String getReserved() {
		return reserved;
	}

	public int getIsupdate() {
		return isupdate;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Lists all ten fields with strings in quotes, so an unset string prints as 'null'.
	 */
	@Override
	public String toString() {
		return "BGLog{" +
				"id=" + id +
				", userId=" + userId +
				", type=" + type +
				", sensorId='" + sensorId + '\'' +
				", launcherId='" + launcherId + '\'' +
				", content='" + content + '\'' +
				", time='" + time + '\'' +
				", reserved='" + reserved + '\'' +
				", isupdate=" + isupdate +
				", timestamp=" + timestamp +
				'}';
	}
}
