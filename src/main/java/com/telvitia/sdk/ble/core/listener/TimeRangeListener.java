/*
 * Callback interface passing four long values together in one onTimeRange call.
 */
package com.telvitia.sdk.ble.core.listener;

public interface TimeRangeListener {
    void onTimeRange(long first, long second, long third, long fourth);
}
