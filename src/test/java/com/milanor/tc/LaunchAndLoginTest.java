/*
 * Covers the launcher splash and the login screen: the screen size is stored, the splash moves on
 * to login after a timed animation, tabs and rows navigate, two back presses exit, an offline
 * banner shows, and denied permissions are handled. Before each test, setUp reports BLE as
 * present, marks the songs as already fetched, and resets the static login page index. The static
 * index otherwise keeps whatever value an earlier test left. The next helper is shared with the
 * other test classes in this package.
 */
package com.milanor.tc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndLoginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// songs already fetched: LoginActivity does not ask to download them
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ask_mp3_ok_180722", true).commit();
		// Web and SingerList set this static to 1 on their way back to login, so it is zeroed here
		// before the first tab is checked.
		LoginActivity.DEF_PAGE = 0;
	}

	/**
	 * Returns the class name of the next started intent. It returns the action instead when the
	 * intent has no component, such as a permission request or a settings screen, and null when
	 * none is left. Each call consumes one intent.
	 */
	public static String next(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	@Test
	public void launcherStoresScreenAnimatesAndOpensLogin() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The manifest's launcher entry must resolve to LogoActivity.
		assertEquals(LogoActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<LogoActivity> c = Robolectric.buildActivity(LogoActivity.class, launch).create().start().resume();
		LogoActivity logo = c.get();
		DisplayMetrics dm = app.getResources().getDisplayMetrics();
		// The width goes to a static field and the height to default preferences. Both must equal
		// the emulated display.
		assertEquals(dm.widthPixels, LogoActivity.device_width);
		assertEquals(dm.heightPixels, PreferenceManager.getDefaultSharedPreferences(app).getInt("device_height", 0));
		assertNotNull(logo.findViewById(R.id.a002).getAnimation());
		// After create, start and resume the animation has begun, but nothing has been launched
		// yet.
		assertNull(next(logo));
		long t0 = SystemClock.uptimeMillis();
		c.visible(); // drawn: the looper's clock runs the frames of the fade in and out
		// Making the activity visible lets the main looper's clock run through the animation. At
		// least 2000 ms of uptime pass before login opens and the splash finishes.
		assertTrue(SystemClock.uptimeMillis() - t0 >= 2000);
		assertTrue(logo.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(logo));
	}

	@Test
	public void loginTabsRowsAndExit() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The first thing started is the runtime permission request, which has no component and so
		// is reported by its action.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(a));
		ViewPager pager = a.findViewById(R.id.pager);
		ImageView l = a.findViewById(R.id.tc_tab_1_l), r = a.findViewById(R.id.tc_tab_1_r);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ins_wifi_error_bg).getVisibility());
		// The right tab selects page 1 and shows tc_tab_a2e. The left tab goes back to page 0 with
		// tc_tab_a1e.
		r.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.tc_tab_a2e, shadowOf(r.getDrawable()).getCreatedFromResId());
		l.performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.tc_tab_a1e, shadowOf(l.getDrawable()).getCreatedFromResId());
		LinearLayout rows = a.findViewById(R.id.linear_in_tchome_r);
		rows.getChildAt(0).performClick();
		assertEquals(ConnectActivity_M3_16.class.getName(), next(a));
		rows.getChildAt(1).performClick();
		assertEquals(QAActivity.class.getName(), next(a));
		rows.getChildAt(2).performClick();
		// The third row starts nothing.
		assertNull(next(a));

		a.onBackPressed();
		assertEquals(a.getString(R.string.home_pressback_to_exit), ShadowToast.getTextOfLatestToast());
		a.onBackPressed();
		// The second back press starts an ACTION_MAIN intent and finishes the activity.
		assertEquals(Intent.ACTION_MAIN, next(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void offlineBannerAndDeniedPermission() {
		// With no active network, the banner that was invisible in the previous test is shown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ins_wifi_error_bg).getVisibility());
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		// A new int array is all zeros, which is PERMISSION_GRANTED, so the first result grants
		// every permission and no alert appears.
		int[] res = new int[req.requestedPermissions.length];
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Denying only the first permission is enough to show the alert, whose message mentions
		// permissions.
		res[0] = PackageManager.PERMISSION_DENIED;
		a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, res);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("權限"));

		// location granted but not Bluetooth's scan: asked again
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A fresh login screen still asks for BLUETOOTH_SCAN when only fine location is granted.
		assertTrue(Arrays.asList(shadowOf(b).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
	}
}
