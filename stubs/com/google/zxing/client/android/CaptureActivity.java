/* Stand-in for the Barcode Scanner app's camera screen. The app only names it as an Intent target
 * (ConcertInfo's scan buttons); the real screen belongs to another app. */
package com.google.zxing.client.android;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
