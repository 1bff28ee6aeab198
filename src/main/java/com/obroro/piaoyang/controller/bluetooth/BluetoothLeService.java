/*
 * A bound service, used in this order: initBluetooth, then connect with the lock's address, then
 * writeCharacteristic once the services-discovered broadcast arrives. The GATT callback turns
 * connection changes, service discovery and notifications into package-local broadcasts named in
 * SampleGattAttributes, and each incoming frame goes out as hex under "data". One BluetoothGatt is
 * held at a time: connect closes the previous one, and unbinding closes it too. Frames use AES-128
 * in ECB mode without padding, so both directions work on whole 16-byte blocks with a 16-byte key.
 */
package com.obroro.piaoyang.controller.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obroro.piaoyang.util.HexUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The GATT client of the smart lock: it connects to the lock's address, writes 16-byte frames
 * encrypted with the bike's key (AES-128), and broadcasts the connection's steps and each frame
 * that the lock sends back, as hex under "data".
 */
public class BluetoothLeService extends Service {
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Every client gets this same binder, and its getService returns this instance.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only after the connected broadcast is sent. A disconnect
            // only broadcasts and keeps the gatt; close is what releases it.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(SampleGattAttributes.ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(new Intent(SampleGattAttributes.ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            BluetoothGattService service = gatt.getService(SampleGattAttributes.bltServerUUID);
            // If the service or notify characteristic is missing, the subscription is skipped but
            // discovery is still broadcast, so the broadcast alone does not show that
            // notifications are on.
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(SampleGattAttributes.notifyUUID);
            if (notify != null) {
                // Enabling notification locally does not make the lock send; the client
                // configuration descriptor must also be written with the enable value.
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor config = notify.getDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
            }
            broadcast(new Intent(SampleGattAttributes.ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is forwarded as it arrives, without decrypting; Decrypt with the
            // bike's key turns such a block back into a plain frame.
            broadcast(new Intent(SampleGattAttributes.ACTION_BLE_REAL_DATA)
                    .putExtra("data", HexUtils.bytesToHexString(characteristic.getValue())));
        }
    };

    private void broadcast(Intent intent) {
        // Setting the package keeps the broadcast inside this app, so only its own receivers get
        // it.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds, the GATT connection is released.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Finds the device's Bluetooth adapter; false when it has none.
     */
    public boolean initBluetooth() {
        // The adapter is looked up once and cached. If the manager or adapter is missing, the
        // field stays null, so a later call tries again.
        if (mBluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing an earlier gatt first keeps only one connection and callback alive. The new one
        // passes autoConnect false, so it makes a direct connection attempt.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // An address that is not a valid Bluetooth MAC string makes getRemoteDevice throw.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, gattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only asks for a disconnect; the gatt object stays held until close.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Encrypts the 16-byte frame with the key and writes it to the lock.
     */
    public boolean writeCharacteristic(byte[] frame, byte[] key) {
        // Looks up the write characteristic on each call, so this returns false until discovery
        // has found the lock's service. The write is asynchronous, and true only means it was
        // started.
        if (mBluetoothGatt == null) {
            return false;
        }
        BluetoothGattService service = mBluetoothGatt.getService(SampleGattAttributes.bltServerUUID);
        BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(SampleGattAttributes.writeUUID);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, frame, key);
        if (write == null || encrypted == null) {
            return false;
        }
        write.setValue(encrypted);
        return mBluetoothGatt.writeCharacteristic(write);
    }

    /**
     * The plain frame of a 16-byte block from the lock, or null when the key does not fit.
     */
    public static byte[] Decrypt(byte[] block, byte[] key) {
        return crypt(Cipher.DECRYPT_MODE, block, key);
    }

    private static byte[] crypt(int mode, byte[] block, byte[] key) {
        // A 16-byte key selects AES-128; any other key length, or a null input, gives null instead
        // of an exception. With NoPadding the block length must be a multiple of 16, or doFinal
        // throws and the catch returns null.
        if (block == null || key == null || key.length != 16) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }
}
