/*
 * Reacts to every ScanController scan-mode change by requeueing the scan start message on
 * BLEService's scanHandler.
 */
package com.velrolor.zhilian.common.bluetooth;

import com.velrolor.zhilian.common.bluetooth.scan.ScanMode;
import com.velrolor.zhilian.common.bluetooth.scan.ScanModeObserver;
import com.velrolor.zhilian.util.LogUtil;

/**
 * 扫描模式的监听器
 *
 */
final class ScanModeHandler implements ScanModeObserver {

    final BLEService service;

    ScanModeHandler(BLEService service) {
        this.service = service;

    }

    @Override
    public final void onScanModeChanged(ScanMode fromMode, ScanMode toMode) {
        // 重新发送开始扫描消息
        service.scanHandler.removeMessages(100);
        // Removing first leaves exactly one message 100 queued, however many changes arrive in a
        // row.
        service.scanHandler.sendEmptyMessage(100);

        LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "扫描模式从 " + fromMode.name() + " 变更到 " + toMode.name());

    }

}
