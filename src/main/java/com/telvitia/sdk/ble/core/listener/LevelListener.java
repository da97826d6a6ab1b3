/*
 * Callback interface that hands a single int level to its implementer.
 */
package com.telvitia.sdk.ble.core.listener;

public interface LevelListener {

    void onLevel(int level);
}
