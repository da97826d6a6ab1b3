package com.d.a.a.a.sensordb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvitia.android.sdk.core.dao.RecordAssistantDao;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.telvitia.state.LogHelper;

import java.util.Calendar;
import java.util.List;

public class AssistantRecordHelper {

    /**
     * Returns all assistant records whose isupdate flag is 0.
     *
     * @param context Application context.
     * @return List of BgRecord not updated.
     */
    public static List<BgRecord> findNotUpdatedRecords(Context context) {
        RecordAssistantDao dao = new RecordAssistantDao(context);
        List<BgRecord> recordList = dao.queryRecords(
                "isupdate = ?",
                new String[]{"0"},
                "sensor_id",
                null,
                null);
        return recordList;
    }

    /**
     * Returns up to 500 assistant records for a sensor that are not updated.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return List of BgRecord.
     */
    public static List<BgRecord> findPendingBySensorId(Context context, String sensorId) {
        RecordAssistantDao dao = new RecordAssistantDao(context);
        List<BgRecord> recordList = dao.queryRecords(
                "sensor_id=? and isupdate = ?",
                new String[]{sensorId, "0"},
                null,
                null,
                "0,500");
        return recordList;
    }

    /**
     * Updates the value of a given record and resets its status to 0.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @param serialNum Serial number.
     * @param value New value.
     * @return true if updated, false otherwise.
     */
    public static boolean updateRecordValue(Context context, String sensorId, int serialNum, double value) {
        boolean result = false;
        RecordAssistantDao dao = new RecordAssistantDao(context);
        List<BgRecord> recordList = dao.queryRecords(
                "serial_num = ? and sensor_id= ?",
                new String[]{serialNum + "", sensorId},
                null,
                null,
                null);
        if (recordList != null && recordList.size() > 0) {
            // The double is narrowed to float before storing, so digits beyond float precision are
            // dropped.
            recordList.get(0).setReference((float) value);
            recordList.get(0).setStatus(0);
            // The write uses the same serial and sensor condition as the lookup and runs only when
            // at least one row matched; with none, false is returned.
            result = dao.updateRecord(recordList.get(0), "serial_num = ? and sensor_id= ?", new String[]{serialNum + "", sensorId});
        }
        return result;
    }

    /**
     * Saves a list of assistant records via replace.
     *
     * @param context Application context.
     * @param recordList Records to save.
     * @return true if the last replace succeeded.
     */
    public static boolean saveRecords(Context context, List<BgRecord> recordList) {
        boolean ret = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            for (int i = 0; i < recordList.size(); i++) {
                BgRecord record = recordList.get(i);
                ContentValues values = new ContentValues();
                values.put("user_id", record.getUserId());
                values.put("serial_num", record.getSerialNum());
                values.put("eletricity", record.getCurrent());
                values.put("reference", record.getReference());
                values.put("bloodglucose", record.getGlucose());
                values.put("bloodglucose_original", record.getRawGlucose());
                values.put("sensor_id", record.getSensorId());
                values.put("launcher_id", record.getLauncherId());
                values.put("time", record.getTime());
                values.put("reserved", record.getReserved());
                values.put("isupdate", record.getStatus());
                values.put("timestamp", record.getTimestamp());
                // replace() removes any row clashing on a unique key and inserts the new one,
                // returning -1 on failure instead of throwing. ret is overwritten on each pass, so
                // only the last record decides it: a failed first record and a successful last one
                // give true.
                long r = db.replace("bg_record_assistant", null, values);
                if (r > 0) {
                    ret = true;
                } else {
                    ret = false;
                }
            }
            // A failed replace does not stop the loop, so the transaction is still committed with
            // the rows that did succeed.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Sets the isupdate flag of records that still have it at 0.
     *
     * @param context Application context.
     * @param recordList Records to update.
     * @param updateState New update state.
     * @return true if the last record's update changed a row.
     */
    public static boolean markRecordsUpdated(Context context, List<BgRecord> recordList, int updateState) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        boolean ret = false;
        try {
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            for (BgRecord record : recordList) {
                // Only the last record's outcome counts; a failing update leaves false.
                ret = false;
                ContentValues cv = new ContentValues();
                cv.put("isupdate", updateState);
                // The isupdate = 0 condition skips rows already marked, which then count 0;
                // marking the same list twice makes the second call return false.
                int count = db.update("bg_record_assistant", cv, "sensor_id = ? and serial_num = ? and isupdate = 0", new String[]{record.getSensorId(), record.getSerialNum() + ""});
                if (count > 0) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // Because success is set in finally, updates done before an exception are
                // committed, not rolled back.
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }
        return ret;
    }

    /**
     * Returns all records for a sensor, ordered by serial.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return List of BgRecord.
     */
    public static List<BgRecord> findSensorRecords(Context context, String sensorId) {
        RecordAssistantDao dao = new RecordAssistantDao(context);
        List<BgRecord> bgRecords = dao.queryRecords(
                "sensor_id=?",
                new String[]{sensorId},
                null,
                "serial_num",
                null);

        LogHelper.error("----------", "获取传感器数据:" + "sensorID = " + sensorId + "，数据量：" + bgRecords.size());
        return bgRecords;
    }

    /**
     * Updates a list of assistant records by sensor ID and serial number.
     *
     * @param context Application context.
     * @param bgRecords Records to write.
     * @return true if the last record's update changed a row.
     */
    public static boolean replaceRecords(Context context, List<BgRecord> bgRecords) {
        boolean ret = false;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // Opened before the try, so a failure to get the database reaches the caller instead of
        // being caught.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (BgRecord record : bgRecords) {
                // Only the last record's outcome counts; a failing update leaves false.
                ret = false;
                ContentValues cv = new ContentValues();
                cv.put("user_id", record.getUserId());
                cv.put("serial_num", record.getSerialNum());
                cv.put("eletricity", record.getCurrent());
                cv.put("reference", record.getReference());
                cv.put("bloodglucose", record.getGlucose());
                cv.put("bloodglucose_original", record.getRawGlucose());
                cv.put("sensor_id", record.getSensorId());
                cv.put("launcher_id", record.getLauncherId());
                cv.put("time", record.getTime());
                cv.put("reserved", record.getReserved());
                cv.put("isupdate", record.getStatus());
                cv.put("timestamp", record.getTimestamp());

                // Rows are only updated: a record with no stored row for its sensor and serial is
                // not added.
                int count = db.update("bg_record_assistant", cv, "sensor_id = ? and serial_num = ?", new String[]{record.getSensorId(), record.getSerialNum() + ""});
                if (count > 0) {
                    ret = true;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // If setTransactionSuccessful was not reached, endTransaction rolls back every
                // update made in this call.
                db.endTransaction();
                db.close();
            }
        }
        return ret;
    }

    /**
     * Returns assistant records from the same local day as the record with the highest serial.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return List of that day's BgRecord, or null if none.
     */
    public static List<BgRecord> findTodayRecords(Context context, String sensorId) {
        RecordAssistantDao dao = new RecordAssistantDao(context);
        List<BgRecord> todayList = dao.queryRecords("sensor_id = ?",
                new String[]{sensorId},
                "sensor_id",
                null,
                null,
                "max(serial_num)");
        if (todayList == null || todayList.isEmpty()) {
            return null;
        }

        // The day comes from the newest record's timestamp in local time, not from the current
        // date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(todayList.get(0).getTimestamp());
        Calendar todatCal = Calendar.getInstance();
        // set() leaves the current time's milliseconds untouched, so start can lie up to 999 ms
        // after local midnight.
        todatCal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        long start = todatCal.getTimeInMillis();
        // 24 h is 86,400,000 ms. On a daylight-saving change the local day is 23 or 25 hours, so
        // the window then differs from the calendar day. Both bounds are strict, so a record
        // exactly at start is left out.
        long end = start + 24 * 60 * 60 * 1000;

        todayList = dao.queryRecords("sensor_id = ? and timestamp > ? and timestamp < ?",
                new String[]{sensorId, start + "", end + ""},
                null,
                "serial_num",
                null);
        return todayList;
    }

    /**
     * Returns the latest assistant record for a sensor (max serial).
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return Latest BgRecord, or null if none or more than one.
     */
    public static BgRecord findLatestRecord(Context context, String sensorId) {
        RecordAssistantDao dao = new RecordAssistantDao(context);
        List<BgRecord> bgRecords = dao.queryRecords(
                "sensor_id = ?",
                new String[]{sensorId},
                "sensor_id",
                null,
                null,
                "max(serial_num)");

        if (bgRecords == null || bgRecords.isEmpty()) {
            return null;
        }

        // A single row is the expected case; more rows are logged and reported as null, the same
        // as no rows.
        if (bgRecords.size() <= 1) {
            return bgRecords.get(0);
        } else {
            LogHelper.error("----------", "根据传感器ID取出最新的数据的数据居然有多条");
            return null;
        }
    }
}
