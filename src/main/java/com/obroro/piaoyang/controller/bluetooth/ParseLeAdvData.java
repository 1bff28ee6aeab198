package com.obroro.piaoyang.controller.bluetooth;

import java.util.Arrays;

/**
 * Reads a Bluetooth LE advertisement, a run of [length][type][data] structures.
 */
public class ParseLeAdvData {
    /**
     * The data of the first structure of the type (0xFF is the maker's data), or null.
     */
    public static byte[] adv_report_parse(short type, byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == type) {
                return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }
}
