package com.d.a.a.a.sensordb;

import android.content.Context;

import com.telvitia.android.sdk.core.dao.GlucoseLogDao;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.telvitia.state.LogHelper;

import java.util.HashMap;
import java.util.List;

public class LogRecordHelper {

    /**
     * Per-sensor caches, created on first use and kept for the life of the process. Nothing here
     * removes an entry, so once a sensor's time is cached, no later type-6 or type-4 log changes
     * what is returned.
     */
    private static HashMap<String, Long> timestampCacheType6;
    private static HashMap<String, Long> timestampCacheType4;

    /**
     * Gets the timestamp of the latest type-6 log of a sensor, cached per sensor.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return Timestamp, or 0 when not found.
     */
    public static long getLatestType6Time(Context context, String sensorId) {
        if (timestampCacheType6 == null) {
            timestampCacheType6 = new HashMap<>();
        }
        // Only positive times are cached, so a sensor with no type-6 log is queried again on every
        // call.
        Long cached = timestampCacheType6.get(sensorId);
        if (cached != null) {
            return cached;
        }
        GlucoseLogDao dao = new GlucoseLogDao(context);
        List<BgLog> logs = dao.queryLogs(
                "sensor_id = ? and log_type=?",
                new String[]{sensorId, "6"},
                "timestamp DESC",
                null);
        long latest = 0;
        if (logs != null && logs.size() != 0) {
            // Newest first, so this is the largest timestamp.
            latest = logs.get(0).getTimestamp();
        }
        if (latest > 0) {
            timestampCacheType6.put(sensorId, latest);
        }
        return latest;
    }

    /**
     * Returns logs for a sensor filtered by log type.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @param type Log type.
     * @return List of BgLog.
     */
    public static List<BgLog> findByLogType(Context context, String sensorId, int type) {
        GlucoseLogDao dao = new GlucoseLogDao(context);
        List<BgLog> result = dao.queryLogs(
                "sensor_id = ? and log_type=?",
                new String[]{sensorId, type + ""},
                null,
                null);
        return result;
    }

    /**
     * Saves a log record if it is not already present.
     *
     * @param context Application context.
     * @param log Log to save.
     * @return true if the log was saved.
     */
    public static boolean saveLogRecord(Context context, BgLog log) {
        GlucoseLogDao dao = new GlucoseLogDao(context);

        // Check for existing record.
        List<BgLog> existingLogs = dao.queryLogs(
                "sensor_id= ? and timestamp = ? and  log_type = ?",
                new String[]{log.getSensorId() + "", log.getTimestamp() + "", log.getType() + ""},
                null,
                null);

        if (existingLogs == null || existingLogs.size() == 0) {
            if (dao.saveLog(log)) {
                LogHelper.info("DBBGLogUtils", "保存日志成功!" + log.getType());
                return true;
            } else {
                LogHelper.info("DBBGLogUtils", "保存日志失败!" + log.getType());
            }
        } else {
            LogHelper.info("DBBGLogUtils", "保存日志失败!，重复" + log.getType());
        }
        return false;
    }

    /**
     * Gets the timestamp of the latest type-4 log of a sensor, cached per sensor.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return Timestamp, or 0 when not found.
     */
    public static long getLatestType4Time(Context context, String sensorId) {
        if (timestampCacheType4 == null) {
            timestampCacheType4 = new HashMap<>();
        }
        Long cached = timestampCacheType4.get(sensorId);
        if (cached != null) {
            return cached;
        }
        GlucoseLogDao dao = new GlucoseLogDao(context);
        List<BgLog> logs = dao.queryLogs(
                "sensor_id = ? and log_type=?",
                new String[]{sensorId, "4"},
                "timestamp DESC",
                null);
        long latest = 0;
        if (logs != null && logs.size() != 0) {
            latest = logs.get(0).getTimestamp();
        }
        if (latest > 0) {
            timestampCacheType4.put(sensorId, latest);
        }
        return latest;
    }

    /**
     * Returns logs for a sensor whose type is between 1 and 8 (exclusive) or above 100,
     * newest first.
     *
     * @param context Application context.
     * @param sensorId Sensor ID.
     * @return List of BgLog.
     */
    public static List<BgLog> findSensorLogs(Context context, String sensorId) {
        GlucoseLogDao dao = new GlucoseLogDao(context);
        // With bounds 1, 8 and 100 this selects types 2 to 7 and 101 upward; the parentheses keep
        // the sensor filter on both ranges.
        List<BgLog> logs = dao.queryLogs(
                "sensor_id = ? and (log_type > ? and log_type < ? or log_type > ?)",
                new String[]{sensorId, "1", "8", "100"},
                "timestamp desc",
                null);
        return logs;
    }
}
