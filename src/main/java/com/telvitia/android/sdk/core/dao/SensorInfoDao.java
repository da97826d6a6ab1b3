/*
 * Keeps sensor records in the bg_Sensor_Info table and converts them to and from SensorInfo,
 * covering device address and name, sensor and launcher ids, timing fields and counters. Insert
 * and update write the same ten columns, so a field added to one must also be added to the other
 * and to the query mapping. Each call opens the database from the helper and closes it in finally;
 * errors are printed and reported as null, a partial list or false.
 */
package com.telvitia.android.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.d.a.a.a.sensordb.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description:传感器数据操作类  </p>
 */
public class SensorInfoDao {
    /**
     * The class's only state; every method opens and closes its own database through it.
     */
    private DatabaseHelper dbHelper;

    public SensorInfoDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * @param selection 过滤条件
     * @param selectionArgs 条件参数 String[]
     * @param having 配合分组使用
     * @param groupBy 分组
     * @param orderBy 排序
     * @param limit 加载的数量
     * @return 返回传感器信息的list
     * */
    public List<SensorInfo> querySensorInfos(String selection, String[] selectionArgs, String having, String groupBy, String orderBy, String limit) {
        // Unlike the query methods in the record and reference DAOs, this one puts having before
        // groupBy in its parameter list, so positional calls copied from them would swap the two.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<SensorInfo> systems = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Arguments go to Android in its own order, groupBy then having. All columns are
            // returned, duplicates are dropped, and the result is null when the database cannot be
            // opened.
            cursor = db.query(true,"bg_Sensor_Info", null, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (cursor != null) {
                systems = new ArrayList();
                while (cursor.moveToNext()) {
                    SensorInfo system = new SensorInfo();
                    system.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    system.setSensorId(cursor.getString(cursor.getColumnIndex("sensor_id")));
                    system.setLauncherId(cursor.getString(cursor.getColumnIndex("launcher_id")));
                    system.setDeviceAddress(cursor.getString(cursor.getColumnIndex("device_address")));
                    system.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
                    system.setInitTimeStamp(cursor.getLong(cursor.getColumnIndex("init_time_stamp")));
                    system.setLastTime(cursor.getLong(cursor.getColumnIndex("last_time")));
                    system.setUid(cursor.getString(cursor.getColumnIndex("uid")));
                    // referenceNumber is the only camel-case column in this table, and the write
                    // methods use the same spelling.
                    system.setReferenceNumber(cursor.getInt(cursor.getColumnIndex("referenceNumber")));
                    // The total_data column backs the entity's state and is read and written as an
                    // int.
                    system.setState(cursor.getInt(cursor.getColumnIndex("total_data")));
                    system.setHasInformationWearer(cursor.getInt(cursor.getColumnIndex("has_information_wearer")));
                    systems.add(system);
                }
            }
            return systems;
        } catch (Exception e) {
            e.printStackTrace();
            // 读取中途出错时返回已读取的部分
            return systems;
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
     * @param system 传感器 实体
     * @return true 插入成功
     */
    public boolean insertSensorInfo(SensorInfo system) {
        // _id is not supplied, so the database assigns it; the new row id is not passed back to
        // the caller's object.
        SQLiteDatabase db = null;
        boolean flag = false;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("device_address", system.getDeviceAddress());
            values.put("device_name", system.getDeviceName());
            values.put("sensor_id", system.getSensorId());
            values.put("launcher_id", system.getLauncherId());
            values.put("init_time_stamp", system.getInitTimeStamp());
            values.put("last_time", system.getLastTime());
            values.put("uid", system.getUid());
            values.put("referenceNumber", system.getReferenceNumber());
            values.put("total_data", system.getState());
            values.put("has_information_wearer", system.getHasInformationWearer());
            // insert returns -1 instead of throwing when the row is rejected, so that case ends
            // here as false rather than in the catch; any row id of 1 or more counts as success.
            long index = db.insert("bg_Sensor_Info", null, values);
            if (index > 0) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
            return flag;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     *
     * @param system 传感器实体
     * @param whereClause 更新条件
     * @param whereArgs 更新的条件参数 String[]
     * @return true 更新成功
     */
    public boolean updateSensorInfo(SensorInfo system, String whereClause, String[] whereArgs) {
        // All ten columns are overwritten on every matching row, so entity fields the caller left
        // unset are written too; for example, a null device name clears device_name.
        SQLiteDatabase db = null;
        boolean flag = false;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("device_address", system.getDeviceAddress());
            values.put("device_name", system.getDeviceName());
            values.put("sensor_id", system.getSensorId());
            values.put("launcher_id", system.getLauncherId());
            values.put("init_time_stamp", system.getInitTimeStamp());
            values.put("last_time", system.getLastTime());
            values.put("uid", system.getUid());
            values.put("referenceNumber", system.getReferenceNumber());
            values.put("total_data", system.getState());
            values.put("has_information_wearer", system.getHasInformationWearer());
            // Returns true when at least one row matched; a null whereClause applies the update to
            // every row.
            int updateNum = db.update("bg_Sensor_Info", values, whereClause, whereArgs);
            if (updateNum > 0) {
                flag = true;
            }
            return flag;
        } catch (Exception e) {
            // Exceptions thrown by update, such as constraint violations, are printed and reported
            // as false.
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
