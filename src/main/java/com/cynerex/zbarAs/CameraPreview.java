/*
 * A surface view that, once its surface exists, points the given camera's preview at it, installs
 * the preview callback, starts the preview and asks for one autofocus. The caller opens the camera
 * and owns it; this view neither opens nor releases it.
 */
package com.cynerex.zbarAs;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Shows the camera's preview and starts it with both callbacks once its surface exists. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final Camera mCamera;
	private final PreviewCallback previewCallback;
	private final AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A failed display binding is only logged, and the preview still starts.
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("CameraPreview", "" + e);
		}
		mCamera.setPreviewCallback(previewCallback);
		mCamera.startPreview();
		// autoFocus is valid only while a preview runs, so it must follow startPreview.
		mCamera.autoFocus(autoFocusCallback);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	// The activity releases the camera; the preview stops with it.
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
