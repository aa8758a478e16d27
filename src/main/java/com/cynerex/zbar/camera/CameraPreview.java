/*
 * A surface view that shows camera 0's preview and passes each frame through a ZBar scanner. The
 * trimmed text of the first symbol found goes to the callback. start() opens the camera and
 * surfaceCreated() sets the surface flag, and whichever comes second starts the preview, so they
 * may arrive in either order. stop() detaches the frame callback before it releases the camera.
 */
package com.cynerex.zbar.camera;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/** A camera preview that decodes its frames and reports the codes found. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final ImageScanner mScanner = new ImageScanner();
	private ScanCallback mCallback;
	private Camera mCamera;
	/**
	 * Set while the surface exists; startPreview needs both this and an open camera.
	 */
	private boolean mHasSurface;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setScanCallback(ScanCallback callback) {
		mCallback = callback;
	}

	/** Opens the camera; the preview starts now or once the surface exists. No camera: no preview. */
	public void start() {
		try {
			// Camera.open throws a RuntimeException when the camera is busy or missing, and
			// mCamera is then left unchanged.
			mCamera = Camera.open(0);
		} catch (RuntimeException e) {
			Log.e("CameraPreview", "" + e);
			return;
		}
		if (mHasSurface)
			startPreview();
	}

	public void stop() {
		if (mCamera == null)
			return;
		// Clearing the callback first stops frames from reaching onPreviewFrame after release.
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	private void startPreview() {
		try {
			// A failed display binding is only logged; the preview and scanning still start.
			mCamera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			Log.e("CameraPreview", "" + e);
		}
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null)
			startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera keeps running, and a later surfaceCreated restarts the preview on the new
		// surface.
		mHasSurface = false;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Y800 reads the first width*height bytes as grey levels, which is the luminance plane
		// that begins the default preview frame.
		Image image = new Image(size.width, size.height, "Y800");
		image.setData(data);
		// scanImage returns the number of symbols found, and zero skips the callback.
		if (mScanner.scanImage(image) != 0)
			for (Symbol sym : mScanner.getResults()) {
				mCallback.onScanResult(sym.getData().trim());
				// Only one symbol is reported per frame.
				break;
			}
	}
}
