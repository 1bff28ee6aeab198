/*
 * Holds a scanned Bluetooth device together with the raw scan bytes and the riss value reported
 * with it, all fixed once built.
 */
package com.obroro.piaoyang.model;

import android.bluetooth.BluetoothDevice;

/**
 * A lock found by a Bluetooth scan.
 */
public class BleDevice {
    private final BluetoothDevice device;
    /**
     * The same array reference is kept and returned, so writes to it are shared.
     */
    private final byte[] scanBytes;
    private final int riss;

    public BleDevice(BluetoothDevice device, byte[] scanBytes, int riss) {
        this.device = device;
        this.scanBytes = scanBytes;
        this.riss = riss;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanBytes() {
        return scanBytes;
    }

    public int getRiss() {
        return riss;
    }
}
