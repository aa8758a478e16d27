/*
 * Tests the scanner screen that adds its own SurfaceView to a FrameLayout, and provides the camera
 * shadow and helpers MainActivityTest reuses. DeviceCamera records each camera opened through
 * Camera.open(int), and surfaceCreated fires the holder callbacks. frame builds an NV21 preview
 * frame, optionally holding a ZXing QR code, and hands it to the camera's preview callback. Each
 * test registers camera 0 first, then drives the screen and checks previewing, release and the
 * started intent.
 */
package com.cynerex.zbarAs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScannerTest.DeviceCamera.class)
public class BarcodeScannerTest {
	/** A device's Camera.open: a camera id the device lacks throws; keeps the last camera opened. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		public static Camera last;

		@Implementation
		protected static Camera open(int id) {
			// The camera count comes from the registered camera infos, so with none registered
			// even id 0 throws, as open fails on a device without that camera.
			if (id >= getNumberOfCameras())
				throw new RuntimeException("Fail to connect to camera service");
			return last = ShadowCamera.open(id);
		}

		/** Registers camera 0 with a 320x240 preview. */
		public static void addCamera() {
			// Cleared first so last only names a camera the code under test opened.
			last = null;
			addCameraInfo(0, new Camera.CameraInfo());
			// Calls ShadowCamera.open directly, not the recording open above, so setting the
			// preview size leaves last null.
			ShadowCamera.open(0).getParameters().setPreviewSize(320, 240);
		}
	}

	/** The surface appears, as the window manager would report it. */
	public static void surfaceCreated(SurfaceView view) {
		// Every callback the view registered on its fake holder gets surfaceCreated with that
		// holder.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
	}

	/** An NV21 frame of the camera's preview size whose Y plane shows text as a QR code (null: grey). */
	public static void frame(Camera camera, String text) throws Exception {
		Camera.Size s = camera.getParameters().getPreviewSize();
		// NV21 is a full-size Y plane followed by an interleaved chroma plane half that size:
		// 320x240 gives 76800 + 38400 = 115200 bytes.
		byte[] f = new byte[s.width * s.height * 3 / 2];
		// 128 everywhere is mid grey with neutral chroma, and the chroma plane keeps it.
		java.util.Arrays.fill(f, (byte) 128);
		BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, s.width, s.height);
		// Only the first width*height bytes, the Y plane, are drawn: dark modules 0, light 255. m
		// is tested in the loop condition, so a null text leaves the frame grey.
		for (int y = 0; m != null && y < s.height; y++)
			for (int x = 0; x < s.width; x++)
				f[y * s.width + x] = (byte) (m.get(x, y) ? 0 : 255);
		// Delivers the bytes to whatever preview callback the screen set on this camera.
		shadowOf(camera).invokePreviewCallback(f);
	}

	@Test
	public void frameWithCodeOpensConnectScreen() throws Exception {
		DeviceCamera.addCamera();
		BarcodeScanner a = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
		FrameLayout box = a.findViewById(R.id.cameraPreview);
		// The screen's preview is the FrameLayout's first child.
		surfaceCreated((SurfaceView) box.getChildAt(0));
		Camera camera = DeviceCamera.last;
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());

		// A grey frame holds no code, so the screen must keep scanning.
		frame(camera, null);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		frame(camera, "TC-SEAT-0042");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConnectActivity_M3_16.class.getName(), next.getComponent().getClassName());
		assertEquals("TC-SEAT-0042", next.getStringExtra("Qrcode"));
		assertTrue(a.isFinishing());
		assertFalse(shadowOf(camera).isPreviewing());
	}

	@Test
	public void pauseLetsTheCameraGoAndResumeScansAgain() throws Exception {
		DeviceCamera.addCamera();
		ActivityController<BarcodeScanner> c = Robolectric.buildActivity(BarcodeScanner.class).setup();
		Camera first = DeviceCamera.last;
		c.pause();
		assertTrue(shadowOf(first).isReleased());
		c.resume();
		assertNotSame(first, DeviceCamera.last);
		FrameLayout box = c.get().findViewById(R.id.cameraPreview);
		// Exactly one child: resuming leaves a single preview view in the box.
		assertEquals(1, box.getChildCount());
		surfaceCreated((SurfaceView) box.getChildAt(0));
		frame(DeviceCamera.last, "TC-SEAT-0043");
		assertEquals("TC-SEAT-0043", shadowOf(c.get()).getNextStartedActivity().getStringExtra("Qrcode"));
	}

	@Test
	public void backReleasesCameraAndNoCameraShowsNoPreview() {
		DeviceCamera.addCamera();
		BarcodeScanner a = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
		// A back key press alone must release the camera.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(DeviceCamera.last).isReleased());

		// With no camera info, getNumberOfCameras is 0; the screen adds no preview view and still
		// stays open.
		ShadowCamera.clearCameraInfo();
		BarcodeScanner none = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
		assertEquals(0, ((FrameLayout) none.findViewById(R.id.cameraPreview)).getChildCount());
		assertFalse(none.isFinishing());
	}
}
