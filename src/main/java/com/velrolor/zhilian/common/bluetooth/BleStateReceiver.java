/*
 * Receiver the service registers to react to app and system broadcasts: an exit request stops the
 * service, the adapter switching on or off starts or stops scanning, and a comfortable-entry
 * response switches scanning to Fast through the shared ScanController.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrolor.zhilian.common.bluetooth.scan.ScanMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 应用广播接收器：退出app、蓝牙开关、舒适进入
 */
final class BleStateReceiver extends BroadcastReceiver {

    final BLEService service;

    BleStateReceiver(BLEService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringUtils.equals(action, "com.velrolor.zhilian.exitapp")) {
            service.stopSelf();
        } else if (StringUtils.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing state extra reads as ERROR and transitional states fall through, so only
            // the settled on and off states act; StringUtils.equals also lets a null action match
            // nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                service.startScan();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                service.stopScan();
            }
        } else if (StringUtils.equals(action, "com.velrolor.zhilian.common.bluetooth.response.ACTION_COMFORTABLE_ENTER")) {
            service.scanController.setScanMode(ScanMode.Fast);
        }
    }
}
