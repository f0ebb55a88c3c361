/*
 * Watches accelerometer readings and switches ScanController to fast scan mode when the phone is
 * shaken hard enough.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.velrolor.zhilian.common.bluetooth.scan.ScanMode;

/**
 * 手机传感器监听器：手机重力
 */
final class SensorShakeListener implements SensorEventListener {

    final BLEService service;

    SensorShakeListener(BLEService service) {
        this.service = service;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.i("com.velrolor.zhilian.common.bluetooth.BLEService", "onAccuracyChanged");
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {

        // 这个方法获取传感器信息，参数SensorEvent event中包含了一级传感器的信息
        // event.sensor.getType()可以获取到传感器的类型。
        // 种类如下：Sensor.TYPE_ACCELEROMETER 加速传感器
        // Sensor.TYPE_GRAVITY 重力传感器
        // Sensor.TYPE_GYROSCOPE 陀螺仪传感器
        // Sensor.TYPE_LIGHT 光线传感器
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            double acceleration = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
            // The magnitude includes gravity, about 9.8 at rest, so only extra motion passes 13.
            // For example, x=9, y=9, z=3 gives sqrt(171) ≈ 13.08 and selects Fast, which is set
            // again on every such reading.
            if (acceleration > 13) {
                service.scanController.setScanMode(ScanMode.Fast);
            }
        }
    }
}
