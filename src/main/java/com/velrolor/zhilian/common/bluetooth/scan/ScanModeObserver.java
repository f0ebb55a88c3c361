/*
 * Callback that ScanController invokes with the old and new mode when setScanMode changes the
 * mode.
 */
package com.velrolor.zhilian.common.bluetooth.scan;

/**
 * 扫描模式变化的监听
 */
public interface ScanModeObserver {

    void onScanModeChanged(ScanMode fromMode, ScanMode toMode);
}
