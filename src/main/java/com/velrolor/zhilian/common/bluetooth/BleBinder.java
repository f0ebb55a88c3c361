/*
 * Binder that hands same-process clients the BLEService instance directly, which IndexActivity
 * relies on when binding.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.os.Binder;

/**
 * 绑定 BLEService 时交给调用方的 Binder
 */
public final class BleBinder extends Binder {

    final BLEService service;

    BleBinder(BLEService service) {
        super();
        this.service = service;
    }

    public final BLEService getService() {
        return service;
    }
}
