/*
 * Deprecated callback interface handing over a single BgRecord through onRecord.
 */
package com.telvitia.sdk.ble.core.listener;

import com.vellanor.ble.sdk.core.entity.BgRecord;

@Deprecated
public interface RecordListener {

    @Deprecated
    void onRecord(BgRecord record);
}
