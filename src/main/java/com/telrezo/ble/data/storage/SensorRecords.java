/*
 * Runs static queries over stored sensor data, each building its own DAO from the given Context
 * and filtering by sensor_id and usually launcher_id. Record lists come from RecordAssistantDao as
 * BgRecord rows, sorted by serial_num where order matters, and getSerialGroups turns that order
 * into runs of missing serial numbers. getFirstRecordTime instead reads BgLog rows from
 * GlucoseLogDao and turns a stored time string into epoch milliseconds through
 * DateFormats.dateTimeFormat. No state is kept between calls.
 */
package com.telrezo.ble.data.storage;

import android.content.Context;

import com.telvitia.android.sdk.core.dao.RecordAssistantDao;
import com.telvitia.android.sdk.core.dao.GlucoseLogDao;
import com.vellanor.ble.sdk.core.entity.BgLog;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.telvitia.state.LogHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SensorRecords {

    /**
     * Returns -1 when the DAO gives null, so a failed query can be told apart from a count of 0;
     * sensorID is bound before deviceID to match the placeholder order.
     */
    public static int countRecords(String deviceID ,String sensorID, Context context){
        RecordAssistantDao assistantDao = new RecordAssistantDao(context);
        List<BgRecord> assistantList = assistantDao.queryRecords(" sensor_id=? and launcher_id = ? ",
                new String[]{sensorID, deviceID}, null, null, null);
        return assistantList == null ? -1 : assistantList.size();
    }

    /**
     * Parameter order here is context, sensorID, deviceID, unlike the other methods in this class.
     */
    public static long getFirstRecordTime(Context applicationContext,String sensorID, String deviceID) {

        GlucoseLogDao recordDAO = new GlucoseLogDao(applicationContext);
        // Tries log_type 4 first and falls back to log_type 3 only when that gives nothing; with
        // neither, the result is 0.
        List<BgLog> recordList = recordDAO.queryLogs(
                "sensor_id=? and launcher_id = ? and log_type=?",
                new String[]{sensorID, deviceID, "4"}, null, null);
        if (recordList == null || recordList.size() == 0) {
            recordList = recordDAO.queryLogs("sensor_id=? and launcher_id = ? and log_type=?",
                    new String[]{sensorID, deviceID, "3"}, null, null);
            if (recordList == null || recordList.size() == 0)
                return 0;
        }

        // Only element 0 of whichever list was chosen is used.
        BgLog firstRecord = recordList.get(0);

        // A time string that does not fit yyyy-MM-dd HH:mm:ss fails to parse and falls through to
        // the 0 return after the stack trace.
        try {
            return DateFormats.dateTimeFormat.parse(firstRecord.getTime()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Finds the serial numbers missing for one sensor and launcher, as a list of gaps: a
     * one-element list for a single missing number, or a two-element start and end range. It
     * relies on the query sorting by serial_num, returns null if the DAO returns null, and returns
     * an empty list when nothing is missing.
     */
    public static ArrayList<ArrayList<Integer>> getSerialGroups(String deviceID,String sensorID,Context context) {
        RecordAssistantDao assistantDao = new RecordAssistantDao(context);
        BgRecord assistant ;
        System.out.println(",sensorID = " + sensorID + ",deviceID = " + deviceID);
        List<BgRecord> assistantList = assistantDao.queryRecords("sensor_id=? and launcher_id = ?",
                                                   new String[]{sensorID, deviceID}, null, "serial_num", null);
        int nowNum ;
        // ref holds the previous serial number, 0 meaning no record has been read yet; the loop's
        // update step copies nowNum into it after each record.
        int ref = 0;
        if (assistantList == null) return null;
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        for (Iterator<BgRecord> iterator = assistantList.iterator(); iterator.hasNext();
            ref = nowNum) {
            assistant = iterator.next();
            if (ref == 0) {
                nowNum = assistant.getSerialNum();
                // Numbering is taken to start at 1, so a first serial above 1 means a leading gap:
                // first serial 2 gives [1], first serial 5 gives [1, 4].
                if (nowNum != 1) {
                    ArrayList<Integer> pair = new ArrayList<Integer>();
                    if (nowNum == 2)
                        pair.add(Integer.valueOf(1));
                    else {
                        pair.add(Integer.valueOf(1));
                        pair.add(nowNum - 1);
                    }
                    groups.add(pair);
                }
            } else {
                nowNum = assistant.getSerialNum();
                // Example for serials 1, 2, 5, 7: at 5 ref is 2, so [3, 4] is added; at 7 ref is 5
                // and the difference is 2, so only [6] is added, giving [[3, 4], [6]].
                if (nowNum != ref + 1) {
                    ArrayList<Integer> pair = new ArrayList<Integer>();
                    if (nowNum - ref != 2)
                        pair.add(ref + 1);
                    pair.add(nowNum - 1);
                    groups.add(pair);
                }
            }
        }
        return groups;
    }



    /**
     * Unlike the other queries this filters by sensor_id alone, so rows from every launcher for
     * that sensor are returned, ordered by serial_num.
     */
    public static List<BgRecord> getSensorRecords(String deviceID, String sensorID, Context appContext) {
        RecordAssistantDao assistantDao = new RecordAssistantDao(appContext);
        List<BgRecord> assistantList = assistantDao.queryRecords("sensor_id=?", new String[]{sensorID}, null, "serial_num", null);
        // A null query result gives an empty list, as the callers read the list without a check.
        if (assistantList == null) assistantList = new ArrayList<>();

        // Logs the sensor ID and the number of rows returned under the BleDBManager tag.
        LogHelper.info("BleDBManager", "获取传感器数据:sensorID = " + sensorID + "，数据量：" + assistantList.size());
        return assistantList;
    }

}
