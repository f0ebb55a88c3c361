/*
 * Maps a changed characteristic of the car module to the response broadcast other components
 * listen for: the UUID picks the action by comparison with BLEService's static UUIDs, and the raw
 * bytes go in as the data extra.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.content.Intent;

import java.util.UUID;

/**
 * 把设备发来的特征值变成应答广播
 */
final class BleIntentFactory {

    private BleIntentFactory() {
    }

    /**
     * @return 应答广播，数据在 EXTRA_DATA 中；其他UUID返回null
     */
    static Intent createIntent(UUID uuid, byte[] value) {
        String action;
        if (uuid.equals(BLEService.rxUuid)) {
            action = "com.velrolor.zhilian.common.bluetooth.response.ACTION_DATA_AVAILABLE";
        } else if (uuid.equals(BLEService.unlockUuid)) {
            action = "com.velrolor.zhilian.common.bluetooth.response.ACTION_UNLOCK";
        } else if (uuid.equals(BLEService.lockUuid)) {
            action = "com.velrolor.zhilian.common.bluetooth.response.ACTION_LOCK";
        } else if (uuid.equals(BLEService.bleNameUuid)) {
            action = "com.velrolor.zhilian.common.bluetooth.response.ACTION_BLE_NAME";
        } else {
            // Characteristics without a response action, such as TX, produce no broadcast, so
            // callers must check for null.
            return null;
        }
        Intent intent = new Intent(action);
        intent.putExtra("com.velrolor.zhilian.bluetooth.EXTRA_DATA", value);
        return intent;
    }
}
