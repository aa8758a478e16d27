/*
 * Drives the home and settings screens under Robolectric and checks where each tap leads: the
 * activity started, a toast, a dialog, or a service with its notification. assertWeb and
 * LaunchAndLoginTest.next each consume one intent recorded by the activity's shadow, so every
 * click's intent must be read before the next click is checked. The home test keeps one activity
 * through all its steps. It swaps a system property and a local file server only inside
 * try/finally, so later tests see the property as it was.
 */
package com.milanor.tc;

import static com.milanor.tc.LaunchAndLoginTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.alarmclock.AlarmService;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;
import com.tellelin.LumiFileManage;
import com.tellelin.LumiFileManageTest;
import com.tellelin.Web;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class HomeSettingTest {
	/**
	 * Robolectric's application, used for system services and for the shadow's record of started
	 * and stopped services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the oldest unread started intent, so two calls in a row check two launches in order.
	 * If nothing was started, getComponent throws a NullPointerException instead of failing an
	 * assertion.
	 */
	static void assertWeb(android.app.Activity a, String url, String title) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Web.class.getName(), i.getComponent().getClassName());
		assertEquals(url, i.getStringExtra("com.milanor.main.toweb"));
		assertEquals(title, i.getStringExtra("com.milanor.main.title_str"));
	}

	@Test
	public void homeMenuBoardAndScreens() throws Exception {
		// Both location providers start off, so the menu entries 02 and 03 first show the
		// need-bluetooth dialog instead of launching anything.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Clears every cached home image, so row0 starts with no drawable and the await below
		// waits for a real download.
		Arrays.fill(LumiFileManage.php_img, null);
		HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The mask follows the side menu: invisible while it is closed, visible once it is opened.
		View mask = h.findViewById(R.id.home_all_mask_40);
		assertEquals(View.INVISIBLE, mask.getVisibility());
		h.findViewById(R.id.home_menu).performClick();
		assertEquals(View.VISIBLE, mask.getVisibility());
		h.onBackPressed(); // closes the menu, no exit hint
		assertEquals(View.INVISIBLE, mask.getVisibility());
		assertEquals(0, ShadowToast.shownToastCount());
		// With the menu already closed, only this second press toasts the exit hint, as the zero
		// count above shows.
		h.onBackPressed();
		assertEquals(h.getString(R.string.home_pressback_to_exit), ShadowToast.getTextOfLatestToast());

		LinearLayout rows = h.findViewById(R.id.linear_in_singerlist_1);
		ImageView row0 = (ImageView) ((LinearLayout) rows.getChildAt(0)).getChildAt(0);
		// Port 0 picks a free port. The property points the home image at the served 00_home.png,
		// and address keeps its old value for the finally block.
		FileServer files = new FileServer(0, new File("stubs/fileserver/tc"));
		String address = System.getProperty("tc.home.image");
		System.setProperty("tc.home.image", "http://127.0.0.1:" + files.getPort() + "/tc/appfiles/00_home.png");
		try {
			h.findViewById(R.id.home_menu).performClick();
			h.findViewById(R.id.home_menu_text_01).performClick(); // News, online
			// Polls until the download sets a drawable. The 8 by 6 size shows the bitmap is the
			// served file.
			LumiFileManageTest.await(() -> row0.getDrawable() != null);
			Bitmap b = ((BitmapDrawable) row0.getDrawable()).getBitmap();
			assertEquals(8, b.getWidth());
			assertEquals(6, b.getHeight());
		} finally {
			files.stop();
			// Restores the old value, or clears it if there was none, so no later fetch goes to
			// the stopped server.
			if (address == null) System.clearProperty("tc.home.image"); else System.setProperty("tc.home.image", address);
		}
		rows.getChildAt(0).performClick();
		assertWeb(h, "https://www.vendor.example", h.getString(R.string.home_news));
		rows.getChildAt(3).performClick();
		assertWeb(h, "https://www.vendor.example/appQA.html", h.getString(R.string.home_consulting));
		// Rows 1 and 2 start nothing. Each toasts video_not_ready, so the count is 3 with the
		// earlier exit hint.
		rows.getChildAt(1).performClick();
		rows.getChildAt(2).performClick();
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(h.getString(R.string.video_not_ready), ShadowToast.getTextOfLatestToast());
		// Nothing is left unread, because assertWeb consumed the two Web launches.
		assertNull(next(h));

		// With both providers off, each of these entries shows the same dialog and starts nothing,
		// and cancel dismisses it.
		for (int id : new int[] {R.id.home_menu_text_02, R.id.home_menu_text_03}) {
			h.findViewById(id).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			assertEquals(h.getString(R.string.home_need_bluetooth), ((TextView) d.findViewById(R.id.dialog_txt)).getText().toString());
			assertNull(next(h));
			d.findViewById(R.id.dialog_button_cancel).performClick();
			assertFalse(d.isShowing());
		}
		h.findViewById(R.id.home_menu_text_02).performClick();
		// OK sends the user to the system location settings. The intent has no component, so next
		// reports its action.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, next(h));

		// Once GPS is on, entry 02 opens the connect screen without the dialog.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		h.findViewById(R.id.home_menu_text_02).performClick();
		assertEquals(ConnectActivity_M3_16.class.getName(), next(h));
		h.findViewById(R.id.home_menu_text_05).performClick();
		assertEquals(SettingActivity.class.getName(), next(h));
		h.findViewById(R.id.home_menu_text_03).performClick();
		assertEquals(OneTouchActivity.class.getName(), next(h));
		// After entry 03 opens OneTouchActivity, the home activity is finishing.
		assertTrue(h.isFinishing());
	}

	/**
	 * Row 04 wraps a SENDTO mail intent in a chooser. The address is checked as the data's
	 * scheme-specific part, the text after mailto:.
	 */
	@Test
	public void settingRowsSwitchAndHome() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.setting_line_04).performClick();
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("support@vendor.example", mail.getData().getSchemeSpecificPart());
		int[] ids = {R.id.setting_line_05, R.id.setting_line_06, R.id.setting_line_07};
		int[] titles = {R.string.setting_page_item_04, R.string.setting_page_item_05, R.string.setting_page_item_06};
		String[] urls = {"https://www.vendor.example/#jump_2", "https://www.vendor.example/privacy.html", "https://www.vendor.example/terms.html"};
		// The three arrays are walked in step: row k must open Web with urls[k] and the string
		// titles[k].
		for (int k = 0; k < 3; k++) {
			s.findViewById(ids[k]).performClick();
			assertWeb(s, urls[k], s.getString(titles[k]));
		}
		ImageView sw = s.findViewById(R.id.setting_switch_1);
		sw.performClick();
		// Each click flips the switch image between setting_opt_on and setting_opt_off_2. The
		// check is on the resource id the drawable was made from.
		assertEquals(R.drawable.setting_opt_on, shadowOf(sw.getDrawable()).getCreatedFromResId());
		sw.performClick();
		assertEquals(R.drawable.setting_opt_off_2, shadowOf(sw.getDrawable()).getCreatedFromResId());
		s.findViewById(R.id.home_backto).performClick();
		assertEquals(HomeActivity.class.getName(), next(s));
		assertTrue(s.isFinishing());
		// A fresh activity shows that the back press, like the home button, opens HomeActivity and
		// finishes.
		SettingActivity s2 = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s2.onBackPressed();
		assertEquals(HomeActivity.class.getName(), next(s2));
		assertTrue(s2.isFinishing());
	}

	/**
	 * Robolectric only records the service start, so the test builds AlarmService from that same
	 * intent and runs startCommand itself.
	 */
	@Test
	public void notifyIconStartsAndStopsAlarmService() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ImageView sw = s.findViewById(R.id.setting_switch_1);
		sw.performClick(); // on
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		ServiceController<AlarmService> sc = Robolectric.buildService(AlarmService.class, started).create().startCommand(0, 1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Notification 778899 must be both ongoing and not clearable. Its RemoteViews are inflated
		// with apply so the shown text can be read.
		Notification n = nm.getNotification(778899);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 && (n.flags & Notification.FLAG_NO_CLEAR) != 0);
		View v = n.contentView.apply(app, null);
		assertEquals(app.getString(R.string.home_notfication_txt), ((TextView) v.findViewById(R.id.text)).getText().toString());
		sw.performClick(); // off
		// Switching off records a stop for the same class. Destroying the service leaves no
		// notifications posted.
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		sc.destroy();
		assertEquals(0, nm.size());
	}
}
