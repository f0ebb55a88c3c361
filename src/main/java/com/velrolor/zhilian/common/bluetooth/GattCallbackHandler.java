/*
 * Handles the GATT events of every connection BLEService.connect opens and turns them into in-app
 * broadcasts. Change, read and write events for addresses still in BLEService.connections go
 * through BleIntentFactory, and any Intent it returns is sent with the device and its address as
 * extras. A new connection waits 500 ms, starts service discovery and announces itself; discovery
 * then enables notifications on the rx characteristic and marks the service connected. A
 * disconnect removes the address from connections, closes the GATT, marks the service disconnected
 * and queues a new scan through scanHandler.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.velrolor.zhilian.util.LogUtil;

import java.util.List;
import java.util.UUID;

/**
 * 通用GATT回调实现类
 */
final class GattCallbackHandler extends BluetoothGattCallback {

    /**
     * Client Characteristic Configuration Descriptor
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BLEService service;

    GattCallbackHandler(BLEService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothDevice device = gatt.getDevice();
        byte[] value = characteristic.getValue();
        UUID uuid = characteristic.getUuid();

        Intent intent = null;
        // Events from an address no longer in connections, such as one already removed after a
        // disconnect, are dropped, as is any event for which BleIntentFactory gives no Intent.
        ConnectionInfo con = BLEService.connections.get(device.getAddress());
        if (con != null) {
            intent = BleIntentFactory.createIntent(uuid, value);
        }

        if (intent != null) {
            intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE", device);
            intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_ADDRESS", device.getAddress());
            intent.setPackage(service.getPackageName());
            service.sendBroadcast(intent);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads produce no broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothDevice device = gatt.getDevice();

            byte[] value = characteristic.getValue();
            UUID uuid = characteristic.getUuid();

            Intent intent = null;
            ConnectionInfo con = BLEService.connections.get(device.getAddress());
            if (con != null) {
                intent = BleIntentFactory.createIntent(uuid, value);
            }

            if (intent != null) {
                intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE", device);
                intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_ADDRESS", device.getAddress());
                intent.setPackage(service.getPackageName());
                service.sendBroadcast(intent);
            }
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only successful writes are broadcast, built the same way as notifications and reads.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothDevice device = gatt.getDevice();
            byte[] value = characteristic.getValue();
            UUID uuid = characteristic.getUuid();

            Intent intent = null;
            ConnectionInfo con = BLEService.connections.get(device.getAddress());
            if (con != null) {
                intent = BleIntentFactory.createIntent(uuid, value);
            }

            if (intent != null) {
                intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE", device);
                intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_ADDRESS", device.getAddress());
                intent.setPackage(service.getPackageName());
                service.sendBroadcast(intent);
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            try {
                // The 500 ms sleep blocks this callback thread before discovery is requested.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", e.getMessage());
            }

            // Attempts to discover services after successful connection.
            gatt.discoverServices();

            // The connect broadcast goes out right after discovery is requested, before services
            // are known or notifications are enabled, so isConnected is still false when receivers
            // get it.
            final Intent intent = new Intent("com.velrolor.zhilian.common.bluetooth.BluetoothService.ACTION_DEVICE_CONNECT");
            intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE", gatt.getDevice());
            intent.setPackage(service.getPackageName());
            service.sendBroadcast(intent);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (gatt != null) {
                BluetoothDevice dev = gatt.getDevice();
                LogUtil.info("com.velrolor.zhilian.common.bluetooth.BLEService", dev.getAddress() + " is disconnected");
                // With the entry removed, later events from this address are ignored, and reads
                // and writes to it do nothing.
                BLEService.connections.remove(dev.getAddress());

                final Intent intent = new Intent("com.velrolor.zhilian.common.bluetooth.BluetoothService.ACTION_DEVICE_DISCONNECT");
                intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE", dev);
                intent.setPackage(service.getPackageName());
                service.sendBroadcast(intent);

                // After close this gatt cannot be reused; a new connect builds a fresh one.
                gatt.close();
                // The service keeps a single connection state, so a disconnect from any device
                // sets it to disconnected.
                service.setConnected(false);

                // 连接死亡的设备，检查一次扫描
                if (!service.scanHandler.hasMessages(100)) {
                    // 如果是自动重连，这里将进行重连请求
                    if (service.scanController.isAutoReconnect()) {
                        // A rescan is queued only if no message 100 is pending, so repeated
                        // disconnects do not stack scans; with auto-reconnect it waits the
                        // configured retry delay.
                        service.scanHandler.sendEmptyMessageDelayed(100, service.scanController
                                .getScanConfig().getRetryDelay());
                    } else {
                        // Without auto-reconnect, the rescan still happens after a fixed 8000 ms.
                        service.scanHandler.sendEmptyMessageDelayed(100, 8000);
                    }
                }

            }
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // isSuc reflects only setCharacteristicNotification; the outcome of the descriptor
            // write is not checked.
            boolean isSuc = false;
            // Writing the serviceUuid
            // characteristic's
            // "Client
            // Characteristic
            // Configuration
            // Descriptor" (0x2902)
            // with value
            // "0x01 0x00" (notification) will trigger SoC to send notification
            // every time the serviceUuid's data is changed.
            if (service.bluetoothAdapter == null) {
                LogUtil.warn("com.velrolor.zhilian.common.bluetooth.BLEService", "BluetoothAdapter not initialized");
            } else {
                // Make notification request
                BluetoothGattService rxtxService = gatt.getService(BLEService.serviceUuid);

                // If the serviceUuid service or the rx characteristic is missing, isSuc stays
                // false and the service is not marked connected, but the discovered broadcast is
                // still sent.
                if (rxtxService == null) {
                    LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", "RXTX service not found!");
                } else {
                    BluetoothGattCharacteristic read = rxtxService.getCharacteristic(BLEService.rxUuid);
                    if (read != null) {
                        // This only enables local delivery of notifications; the peripheral starts
                        // sending them after the descriptor write below.
                        isSuc = gatt.setCharacteristicNotification(read, true);
                        LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "setCharacteristicNotification:" + isSuc);

                        List<BluetoothGattDescriptor> list = read.getDescriptors();

                        for (BluetoothGattDescriptor descriptor : list) {
                            // Only the client configuration descriptor gets
                            // ENABLE_NOTIFICATION_VALUE (0x01 0x00), so one write is queued and
                            // the other descriptors keep their values.
                            if (CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // writeDescriptor is queued asynchronously; its result would
                                // arrive in onDescriptorWrite, which this class does not override.
                                gatt.writeDescriptor(descriptor);
                            }
                        }

                    } else {
                        LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", "Read charateristic not found!");
                    }
                }
            }

            if (isSuc) {
                service.setConnected(true);
            }

            // Sent on every successful discovery, whether or not notifications were enabled.
            final Intent intent = new Intent("com.velrolor.zhilian.common.bluetooth.BluetoothService.ACTION_GATT_SERVICES_DISCOVERED");
            intent.setPackage(service.getPackageName());
            service.sendBroadcast(intent);
        } else {
            // A failed discovery drops the link; the disconnect path broadcasts it and scans again.
            LogUtil.warn("com.velrolor.zhilian.common.bluetooth.BLEService", "onServicesDiscovered received: " + status);
            gatt.disconnect();
        }
    }
}
