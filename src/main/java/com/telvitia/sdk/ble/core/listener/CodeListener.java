/*
 * Callback interface that hands a single int code to its implementer.
 */
package com.telvitia.sdk.ble.core.listener;

public interface CodeListener {

    void onCode(int code);
}
