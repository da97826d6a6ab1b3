/*
 * Saves, lists and deletes UserRecord rows through UserRecordDao, matching saves and deletes by
 * uniqueness_id. saveUserRecord never stores a record of type 11. Deleting one instead passes a
 * value of 0 to AssistantRecordHelper for the three-minute slot its timestamp falls in. That slot
 * is counted from LogRecordHelper's latest type-6 time for the same sensor.
 */
package com.d.a.a.a.sensordb;

import android.content.Context;

import com.telvitia.android.sdk.core.dao.UserRecordDao;
import com.vellanor.ble.sdk.core.entity.UserRecord;
import com.telvitia.state.LogHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRecordDbUtils {
	public static List<UserRecord> getUserRecordsBySensorId(Context context,
			String sensorId){
		UserRecordDao userRecordDao = new UserRecordDao(context);
		List<UserRecord> records = userRecordDao.query("sensor_id" + " = ? ",
				new String[]{sensorId},
				"timestamp" + " desc", null, null);
		return records;
	}

	/**
	 * With a beforeRecord, passes 0 for that record's slot, then returns if currentRecord is null.
	 * Otherwise it passes currentRecord's slot the "value" read from its behavior JSON. optDouble
	 * gives NaN when that key is missing, and a JSON parse error is only printed.
	 */
	private static void saveReferenceFromRecords(Context context,UserRecord beforeRecord, UserRecord currentRecord){
		int serialNum =0;
		if(beforeRecord != null) {
			long lastType6TimeStamp = LogRecordHelper.getLatestType6Time(context, beforeRecord.getSensorId());
			// index of the three-minute slot since lastType6TimeStamp
			serialNum= (int) ((beforeRecord.getTimestamp() -lastType6TimeStamp)/(3*60*1000));
			// A record 10 minutes after the type-6 time gives 600000 / 180000 = 3, so slot 2. A
			// record less than 3 minutes after gives 0 and then -1.
			serialNum--;
			AssistantRecordHelper.updateRecordValue(context,beforeRecord.getSensorId(), serialNum, 0);
			if(currentRecord == null){
				return ;
			}
		}
			long lastType6TimeStamp = LogRecordHelper.getLatestType6Time(context, currentRecord.getSensorId());
			serialNum= (int) ((currentRecord.getTimestamp() -lastType6TimeStamp)/(3*60*1000));
			serialNum--;
			LogHelper.error("DBUserRecordUtils", "saveReference 序号："+serialNum);
			try {
				JSONObject jsonObject = new JSONObject(currentRecord.getBehavior());
				double value =  jsonObject.optDouble("value");
				AssistantRecordHelper.updateRecordValue(context, currentRecord.getSensorId(), serialNum,value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}


	/**
	 * Type 11 records return true without touching the table. Otherwise a row with the same
	 * uniqueness_id is updated, and false is returned whatever the update result, so true means a
	 * new row was inserted.
	 */
	public static boolean saveUserRecord(Context context,
			UserRecord record) {
		if (11 == record.getType()) {
			return true;
		}
		LogHelper.error("DBUserRecordUtils", "saveUserRecordData " + record.toString());
		UserRecordDao userRecordDao = new UserRecordDao(context);
		String uniquenessId = record.getUniquenessId();
		String whereClause = "uniqueness_id"
				+ "= ? ";
		String[] whereArgs = new String[] { uniquenessId };
		List<UserRecord> records = userRecordDao
				.query(whereClause, whereArgs, null, null, null);
		if (records != null && records.size() > 0) {
			boolean result = userRecordDao.update(record, whereClause, whereArgs);
			LogHelper.error("DBUserRecordUtils", "saveUserRecordData 更新" + result);
			return false;
		} else {
			boolean result = userRecordDao.insert(record);
			LogHelper.error("DBUserRecordUtils", "saveUserRecordData 添加" + result);
			return result;
		}
	}

	public static boolean deleteUserRecord(Context context, UserRecord record){
		LogHelper.error("DBUserRecordUtils", "saveUserRecordData " + record.toString());
		UserRecordDao dao = new UserRecordDao(context);
		String uniquenessId = record.getUniquenessId();
		String whereClause = "uniqueness_id"
				+ "= ? ";
		String[] whereArgs = new String[] { uniquenessId };

		// For type 11, the record's slot is first passed a value of 0, and only then is its row
		// deleted.
		if(record.getType() == 11){
			saveReferenceFromRecords(context,record,null);
		}
		return dao.delete(whereClause, whereArgs);
	}
}
