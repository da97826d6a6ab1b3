/*
 * Callback interface passing a String name together with a long time.
 */
package com.telvitia.sdk.ble.core.listener;

public interface NameTimeListener {
    void onNameTime(String name, long time);
}
