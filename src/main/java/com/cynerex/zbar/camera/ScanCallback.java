package com.cynerex.zbar.camera;

/** Receives the text of a code that CameraPreview decoded. */
public interface ScanCallback {
	void onScanResult(String result);
}
