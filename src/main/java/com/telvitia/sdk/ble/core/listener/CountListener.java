/*
 * Callback interface that hands a single int count to its implementer.
 */
package com.telvitia.sdk.ble.core.listener;

public interface CountListener {
    void onCount(int count);
}
