/*
 * Stores per-sensor reference values in the reference table and maps them to BgReference objects.
 * Queries and deletes run on their own, while the batch insert and batch update wrap all their
 * rows in one transaction, so an exception leaves the table as it was. Each method opens the
 * database from the helper and closes it in finally; failures are printed and come back as null, a
 * partial list or false.
 */
package com.telvitia.android.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellanor.ble.sdk.core.entity.BgReference;
import com.d.a.a.a.sensordb.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ReferenceDao {

    /**
     * Source of the connection that each method opens and closes; nothing is cached between calls.
     */
    private DatabaseHelper dbHelper;

    public ReferenceDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * @param selection 过滤条件
     * @param selectionArgs 条件参数 String[]
     * @param groupBy 分组
     * @param orderBy 排序
     * @param limit 加载的数量
     * @return List<BgReference> 返回参考值的list
     */
    public List<BgReference> queryReferences(String selection, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        // Delegates with a null HAVING clause.
        return queryReferences(selection, selectionArgs, groupBy, orderBy, limit, null);
    }

    /**
     * @param selection 过滤条件
     * @param selectionArgs 条件参数 String[]
     * @param groupBy 分组
     * @param orderBy 排序
     * @param limit 加载的数量
     * @param having 配合分组使用
     * @return List<BgReference> 返回参考值的list
     */
    public List<BgReference> queryReferences(String selection, String[] selectionArgs, String groupBy, String orderBy, String limit, String having) {
        List<BgReference> list = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            // This is a DISTINCT query over all columns. Android takes groupBy, having, orderBy,
            // limit in that order, which is why having moves from the end of the parameter list to
            // the middle here.
            cursor = db.query(true,"reference", null, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (cursor != null) {
                list = new ArrayList();
                while (cursor.moveToNext()) {
                    BgReference ref = new BgReference();
                    ref.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    // This table names the user column userID, unlike user_id in the record table;
                    // insert and update use the same spelling.
                    ref.setUserId(cursor.getInt(cursor.getColumnIndex("userID")));
                    ref.setReference(cursor.getInt(cursor.getColumnIndex("reference")));
                    ref.setSensorId(cursor.getString(cursor.getColumnIndex("sensor_id")));
                    ref.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
                    ref.setIsUpdate(cursor.getInt(cursor.getColumnIndex("isupdate")));
                    list.add(ref);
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
     * @param whereClause 删除条件
     * @param whereArgs 条件参数
     * @return true 删除成功
     */
    public boolean deleteReferences(String whereClause, String[] whereArgs) {
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            // delete returns the number of rows removed, so a condition that matches nothing gives
            // false.
            int deledNum = db.delete("reference", whereClause, whereArgs);
            if (deledNum > 0) {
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
     * @param refs 多条信息存入数据库
     * @return 最后一条存入成功时为 true
     */
    public boolean insertReferences(List<BgReference> refs) {
        // An empty list begins and commits an empty transaction and returns false.
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction(); // 手动设置开始事务
            // 数据库操作
            for (BgReference ref : refs) {
                ContentValues values = new ContentValues();
                values.put("userID", ref.getUserId());
                values.put("sensor_id", ref.getSensorId());
                values.put("reference", ref.getReference());
                values.put("timestamp", ref.getTimestamp());
                values.put("isupdate", ref.getIsUpdate());
                // insert returns the new row id, or -1 when the row is rejected; it does not throw
                // in that case, so the loop carries on with the next row.
                long index = db.insert("reference", null, values);
                // flag is overwritten on every pass. For three rows where the second gets -1 and
                // the third gets id 12, the method returns true and commits two rows.
                flag = index > 0;
            }
            db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            // The rollback stores none of the rows, whatever flag says for earlier ones.
            return false;
        } finally {
            if (db != null) {
                // endTransaction must run before close. It commits only if
                // setTransactionSuccessful was reached and otherwise rolls back.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * @param reference 更新多条
     * @return 最后一条更新成功时为 true
     */
    public boolean updateReferences(List<BgReference> reference) {
        // Each item is matched by its own _id, so items should come from a query; an id that no
        // row has updates nothing.
        boolean flag = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (BgReference item : reference) {
                ContentValues values = new ContentValues();
                values.put("userID", item.getUserId());
                values.put("sensor_id", item.getSensorId());
                values.put("reference", item.getReference());
                values.put("timestamp", item.getTimestamp());
                values.put("isupdate", item.getIsUpdate());
                // The id is passed as a string argument, so id 7 gives {"7"}. update does not
                // throw when no row matches; a missing id only changes flag.
                int updateNum = db.update("reference", values, "_id = ?", new String[]{item.getId() + ""});
                // Only the last item decides the result. If the last id matches but an earlier one
                // does not, true is returned and the earlier item is skipped without notice.
                flag = updateNum > 0;
            }
            db.setTransactionSuccessful();
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
            // the rollback undoes the earlier updates too
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

}
