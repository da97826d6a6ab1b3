package com.telrezo.ble.data.storage;

import android.content.Context;

import com.telrezo.ble.data.storage.dao.BgRecordAssistantDao;
import com.telrezo.ble.data.storage.dao.BgRecordDao;
import com.vellanor.ble.sdk.core.entity.BgRecord;
import com.telrezo.ble.data.storage.entity.BgRecordAssistant;
import com.telvitia.state.LogHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SensorRecords {

    /**
     * Returns -1 when the query yields null, so callers can tell this apart from zero rows. Here
     * deviceID comes before sensorID.
     */
    public static int countRecords(String deviceID ,String sensorID, Context context){
        BgRecordAssistantDao assistantDao = new BgRecordAssistantDao(context);
        List<BgRecordAssistant> assistantList = assistantDao.query(" sensor_id=? and launcher_id = ? ",
                new String[]{sensorID, deviceID}, null, null, null);
        return assistantList == null ? -1 : assistantList.size();
    }

    public static long getFirstRecordTime(Context applicationContext,String sensorID, String deviceID) {

        BgRecordDao recordDAO = new BgRecordDao(applicationContext);
        // Rows with log_type "4" are preferred. Those with "3" are tried only when none exist.
        List<BgRecord> recordList = recordDAO.query(
                "sensor_id=? and launcher_id = ? and log_type=?",
                new String[]{sensorID, deviceID, "4"}, null, null);
        if (recordList == null || recordList.size() == 0) {
            recordList = recordDAO.query("sensor_id=? and launcher_id = ? and log_type=?",
                    new String[]{sensorID, deviceID, "3"}, null, null);
            if (recordList == null || recordList.size() == 0)
                return 0;
        }

        // Only the first row the query returns is used.
        BgRecord firstRecord = recordList.get(0);

        try {
            return DateFormats.dateTimeFormat.parse(firstRecord.getRecordTime()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Zero stands for no matching row and also for an unparsable time.
        return 0;
    }

    /**
     * The rows must come in ascending serial_num order. Each gap becomes [first, last], or [n]
     * when one number is missing. Serials 3, 4, 7 give [1, 2] and [5, 6]. Numbers after the last
     * serial are never reported.
     */
    public static ArrayList<ArrayList<Integer>> getSerialGroups(String deviceID,String sensorID,Context context) {
        BgRecordAssistantDao assistantDao = new BgRecordAssistantDao(context);
        BgRecordAssistant assistant ;
        System.out.println(",sensorID = " + sensorID + ",deviceID = " + deviceID);
        List<BgRecordAssistant> assistantList = assistantDao.query("sensor_id=? and launcher_id = ?",
                                                   new String[]{sensorID, deviceID}, null, "serial_num", null);
        int nowNum ;
        int ref = 0;
        // A null query result gives null. No rows gives an empty list.
        if (assistantList == null) return null;
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        for (Iterator<BgRecordAssistant> iterator = assistantList.iterator(); iterator.hasNext();
            ref = nowNum) {
            assistant = iterator.next();
            // A ref of 0 marks the first row, since ref takes the serial of the previous row after
            // each pass.
            if (ref == 0) {
                nowNum = assistant.getSerialNum();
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



    public static List<BgRecordAssistant> getSensorRecords(String deviceID, String sensorID, Context appContext) {
        BgRecordAssistantDao assistantDao = new BgRecordAssistantDao(appContext);
        // This filters on sensor_id alone, so rows from every launcher_id are returned.
        List<BgRecordAssistant> assistantList = assistantDao.query("sensor_id=?", new String[]{sensorID}, null, "serial_num", null);

        LogHelper.info("BleDBManager", "获取传感器数据:sensorID = " + sensorID + "，数据量：" + assistantList.size());
        return assistantList;
    }

}
