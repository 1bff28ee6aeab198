package com.obroro.piaoyang.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obroro.piaoyang.controller.bluetooth.SampleGattAttributes;
import com.obroro.piaoyang.support.Server;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.Bike;

/**
 * Robolectric's Bluetooth, joined to the server stand-in's locks (robolectric.properties): a phone
 * that connects to a lock's address reaches that bike's lock, which shows the lock's service,
 * hears the frames written to it and answers them as notifications.
 */
@Implements(BluetoothDevice.class)
public class LockRadio extends ShadowBluetoothDevice {
    /**
     * The real device behind this shadow; its address is the key used to find the bike.
     */
    @RealObject
    private BluetoothDevice device;

    /**
     * All lock events are posted to the main looper, so they reach the app's callback only when
     * that looper runs, and in the order they were posted.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final long CONNECTING_MS = 300;

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        // The gatt is created by the superclass first; an address with no bike returns it
        // unchanged, with no service and no connection report.
        final BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        final Bike bike = Server.SERVER.bikeByMac(device.getAddress());
        if (bike == null) {
            return gatt;
        }
        // The service carries a write characteristic for frames to the lock and a notify
        // characteristic for frames back to the phone.
        BluetoothGattService service = new BluetoothGattService(SampleGattAttributes.bltServerUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.writeUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(SampleGattAttributes.notifyUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic gets the client characteristic configuration descriptor, which
        // a client writes to turn notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // Frames the lock sends on its own reach the phone as notifications on this gatt.
        bike.listen(frame -> notifyPhone(gatt, frame));
        // a Bluetooth link takes a moment to come up
        main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), CONNECTING_MS);
        return gatt;
    }

    /**
     * Runs later on the main looper: it sets the frame on the notify characteristic and calls the
     * app's onCharacteristicChanged. A frame arriving after disconnection is dropped.
     */
    static void notifyPhone(BluetoothGatt gatt, byte[] frame) {
        main.post(() -> {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            if (!shadow.isConnected()) {
                return;
            }
            BluetoothGattCharacteristic notify = gatt.getService(SampleGattAttributes.bltServerUUID).getCharacteristic(SampleGattAttributes.notifyUUID);
            notify.setValue(frame);
            shadow.getGattCallback().onCharacteristicChanged(gatt, notify);
        });
    }

    /**
     * The lock's side of a connection: what the phone writes reaches the lock.
     */
    @Implements(BluetoothGatt.class)
    public static class Link extends ShadowBluetoothGatt {
        @RealObject
        private BluetoothGatt gatt;

        /** how many discoveries still take longer than the app waits for them, four seconds */
        public static int slowDiscoveries;

        @Implementation
        @Override
        protected boolean discoverServices() {
            // With slowDiscoveries at 2, the next two discoveries report their services only after
            // 4000 ms while returning true at once; the third completes immediately.
            if (slowDiscoveries > 0) {
                slowDiscoveries--;
                main.postDelayed(() -> super.discoverServices(), 4000);
                return true;
            }
            return super.discoverServices();
        }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            // The superclass write runs first. The lock only hears the value if that write
            // succeeded, the device belongs to a bike and the characteristic is the write one.
            boolean written = super.writeCharacteristic(characteristic);
            Bike bike = Server.SERVER.bikeByMac(gatt.getDevice().getAddress());
            if (written && bike != null && SampleGattAttributes.writeUUID.equals(characteristic.getUuid())) {
                // Each answer the bike returns is posted as its own notification, in the order
                // returned.
                for (byte[] answer : bike.hear(characteristic.getValue())) {
                    notifyPhone(gatt, answer);
                }
            }
            return written;
        }
    }
}
