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
	 * 血糖值
	 */
	private float readingOne;

	/**
	 * readingTwo to readingFour are stored as given, like readingOne. None of the four readings is
	 * checked or derived from another here.
	 */
	private float readingTwo;

	private float readingThree;

	private float readingFour;
	/**
	 * 标签
	 */
	private String recordTag;

	/**
	 * 备注
	 */
	private String recordNote;

	/**
	 * 来源
	 */
	private String recordSource;

	/**
	 * 更多
	 */
	private String recordExtra;
	/**
	 * 上传至服务器的状态
	 */
	private int status;
	/**
	 * 记录的类型
	 */
	private int type;

	public int getUserId() {
		return userId;
	}

	public void setReadingOne(float readingOne) {
		this.readingOne = readingOne;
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

	public void setRecordTag(String recordTag) {
		this.recordTag = recordTag;
	}

	public int getType() {
		return type;
	}

	public void setReadingTwo(float readingTwo) {
		this.readingTwo = readingTwo;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setRecordNote(String recordNote) {
		this.recordNote = recordNote;
	}

	public float getReadingOne() {
		return readingOne;
	}

	public void setReadingThree(float readingThree) {
		this.readingThree = readingThree;
	}

	/**
	 * GlobalState.setBgRecord compares this value: a new record replaces the held one only when
	 * its type is equal or higher.
	 */
	public void setType(int type) {
		this.type = type;
	}

	public void setRecordSource(String recordSource) {
		this.recordSource = recordSource;
	}

	public float getReadingTwo() {
		return readingTwo;
	}

	public void setReadingFour(float readingFour) {
		this.readingFour = readingFour;
	}

	/**
	 * Any int is accepted as the upload status, and no allowed values are checked here.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public void setRecordExtra(String recordExtra) {
		this.recordExtra = recordExtra;
	}

	public float getReadingThree() {
		return readingThree;
	}

	public float getReadingFour() {
		return readingFour;
	}

	public String getRecordTag() {
		return recordTag;
	}

	public String getRecordNote() {
		return recordNote;
	}

	public String getRecordSource() {
		return recordSource;
	}

	public String getRecordExtra() {
		return recordExtra;
	}

	public int getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
