/*
 * Callback interface reporting progress as one int argument named percent.
 */
package com.telvitia.sdk.ble.core.listener;

public interface ProgressListener {

    void onProgress(int percent);
}
