/*
 * Checks the one-touch screen with and without a bound stick, using helpers imported from
 * BleActivityTest. With no saved MAC a dialog offers to choose a stick. With a saved MAC the
 * screen goes to ConnectActivity_Set and back, connects, and each button press is followed by a
 * check of written(d) against an expected hex command. The same test also covers the notification
 * toggle, cancelling it through an extra, and the two bottom buttons.
 */
package com.milanor.tc;

import static com.tellelin.BleActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milanor.ledcolorpicker.ColorPickerActivity;
import com.milanor.ledcolorpicker.ConnectActivity_Set;
import com.milanor.tc2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OneTouchActivityTest {
	/**
	 * One address serves both as the stick's address and as the saved preference value.
	 */
	static final String MAC = "AA:BB:CC:DD:EE:01";

	@Test
	public void noBoundStickAsksToChooseOne() {
		stick(MAC, "x");
		OneTouchActivity a = Robolectric.buildActivity(OneTouchActivity.class).setup().get();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.ot_dlgmsg_not_bonded), ((TextView) dlg.findViewById(R.id.dialog_txt)).getText().toString());
		dlg.findViewById(R.id.dialog_button_ok).performClick();
		// OK leads to ConnectActivity_Set. Cancel, on a second instance, leads to HomeActivity.
		assertEquals(ConnectActivity_Set.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		OneTouchActivity b = Robolectric.buildActivity(OneTouchActivity.class).setup().get();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
		assertEquals(HomeActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		b.findViewById(R.id.ot_btmfunc_02).performClick(); // no stick service bound: to the scripts all the same
		assertEquals(ColorPickerActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void boundStickIsDrivenByTheButtons() {
		BluetoothDevice d = stick(MAC, "Cynerex_JT020__0001");
		Context app = RuntimeEnvironment.getApplication();
		// DEF_OT_MAC is the preference key that holds the bound stick's address.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(OneTouchActivity.DEF_OT_MAC, MAC).commit();
		OneTouchActivity first = Robolectric.buildActivity(OneTouchActivity.class).setup().get();
		Intent toSet = shadowOf(first).getNextStartedActivity();
		// reStartOT is 1 on the way to ConnectActivity_Set and 2 on the way back. The working
		// instance is built from that returned intent.
		assertEquals(1, toSet.getIntExtra("reStartOT", 0));
		assertTrue(first.isFinishing());
		ConnectActivity_Set set = Robolectric.buildActivity(ConnectActivity_Set.class, toSet).setup().get();
		Intent back = shadowOf(set).getNextStartedActivity();
		assertEquals(2, back.getIntExtra("reStartOT", 0));

		OneTouchActivity a = Robolectric.buildActivity(OneTouchActivity.class, back).setup().get();
		tick(0);
		gatt(d).notifyConnection(MAC);
		tick(0);
		// Once connected, the waiting dialog is closed and the name label contains Lumi_E01.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(((TextView) a.findViewById(R.id.device_name)).getText().toString().contains("Lumi_E01"));

		a.findViewById(R.id.main_btn).performClick();
		tick(150);
		// Every colour command ends in thirteen 0x11 bytes, 26 hex characters. Only the six digits
		// after AAA10000 change: white first from main_btn, then each array entry, then all zeros
		// on the second main_btn press.
		String tail = "11".repeat(13);
		assertEquals("AAA10000FFFFFF" + tail, written(d));
		int[] ids = { R.id.ot_color_1, R.id.ot_color_2, R.id.ot_color_3, R.id.ot_color_4, R.id.ot_color_0 };
		String[] rgb = { "FF0000", "FFFF00", "0000FF", "FF7700", "FFFFFF" };
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			tick(150);
			assertEquals("AAA10000" + rgb[i] + tail, written(d));
		}
		a.findViewById(R.id.ot_color_5).performClick();
		tick(150);
		// ot_color_5 writes a different command: AAA2A1A1 followed by sixteen zero bytes.
		assertEquals("AAA2A1A1" + "00".repeat(16), written(d));
		a.findViewById(R.id.main_btn).performClick();
		tick(150);
		assertEquals("AAA10000000000" + tail, written(d));
		((SeekBar) a.findViewById(R.id.seekBar)).setProgress(40);
		tick(150);
		// Only the prefix of the write after the seek bar moves to 40 is checked.
		assertTrue(written(d).startsWith("AAA2B1B164"));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		a.findViewById(R.id.cb_1).performClick();
		// cb_1 posts notification 778899. A new instance started with the cancel_not extra removes
		// it.
		assertNotNull(shadowOf(nm).getNotification(778899));
		OneTouchActivity c = Robolectric.buildActivity(OneTouchActivity.class,
				new Intent(app, OneTouchActivity.class).putExtra("cancel_not", 2727)).setup().get();
		assertNull(shadowOf(nm).getNotification(778899));
		boolean home = false; // it goes home (and, going on through onResume, past ConnectActivity_Set)
		// Several intents are started, so all of them are drained. home becomes true if any of
		// them carries CATEGORY_HOME.
		for (Intent i; (i = shadowOf(c).getNextStartedActivity()) != null; )
			home |= i.hasCategory(Intent.CATEGORY_HOME);
		assertTrue(home);

		a.findViewById(R.id.ot_btmfunc_01).performClick();
		assertEquals(ConnectActivity_Set.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// btmfunc_01 closes the GATT connection as it opens ConnectActivity_Set. btmfunc_02 opens
		// ColorPickerActivity and sets the static OT_to_SCRIPT.
		assertTrue(gatt(d).isClosed());
		a.findViewById(R.id.ot_btmfunc_02).performClick();
		assertEquals(ColorPickerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(OneTouchActivity.OT_to_SCRIPT);
	}
}
