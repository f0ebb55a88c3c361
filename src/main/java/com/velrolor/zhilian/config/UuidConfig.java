/*
 * Holds the UUIDs of the car module's GATT service and its characteristics as constants and hands
 * them out as a name-to-UUID map.
 */
package com.velrolor.zhilian.config;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 车载蓝牙模块的UUID配置
 */
public final class UuidConfig {

    private static final UUID RXTX_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID RX_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID TX_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID UNLOCK_UUID = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID LOCK_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID BLENAME_UUID = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");

    private UuidConfig() {
    }

    /**
     * @return 新的UUID表，键为UUID的名称
     */
    public static Map<String, UUID> getUuidMap() {
        // A new HashMap is built on each call, so a caller that changes the map leaves later
        // callers unaffected; keys are the constant names, such as "RX_UUID", and any other key
        // looks up null.
        Map<String, UUID> map = new HashMap<String, UUID>();
        map.put("RXTX_SERVICE_UUID", RXTX_SERVICE_UUID);
        map.put("RX_UUID", RX_UUID);
        map.put("TX_UUID", TX_UUID);
        map.put("UNLOCK_UUID", UNLOCK_UUID);
        map.put("LOCK_UUID", LOCK_UUID);
        map.put("BLENAME_UUID", BLENAME_UUID);
        return map;
    }
}
