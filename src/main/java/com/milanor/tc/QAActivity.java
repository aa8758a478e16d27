/*
 * Displays a bundled HTML page from the app's assets in a WebView with JavaScript enabled.
 */
package com.milanor.tc;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milanor.tc2.R;

//Q&A page
public class QAActivity extends Activity {
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.qa_activity);
		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);   
		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("file:///android_asset/xml/QA.html");
	}
}
