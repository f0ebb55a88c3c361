/*
 * Pair of scan timings for one scan mode; the package-private constructor keeps creation inside
 * the scan package, where ScanMode builds one per mode.
 */
package com.velrolor.zhilian.common.bluetooth.scan;

/**
 * 扫描参数，单位毫秒
 */
public final class ScanConfig {

    /**
     * 一次扫描的时长
     */
    private final long scanDuration;
    /**
     * 断开后再次扫描前的等待
     */
    private final long retryDelay;

    ScanConfig(long scanDuration, long retryDelay) {
        this.scanDuration = scanDuration;
        this.retryDelay = retryDelay;
    }

    public long getScanDuration() {
        return scanDuration;
    }

    public long getRetryDelay() {
        return retryDelay;
    }
}
