/*
 * Reads and rewrites blood-glucose rows in the bg_record_assistant table, mapping each row to a
 * BgRecord and back. Both methods open a fresh database from the helper and close it before
 * returning, so no connection is kept between calls. Errors are printed rather than thrown: a
 * query gives back null or a partial list, and an update reports false.
 */
package com.telvitia.android.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.d.a.a.a.sensordb.DatabaseHelper;
import com.telvitia.state.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class RecordAssistantDao {

    /**
     * The class's only state, used by both methods to open a database that each closes in its
     * finally block.
     */
    private DatabaseHelper dbHelper;

    public RecordAssistantDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Delegates with no HAVING clause; in the overload, having comes after limit as the last
     * argument.
     */
    public List<BgRecord> queryRecords(String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        return queryRecords(selection, selectionArgs, groupBy, orderBy, limit, null);
    }

    /**
     * Runs a DISTINCT query over all columns, passing the SQL fragments straight through, with
     * selectionArgs filling the ? marks in selection. It returns null if the database cannot be
     * opened and an empty list when nothing matches.
     */
    public List<BgRecord> queryRecords(String selection, String[] selectionArgs, String groupBy, String orderBy, String limit, String having) {
        List<BgRecord> list = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Android takes the fragments in the order groupBy, having, orderBy, limit; limit is a
            // string such as "20", or "10,20" to skip 10 rows and return 20.
            cursor = db.query(true, "bg_record_assistant", null, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (cursor != null) {
                list = new ArrayList();
                while (cursor.moveToNext()) {
                    BgRecord record = new BgRecord();
                    record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    record.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
                    // Column names differ from entity names here: isupdate feeds the status.
                    // updateRecord writes it back to the same column.
                    record.setSerialNum(cursor.getInt(cursor.getColumnIndex("serial_num")));
                    // The stored column is spelled eletricity and holds the value the entity calls
                    // current, so any new query must use this spelling.
                    record.setCurrent(cursor.getFloat(cursor.getColumnIndex("eletricity")));
                    record.setReference(cursor.getFloat(cursor.getColumnIndex("reference")));
                    record.setGlucose(cursor.getFloat(cursor.getColumnIndex("bloodglucose")));
                    record.setSensorId(cursor.getString(cursor.getColumnIndex("sensor_id")));
                    record.setLauncherId(cursor.getString(cursor.getColumnIndex("launcher_id")));
                    record.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    record.setReserved(cursor.getString(cursor.getColumnIndex("reserved")));
                    record.setStatus(cursor.getInt(cursor.getColumnIndex("isupdate")));
                    record.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    // bloodglucose_original keeps the raw value beside bloodglucose, and
                    // updateRecord writes both back.
                    record.setRawGlucose(cursor.getFloat(cursor.getColumnIndex("bloodglucose_original")));
                    list.add(record);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            // 读取中途出错时返回已读取的部分
            return list;
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Overwrites every mapped column of the matching rows with the entity's values; _id is not
     * written, so each row keeps its identity. It returns true when at least one row matched:
     * whereClause "_id = ?" with {"5"} gives true if row 5 exists and false otherwise, and a null
     * whereClause would rewrite every row.
     */
    public boolean updateRecord(BgRecord entry, String whereClause, String[] whereArgs) {
        // This is logged at error level on every call, not only on failure.
        LogHelper.error("BGRecordAssistantDAO", "BGRecordAssistantDAO.update(entry = [" + entry + "], whereClause = [" + whereClause + "], whereArgs = [" + whereArgs + "])");
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("user_id", entry.getUserId());
            values.put("serial_num", entry.getSerialNum());
            values.put("eletricity", entry.getCurrent());
            values.put("reference", entry.getReference());
            values.put("bloodglucose", entry.getGlucose());
            values.put("sensor_id", entry.getSensorId());
            values.put("launcher_id", entry.getLauncherId());
            values.put("time", entry.getTime());
            values.put("reserved", entry.getReserved());
            values.put("isupdate", entry.getStatus());
            values.put("timestamp", entry.getTimestamp());
            values.put("bloodglucose_original", entry.getRawGlucose());
            int updateNum = db.update("bg_record_assistant", values, whereClause, whereArgs);
            if (updateNum > 0) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            // Any exception thrown by update, such as a constraint violation, is printed and
            // reported as false.
            e.printStackTrace();
            flag = false;
            return flag;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

}
