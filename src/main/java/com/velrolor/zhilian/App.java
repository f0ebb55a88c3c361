/*
 * Per-process start hook: onCreate runs before any activity or service of the app and gives
 * CarInfoStore the application context it needs.
 */
package com.velrolor.zhilian;

import android.app.Application;

import com.velrolor.zhilian.util.CarInfoStore;

/**
 * 应用入口：在任何组件之前把应用上下文交给 CarInfoStore
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // BLEService's static block reads the stored car, so the store gets its context first.
        CarInfoStore.init(this);
    }
}
