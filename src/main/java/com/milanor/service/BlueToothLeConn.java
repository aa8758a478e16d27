/*
 * Stores one device name and address pair plus a flag saying whether a pair has been set.
 * setMacData raises the flag, resetMacData lowers it, and IsMacDataExist reports it.
 */
package com.milanor.service;

public class BlueToothLeConn {
    // intent data.
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    private static final String TAG = "BlueToothLeConn" ;
    private String mDeviceName;
    private String mDeviceAddress;
    private boolean haveData;

    public BlueToothLeConn()
    {
        haveData = false;
    }

    public void setMacData(String name, String address)
    {
        haveData      = true;
        mDeviceName   = name;
        mDeviceAddress= address;
    }

    public String getName()
    {return mDeviceName;
    }

    public String getAddress()
    {
        return mDeviceAddress;
    }

    /**
     * Only the flag is cleared, so getName and getAddress still return the last values passed to
     * setMacData.
     */
    public void resetMacData()
    {
        haveData = false;
    }

    public boolean IsMacDataExist()
    {
        return haveData;
    }
}
