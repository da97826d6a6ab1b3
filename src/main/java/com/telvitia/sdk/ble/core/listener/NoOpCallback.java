/*
 * Implements the started, progress and name-time callbacks with empty bodies, so it can be passed
 * wherever any of them is required.
 */
package com.telvitia.sdk.ble.core.listener;

public class NoOpCallback implements StartedListener, ProgressListener, NameTimeListener {
    @Override
    public void onStarted() {

    }

    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onNameTime(String name, long time) {

    }

    public void onRangeChanged(int min, int max) {

    }
    public void onIndexChanged(int i){}
}
