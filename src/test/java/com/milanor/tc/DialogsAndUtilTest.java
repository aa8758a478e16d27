/*
 * Exercises the app's dialogs and two storage helpers on a bare Activity under Robolectric. The
 * tests cover CynerexDlg's texts, button visibility, sizing and closing by click or real touch,
 * and ConnectDialog's OK and Cancel. They also check that IproUtil preferences need initDB before
 * saving and can be read back by a second instance, and that readINI loads a file, looks up by key
 * and by value, and reloads.
 */
package com.milanor.tc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milanor.tc2.R;
import com.tellelin.readINI;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndUtilTest {
	/**
	 * JUnit creates a new test instance for each test, so every test gets a fresh Activity to own
	 * its dialogs and storage.
	 */
	private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(android.app.Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void cynerexDlgShowsTextsAndHidesOnEachButton() {
		LogoActivity.device_width = 480;
		CynerexDlg d = new CynerexDlg(a, R.style.CynerexDialog);
		int[] buttons = {R.id.dialog_title_image, R.id.dialog_button_ok, R.id.dialog_button_cancel};
		for (int b : buttons) {
			// The flags follow what the asserts show: true in the first slot hides the title
			// image, and true in the third hides Cancel. For example, the dialog_button_ok round
			// passes {true, false, true}, so only OK and the texts show.
			d.showDialog(new String[] {"是", "否", "狀態提示"}, "M" + b, new boolean[] {b != buttons[0], false, b == buttons[1]});
			assertTrue(d.isShowing());
			assertEquals("是", text(d, R.id.dialog_button_ok));
			assertEquals("否", text(d, R.id.dialog_button_cancel));
			assertEquals("狀態提示", text(d, R.id.dialog_title_txt));
			assertEquals("M" + b, text(d, R.id.dialog_txt));
			assertEquals(b == buttons[0] ? View.VISIBLE : View.INVISIBLE, d.findViewById(buttons[0]).getVisibility());
			assertEquals(b == buttons[1] ? View.INVISIBLE : View.VISIBLE, d.findViewById(buttons[2]).getVisibility());
			// 48 is the height expected for the OK button with device_width set to 480 above.
			assertEquals(48, d.findViewById(R.id.dialog_button_ok).getLayoutParams().height);
			d.findViewById(b).performClick();
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void cynerexDlgShadeLeavesItsButtonsTappable() {
		LogoActivity.device_width = 480;
		LogoActivity.device_height = 800;
		CynerexDlg d = new CynerexDlg(a, R.style.CynerexDialog);
		d.showDialog(new String[] {"是", "否", "狀態提示"}, "M", new boolean[] {true, false, true});
		ShadowLooper.idleMainLooper();
		View ok = d.findViewById(R.id.dialog_button_ok);
		int[] at = new int[2];
		ok.getLocationInWindow(at);
		// Aims at the centre of OK in window coordinates. Sending the touch through the decor view
		// means any view drawn on top of the dialog would take it first.
		float x = at[0] + ok.getWidth() / 2f, y = at[1] + ok.getHeight() / 2f;
		View root = d.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
	}

	@Test
	public void connectDialogOkAndCancelClose() {
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
			// ConnectDialog is given a colour, and either standard button closes it.
			ConnectDialog d = new ConnectDialog(a, 0xFF0000);
			d.show();
			Button b = d.getButton(which);
			assertEquals(a.getString(which == AlertDialog.BUTTON_POSITIVE ? android.R.string.ok : android.R.string.cancel), b.getText().toString());
			b.performClick();
			ShadowLooper.idleMainLooper();
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void iproUtilAndReadIniKeepValues() throws Exception {
		IproUtil u = new IproUtil();
		// Before initDB, a read returns null and a save reports false.
		assertNull(u.readPrefString("k"));
		assertFalse(u.savePreferences("k", "v"));
		u.initDB(a, "tc_db");
		assertTrue(u.savePreferences("k", "v"));
		// A second instance opened on the same name reads the value the first one saved.
		IproUtil u2 = new IproUtil();
		u2.initDB(a, "tc_db");
		assertEquals("v", u2.readPrefString("k"));
		assertNull(u2.readPrefString("none"));

		File f = new File(a.getFilesDir(), "zone.ini");
		readINI missing = new readINI(f.getPath());
		// Loading a missing file reports false and leaves every lookup null.
		assertFalse(missing.load());
		assertNull(missing.get("state"));
		Files.write(f.toPath(), "state=1\nall=3\n1a=A01\n".getBytes("UTF-8"));
		readINI ini = new readINI(f.getPath());
		assertTrue(ini.load());
		assertEquals("3", ini.get("all"));
		// getSize counts the three keys in the file.
		assertEquals(3, ini.getSize());
		assertTrue(ini.IsDataExist("A01"));
		assertFalse(ini.IsDataExist("1a")); // values, not keys
		Files.write(f.toPath(), "line=9\n".getBytes("UTF-8"));
		assertTrue(ini.load());
		assertEquals("3", ini.get("all")); // a reload keeps earlier keys
		assertEquals("9", ini.get("line"));
	}
}
