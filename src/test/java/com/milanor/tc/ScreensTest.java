/*
 * Covers three screens. QA loads a bundled HTML asset. Web shows the page and title from its
 * intent and hands mailto links to a mail app. SingerList opens the concert list or toasts.
 * Leaving Web or SingerList, by button or back press, opens LoginActivity with the static DEF_PAGE
 * set to 1, so each test sets it to 0 first to see the change.
 */
package com.milanor.tc;

import static com.milanor.tc.LaunchAndLoginTest.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.tc2.R;
import com.tellelin.Web;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void qaLoadsItsAsset() throws Exception {
		QAActivity a = Robolectric.buildActivity(QAActivity.class).setup().get();
		assertEquals("file:///android_asset/xml/QA.html", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
		// The asset itself must exist and contain an html tag, not just be the URL the WebView was
		// given.
		try (InputStream in = a.getAssets().open("xml/QA.html")) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
		}
	}

	@Test
	public void webShowsExtrasMailsAndGoesHome() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Web.class)
				.putExtra("com.milanor.main.toweb", "https://127.0.0.1/p.html").putExtra("com.milanor.main.title_str", "T1");
		Web w = Robolectric.buildActivity(Web.class, i).setup().get();
		WebView wv = w.findViewById(R.id.webviewxx);
		assertEquals("T1", ((TextView) w.findViewById(R.id.webview_title)).getText().toString());
		assertEquals("https://127.0.0.1/p.html", shadowOf(wv).getLastLoadedUrl());
		// The client returns true for mailto, so the WebView does not load it. A SENDTO intent
		// carries the same URI instead.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "mailto:a@b.example"));
		Intent mail = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.example", mail.getDataString());
		LoginActivity.DEF_PAGE = 0;
		w.findViewById(R.id.home_backto).performClick();
		assertEquals(LoginActivity.class.getName(), next(w));
		assertEquals(1, LoginActivity.DEF_PAGE);
		assertTrue(w.isFinishing());

		Web d = Robolectric.buildActivity(Web.class).setup().get();
		// Without extras, Web loads a default page.
		assertEquals("https://www.exampleapp.example", shadowOf((WebView) d.findViewById(R.id.webviewxx)).getLastLoadedUrl());
		LoginActivity.DEF_PAGE = 0;
		d.onBackPressed();
		assertEquals(LoginActivity.class.getName(), next(d));
		assertEquals(1, LoginActivity.DEF_PAGE);
	}

	@Test
	public void singerRowsOpenConcertsOrSayComingSoon() {
		SingerList s = Robolectric.buildActivity(SingerList.class).setup().get();
		LinearLayout rows = s.findViewById(R.id.linear_in_tchome_r);
		assertEquals(6, rows.getChildCount());
		rows.getChildAt(0).performClick();
		assertEquals(ConcertList.class.getName(), next(s));
		// Four taps on rows 1 to 4 give three toasts and start no activity.
		for (int k = 1; k <= 4; k++)
			rows.getChildAt(k).performClick();
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("coming soon.", ShadowToast.getTextOfLatestToast());
		assertNull(next(s));
		LoginActivity.DEF_PAGE = 0;
		s.onBackPressed();
		assertEquals(LoginActivity.class.getName(), next(s));
		assertEquals(1, LoginActivity.DEF_PAGE);
	}
}
