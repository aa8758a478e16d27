/*
 * Robolectric tests of LumiFileManage syncing against a local FileServer that serves a temporary
 * copy of the stub files. Each test starts the server in setUp, runs a sync through HomeActivity
 * or a LumiFileManage with a callback, waits with await() while idling the main looper, then
 * checks the downloaded copies in the files directory and the versions kept in SharedPreferences
 * under each server path. The server gives each file its CRC32 as version, so rewriting a served
 * file changes what the app sees.
 */
package com.tellelin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milanor.tc.HomeActivity;
import com.milanor.tc2.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.FileServer;

@RunWith(RobolectricTestRunner.class)
public class LumiFileManageTest {
    /**
     * Listed in sorted order, the order the server lists them in, which the onStateChanged check
     * relies on.
     */
    static final String[] PATHS = {"appfiles/00_home.png", "appfiles/01.mp3", "appfiles/02.mp3", "appfiles/03.mp3",
            "appfiles/04.mp3", "appfiles/05.mp3", "appfiles/06.mp3", "appfiles/07.mp3", "appfiles/08.mp3",
            "appfiles/QRDB_tc_mj116_1223.ini", "appfiles/zone_tc_mj_116_1223.ini"};
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Expected empty at the start of each test, which the size and emptiness checks rely on.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private FileServer server;
    private Path data;

    /** Serves a copy of the server's data and points LumiFileManage at it. */
    public static FileServer serve(Path copy) throws Exception {
        for (String p : PATHS) {
            Files.createDirectories(copy.resolve(p).getParent());
            Files.copy(Path.of("stubs/fileserver/tc", p), copy.resolve(p));
        }
        // Port 0 lets the system pick a free port, read back for the host property.
        FileServer s = new FileServer(0, copy.toFile());
        System.setProperty("tc.file.host", "127.0.0.1:" + s.getPort());
        // php_img is static and outlives a test, so it is cleared before each sync.
        Arrays.fill(LumiFileManage.php_img, null);
        return s;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper so
        // posted callbacks run.
        for (int t = 0; t < 500 && !done.getAsBoolean(); t++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle lets tasks posted just before the check run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static String name(String path) {
        // "appfiles/01.mp3" becomes "appfiles-01_mp3".
        return path.replace('/', '-').replace('.', '_');
    }

    private File local(String path) {
        return new File(ctx.getFilesDir(), name(path));
    }

    private boolean same(String path) {
        try {
            // Any read failure, such as a missing local file, counts as different.
            return Arrays.equals(Files.readAllBytes(data.resolve(path)), Files.readAllBytes(local(path).toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder("tc").toPath();
        server = serve(data);
    }

    @After
    public void tearDown() {
        // Frees the port for the next test's server.
        server.stop();
    }

    @Test
    public void homeSyncsAllThenOnlyWhatChanged() throws Exception {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView row0 = (ImageView) ((LinearLayout) ((LinearLayout) h.findViewById(R.id.linear_in_singerlist_1)).getChildAt(0)).getChildAt(0);
        await(() -> row0.getDrawable() != null);
        assertSame(LumiFileManage.php_img[0], ((BitmapDrawable) row0.getDrawable()).getBitmap());
        // The stub image is 8 pixels wide, which tells it apart from any other bitmap.
        assertEquals(8, LumiFileManage.php_img[0].getWidth());
        for (String p : PATHS) {
            assertTrue(p, same(p));
            assertFalse(prefs.getString(p, "").isEmpty());
        }
        CynerexRes res = new CynerexRes(ctx);
        assertTrue(res.init("mj1161223"));
        // Proves the downloaded QRDB and zone files are readable by CynerexRes.
        assertEquals("002005010", res.get001001001ByTicketQR("A04071737"));

        // second run: a changed song is fetched again, so is one whose file is gone (a download that
        // failed after its version was kept), an unchanged file is not, the kept image is loaded
        String v3 = prefs.getString(PATHS[3], "");
        Files.write(data.resolve(PATHS[3]), new byte[] {1, 2, 3});
        assertTrue(local(PATHS[1]).delete());
        Files.write(local(PATHS[2]).toPath(), new byte[] {7});
        LumiFileManage.php_img[0] = null;
        final int[] done = {0};
        LumiFileManage lfm = new LumiFileManage(ctx, prefs);
        lfm.setCallback(new OnTaskCompleted() {
            @Override public void onTaskCompleted() { done[0]++; }
            @Override public void onStateChanged(String f) { }
        });
        lfm.connectPHP_all();
        await(() -> done[0] == 1);
        assertTrue(same(PATHS[3]));
        // A new CRC32 of {1, 2, 3} means a new kept version.
        assertNotEquals(v3, prefs.getString(PATHS[3], ""));
        assertTrue(same(PATHS[1]));
        // The local copy was changed but the served file and its version were not, so it is not
        // fetched again.
        assertArrayEquals(new byte[] {7}, Files.readAllBytes(local(PATHS[2]).toPath()));
        assertEquals(8, LumiFileManage.php_img[0].getWidth());
    }

    @Test
    public void filteredThenFullOneAfterAnother() throws Exception {
        final List<String> names = new ArrayList<>();
        final int[] done = {0};
        LumiFileManage lfm = new LumiFileManage(ctx, prefs);
        lfm.setCallback(new OnTaskCompleted() {
            @Override public void onTaskCompleted() { done[0]++; }
            @Override public void onStateChanged(String f) { synchronized (names) { names.add(f); } }
        });
        lfm.setFilteroutAndGo(".mp3");
        await(() -> done[0] == 1);
        // onStateChanged reports every file, skipped ones too, in the server's order.
        assertEquals(Arrays.asList(PATHS), names);
        for (String p : PATHS) {
            assertEquals(p, !p.endsWith(".mp3"), local(p).exists());
            // Filtered files are neither saved nor given a kept version.
            assertEquals(p, !p.endsWith(".mp3"), prefs.contains(p));
        }
        lfm.setFilteroutAndGo("");
        await(() -> done[0] == 2);
        for (String p : PATHS)
            assertTrue(p, same(p) && prefs.contains(p));
        // Waits a little longer to prove completion is reported only once per run.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, done[0]);
    }

    @Test
    public void updateIniFetchesOnlyThatFile() throws Exception {
        final int[] done = {0};
        LumiFileManage lfm = new LumiFileManage(ctx, prefs);
        lfm.setCallback(new OnTaskCompleted() {
            @Override public void onTaskCompleted() { done[0]++; }
            @Override public void onStateChanged(String f) { }
        });
        // "zone_tc" selects only PATHS[10]; the counts below show no other file or version was
        // stored.
        lfm.connectPHP_updateINI("zone_tc");
        String zone = PATHS[10];
        await(() -> same(zone) && prefs.contains(zone) && done[0] == 1);
        assertEquals(local(zone).getPath(), lfm.updateINI_filePath);
        assertEquals(1, ctx.getFilesDir().list().length);
        assertEquals(1, prefs.getAll().size());
    }

    @Test
    public void unreachableServerRecordsNothing() throws Exception {
        server.stop();
        final int[] done = {0};
        LumiFileManage lfm = new LumiFileManage(ctx, prefs);
        // Called with the server stopped and before a callback is set.
        lfm.connectPHP_all();
        lfm.setCallback(new OnTaskCompleted() {
            @Override public void onTaskCompleted() { done[0]++; }
            @Override public void onStateChanged(String f) { }
        });
        lfm.setFilteroutAndGo(""); // no index: the waiting listener is told loading ended
        Thread.sleep(500);
        await(() -> done[0] == 1);
        // A failed listing stores no file, no version and no image.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(0, ctx.getFilesDir().list().length);
        assertNull(LumiFileManage.php_img[0]);
    }
}
