/*
 * Checks that ScanRecordParser.parse gathers service UUIDs from 16-bit and 128-bit list structures
 * in order, skips other types, and stops at a zero length, a structure running past the end, or
 * null input.
 */
package com.velrolor.zhilian.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;

public class ScanRecordParserTest {

    /**
     * FFF0 expanded into the Bluetooth base UUID.
     */
    private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID LONG = UUID.fromString("12345678-9abc-def0-1122-334455667788");

    /**
     * Each structure is a length byte counting type plus data, then the type, then little-endian
     * data, so the 128-bit bytes are LONG reversed.
     */
    private static final byte[] RECORD = {
            2, 0x01, 0x06,                      // flags: not a UUID list
            3, 0x03, (byte) 0xF0, (byte) 0xFF,  // 16-bit: FFF0
            17, 0x07, (byte) 0x88, 0x77, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11,
            (byte) 0xF0, (byte) 0xDE, (byte) 0xBC, (byte) 0x9A, 0x78, 0x56, 0x34, 0x12};

    @Test
    public void readsEachUuidListAndStopsWhereTheRecordEnds() {
        // Cut to 10 bytes, the structure at index 7 claims 17 bytes with only 2 left.
        assertEquals(Arrays.asList(FFF0, LONG), ScanRecordParser.parse(RECORD));
        // A zero length ends the record; a structure that runs past the end is not read.
        assertEquals(Arrays.asList(FFF0), ScanRecordParser.parse(Arrays.copyOf(RECORD, 10)));
        // The zero at index 4 ends parsing, so FFF1 is never read.
        assertEquals(Arrays.asList(FFF0), ScanRecordParser.parse(new byte[] {3, 0x02, (byte) 0xF0, (byte) 0xFF, 0, 3, 0x03, (byte) 0xF1, (byte) 0xFF}));
        assertTrue(ScanRecordParser.parse(null).isEmpty());
    }
}
