/*
 * Callback interface with one no-argument method, onDone, carrying no data.
 */
package com.telvitia.sdk.ble.core.listener;

public interface DoneListener {
    void onDone();
}
