package com.cynerex.zbarAs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScanner extends Activity {
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	private ImageScanner scanner;

	private boolean previewing = true;

	static {
		// Runs once when the class is first loaded, before any ImageScanner is created.
		System.loadLibrary("iconv");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcode_scanner);
		initControls();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCamera();
	}

	// The camera is let go while the scanner is in the background, so other apps can open it.
	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	// Opens the camera released in onPause again, with a new preview in place of the old one.
	@Override
	protected void onResume() {
		super.onResume();
		if (mCamera == null && mPreview != null) {
			((FrameLayout) findViewById(R.id.cameraPreview)).removeView(mPreview);
			mPreview = null;
			initControls();
			previewing = mCamera != null;
		}
	}

	private void initControls() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		autoFocusHandler = new Handler();
		mCamera = getCameraInstance();
		// With no camera, scanner and mPreview stay null and no preview is attached, so previewCb
		// is never registered.
		if (mCamera == null)
			return;

		/* Instance barcode scanner */
		scanner = new ImageScanner();
		// Scan density 3 on both axes checks every third row and column, which is faster but can
		// miss small codes.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

		/* Set camera preview to FrameLayout */
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Release the camera here as well as in onPause and onDestroy; releaseCamera's null
			// check makes the later calls do nothing.
			releaseCamera();
		}

		return super.onKeyDown(keyCode, event);
	}

	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Returns null instead of throwing when camera 0 is missing or held by another app.
			c = Camera.open(0); // attempt to get a Camera instance
		} catch (Exception e) {
			Log.e("xxxxx", "" + e.toString());
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Clear previewing and drop a pending doAutoFocus before release, so it calls autoFocus
			// neither on a released camera nor on the next one before its preview starts.
			previewing = false;
			autoFocusHandler.removeCallbacks(doAutoFocus);
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing)
				mCamera.autoFocus(autoFocusCB);
		}
	};

	PreviewCallback previewCb = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			// The preview data's leading width*height bytes are the luminance plane, which ZBar
			// reads as greyscale "Y800".
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// A non-zero result means at least one symbol was found. Only the first is used, and
			// callbacks stop so it is handled once.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					Log.i("<<<<<<Asset Code>>>>> ",
							"<<<<Bar Code>>> " + sym.getData());
					String codeinfo = sym.getData().trim();
					sendCodeToConnect(codeinfo);
					break;
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Re-arms focus one second after every attempt, whether or not it succeeded, until
			// previewing is cleared.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	private void sendCodeToConnect(String codeinfo) {
		Log.i("showAlertDialog", "" + codeinfo);
		Intent intent = new Intent(this.getApplicationContext(), ConnectActivity_M3_16.class);
		intent.putExtra("Qrcode", codeinfo);
		startActivity(intent);
		finish();
	}

}
