/*
 * Wraps the system Bluetooth adapter: it answers whether Bluetooth is present and enabled, and
 * starts or stops an LE scan with the caller's callback. Each call looks the adapter up again
 * through the BluetoothManager service, so no adapter or scanner is kept between calls.
 */
package com.tellelin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

/** The Bluetooth helper that the stick screens share through SharedBluetooth.helper. */
public class BluetoothHelper {
    private final Context context;

    public BluetoothHelper(Context context) {
        // Keeping the application context means the helper holds no reference to the caller's
        // activity or any other short-lived context.
        this.context = context.getApplicationContext();
    }

    /** Bluetooth is present and on. */
    public boolean isOn() {
        return isOn(context);
    }

    public boolean isOn(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /** Scans for sticks through the adapter's LE scanner; nothing while Bluetooth is off. */
    public void startScan(ScanCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null)
            scanner.startScan(callback);
    }

    public void stopScan(ScanCallback callback) {
        BluetoothLeScanner scanner = scanner();
        if (scanner != null)
            scanner.stopScan(callback);
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = adapter(context);
        // A disabled adapter also yields null, so startScan and stopScan do nothing instead of
        // asking for a scanner while Bluetooth is off.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }
}
