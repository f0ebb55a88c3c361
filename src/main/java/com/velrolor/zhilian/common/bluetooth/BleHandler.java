/*
 * Runs BLEService.scanLeDevice on the looper of the thread that created the handler, so delayed
 * start and stop messages land on that thread; codes other than 100 and 101 are ignored.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.os.Handler;
import android.os.Message;

/**
 * 扫描消息处理：100 开始扫描，101 停止扫描
 */
final class BleHandler extends Handler {

    final BLEService service;

    BleHandler(BLEService service) {
        super();
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 100) {
            service.scanLeDevice(true);
        } else if (msg.what == 101) {
            service.scanLeDevice(false);
        }
    }
}
