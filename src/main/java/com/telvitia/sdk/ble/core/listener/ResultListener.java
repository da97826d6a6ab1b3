/*
 * Callback interface delivering one AppropriateLimits object through onResult.
 */
package com.telvitia.sdk.ble.core.listener;

import com.vellanor.ble.sdk.core.entity.AppropriateLimits;

public interface ResultListener {
    void onResult(AppropriateLimits limits);
}
