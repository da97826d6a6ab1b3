/*
 * Callback interface that hands a single int selection to its implementer.
 */
package com.telvitia.sdk.ble.core.listener;

public interface SelectListener {

    void onSelected(int selection);
}
