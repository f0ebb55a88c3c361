/*
 * Filters BLE scan results for devices advertising BLEService.serviceUuid. ScanRecordParser
 * extracts the advertised UUIDs. On the first match from an address not yet reported this round,
 * the address is recorded, a running scan is stopped, ScanController is told, and a
 * DEVICE_DISCOVERED broadcast carries the device.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Log;

import com.velrolor.zhilian.util.LogUtil;
import com.velrolor.zhilian.util.ScanRecordParser;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 蓝牙扫描设备的回调监听器
 */
final class LeScanReceiver implements BluetoothAdapter.LeScanCallback {

    final BLEService service;

    LeScanReceiver(BLEService service) {
        this.service = service;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final List<UUID> uuids = ScanRecordParser.parse(scanRecord);
        for (final UUID uuid : uuids) {
            // UUIDs are compared by their string forms, and an address already in scannedAddresses
            // is skipped.
            if (StringUtils.equals(BLEService.serviceUuid.toString(), uuid.toString())
                    && !BLEService.scannedAddresses.contains(device.getAddress())) {

                BLEService.scannedAddresses.add(device.getAddress());

                if (service.scanning) {
                    if (service.bluetoothAdapter == null) {
                        Log.e("com.velrolor.zhilian.common.bluetooth.BLEService", "scanLeDevice err, BluetoothAdapter not initialize");
                    } else {
                        // Stopping here clears scannedAddresses, including the address just added,
                        // so the next round can report it again.
                        BLEService.scannedAddresses.clear();
                        service.scanning = false;
                        service.bluetoothAdapter.stopLeScan(service.leScanCallback);
                    }
                }

                service.scanController.onDeviceFound(device.getAddress());

                LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "scan device :" + device.getName() + "  address:"
                        + device.getAddress());

                // bluetooth device found. Notify caller that we found a BLE
                // device.
                Intent i = new Intent("com.velrolor.zhilian.common.bluetooth.BluetoothService.DEVICE_DISCOVERED");
                i.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE", device);
                i.setPackage(service.getPackageName());
                service.sendBroadcast(i);
                // One broadcast per scan result, so the remaining UUIDs are not checked.
                break;
            }
        }
    }
}
