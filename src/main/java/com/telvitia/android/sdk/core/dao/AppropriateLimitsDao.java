/*
 * Reads and writes per-sensor alarm thresholds in the bg_appropriate_limits table. queryLimits
 * maps each matching row to an AppropriateLimits object, and saveLimits stores one object with a
 * replace. Each method opens its own database through DatabaseHelper and closes it before
 * returning. Failures are printed rather than thrown and show up as a null list or a false result.
 */
package com.telvitia.android.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.AppropriateLimits;
import com.d.a.a.a.sensordb.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class AppropriateLimitsDao {
    private DatabaseHelper dbHelper;
    public AppropriateLimitsDao(Context context){
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Arguments go straight to SQLiteDatabase.query with distinct set, so identical rows collapse
     * into one and a null selection matches every row. The list is null if opening or querying
     * fails, empty when nothing matches, and holds the rows read so far if a later row throws.
     */
    public List<AppropriateLimits> queryLimits(String selection, String[] selectionArgs,
                                               String orderBy, String limit) {
        List<AppropriateLimits> listResult = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();

            cursor = db.query(true, "bg_appropriate_limits", null,
                    selection, selectionArgs, null, null, orderBy, limit);
            if (cursor != null) {
                listResult = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Each column is looked up by name per row, so these names must match the ones
                    // saveLimits writes.
                    AppropriateLimits temp = new AppropriateLimits();
                    temp.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    temp.setHyperglycemia(cursor.getInt(cursor.getColumnIndex("hyperglycemia")));
                    temp.setHypoglycemia(cursor.getInt(cursor.getColumnIndex("hypoglycemia")));
                    temp.setSevereHypoglycemia(cursor.getInt(cursor.getColumnIndex("severe_hypoglycemia")));
                    temp.setPostprandial2Hour(cursor.getInt(cursor.getColumnIndex("postprandial_2_hour")));
                    temp.setSensorId(cursor.getString(cursor.getColumnIndex("sensor_id")));
                    temp.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    temp.setIsUpdate(cursor.getInt(cursor.getColumnIndex("isupdate")));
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

    public boolean saveLimits(AppropriateLimits entity) {
        boolean bResult = false;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            values.put("sensor_id", entity.getSensorId());
            values.put("hyperglycemia", entity.getHyperglycemia());
            values.put("hypoglycemia", entity.getHypoglycemia());
            values.put("severe_hypoglycemia", entity.getSevereHypoglycemia());
            values.put("postprandial_2_hour", entity.getPostprandial2Hour());
            values.put("timestamp", entity.getTimestamp());
            values.put("isupdate", entity.getIsUpdate());

            long saveResult = 0;
            // No _id is put, so the table's own unique constraints decide whether a stored row is
            // overwritten or a new one is added.
            saveResult = db.replace("bg_appropriate_limits",
                    null, values);
            // replace returns the row id, or -1 on error, so any positive id counts as saved.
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
