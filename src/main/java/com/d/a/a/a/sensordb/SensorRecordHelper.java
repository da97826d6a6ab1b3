package com.d.a.a.a.sensordb;

import android.content.Context;

import com.telvitia.android.sdk.core.dao.AppropriateLimitsDao;
import com.vellanor.ble.sdk.core.entity.AppropriateLimits;

import java.util.List;

/**
 * Static helpers over AppropriateLimitsDao; each call builds a new DAO from the given context and
 * keeps no state.
 */
public class SensorRecordHelper {

    /**
     * Finds the appropriate limits record by sensor ID.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return The AppropriateLimits, or null if not found.
     */
    public static AppropriateLimits findBySensorId(Context context, String sensorId) {
        AppropriateLimitsDao dao = new AppropriateLimitsDao(context);
        // No sort order is passed, so if a sensor has several rows, which one comes back first is
        // left to the DAO.
        List<AppropriateLimits> result = dao.queryLimits(
                "sensor_id = ?",
                new String[]{sensorId},
                null,
                null);
        // A null list and an empty list both end as null.
        if (result != null) {
            return result.isEmpty() ? null : result.get(0);
        }
        return null;
    }

    /**
     * Returns all limits records whose isupdate flag is 0.
     *
     * @param context Application context.
     * @return List of AppropriateLimits not updated.
     */
    public static List<AppropriateLimits> findNotUpdated(Context context) {
        AppropriateLimitsDao dao = new AppropriateLimitsDao(context);
        return dao.queryLimits("isupdate = ?", new String[]{"0"}, null, null);
    }

    /**
     * Saves an appropriate limits record.
     *
     * @param context Application context.
     * @param record Record to save.
     */
    public static void saveSensorRecord(Context context, AppropriateLimits record) {
        AppropriateLimitsDao dao = new AppropriateLimitsDao(context);
        dao.saveLimits(record);
    }
}
