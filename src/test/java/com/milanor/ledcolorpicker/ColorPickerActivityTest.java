/*
 * Drives the colour screen against the app's BluetoothLeService, whose GATT is a Robolectric
 * shadow. start() binds the service, opens the screen and lets discovery find the stick
 * characteristic. tick() advances time and returns the last bytes written, so each test compares
 * the screen's output with frames built by ColorRulesTest or packet. The tests cover wheel
 * touches, the time picker, a script, FFT captures, seat binding and stick verification. Static
 * flags in DataPool and OneTouchActivity pick the mode and are cleared before each test.
 */
package com.milanor.ledcolorpicker;

import static com.milanor.ledcolorpicker.ColorRulesTest.b;
import static com.milanor.ledcolorpicker.ColorRulesTest.frame;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.milanor.service.BlueToothLeConn;
import com.milanor.service.BluetoothLeService;
import com.milanor.tc.ConcertInfo;
import com.milanor.tc.ConcertList;
import com.milanor.tc.LoginActivity;
import com.milanor.tc.OneTouchActivity;
import com.milanor.tc.packet;
import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.cynerex.MusicListTest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The colour screen from its start, the stick being ShadowBluetoothGatt. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicListTest.DeviceVisualizer.class)
public class ColorPickerActivityTest {

	static final String MAC = "88:4A:EA:35:FC:32";
	ColorPickerActivity a;
	BluetoothGatt gatt;
	/**
	 * The characteristic the screen writes to, and on which answer() sets values.
	 */
	BluetoothGattCharacteristic stick;

	@Before
	public void reset() {
		// These statics keep their values between tests, so each test starts with all three modes
		// off.
		DataPool.GET_ZC_DATA = DataPool.STATE_BLE_VERIFY = OneTouchActivity.OT_to_SCRIPT = false;
		ConnectActivity_M3_16.mBtLeConn = new BlueToothLeConn();
		ConnectActivity_M3_16.mBtLeConn.setMacData("JT020 stick", MAC);
	}

	/** Opens the screen and lets the stick answer its connection. */
	void start() {
		BluetoothLeService s = Robolectric.setupService(BluetoothLeService.class);
		// Makes bindService to BluetoothLeService return this instance's binder, so the screen
		// talks to the service set up above.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), s.onBind(null));
		a = Robolectric.setupActivity(ColorPickerActivity.class);
		// Idling runs the posted bind result before mGatt is read.
		shadowOf(Looper.getMainLooper()).idle();
		gatt = ReflectionHelpers.getField(s, "mGatt");
		BluetoothGattService svc = new BluetoothGattService(BluetoothLeService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		stick = new BluetoothGattCharacteristic(BluetoothLeService.UUID_STICK, 0x18, 0x10);
		svc.addCharacteristic(stick);
		// Discovery on this GATT finds the primary service holding the stick characteristic.
		shadowOf(gatt).addDiscoverableService(svc);
		shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
		shadowOf(Looper.getMainLooper()).idle();
	}

	byte[] tick() {
		// Idles the main looper for MyInteravl ms and returns the bytes written last, which may be
		// older than this tick if nothing new was sent.
		ShadowLooper.idleMainLooper(ConnectActivity_M3_16.MyInteravl, java.util.concurrent.TimeUnit.MILLISECONDS);
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	/** Touches the wheel at hue degrees, sat of the radius from the centre. */
	void touch(double hue, double sat) {
		View w = a.findViewById(R.id.cp_wheel);
		// The wheel is taken as square with its centre at (r, r). y is subtracted because screen y
		// grows downwards, so hue runs counter-clockwise from the right. touch(240, 0.25) lands at
		// (0.875r, about 1.217r), below and left of the centre.
		float r = w.getWidth() / 2f, t = (float) Math.toRadians(hue);
		w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				r + (float) (sat * r * Math.cos(t)), r - (float) (sat * r * Math.sin(t)), 0));
	}

	void answer(byte[] v) {
		stick.setValue(v);
		// Delivers v as a notification from the stick, as if the stick had changed the
		// characteristic itself.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, stick);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wheelTouchSendsThatColour() {
		start();
		touch(240, 0.25); // pale blue: 255 * 0.75 of red and green
		// 255 * 0.75 = 191.25, sent as 0xBF = 191.
		assertArrayEquals(frame(0xAA, 0x11, 0xAA, 0xA1, 0, 0, 0xBF, 0xBF, 0xFF), tick());
	}

	@Test
	public void turnOffTimeSetAndHold() {
		start();
		TextView time = a.findViewById(R.id.cp_time);
		time.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The picker lives in a DialogFragment tagged 'tpf', and its dialog is read after idling
		// lets the fragment show.
		TimePickerDialog d = (TimePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("tpf")).getDialog();
		d.updateTime(17, 30);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("05 : 30 PM", time.getText().toString());
		// This write happens at once on OK, with no tick.
		assertArrayEquals(new packet().iproData(10, b(0, 17, 30, 0xFF)), shadowOf(gatt).getLatestWrittenBytes());
		shadowOf(Looper.getMainLooper()).idle();
		time.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		d = (TimePickerDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag("tpf")).getDialog();
		// The neutral button clears the time.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" - - : - - ", time.getText().toString());
		assertArrayEquals(frame(0xAA, 0, 0xAA, 0xC2, 0, 0xFE), shadowOf(gatt).getLatestWrittenBytes());
	}

	@Test
	public void scriptPlaysAndANodeEditedWithTheWheelIsPlayed() {
		// Set before start() so the screen opens with the flag on.
		OneTouchActivity.OT_to_SCRIPT = true;
		start();
		// ColorFade set to script 2 is the expected colour source: every tick must match its
		// nextColor(150).
		ColorFade ref = new ColorFade();
		ref.setScriptIdx(2);
		((View) a.findViewById(R.id.cp_scripts).findViewWithTag(2)).performClick();
		for (int i = 0; i < 10; i++)
			assertArrayEquals(packetColour(ref.nextColor(150)), tick());
		View node1 = a.findViewById(R.id.cp_nodes).findViewWithTag(11);
		node1.performClick();
		touch(0, 1); // red
		// ref gets the same node edit as the screen, so the ticks below stay comparable.
		ref.keepNodeColor(2, 1, 0xFF0000);
		// 0xFFFF0000 is red with full alpha.
		assertEquals(0xFFFF0000, ((ColorDrawable) node1.getBackground()).getColor());
		for (int i = 0; i < 50; i++) // round the script and into its second pass
			assertArrayEquals(packetColour(ref.nextColor(150)), tick());
	}

	static byte[] packetColour(byte[] c) {
		return new packet().iproData(0, c).clone();
	}

	@Test
	public void musicSendsTheCapturesColour() {
		start();
		a.findViewById(R.id.cp_btn_music).performClick();
		Visualizer v = ReflectionHelpers.getField(a, "visualizer");
		shadowOf(v).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				fft[2 * 10] = 100; // bin 10: row 4, green
				// 0 is Visualizer.SUCCESS.
				return 0;
			}
		});
		shadowOf(v).triggerDataCapture();
		assertArrayEquals(frame(0xAA, 0x11, 0xAA, 0xA1, 0, 0, 0, 0xFF, 0), tick());
	}

	@Test
	public void seatBindWritesReadsBackAndCommitsTheZoneCode() {
		byte[] zc = new byte[20];
		// The zone code is bytes 0x30..0x43, so chunk 0 carries 0x30..0x41 and chunk 1 the last
		// two, 0x42 and 0x43.
		for (int i = 0; i < 20; i++) zc[i] = (byte) (0x30 + i);
		DataPool.MSG_5_ZCODE = zc;
		DataPool.GET_ZC_DATA = true;
		ConcertList.concertid = "MJ";
		start();
		byte[] chunk0 = tick();
		assertArrayEquals(b(0xAA, 0), Arrays.copyOf(chunk0, 2));
		assertArrayEquals(Arrays.copyOf(zc, 18), Arrays.copyOfRange(chunk0, 2, 20));
		assertArrayEquals(frame(0xAA, 0, 0xAA, 0x20), tick());
		chunk0[1] = 0x20; // the stick answers the read with what it holds
		answer(chunk0);
		byte[] chunk1 = frame(0xAA, 0xFF, 0xAA, 1, 0x42, 0x43);
		assertArrayEquals(chunk1, tick());
		assertArrayEquals(frame(0xAA, 0, 0xAA, 0x21), tick());
		answer(frame(0xAA, 0xFF, 0xAA, 0x21)); // not what was written: written again
		assertArrayEquals(chunk1, tick());
		// The write of this tick is not checked.
		tick();
		// The matching echo of chunk 1 lets the bind finish.
		chunk1[1] = 0x21;
		answer(chunk1);
		assertArrayEquals(frame(0xAA, 0xFF, 0xAA, 0x1F), tick());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConcertInfo.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// ConcertInfo opened with the handed-on intent is what shows the bind-ok dialog.
		Robolectric.buildActivity(ConcertInfo.class, next).setup();
		assertEquals(a.getString(R.string.cpicker_bind_ok),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt)).getText().toString());
	}

	@Test
	public void verifyConnectsToTheScannedStickAndShowsItsName() {
		// Set before start() so the screen connects to BLE_VERIFY_MAC instead of the MAC that
		// reset() put in mBtLeConn.
		DataPool.STATE_BLE_VERIFY = true;
		DataPool.BLE_VERIFY_MAC = "0A:0B:0C:0D:0E:0F";
		DataPool.BLE_VERIFY_NAME = "Cynerex_0A0B0C0D0E0F";
		start();
		assertEquals(DataPool.BLE_VERIFY_MAC, gatt.getDevice().getAddress());
		assertEquals(DataPool.BLE_VERIFY_NAME, ((TextView) a.findViewById(R.id.cp_name)).getText().toString());
		a.onBackPressed();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, LoginActivity.DEF_PAGE);
		assertFalse(DataPool.STATE_BLE_VERIFY);
	}
}
