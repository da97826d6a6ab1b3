package com.d.a.a.a.sensordb;

import android.content.Context;

import com.telvitia.android.sdk.core.dao.SensorInfoDao;
import com.vellanor.ble.sdk.core.entity.SensorInfo;
import com.telvitia.state.LogHelper;

import java.util.List;

public class LauncherSensorHelper {
    /**
     * Returns the latest sensor info per UID, ordered by last update time.
     *
     * @param context Application context.
     * @return List of SensorInfo grouped by UID.
     */
    public static List<SensorInfo> findLatestPerUid(Context context) {
        SensorInfoDao dao = new SensorInfoDao(context);
        // With max(init_time_stamp) as the only aggregate, SQLite fills the other columns from the
        // row holding the maximum, so each uid's row is its newest by init time. The groups are
        // then ordered by last_time, newest first.
        List<SensorInfo> sensorList = dao.querySensorInfos(null, null, "max(init_time_stamp)", "uid", "last_time desc", null);
        return sensorList;
    }

    /**
     * Returns sensor info records for a UID, ordered by last update time.
     *
     * @param context Application context.
     * @param uid User ID.
     * @return List of SensorInfo.
     */
    public static List<SensorInfo> findByUid(Context context, String uid) {
        SensorInfoDao dao = new SensorInfoDao(context);
        List<SensorInfo> result = dao.querySensorInfos(
                "uid = ?",
                new String[]{uid},
                null,
                null,
                "last_time desc",
                null);
        return result;
    }

    /**
     * Inserts or updates launcher sensor info.
     *
     * @param context Application context.
     * @param sensorInfo Sensor info to save.
     * @return true if insert/update succeeded.
     */
    public static boolean saveLauncherSensor(Context context, SensorInfo sensorInfo) {
        SensorInfoDao dao = new SensorInfoDao(context);
        // Launcher ID plus sensor ID acts as the key: an existing pair is updated, otherwise a new
        // row is inserted.
        List<SensorInfo> sensorInfoList = dao.querySensorInfos(
                "launcher_id = ? and sensor_id= ?",
                new String[]{sensorInfo.getLauncherId(), sensorInfo.getSensorId()},
                null,
                null,
                null,
                null);
        boolean result = false;
        if (sensorInfoList != null && sensorInfoList.size() > 0) {
            // The update hits every stored row with this pair, not just the one found.
            result = dao.updateSensorInfo(sensorInfo, "launcher_id = ? and sensor_id= ?", new String[]{sensorInfo.getLauncherId(), sensorInfo.getSensorId()});
            LogHelper.info("DBBGSensorInfoUtils", "save() returned 更新" + result);
        } else {
            result = dao.insertSensorInfo(sensorInfo);
            LogHelper.info("DBBGSensorInfoUtils", "save() returned 插入" + result);
        }
        return result;
    }

    /**
     * Finds sensor info by sensor ID.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return SensorInfo or null if not found.
     */
    public static SensorInfo findBySensorId(Context context, String sensorId) {
        SensorInfoDao dao = new SensorInfoDao(context);
        List<SensorInfo> sensorInfos = dao.querySensorInfos("sensor_id= ?",
                new String[]{sensorId},
                null,
                null,
                null,
                null);
        // Null and empty both give null; with several rows, the first one returned is used, with
        // no ordering requested.
        if (sensorInfos == null || sensorInfos.isEmpty()) {
            return null;
        }
        return sensorInfos.get(0);
    }
}
