/*
 * Hosts a WebView screen whose title and start address come from the launching Intent's extras,
 * which onCreate reads. The field website carries the page address: onCreate seeds it from the
 * extras, the WebViewClient overwrites it on each followed link, and onResume loads it, or a fixed
 * default address when it is null or lacks "http". Both the home image and the back key set
 * LoginActivity.DEF_PAGE to 1, start LoginActivity and finish this screen.
 */
package com.tellelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.milanor.tc.LoginActivity;
import com.milanor.tc2.R;

public class Web extends Activity{
	/**
	 * Stays empty until onCreate reads the extra, and Bundle.getString gives null when the key is
	 * absent, so onResume must test for null before loading.
	 */
	private String website="";
	private String title_str="ExampleApp";
	private WebView mWebview;
	private TextView webview_title;
	private ImageView iv_home;
	
	private Context myc;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity activity = this;
		myc = this;
		setContentView(R.layout.webframe);
		
		mWebview  = (WebView) findViewById(R.id.webviewxx);
		iv_home = (ImageView) findViewById(R.id.home_backto);
	
		webview_title =(TextView) findViewById(R.id.webview_title);
		
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(true);
		mWebview.getSettings().setDisplayZoomControls(false);	
		
		iv_home.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LoginActivity.DEF_PAGE=1;
				startActivity(new Intent(myc, LoginActivity.class));
				finish();
			}
		});	
		
		
		mWebview.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:")) {
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					startActivity(i);
				}
				else {
					// Returning true below stops WebView from loading the URL itself, so only
					// addresses containing "http" are loaded here; any other scheme is stored but
					// not opened.
					website=url;
					if(website.contains("http"))
					mWebview.loadUrl(website);
				}
				return true;
			}
		});
		
		// getExtras() returns null when the Intent carries no extras, so the catch keeps the
		// default title and logs the error.
		try{
			//import data from other activity
			title_str= this.getIntent().getExtras().getString("com.milanor.main.title_str");
			webview_title.setText(title_str);
		}catch(Exception e)
		{
			Log.e("title_str", "err: "+e.toString());
		}
		
		
		try{
			//import data from other activity
			website= this.getIntent().getExtras().getString("com.milanor.main.toweb");
		}catch(Exception e)
		{
			Log.e("website", "err: "+e.toString());
		}
		
	}
@Override
public void onPause() {
	super.onPause();
	mWebview.onPause();
	Log.i("mWebview", "url= "+mWebview.getUrl() );
}  
@Override
public void onBackPressed() {
	LoginActivity.DEF_PAGE=1;
	startActivity(new Intent(myc, LoginActivity.class));
	finish();
}
@Override
public void onResume() {
	super.onResume();
	// Runs on every resume, so coming back to this screen reopens the last followed link stored in
	// website.
	if(website != null && website.contains("http"))
	mWebview.loadUrl(website);
	else
	mWebview.loadUrl("https://www.exampleapp.example");
	mWebview.onResume(); 
}  
@Override
public void onStop() {
	super.onStop();
	mWebview.reload();
}
@Override
public void onDestroy() {
	super.onDestroy();
    if (mWebview!=null) {
    	mWebview.stopLoading();
        mWebview.destroy();
        mWebview = null;
    }
}   


}
