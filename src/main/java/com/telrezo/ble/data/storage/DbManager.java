/*
 * Loads the BgRecord rows for one launcher and sensor, ordered by serial_num, through a
 * RecordAssistantDao created on each call.
 */
package com.telrezo.ble.data.storage;

import android.content.Context;

import com.telvitia.android.sdk.core.dao.RecordAssistantDao;
import com.vellanor.ble.sdk.core.entity.BgRecord;

import java.util.List;

public final class DbManager {

    public static List<BgRecord> getBgRecordAssistants(Context context, String deviceID, String sensorID) {
        RecordAssistantDao assistantDAO = new RecordAssistantDao(context);
        System.out.println( "DBManager.getBGRecordAssistants()\n" + String.format("launcher_id = %s and sensor_id = %s  ", deviceID, sensorID));
        // deviceID fills launcher_id and sensorID fills sensor_id, in that order; whatever the DAO
        // returns, null included, is passed back unchecked.
        List <BgRecord>  assistantList = assistantDAO.queryRecords(
                "launcher_id = ? and sensor_id = ? ", new String[]{deviceID, sensorID}, null, "serial_num", null);
        return assistantList;
    }
}
