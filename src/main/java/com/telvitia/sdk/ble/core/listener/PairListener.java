/*
 * Callback interface passing two int values together in one onPair call.
 */
package com.telvitia.sdk.ble.core.listener;

public interface PairListener {
    void onPair(int first, int second);
}
