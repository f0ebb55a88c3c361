/*
 * Immutable read or write request for one characteristic on one module: the address selects the
 * connection, the UUID selects the characteristic, and value is null for reads.
 */
package com.velrolor.zhilian.common.bluetooth.request;

import java.util.UUID;

/**
 * 发往蓝牙设备的读写请求
 */
public class BleRequest {

    /**
     * 设备地址
     */
    private final String address;
    /**
     * 特征值UUID
     */
    private final UUID uuid;
    /**
     * 写入的数据，读请求时不用
     */
    private final byte[] value;

    public BleRequest(String address, UUID uuid, byte[] value) {
        this.address = address;
        this.uuid = uuid;
        this.value = value;
    }

    public String getAddress() {
        return address;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getValue() {
        return value;
    }
}
