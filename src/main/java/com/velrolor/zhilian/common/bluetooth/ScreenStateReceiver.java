/*
 * Receives the screen on/off broadcasts BLEService registers and only logs them, and only while
 * the adapter exists and is enabled.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrolor.zhilian.util.LogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 手机的亮屏、灭屏广播接收器
 *
 */
final class ScreenStateReceiver extends BroadcastReceiver {

    final BLEService service;

    ScreenStateReceiver(BLEService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Despite the log text, nothing here acquires or releases the wake lock; BLEService holds
        // its partial lock from onCreate to onDestroy.
        if (service.bluetoothAdapter != null && service.bluetoothAdapter.isEnabled()) {
            if (StringUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_OFF)) {
                LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "ACTION_SCREEN_OFF and acquire wake lock");
            } else if (StringUtils.equals(intent.getAction(), Intent.ACTION_SCREEN_ON)) {
                LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "ACTION_SCREEN_ON and release wake lock");
            }
        }
    }
}
