/*
 * Stores Reminder objects in the remind table and reads them back per sensor. Every call opens and
 * closes a fresh database handle through a new DatabaseHelper.
 */
package com.d.a.a.a.sensordb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.Reminder;

import java.util.ArrayList;
import java.util.List;

public class RemindDbUtils {
	/**
	 * Returns true only when insert yields a positive row id. SQLiteDatabase.insert returns -1 on
	 * failure, and any thrown exception is printed and also leads to false.
	 */
	public static boolean saveRemind(Context context,Reminder remind){
		DatabaseHelper m_DatabaseHelper =new DatabaseHelper(context);
		SQLiteDatabase db=m_DatabaseHelper.getWritableDatabase();
		boolean result=false;
		try {
			ContentValues values = new ContentValues();
			values.put("user_id",remind.getUserId() );
			values.put("sensor_id",remind.getSensorId() );
			values.put("type",remind.getType() );
			values.put("time_stamp",remind.getTimeStamp() );
			values.put("content", remind.getContent());
			// The boolean is kept as 1 or 0, and getRemindsBySensorId treats only 1 as true.
			values.put("is_update",remind.isUpdate()?1:0 );
			values.put("title", remind.getTitle());
			result= (db.insert("remind", null, values) > 0);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return result;
	}

	/**
	 * Returns the sensor's reminders newest first by time_stamp. The list is empty when nothing
	 * matches, and the result is null if opening or querying throws before the list is created.
	 */
	public static List<Reminder> getRemindsBySensorId(Context context,String sensorID){

		List<Reminder> reminders=null;
		DatabaseHelper helper=new DatabaseHelper(context);
		Cursor cursor=null;
		SQLiteDatabase db=null;
		String selectArgs[]={sensorID};
		try{
			db=helper.getWritableDatabase();
			cursor=db.query(true, "remind", null, "sensor_id" + " = ?", selectArgs, null, null, "time_stamp" + " DESC", null);
			if(cursor!=null){
				reminders=new ArrayList<Reminder>();

				while(cursor.moveToNext()){
					Reminder reminder=new Reminder();
					reminder.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					reminder.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
					reminder.setSensorId( cursor.getString(cursor.getColumnIndex("sensor_id")));
					reminder.setType(cursor.getInt(cursor.getColumnIndex("type")));
					reminder.setTimeStamp(cursor.getLong(cursor.getColumnIndex("time_stamp")));
					reminder.setIsUpdate(cursor.getInt(cursor.getColumnIndex("is_update"))==1);
					reminder.setTitle(cursor.getString(cursor.getColumnIndex("title")));
					reminder.setContent(cursor.getString(cursor.getColumnIndex("content")));
					reminders.add(reminder);
				}
			}
		}catch(Exception exception){
			exception.printStackTrace();
		}finally{

			if (db != null) {
				db.close();
			}
			if (cursor != null) {
				cursor.close();
			}

		}

		return reminders;
	}
}
