/*
 * Holds the UUIDs the service uses to find the lock's GATT service and its write and notify
 * characteristics, plus the standard configuration descriptor, and the four actions that
 * BluetoothLeService broadcasts.
 */
package com.obroro.piaoyang.controller.bluetooth;

import android.content.IntentFilter;

import java.util.UUID;

/**
 * The lock's GATT service and characteristics, and the broadcasts of BluetoothLeService.
 */
public class SampleGattAttributes {
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID writeUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    public static final UUID notifyUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
     * switch notifications on.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_GATT_CONNECTED = "com.nokelock..ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nokelock..ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_REAL_DATA = "com.nokelock..ACTION_BLE_REAL_DATA";

    /**
     * Builds a filter for all four actions, for a receiver that follows the whole connection and
     * its data.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_BLE_REAL_DATA);
        return filter;
    }
}
