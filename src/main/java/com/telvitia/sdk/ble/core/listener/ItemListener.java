/*
 * Callback interface receiving one BgLog entry per onItem call.
 */
package com.telvitia.sdk.ble.core.listener;

import com.vellanor.ble.sdk.core.entity.BgLog;

public interface ItemListener {
    void onItem(BgLog log);
}
