/*
 * Scan modes and their timings: Normal scans 10 s with a 5 s retry delay, Fast scans 30 s with a 1
 * s delay.
 */
package com.velrolor.zhilian.common.bluetooth.scan;

/**
 * 扫描模式
 */
public enum ScanMode {
    /**
     * 普通扫描
     */
    Normal(new ScanConfig(10000, 5000)),
    /**
     * 晃动手机后的快速扫描
     */
    Fast(new ScanConfig(30000, 1000));

    final ScanConfig config;

    ScanMode(ScanConfig config) {
        this.config = config;
    }
}
