package com.tellelin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.service.BluetoothLeService;
import com.milanor.tc.packet;

/**
 * The base of the screens that drive the stick. Subclasses set ENABLE_BLE (connect to
 * ConnectActivity_M3_16.mBtLeConn) and ENABLE_BIND_SERVICE (bind the GATT service, done in onResume)
 * before super.onCreate / super.onResume. BleStateNotify gets 1 connected and ready, 2 connect
 * failed, 3 disconnected, 4 data from the stick (value), 5 adapter state changed (BT_State).
 * Every MyInteravl ms, while the stick is ready, the frame mainMode asks for is written: 0 the
 * colour otColorSet (bufPre[0] 3, on) or black (bufPre[0] 2, off), 8 play mode; after either the
 * mode becomes 666, which writes dimmer_progress whenever it changed; 999 writes nothing.
 * For subclasses: onTick() runs first on each tick, writeFrame() writes a frame at once.
 */
public class BleActivity extends Activity {
    protected boolean ENABLE_BLE = false;
    protected boolean ENABLE_BIND_SERVICE = false;
    protected int mainMode = 999;
    protected int mainMode_Step_Send = 0;
    protected int mainMode_Step_Read = 0;
    protected int mainMode_WRITE_FLASH = 0;
    protected byte[] bufPre = new byte[20];
    protected byte[] otColorSet = new byte[3];
    // the level OneTouchActivity's bar starts at: 100% = 250
    protected byte dimmer_progress = (byte) 250;
    protected int BT_State = 0;
    protected String BT_State_Str = ".";
    protected BluetoothLeService mBluetoothLeService;
    protected boolean bleReady;

    private final packet pkt = new packet();
    private byte dimmerSent = dimmer_progress;
    private boolean bound;
    private final Handler tickHandler = new Handler();

    protected void BleStateNotify(int state, byte[] value) {
    }

    /** Runs at the start of every tick, ready or not. */
    protected void onTick() {
    }

    /** Writes a 20-byte frame to the stick now; false while it is not ready. */
    protected boolean writeFrame(byte[] frame) {
        return bleReady && mBluetoothLeService != null && mBluetoothLeService.write(frame);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            onTick();
            if (bleReady) {
                if (mainMode == 0) {
                    if (bufPre[0] != 3 && bufPre[0] != 2 || writeFrame(pkt.iproData(0, bufPre[0] == 3 ? otColorSet : new byte[3])))
                        mainMode = 666;
                } else if (mainMode == 8) {
                    if (writeFrame(pkt.iproData(8, null)))
                        mainMode = 666;
                } else if (mainMode == 666 && dimmer_progress != dimmerSent) {
                    byte level = dimmer_progress;
                    if (writeFrame(pkt.iproData(666, new byte[] { level })))
                        dimmerSent = level;
                }
            }
            tickHandler.postDelayed(this, ConnectActivity_M3_16.MyInteravl);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!(service instanceof BluetoothLeService.LocalBinder))
                return;
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (ENABLE_BLE && (ConnectActivity_M3_16.mBtLeConn == null
                    || !mBluetoothLeService.connect(ConnectActivity_M3_16.mBtLeConn.getAddress())))
                BleStateNotify(2, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLeService = null;
            bleReady = false;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BT_State = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BT_State);
                BleStateNotify(5, null);
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                BleStateNotify(4, intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA));
            } else {
                bleReady = BluetoothLeService.ACTION_GATT_READY.equals(action);
                BleStateNotify(bleReady ? 1 : BluetoothLeService.ACTION_GATT_FAILED.equals(action) ? 2 : 3, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothLeService.ACTION_GATT_READY);
        filter.addAction(BluetoothLeService.ACTION_GATT_FAILED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        registerReceiver(mGattUpdateReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ENABLE_BIND_SERVICE && !bound)
            bound = bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        tickHandler.postDelayed(mTick, ConnectActivity_M3_16.MyInteravl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        tickHandler.removeCallbacks(mTick);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        if (bound)
            unbindService(mServiceConnection);
        bound = false;
    }
}
