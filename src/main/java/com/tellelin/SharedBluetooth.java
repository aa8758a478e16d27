package com.tellelin;

/** Holds the Bluetooth helper that the stick screens share. */
public class SharedBluetooth {
    public static BluetoothHelper helper;
}
