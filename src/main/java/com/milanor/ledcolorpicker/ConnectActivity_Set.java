/*
 * Scans for sticks while the screen is resumed and adds one row per new MAC. The scan goes through
 * the shared BluetoothHelper, which onCreate creates if missing, and stops in onPause. A tap saves
 * the MAC and the shown name in the default preferences, under OneTouchActivity's keys, before
 * handing over.
 */
package com.milanor.ledcolorpicker;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.tc.HomeActivity;
import com.milanor.tc.OneTouchActivity;
import com.milanor.tc2.R;
import com.tellelin.BluetoothHelper;
import com.tellelin.SharedBluetooth;

import java.util.ArrayList;

/**
 * The one-touch stick chooser: lists the sticks found like ConnectActivity_M3_16 does; a pick is
 * kept as OneTouchActivity's stick, which then opens with reStartOT 2. Started with reStartOT 1
 * (OneTouchActivity on its way to connect) it hands back at once.
 */
public class ConnectActivity_Set extends Activity {
	private SharedPreferences prefs;
	private LinearLayout linear;
	private TextView leState;
	/**
	 * MACs already listed; never cleared, so a stick seen again after a pause keeps its single
	 * row.
	 */
	private final ArrayList<String> macs = new ArrayList<String>();
	private boolean mScanning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This path skips setContentView and prefs, so onResume has to bail out through
		// isFinishing.
		if (getIntent().getIntExtra("reStartOT", 0) == 1) {
			toOneTouch();
			return;
		}
		setContentView(R.layout.login_1_devicelist);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		linear = (LinearLayout) findViewById(R.id.linear_in_devicelist_sub);
		leState = (TextView) findViewById(R.id.device_list_state);
		if (SharedBluetooth.helper == null)
			SharedBluetooth.helper = new BluetoothHelper(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing())
			return;
		// With Bluetooth off, no scan starts and mScanning stays false, so onPause skips stopScan.
		if (SharedBluetooth.helper.isOn(this)) {
			leState.setText(R.string.conn_state_scan);
			mScanning = true;
			SharedBluetooth.helper.startScan(mScanCallback);
		} else {
			leState.setText(R.string.state_bt_is_off);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mScanning)
			SharedBluetooth.helper.stopScan(mScanCallback);
		mScanning = false;
	}

	@Override
	public void onBackPressed() {
		// Back opens HomeActivity explicitly instead of returning along the task stack.
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}

	private void toOneTouch() {
		Intent intent = new Intent(this, OneTouchActivity.class);
		intent.putExtra("reStartOT", 2);
		startActivity(intent);
		finish();
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			final String mac = device.getAddress();
			String name = device.getName();
			// the same names as ConnectActivity_M3_16: the nickname kept for the MAC, else JT020 and
			// the advertised name from its 16th character (a shorter name as advertised)
			if (name == null || !name.toUpperCase().contains("JT020") || macs.contains(mac))
				return;
			macs.add(mac);
			// Example: the advertised name "JT020 ABCDEFGHIJK" has 17 characters, so with no
			// stored nickname it shows as "JT020JK".
			final String shown = prefs.getString(mac, name.length() > 15 ? "JT020" + name.substring(15) : name);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View row = getLayoutInflater().inflate(R.layout.listitem_device, linear, false);
					((TextView) row.findViewById(R.id.device_name)).setText(shown);
					((TextView) row.findViewById(R.id.device_address)).setText(mac);
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// commit writes synchronously, so the chosen stick is saved before
							// OneTouchActivity starts.
							prefs.edit().putString(OneTouchActivity.DEF_OT_MAC, mac)
									.putString(OneTouchActivity.DEF_OT_NAME, shown).commit();
							toOneTouch();
						}
					});
					linear.addView(row);
				}
			});
		}
	};
}
