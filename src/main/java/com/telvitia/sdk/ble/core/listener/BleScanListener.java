package com.telvitia.sdk.ble.core.listener;

import android.bluetooth.BluetoothDevice;

/**
 * 通讯蓝牙扫描监听
 */
public interface BleScanListener {
    /**
     * 通讯蓝牙的连接状态
     */
    void onStateChanged(int state);

    /**
     * 找到新的蓝牙设备的监听接口
     */
    void onDeviceFound(BluetoothDevice device, int rssi);
}
