/*
 * Reads and writes rows of the user_record table as UserRecord objects through one DatabaseHelper
 * built from the constructor's Context. Each method gets a database from that helper, makes one
 * SQLite call and closes the database in a finally block, so calls need no set order and share
 * only the helper. query maps each row onto a new UserRecord, and insert and update copy the same
 * eight fields back, leaving _id out. Exceptions are printed and become a null or partial list or
 * a false result.
 */
package com.telvitia.android.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.d.a.a.a.sensordb.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class UserRecordDao {
	public UserRecordDao(Context context) {
		databaseHelper = new DatabaseHelper(context);
	}

	/**
	 * @param selection
	 *            执行查询的where条件
	 * @param selectionArgs
	 *            where条件中所用到的参数
	 * @param orderBy
	 *            排序
	 * @param limit
	 *            返回结果数量 伪分页
	 * @param groupBy
	 *            分组
	 */
	public List<UserRecord> query(String selection, String[] selectionArgs,
			String orderBy, String limit, String groupBy) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		List<UserRecord> list = null;
		try {
			db = databaseHelper.getWritableDatabase();
			// Passing true makes the query DISTINCT, null columns selects every column, and null
			// is given for HAVING. A limit of "10" caps the result at ten rows.
			cursor = db.query(true, "user_record", null, selection,
					selectionArgs, groupBy, null, orderBy, limit);
			// The list is only created once a cursor exists, so a null return means no cursor was
			// obtained, while an empty table yields an empty list.
			if (cursor != null) {
				list = new ArrayList<>();
				while (cursor.moveToNext()) {
					UserRecord userRecord = new UserRecord();
					userRecord.setRecordId(cursor.getInt(cursor
							.getColumnIndex("_id")));
					userRecord.setUserId(cursor.getInt(cursor
							.getColumnIndex("user_id")));
					userRecord.setType(cursor.getInt(cursor
							.getColumnIndex("type")));
					userRecord.setBehavior(cursor.getString(cursor
							.getColumnIndex("behavior")));
					userRecord.setTime(cursor.getString(cursor
							.getColumnIndex("time")));
					userRecord.setIsUpdate(cursor.getInt(cursor
							.getColumnIndex("isupdate")));
					userRecord.setTimestamp(cursor.getLong(cursor
							.getColumnIndex("timestamp")));
					userRecord.setUniquenessId(cursor.getString(cursor
							.getColumnIndex("uniqueness_id")));
					userRecord.setSensorId(cursor.getString(cursor
							.getColumnIndex("sensor_id")));
					list.add(userRecord);
				}
			}
		} catch (Exception e) {
			// A failure after the list is created leaves it holding the rows already read, and
			// that partial list is returned.
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * @param bGRecordEntity
	 *            要插入的用户记录
	 * @return 是否插入成功
	 */
	public boolean insert(UserRecord bGRecordEntity) {
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			db = databaseHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("user_id", bGRecordEntity.getUserId());
			contentValues.put("type", bGRecordEntity.getType());
			contentValues.put("behavior", bGRecordEntity.getBehavior());
			contentValues.put("time", bGRecordEntity.getTime());
			contentValues
					.put("isupdate", bGRecordEntity.getIsUpdate());
			contentValues.put("timestamp",
					bGRecordEntity.getTimestamp());
			contentValues.put("uniqueness_id",
					bGRecordEntity.getUniquenessId());
			contentValues.put("sensor_id",
					bGRecordEntity.getSensorId());
			// SQLiteDatabase.insert returns the new row id, or -1 on error, so only a positive id
			// counts as success.
			if (db.insert("user_record", null, contentValues) > 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return isSuccess;
	}

	/**
	 * @param bGRecordEntity
	 *            用于更新的用户记录
	 * @param whereClause
	 *            WHERE table's column = ?
	 * @param whereArgs
	 *            "awd"
	 * @return 是否更新成功
	 */
	public boolean update(UserRecord bGRecordEntity, String whereClause,
			String[] whereArgs) {
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			db = databaseHelper.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("user_id", bGRecordEntity.getUserId());
			contentValues.put("type", bGRecordEntity.getType());
			contentValues.put("behavior", bGRecordEntity.getBehavior());
			contentValues.put("time", bGRecordEntity.getTime());
			contentValues
					.put("isupdate", bGRecordEntity.getIsUpdate());
			contentValues.put("timestamp",
					bGRecordEntity.getTimestamp());
			contentValues.put("uniqueness_id",
					bGRecordEntity.getUniquenessId());
			contentValues.put("sensor_id",
					bGRecordEntity.getSensorId());
			// update returns the number of rows changed, so zero matches gives false. A null
			// whereClause writes the eight values into every row, and "_id = ?" with whereArgs
			// {"5"} changes only rows whose _id is 5.
			if (db.update("user_record", contentValues, whereClause, whereArgs) > 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return isSuccess;
	}

	/**
	 * @param whereClause
	 *            自己写的表达式 比如：where_col = ?
	 * @param whereArgs
	 *            表达式中变量值的数组 比如：where_col = "awd"的时候 whereArgs就是"awd"
	 * @return 是否删除成功
	 */
	public boolean delete(String whereClause, String[] whereArgs) {
		boolean isSuccess = false;
		SQLiteDatabase db = null;
		try {
			db = databaseHelper.getReadableDatabase();
			// delete returns the number of removed rows, so false means nothing matched or the
			// call failed. A null whereClause removes every row.
			if (db.delete("user_record", whereClause, whereArgs) > 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return isSuccess;
	}

	/**
	 * Created once in the constructor; each method obtains its own database from it and closes it.
	 */
	private DatabaseHelper databaseHelper;
}
