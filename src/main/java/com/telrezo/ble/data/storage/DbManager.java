package com.telrezo.ble.data.storage;

import android.content.Context;

import com.telrezo.ble.data.storage.dao.BgRecordAssistantDao;
import com.telrezo.ble.data.storage.entity.BgRecordAssistant;

import java.util.List;

public final class DbManager {

    public static List<BgRecordAssistant> getBgRecordAssistants(Context context, String deviceID, String sensorID) {
        BgRecordAssistantDao assistantDAO = new BgRecordAssistantDao(context);
        System.out.println( "DBManager.getBGRecordAssistants()\n" + String.format("launcher_id = %s and sensor_id = %s  ", deviceID, sensorID));
        // The selection lists launcher_id first, so deviceID comes first in the argument array.
        // Rows are requested by serial_num.
        List <BgRecordAssistant>  assistantList = assistantDAO.query(
                "launcher_id = ? and sensor_id = ? ", new String[]{deviceID, sensorID}, null, "serial_num", null);
        return assistantList;
    }
}
