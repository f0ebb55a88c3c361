/*
 * Immutable holder of one car's VIN, built by CarInfoStore.getCarInfo from the stored current VIN.
 */
package com.velrolor.zhilian.bean;

/**
 * 车辆信息
 */
public class CarInfo {

    /**
     * 车辆VIN号码
     */
    private final String vin;

    public CarInfo(String vin) {
        this.vin = vin;
    }

    public String getVin() {
        return vin;
    }
}
