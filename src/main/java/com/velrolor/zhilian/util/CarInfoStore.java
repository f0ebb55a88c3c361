/*
 * Static wrapper over the private car_info SharedPreferences file, holding the current car's VIN
 * and, for each VIN, the Bluetooth address bound to it. init must run first, which App does in
 * onCreate; until then prefs is null and every other method throws NullPointerException.
 */
package com.velrolor.zhilian.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrolor.zhilian.bean.CarInfo;

/**
 * 当前车辆及其绑定的蓝牙地址的存储
 */
public final class CarInfoStore {

    private static final String PREFS_NAME = "car_info";
    /**
     * 当前车辆的VIN
     */
    private static final String KEY_CURRENT_VIN = "current_vin";
    /**
     * 绑定地址的键前缀，后接VIN
     */
    private static final String KEY_BOUND_ADDRESS = "bound_address_";

    private static SharedPreferences prefs;

    private CarInfoStore() {
    }

    /**
     * 由 App 在进程启动时调用
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 当前车辆，未存储时为null
     */
    public static CarInfo getCarInfo() {
        String vin = prefs.getString(KEY_CURRENT_VIN, null);
        return vin == null ? null : new CarInfo(vin);
    }

    /**
     * 记录该VIN的车辆绑定的蓝牙地址
     */
    public static void saveBoundAddress(String vin, String address) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getCarVin sees the binding immediately.
        prefs.edit().putString(KEY_BOUND_ADDRESS + vin, address).apply();
    }

    /**
     * @return 该VIN已绑定蓝牙地址时返回VIN，否则为null
     */
    public static String getCarVin(String vin) {
        return prefs.contains(KEY_BOUND_ADDRESS + vin) ? vin : null;
    }
}
