/*
 * A bound service that holds one GATT connection at a time. connect() closes any earlier link and
 * starts a new one. The callback then discovers services, finds the stick's characteristic and
 * turns on its notifications through the CCCD. READY is broadcast after that descriptor write
 * completes, or at once if the write cannot be queued. write() works only while mStick is set,
 * from discovery until a disconnect or close. The last unbind closes the link.
 */
package com.milanor.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The GATT link to one stick. The stick has one characteristic in its service: frames of 20 bytes
 * are written to it and it notifies what it answers. Each event is broadcast (ACTION_*, answers in
 * EXTRA_DATA) for BleActivity.
 */
public class BluetoothLeService extends Service {
    /**
     * Both ids are 16-bit values (ffe0, ffe1) in the Bluetooth base UUID.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_STICK = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which tells the stick
     * to send notifications.
     */
    private static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String ACTION_GATT_READY = "com.milanor.service.ACTION_GATT_READY";
    public static final String ACTION_GATT_FAILED = "com.milanor.service.ACTION_GATT_FAILED";
    public static final String ACTION_GATT_DISCONNECTED = "com.milanor.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_DATA_AVAILABLE = "com.milanor.service.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.milanor.service.EXTRA_DATA";

    private BluetoothGatt mGatt;
    /**
     * Non-null from discovery until a disconnect or close; while it is null, write() returns
     * false.
     */
    private BluetoothGattCharacteristic mStick;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once every client has unbound, so the stick is dropped when the last screen leaves.
        close();
        return super.onUnbind(intent);
    }

    private void broadcast(String action, byte[] data) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (data != null)
            intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // When discoverServices returns false, no onServicesDiscovered follows, so failure
                // is reported here.
                if (!gatt.discoverServices())
                    broadcast(ACTION_GATT_FAILED, null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mStick = null;
                // A clean disconnect reports DISCONNECTED, and any error status while dropping
                // reports FAILED.
                broadcast(status == BluetoothGatt.GATT_SUCCESS ? ACTION_GATT_DISCONNECTED : ACTION_GATT_FAILED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(UUID_STICK);
            if (status != BluetoothGatt.GATT_SUCCESS || ch == null) {
                Log.w("BluetoothLeService", "no stick service, status " + status);
                broadcast(ACTION_GATT_FAILED, null);
                return;
            }
            mStick = ch;
            // This only enables delivery on the phone; the CCCD write below is what makes the
            // stick send.
            gatt.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor d = ch.getDescriptor(UUID_CCCD);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // A missing descriptor, or a write that cannot be queued, falls through to an
                // immediate READY.
                if (gatt.writeDescriptor(d))
                    return; // ready once the stick has taken it
            }
            broadcast(ACTION_GATT_READY, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // READY is broadcast whatever status the descriptor write ended with.
            broadcast(ACTION_GATT_READY, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The notified answer; BleActivity passes it on as state 4.
            broadcast(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }
    };

    /** Connects to the stick at address, dropping any earlier link; false if that can't start. */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null or malformed address, or no adapter, returns false and leaves the old link
        // untouched.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return false;
        close();
        // autoConnect false asks for a direct connection now rather than a background one.
        mGatt = adapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return mGatt != null;
    }

    public void disconnect() {
        if (mGatt != null)
            mGatt.disconnect();
    }

    public void close() {
        if (mGatt != null)
            mGatt.close();
        // With both cleared, write() refuses until a new link is discovered.
        mGatt = null;
        mStick = null;
    }

    /** Writes one frame to the stick; false while no stick is ready. */
    public boolean write(byte[] frame) {
        if (mGatt == null || mStick == null)
            return false;
        // A copy is stored, so the caller may reuse its buffer while the write is pending.
        mStick.setValue(frame.clone());
        // Returns false if another GATT operation is still pending; BleActivity keeps its mode
        // unchanged, so the frame is tried again on a later tick.
        return mGatt.writeCharacteristic(mStick);
    }
}
