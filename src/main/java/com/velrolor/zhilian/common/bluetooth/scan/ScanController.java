/*
 * Single process-wide holder of the scan mode that the service and its receivers share: the mode's
 * ScanConfig supplies scan timings, and registered observers learn of changes through setScanMode.
 * Observers sit in a copy-on-write list, so one may add or remove itself during a notification,
 * and the volatile mode field gives other threads the latest value.
 */
package com.velrolor.zhilian.common.bluetooth.scan;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 扫描模式控制：晃动手机切换到快速扫描，找到设备后回到普通扫描
 */
public final class ScanController {

    private static final ScanController instance = new ScanController();

    private final List<ScanModeObserver> observers = new CopyOnWriteArrayList<ScanModeObserver>();

    private volatile ScanMode scanMode = ScanMode.Normal;

    private ScanController() {
    }

    public static ScanController getInstance() {
        return instance;
    }

    public void addObserver(ScanModeObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(ScanModeObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells every observer when the mode changes; setting the current mode again tells nobody.
     */
    public void setScanMode(ScanMode mode) {
        // Example: from Normal, setScanMode(Fast) calls each observer with (Normal, Fast), after
        // which getScanConfig gives 30000 and 1000; a second setScanMode(Fast) returns here.
        ScanMode from = scanMode;
        if (from == mode) {
            return;
        }
        scanMode = mode;
        for (ScanModeObserver observer : observers) {
            observer.onScanModeChanged(from, mode);
        }
    }

    public ScanConfig getScanConfig() {
        return scanMode.config;
    }

    /**
     * Always true; nothing in this class switches automatic reconnection off.
     */
    public boolean isAutoReconnect() {
        return true;
    }

    /**
     * Starts in Normal mode, so the first shake switches to Fast.
     */
    public void startShakeDetection() {
        scanMode = ScanMode.Normal;
    }

    /**
     * A found device ends a fast scan without a restart: the mode goes back to Normal quietly.
     */
    public void onDeviceFound(String address) {
        scanMode = ScanMode.Normal;
    }
}
