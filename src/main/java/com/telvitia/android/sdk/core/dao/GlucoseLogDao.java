/*
 * Reads and appends log entries in the bg_log table, one row per BgLog. queryLogs maps each
 * matching row to a BgLog, and saveLog inserts one. Each method opens its own database through
 * DatabaseHelper and closes it before returning. Failures are printed rather than thrown, so
 * callers see a null list or false.
 */
package com.telvitia.android.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.BgLog;
import com.d.a.a.a.sensordb.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class GlucoseLogDao {
    private DatabaseHelper dbHelper;
    public GlucoseLogDao(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Arguments pass straight to SQLiteDatabase.query with distinct on, so a null selection
     * returns every row and duplicate rows appear once. Returns null when the database or query
     * fails, an empty list when nothing matches, and a partial list if a row fails midway.
     */
    public List<BgLog> queryLogs(String selection, String[] selectionArgs,
                                         String orderBy, String limit) {
        List<BgLog> listResult = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();

            cursor = db.query(true, "bg_log", null,
                    selection, selectionArgs, null, null, orderBy, limit);
            if (cursor != null) {
                listResult = new ArrayList<>();
                while (cursor.moveToNext()) {
                    BgLog temp = new BgLog();
                    // The log_type column feeds setType, while the other fields read their
                    // matching column names.
                    temp.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    temp.setType(cursor.getInt(cursor.getColumnIndex("log_type")));
                    temp.setUserId(cursor.getInt(cursor.getColumnIndex("user_id")));
                    temp.setSensorId(cursor.getString(cursor.getColumnIndex("sensor_id")));
                    temp.setLauncherId(cursor.getString(cursor.getColumnIndex("launcher_id")));
                    temp.setContent(cursor.getString(cursor.getColumnIndex("content")));
                    temp.setTime(cursor.getString(cursor.getColumnIndex("time")));
                    temp.setReserved(cursor.getString(cursor.getColumnIndex("reserved")));
                    temp.setIsupdate(cursor.getInt(cursor.getColumnIndex("isupdate")));
                    temp.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    listResult.add(temp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return listResult;
    }

    /**
     * Returns true only when insert gives a positive row id.
     */
    public boolean saveLog(BgLog entity) {
        boolean bResult = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("user_id", entity.getUserId());
            values.put("sensor_id", entity.getSensorId());
            values.put("log_type", entity.getType());
            values.put("launcher_id", entity.getLauncherId());
            values.put("content",entity.getContent());
            values.put("time", entity.getTime());
            values.put("reserved", entity.getReserved());
            values.put("isupdate",entity.getIsupdate());
            values.put("timestamp", entity.getTimestamp());


            long saveResult = 0;
            // insert adds a new row rather than replacing one, unlike the replace used for limits,
            // so saving the same entry twice stores it twice; it returns -1 on failure.
            saveResult = db.insert("bg_log", null, values);
            if (saveResult > 0) {
                bResult = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return bResult;
    }

}
