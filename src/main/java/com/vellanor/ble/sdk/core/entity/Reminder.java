/*
 * Holds one reminder event for a sensor: owner, type, timestamp, title, content and a boolean sync
 * flag, all stored as given. Only toString derives anything, formatting the timestamp through
 * DateFormats.dateTimeFormat.
 */
package com.vellanor.ble.sdk.core.entity;

import com.telrezo.ble.data.storage.DateFormats;

import java.io.Serializable;
import java.util.Date;

public class Reminder implements Serializable {
	/**
	 * id
	 */
	private int id;
	/**
	 * 此事件属于哪个用户
	 */
	private String userId;
	/**
	 * 产生此事件的血糖仪的唯一编号
	 */
	private String sensorId;
	/**
	 * 用以区分事件的种类
	 */
	private int type;
	/**
	 * 事件的时间戳
	 */
	private long timeStamp;
	/**
	 * 事件的标题
	 */
	private String title;
	/**
	 * 事件的具体内容
	 */
	private String content;

	/**
	 * 是否已经同步到服务器
	 */
	private boolean isUpdate;

	public String getSensorId() {
		return sensorId;
	}

	/**
	 * id has no getter; only toString reads it.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	/**
	 * The sync flag is a boolean here, read back through isUpdate().
	 */
	public void setIsUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The owner id is held as a String, not an int.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		// Prints the timestamp both raw and formatted, and wraps the int type in quotes like a
		// string.
		return "Remind{" +
				"id=" + id +
				", userID='" + userId + '\'' +
				", sensorID='" + sensorId + '\'' +
				", type='" + type + '\'' +
				", time_stamp=" + timeStamp +
				", time=" + DateFormats.dateTimeFormat.format(new Date(timeStamp)) +
				", title='" + title + '\'' +
				", content='" + content + '\'' +
				", isUpdate=" + isUpdate +
				'}';
	}
}
