/*
 * Checks the scanner screen whose preview view comes from its layout. The camera previews only
 * once the surface exists, pause releases it and resume opens another. A QR frame opens the
 * connect screen carrying the scanned text. Camera and frame helpers come from BarcodeScannerTest.
 */
package com.cynerex.zbar.main;

import static com.cynerex.zbarAs.BarcodeScannerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.cynerex.zbar.camera.CameraPreview;
import com.cynerex.zbarAs.BarcodeScannerTest;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScannerTest.DeviceCamera.class)
public class MainActivityTest {
	@Test
	public void scansThroughInflatedPreviewAndPauseStopsCamera() throws Exception {
		DeviceCamera.addCamera();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		// The surface callbacks are fired by hand, and the preview is checked only after that.
		surfaceCreated((CameraPreview) a.findViewById(R.id.capture_preview));
		Camera first = DeviceCamera.last;
		assertTrue(shadowOf(first).isPreviewing());

		c.pause();
		assertTrue(shadowOf(first).isReleased());
		c.resume();
		Camera camera = DeviceCamera.last;
		assertNotSame(first, camera);
		assertTrue(shadowOf(camera).isPreviewing());

		frame(camera, null);
		assertNull(shadowOf(a).getNextStartedActivity());
		frame(camera, "http://127.0.0.1/s?JT020A1B2");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ConnectActivity_M3_16.class.getName(), next.getComponent().getClassName());
		assertEquals("http://127.0.0.1/s?JT020A1B2", next.getStringExtra("Qrcode"));
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void noCameraNoPreview() {
		// last is a plain static that outlives each test, so it is cleared here. No camera is
		// registered, so it must still be null after the surface appears.
		DeviceCamera.last = null;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		surfaceCreated((CameraPreview) a.findViewById(R.id.capture_preview));
		assertNull(DeviceCamera.last);
		assertFalse(a.isFinishing());
	}
}
