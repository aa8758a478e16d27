/*
 * Exercises the first-run song download from the login screen against a local file server rooted
 * in a per-test temporary folder. It also covers the connect screen's route to the music list.
 * setUp serves that folder and fixes the static device width, and tearDown stops the server. The
 * download is offered only when a network is active and the ask flag in default preferences is
 * unset. A successful download sets the flag and a failed one leaves it false.
 */
package com.milanor.tc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynerex.MusicList;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;
import com.tellelin.LumiFileManageTest;
import com.tellelin.SharedBluetooth;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        server = LumiFileManageTest.serve(tmp.newFolder("tc").toPath());
        // device_width is static, so it is set here rather than left to whichever test last ran
        // LogoActivity.
        LogoActivity.device_width = 1080;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstRunAsksDownloadsSongsThenMusicList() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No setUp here writes the ask flag, unlike LaunchAndLoginTest, so the login screen shows
        // the download question.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d.findViewById(R.id.dialog_txt);
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.tc_ask_dl_songs), msg.getText().toString());
        while (shadowOf(a).getNextStartedActivity() != null) ; // the permission request
        d.findViewById(R.id.dialog_button_ok).performClick();
        // Each time the text changes, the poll appends the new dialog text, giving the progress
        // messages in order. It stops once an activity starts. That intent goes into a one-element
        // array because the lambda can only capture effectively final variables.
        final List<String> shown = new ArrayList<>();
        final Intent[] next = {null};
        LumiFileManageTest.await(() -> {
            String s = msg.getText().toString();
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s)) shown.add(s);
            return next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null;
        });
        // After the download the connect screen opens with MusicList as its next target, and the
        // dialog is closed.
        assertEquals(ConnectActivity_M3_16.class.getName(), next[0].getComponent().getClassName());
        assertEquals("MusicList", next[0].getStringExtra("nextActivity"));
        assertFalse(d.isShowing());
        // There must be more than two distinct texts, one of them naming the ini file being
        // updated.
        assertTrue(shown.size() > 2 && shown.contains(a.getString(R.string.tc_file_update) + "appfiles/zone_tc_mj_116_1223.ini"));
        // k from 1 to 8 checks files appfiles-01_mp3 through appfiles-08_mp3 in the app's files
        // directory.
        for (int k = 1; k <= 8; k++)
            assertTrue(new File(app.getFilesDir(), "appfiles-0" + k + "_mp3").exists());
        assertTrue(prefs.getBoolean("ask_mp3_ok_180722", false));

        // The reset clears the last recorded dialog, so the null check shows that a second login,
        // with the flag now true, does not ask.
        ShadowDialog.reset();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedDownloadIsAskedAgain() throws Exception {
        // Stopping the server first makes the download fail. Something is still started, and the
        // flag is read with a default of true, so a missing key would fail too.
        server.stop();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        while (shadowOf(a).getNextStartedActivity() != null) ; // the permission request
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        final Intent[] next = {null};
        LumiFileManageTest.await(() -> next[0] != null || (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertFalse(prefs.getBoolean("ask_mp3_ok_180722", true));
    }

    @Test
    public void noNetworkDoesNotAsk() {
        // With no active network there is no dialog, even though the flag is unset.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void musicListRouteOpensMusicListOnPick() {
        BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ad.enable();
        // Clears the static helper, so none is carried over from an earlier test.
        SharedBluetooth.helper = null;
        Intent i = new Intent(app, ConnectActivity_M3_16.class).putExtra("nextActivity", "MusicList");
        ConnectActivity_M3_16 c = Robolectric.buildActivity(ConnectActivity_M3_16.class, i).setup().get();
        BluetoothDevice dev = ad.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(dev).setName("Cynerex-stick-JT020A");
        for (ScanCallback cb : shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks()) // the stick answers the scan
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(dev, null, -50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ((LinearLayout) c.findViewById(R.id.linear_in_devicelist_sub)).getChildAt(0).performClick();
        assertEquals(MusicList.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // Picking the row opens MusicList, and the static connection holds the picked address.
        assertEquals("11:22:33:44:55:66", ConnectActivity_M3_16.mBtLeConn.getAddress());
    }
}
