/*
 * Robolectric tests that drive BleActivity, through the Probe subclass, against a Bluetooth device
 * built from Robolectric's shadows. stick() prepares the device and the service it offers, setUp()
 * records its MAC in ConnectActivity_M3_16.mBtLeConn and starts the activity, and the tests then
 * raise GATT and adapter events or change the activity's fields. They step the main looper with
 * tick() and check what reached BleStateNotify or the latest frame written to the device, read as
 * hex by written().
 */
package com.tellelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.service.BlueToothLeConn;
import com.milanor.service.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleActivityTest {
	/**
	 * The same MAC names the shadowed device and the connection record set in setUp, so all events
	 * and writes concern this one device.
	 */
	static final String MAC = "AA:BB:CC:DD:EE:01";

	/** A stick as Robolectric's Bluetooth shadows stand in for it: named, with the service BluetoothLeService looks for. */
	public static BluetoothDevice stick(String mac, String name) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(d).setName(name);
		// The interceptor runs when a GATT connection is opened, so each GATT the activity opens
		// can discover one primary service with the write-and-notify characteristic.
		shadowOf(d).setGattConnectionInterceptor(g -> {
			BluetoothGattService s = new BluetoothGattService(BluetoothLeService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			s.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeService.UUID_STICK,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
			shadowOf(g).addDiscoverableService(s);
		});
		return d;
	}

	public static ShadowBluetoothGatt gatt(BluetoothDevice d) {
		// A reconnection adds another GATT to this list, so the newest one is used; the call fails
		// if no connection has been opened yet.
		List<BluetoothGatt> all = shadowOf(d).getBluetoothGatts();
		return shadowOf(all.get(all.size() - 1));
	}

	/** The last frame the stick received, as hex. */
	public static String written(BluetoothDevice d) {
		// Before any write this is null, giving "", which the tests read as nothing sent; each
		// byte becomes two upper-case hex digits, so {0x21, 7} gives "2107".
		byte[] b = gatt(d).getLatestWrittenBytes();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; b != null && i < b.length; i++)
			sb.append(String.format("%02X", b[i]));
		return sb.toString();
	}

	public static void tick(long ms) {
		// Runs the main-looper tasks due within ms, so delayed sends fire; tick(0) runs only those
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static class Probe extends BleActivity {
		final List<String> events = new ArrayList<>();

		@Override
		protected void onCreate(Bundle b) {
			// Both flags are set before super.onCreate so they are in place while it runs.
			ENABLE_BLE = true;
			ENABLE_BIND_SERVICE = true;
			super.onCreate(b);
		}

		@Override
		protected void BleStateNotify(int state, byte[] value) {
			// Records the state and, when there is a value, its first byte in signed decimal;
			// {0x21, 7} with state 4 becomes "4:33".
			events.add(state + (value == null ? "" : ":" + value[0]));
		}
	}

	BluetoothDevice d;
	Probe p;

	@Before
	public void setUp() {
		d = stick(MAC, "Cynerex_JT020__0001");
		// A fresh connection record per test, holding the MAC the activity connects to.
		ConnectActivity_M3_16.mBtLeConn = new BlueToothLeConn();
		ConnectActivity_M3_16.mBtLeConn.setMacData("s", MAC);
		p = Robolectric.buildActivity(Probe.class).setup().get();
		tick(0);
	}

	@Test
	public void eventsReachBleStateNotify() {
		gatt(d).notifyConnection(MAC);
		tick(0);
		// The characteristic change is raised by hand on the first GATT, with the value {0x21, 7}.
		BluetoothGatt g = shadowOf(d).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic ch = g.getService(BluetoothLeService.UUID_SERVICE).getCharacteristic(BluetoothLeService.UUID_STICK);
		ch.setValue(new byte[] { 0x21, 7 });
		gatt(d).getGattCallback().onCharacteristicChanged(g, ch);
		gatt(d).notifyDisconnection(MAC);
		shadowOf(d).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
		p.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		tick(0);
		// One entry per event above, in the order raised: connect, data, disconnect, status-133
		// disconnect, adapter on.
		assertEquals(List.of("1", "4:33", "3", "2", "5"), p.events);
		// 12 is BluetoothAdapter.STATE_ON, the state carried by the broadcast.
		assertEquals(12, p.BT_State);
	}

	@Test
	public void eachModeSendsItsFrame() {
		p.mainMode = 0;
		p.bufPre[0] = 3;
		p.otColorSet = new byte[] { 1, 2, 3 };
		tick(300);
		assertEquals("", written(d)); // kept until the stick is ready
		assertEquals(0, p.mainMode);
		gatt(d).notifyConnection(MAC);
		tick(150);
		// Seven header and colour bytes, the last three from otColorSet, plus thirteen 0x11 bytes:
		// a 20-byte frame.
		String colour = "AAA10000010203" + "11".repeat(13);
		assertEquals(colour, written(d));
		// After the colour frame goes out, mainMode is moved to 666.
		assertEquals(666, p.mainMode);
		tick(450);
		assertEquals(colour, written(d)); // the level is sent only when it changes
		p.dimmer_progress = 100;
		tick(150);
		// 100 appears as 0x64 in the dimmer frame.
		assertTrue(written(d).startsWith("AAA2B1B164"));
		p.mainMode = 0;
		p.bufPre[0] = 2;
		tick(450);
		// With bufPre[0] at 2 the colour bytes are sent as zero despite otColorSet.
		assertEquals("AAA10000000000" + "11".repeat(13), written(d));
		p.mainMode = 8;
		tick(150);
		// Four header bytes and sixteen zero bytes, again 20 bytes.
		String play = "AAA2A1A1" + "00".repeat(16);
		assertEquals(play, written(d));
		p.mainMode = 999;
		p.dimmer_progress = 50;
		tick(450);
		// Mode 999 with a new dimmer level leaves the play frame as the latest write.
		assertEquals(play, written(d));
	}
}
