/*
 * Extracts advertised service UUIDs from a raw BLE scan record by walking its length-type-data
 * structures. Each 16- or 32-bit UUID is widened onto the Bluetooth base UUID and each 128-bit one
 * is read whole, all as little-endian bytes through littleEndian.
 */
package com.velrolor.zhilian.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 解析蓝牙广播数据中的服务UUID
 */
public final class ScanRecordParser {

    /**
     * Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB; 16- and 32-bit UUIDs fill its
     * first 32 bits.
     */
    private static final long BASE_MOST_BITS = 0x1000L;
    private static final long BASE_LEAST_BITS = 0x800000805F9B34FBL;

    private ScanRecordParser() {
    }

    /**
     * Reads the service UUIDs of the AD structures of types 0x02 to 0x07. A null record gives an
     * empty list; a zero length or a structure that runs past the end stops the parse with what
     * was read so far.
     */
    public static List<UUID> parse(byte[] scanRecord) {
        List<UUID> uuids = new ArrayList<UUID>();
        int pos = 0;
        // A structure's length counts its type byte, so pos jumps by length plus one to the next
        // structure.
        while (scanRecord != null && pos + 1 < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            int end = pos + 1 + length;
            if (length == 0 || end > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            if (type >= 0x02 && type <= 0x07) {
                // 0x02/0x03: 16-bit, 0x04/0x05: 32-bit, 0x06/0x07: 128-bit
                int size = type <= 0x03 ? 2 : type <= 0x05 ? 4 : 16;
                for (int i = pos + 2; i + size <= end; i += size) {
                    if (size == 16) {
                        // A 128-bit UUID is stored least significant byte first, so its upper half
                        // sits in the last eight bytes.
                        uuids.add(new UUID(littleEndian(scanRecord, i + 8, 8), littleEndian(scanRecord, i, 8)));
                    } else {
                        // Example: the structure 03 03 34 12 gives length 3, end pos+4 and size 2;
                        // littleEndian reads 0x1234, which shifted left 32 and ORed with 0x1000
                        // makes 00001234-0000-1000-8000-00805F9B34FB.
                        uuids.add(new UUID(littleEndian(scanRecord, i, size) << 32 | BASE_MOST_BITS, BASE_LEAST_BITS));
                    }
                }
            }
            pos = end;
        }
        return uuids;
    }

    private static long littleEndian(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = size - 1; i >= 0; i--) {
            // Walking from the last byte down makes the byte at offset the least significant, so
            // bytes 34 12 give 0x1234.
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
