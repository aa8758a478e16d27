/*
 * Hosts a code-scanning camera preview. onCreate binds the layout's CameraPreview to
 * resultCallback, onResume starts the preview and onPause stops it. The first result is passed to
 * ConnectActivity_M3_16 as the "Qrcode" extra, and then this screen finishes.
 */
package com.cynerex.zbar.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynerex.zbar.camera.CameraPreview;
import com.cynerex.zbar.camera.ScanCallback;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;

public class MainActivity extends Activity {
	// view
	private CameraPreview mPreviewView;
	private ScanCallback resultCallback = new ScanCallback() {
		public void onScanResult(String result) {
			// Stops the preview before leaving, the same call onPause makes.
			stopScan();
			Intent intent = new Intent(MainActivity.this.getApplicationContext(), ConnectActivity_M3_16.class);
			intent.putExtra("Qrcode", result);
			MainActivity.this.startActivity(intent);
			MainActivity.this.finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan);

		mPreviewView = (CameraPreview) findViewById(R.id.capture_preview);
		mPreviewView.setScanCallback(resultCallback);

	}

	@Override
	protected void onResume() {
		super.onResume();
		mPreviewView.start();

	}

	@Override
	public void onPause() {
		// Stopping before super.onPause halts the preview each time the screen leaves the
		// foreground; onResume starts it again.
		stopScan();
		super.onPause();
	}

	private void stopScan() {
		mPreviewView.stop();
	}

}
