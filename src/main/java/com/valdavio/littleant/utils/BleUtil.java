/*
 * Pulls the local name out of a BLE advertisement by walking its length-prefixed records. Only the
 * name is kept; every other record type is skipped.
 */
package com.valdavio.littleant.utils;

import java.nio.charset.Charset;

public class BleUtil {

    /**
     * Reads the records of an advertisement, each [length][type][data]; a zero length or a record
     * running past the end stops it. Types 0x09 (complete) and 0x08 (shortened) give the local
     * name, the complete one first.
     */
    public static BleAdvertisedData parseAdertisedData(byte[] advertisedData) {
        String name = null;
        boolean complete = false;
        int i = 0;
        // The loop needs at least a length byte and a type byte, so a null array or one with fewer
        // than two bytes left ends it with a null name.
        while (advertisedData != null && i + 1 < advertisedData.length) {
            int length = advertisedData[i] & 0xff;
            // A record's length counts its type byte plus its data. For example, a 5 at i=3 covers
            // indices 4 to 8, so a 9-byte array passes and an 8-byte one stops.
            if (length == 0 || i + 1 + length > advertisedData.length) {
                break;
            }
            int type = advertisedData[i + 1] & 0xff;
            // A later complete name replaces an earlier shortened one, but a shortened name never
            // replaces a complete one.
            if (type == 0x09 || (type == 0x08 && !complete)) {
                // The data starts after the type byte and is length-1 bytes long. For example, a
                // record [05 09 'A' 'B' 'C' 'D'] gives "ABCD".
                name = new String(advertisedData, i + 2, length - 1, Charset.forName("UTF-8"));
                complete = type == 0x09;
            }
            // Skips the length byte plus length bytes, which lands on the next record's length
            // byte.
            i += length + 1;
        }
        return new BleAdvertisedData(name);
    }

    public static class BleAdvertisedData {

        private final String name;

        public BleAdvertisedData(String name) {
            this.name = name;
        }

        /**
         * The local name, null when the advertisement has none.
         */
        public String getName() {
            return name;
        }
    }
}
