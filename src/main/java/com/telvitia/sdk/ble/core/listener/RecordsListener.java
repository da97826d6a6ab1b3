/*
 * Callback interface receiving a List of BgRecord entries in one call.
 */
package com.telvitia.sdk.ble.core.listener;

import com.vellanor.ble.sdk.core.entity.BgRecord;
import java.util.List;

public interface RecordsListener {

    void onRecords(List<BgRecord> records);
}
