package com.d.a.a.a.sensordb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telvitia.android.sdk.core.dao.ReferenceDao;
import com.vellanor.ble.sdk.core.entity.BgReference;

import java.util.ArrayList;
import java.util.List;

public class ReferenceRecordHelper {

    /**
     * Returns all reference records whose isupdate flag is 0.
     *
     * @param context Application context.
     * @return List of BgReference not updated.
     */
    public static List<BgReference> findNotUpdatedReferences(Context context) {
        ReferenceDao dao = new ReferenceDao(context);
        List<BgReference> refList = dao.queryReferences("isupdate = ?",
                new String[]{"0"},
                "sensor_id",
                null,
                null);
        return refList;
    }

    /**
     * Returns references for a sensor ordered by newest timestamp.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return List of BgReference.
     */
    public static List<BgReference> findBySensorIdOrdered(Context context, String sensorId) {
        ReferenceDao dao = new ReferenceDao(context);
        List<BgReference> result = dao.queryReferences(
                "sensor_id = ?",
                new String[]{sensorId},
                null,
                "timestamp DESC",
                null);
        return result;
    }

    /**
     * Updates the upload flag for references of a sensor.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @param state New update state.
     */
    public static void updateIsUpdate(Context context, String sensorId, int state) {
        try {
            DatabaseHelper dbHelper = new DatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("isupdate", state);
            // Every reference of the sensor gets the new flag, whatever its current value.
            db.update("reference", values, "sensor_id = ?", new String[]{sensorId});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts new references and updates the ones already stored (matched by sensor_id + timestamp).
     *
     * @param context Application context.
     * @param recordList New records to save.
     */
    public static void saveNewRecords(Context context, List<BgReference> recordList) {
        if (recordList == null) {
            return;
        }
        if (recordList.isEmpty()) {
            return;
        }

        ReferenceDao dao = new ReferenceDao(context);
        // Builds one query for the whole batch. For three records it reads "sensor_id = ? and
        // (timestamp = ? or timestamp = ? or timestamp = ?)" with four arguments. Only the first
        // record's sensor ID is used, so the list is expected to hold a single sensor.
        String where = "sensor_id = ? and (";
        String[] whereArgs = new String[recordList.size() + 1];
        whereArgs[0] = recordList.get(0).getSensorId();
        for (int i = 0; i < recordList.size(); i++) {
            whereArgs[i + 1] = recordList.get(i).getTimestamp() + "";
            where += "timestamp = ?";
            if (i == recordList.size() - 1) {
                where += ")";
            } else {
                where += " or ";
            }
        }
        List<BgReference> references = dao.queryReferences(where, whereArgs, null, null, null);

        if (references != null && !references.isEmpty()) {
            // Records whose timestamp is already stored take the stored row's id and place in the
            // update list, and are removed from the caller's list in place; i is stepped back
            // because remove shifts the rest left.
            for (int i = 0; i < recordList.size(); i++) {
                BgReference newRef = recordList.get(i);
                for (int j = 0; j < references.size(); j++) {
                    BgReference reference = references.get(j);
                    if (newRef.getTimestamp() == reference.getTimestamp()) {
                        newRef.setId(reference.getId());
                        references.set(j, newRef);
                        recordList.remove(i);
                        i = i - 1;
                        break;
                    }
                }
            }
        }
        // The update receives the incoming records matched above, under the stored rows' ids.
        List<BgReference> updateReferences = references;
        // With no query result, nothing is updated and every record is inserted.
        if (references == null) {
            updateReferences = new ArrayList<>();
        }
        dao.insertReferences(recordList);
        dao.updateReferences(updateReferences);
    }

    /**
     * Calls the DAO's delete for all references of a sensor.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return The DAO's result.
     */
    public static boolean deleteBySensorId(Context context, String sensorId) {
        ReferenceDao dao = new ReferenceDao(context);
        return dao.deleteReferences("sensor_id = ?", new String[]{sensorId});
    }
}
