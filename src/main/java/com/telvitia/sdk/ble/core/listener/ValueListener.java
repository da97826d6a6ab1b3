/*
 * Callback interface that hands a single int value to its implementer.
 */
package com.telvitia.sdk.ble.core.listener;

public interface ValueListener {

    void onValue(int value);
}
