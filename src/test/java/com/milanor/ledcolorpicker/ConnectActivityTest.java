/*
 * Drives the two device-list screens under Robolectric with a shadowed Bluetooth adapter. Sticks
 * are registered with stick(), inRange feeds scan results through every callback registered on the
 * LE scanner, and the tests then read the rows that ConnectActivity_M3_16 or ConnectActivity_Set
 * build. The tests cover shortened names, repeated addresses folded into one row, renames stored
 * in default shared preferences under the MAC, a pick that opens ColorPickerActivity and fills the
 * static mBtLeConn, waiting for Bluetooth and restarting, and the OneTouch pick saved to
 * preferences.
 */
package com.milanor.ledcolorpicker;

import static com.tellelin.BleActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.tc.LogoActivity;
import com.milanor.tc.OneTouchActivity;
import com.milanor.tc2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {
	/**
	 * Four fixed addresses that serve both as scan results and as preference keys.
	 */
	static final String MAC1 = "AA:BB:CC:DD:EE:01", MAC2 = "AA:BB:CC:DD:EE:02", MAC3 = "AA:BB:CC:DD:EE:03", MAC4 = "AA:BB:CC:DD:EE:04";

	/** The sticks in range answer the running scan. */
	static void inRange(String... macs) {
		// Each registered callback gets one result per MAC, in the order given, so a MAC listed
		// twice arrives twice. Each result has RSSI -50, timestamp 0 and no scan record.
		for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
			for (String mac : macs)
				cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), null, -50, 0));
		tick(0);
	}

	static String next(Activity a) {
		// getNextStartedActivity returns null when nothing was started, so this throws a
		// NullPointerException rather than returning a name.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void listsRenamesAndPicksSticks() {
		stick(MAC1, "Cynerex_JT020__A1B2");
		stick(MAC2, "Cynerex_JT020__C3D4");
		stick(MAC3, "OtherDevice_0000003");
		stick(MAC4, "JT020_04"); // too short for the name rule: shown as advertised
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A name stored under a MAC replaces the advertised one, which is why row 1 shows "Mine"
		// instead of its advertised name.
		prefs.edit().putString(MAC2, "Mine").commit();
		LogoActivity.device_width = 1080; // as LogoActivity left them
		LogoActivity.device_height = 1920;
		ConnectActivity_M3_16 a = Robolectric.buildActivity(ConnectActivity_M3_16.class).setup().get();
		// Five results give three rows: MAC1's second result adds no row, and MAC3
		// ("OtherDevice_0000003") gets none. That leaves MAC1, MAC2 and MAC4 in that order.
		inRange(MAC1, MAC2, MAC3, MAC1, MAC4);
		ViewGroup rows = a.findViewById(R.id.linear_in_devicelist_sub);
		assertEquals(3, rows.getChildCount());
		assertEquals("JT020_04", ((EditText) rows.getChildAt(2).findViewById(R.id.device_info_name)).getText().toString());
		EditText name = rows.getChildAt(0).findViewById(R.id.device_info_name);
		// The advertised name "Cynerex_JT020__A1B2" is expected to show as "JT020A1B2".
		assertEquals("JT020A1B2", name.getText().toString());
		assertEquals(MAC1, ((TextView) rows.getChildAt(0).findViewById(R.id.device_info_mac)).getText().toString());
		assertEquals("Mine", ((EditText) rows.getChildAt(1).findViewById(R.id.device_info_name)).getText().toString());

		// The pen icon is expected to move focus into the row's name field.
		rows.getChildAt(0).findViewById(R.id.device_info_icon).performClick(); // the pen focuses the name
		assertTrue(name.isFocused());
		name.setText("Stage");
		// Losing focus stores the edited text under the row's MAC, as the next line checks.
		name.clearFocus();
		assertEquals("Stage", prefs.getString(MAC1, null));

		// Clicking row 1 opens ColorPickerActivity, and the static connection holds that row's
		// address and displayed name, including the stored rename.
		rows.getChildAt(1).performClick();
		assertEquals(ColorPickerActivity.class.getName(), next(a));
		assertEquals(MAC2, ConnectActivity_M3_16.mBtLeConn.getAddress());
		assertEquals("Mine", ConnectActivity_M3_16.mBtLeConn.getName());
	}

	@Test
	public void waitsForBluetoothThenRestarts() {
		stick(MAC1, "x");
		// Bluetooth is off before setup, so the screen opens with the Bluetooth-off dialog instead
		// of scanning.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ConnectActivity_M3_16 a = Robolectric.buildActivity(ConnectActivity_M3_16.class,
				new Intent(RuntimeEnvironment.getApplication(), ConnectActivity_M3_16.class).putExtra("nextActivity", "MusicList")).setup().get();
		TextView msg = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt);
		assertEquals(a.getString(R.string.state_bt_is_off), msg.getText().toString());
		// After 2000 ms the message changes to the waiting text, and no activity has started yet.
		tick(2000);
		assertTrue(msg.getText().toString().startsWith(a.getString(R.string.state_wait_bt_on)));
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Turning Bluetooth on alone is not enough; the screen reacts to the state-change
		// broadcast. After a further 2000 ms it restarts itself with the same extra and finishes.
		a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		tick(2000);
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(ConnectActivity_M3_16.class.getName(), again.getComponent().getClassName());
		assertEquals("MusicList", again.getStringExtra("nextActivity")); // still on its way to the songs
		assertTrue(a.isFinishing());
	}

	@Test
	public void leftWhileBluetoothIsOffThenBackWithItOn() {
		stick(MAC1, "Cynerex_JT020__A1B2");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<ConnectActivity_M3_16> c = Robolectric.buildActivity(ConnectActivity_M3_16.class).setup();
		ViewGroup content = c.get().findViewById(android.R.id.content);
		// The last child of the content view is taken as the shade laid over the rows. It is
		// visible while Bluetooth is off.
		View shade = content.getChildAt(content.getChildCount() - 1); // the overlay over the rows
		assertEquals(View.VISIBLE, shade.getVisibility());
		c.pause().stop();
		// Bluetooth comes on while the activity is stopped and no broadcast is sent, so the
		// restart and resume path alone must close the dialog, hide the shade and begin a scan
		// that lists MAC1.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		c.restart().start().resume();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, shade.getVisibility());
		inRange(MAC1);
		assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.linear_in_devicelist_sub)).getChildCount());
	}

	@Test
	public void oneTouchPickIsKept() {
		stick(MAC1, "Cynerex_JT020__A1B2");
		stick(MAC4, "JT020_04");
		// ConnectActivity_Set shows names in read-only device_name text views, not in editable
		// fields.
		ConnectActivity_Set a = Robolectric.buildActivity(ConnectActivity_Set.class).setup().get();
		// The duplicate MAC1 result again adds no row, leaving two rows.
		inRange(MAC1, MAC1, MAC4);
		LinearLayout rows = a.findViewById(R.id.linear_in_devicelist_sub);
		assertEquals(2, rows.getChildCount());
		assertEquals("JT020_04", ((TextView) rows.getChildAt(1).findViewById(R.id.device_name)).getText().toString());
		// Picking a row saves its MAC and shortened name under OneTouchActivity's keys, then
		// starts OneTouchActivity with reStartOT set to 2.
		rows.getChildAt(0).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals(MAC1, prefs.getString(OneTouchActivity.DEF_OT_MAC, null));
		assertEquals("JT020A1B2", prefs.getString(OneTouchActivity.DEF_OT_NAME, null));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(OneTouchActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getIntExtra("reStartOT", 0));
	}
}
