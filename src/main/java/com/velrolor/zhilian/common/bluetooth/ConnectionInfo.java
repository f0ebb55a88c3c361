/*
 * Mutable record of one link, stored in BLEService.connections under its address; gatt may be
 * null, so users such as GattCloser check it.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * 一个蓝牙连接的信息
 */
final class ConnectionInfo {

    final BLEService service;
    /**
     * 模块地址
     */
    String address;
    BluetoothGatt gatt;

    ConnectionInfo(BLEService service) {
        this.service = service;
    }
}
