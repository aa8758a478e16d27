/*
 * Drives the music screen under Robolectric with eight empty song files registered with the shadow
 * media player. The tests check playback order, shuffle and loop, the file-browser dialog, pause
 * and resume, and the way back to the login screen. They also check how FFT captures become writes
 * to a stick and what SyncFft returns. The player shadow is caught as each MediaPlayer is created,
 * so assertions read the newest player. fft() builds spectra from (bin, real, imaginary) triples.
 */
package com.cynerex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.service.BlueToothLeConn;
import com.milanor.tc.LoginActivity;
import com.milanor.tc2.R;
import com.tellelin.BleActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicListTest.DeviceVisualizer.class)
public class MusicListTest {
    /** The device's answer to the static native that Robolectric leaves empty. */
    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        /**
         * Reports a capture size range of 128 to 1024; fft() builds arrays of the upper size.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() { return new int[]{128, 1024}; }
    }

    private ActivityController<MusicList> ctl;
    private MusicList a;
    private ShadowMediaPlayer player;
    private static final String MAC = "AA:BB:CC:DD:EE:08";
    private BluetoothDevice stick;

    @Before
    public void setUp() throws Exception {
        stick = BleActivityTest.stick(MAC, "Cynerex_JT020__0008");
        ConnectActivity_M3_16.mBtLeConn = new BlueToothLeConn();
        // The connection gets the same MAC as the stick device, which fftCaptureColoursTheStick
        // later reads writes from.
        ConnectActivity_M3_16.mBtLeConn.setMacData("s", MAC);
        // Every MediaPlayer the activity creates replaces player with its shadow.
        ShadowMediaPlayer.setCreateListener((p, s) -> player = s);
        ctl = Robolectric.buildActivity(MusicList.class);
        // The files must exist before setup() runs the activity's lifecycle; ctl.get() is used
        // only to reach the files directory. Names follow appfiles-0k_mp3 for k = 1..8, the
        // pattern song() matches.
        for (int k = 1; k <= 8; k++) addSong(new File(ctl.get().getFilesDir(), "appfiles-0" + k + "_mp3"));
        a = ctl.setup().get();
    }

    private static void addSong(File f) throws Exception {
        f.getParentFile().mkdirs();
        f.createNewFile();
        // Media info of 5000 ms with no preparation delay lets the shadow player take this path as
        // a source; the seek to 4990 in the shuffle test runs against this length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private void click(int id) { a.findViewById(id).performClick(); }

    /** 1-based number of the song file the player holds. */
    private int song() {
        for (int k = 1; k <= 8; k++)
            if (player.getDataSource().equals(DataSource.toDataSource(a.getFilesDir() + "/appfiles-0" + k + "_mp3"))) return k;
        // 0 means the player holds none of the eight, as after picking a file in the folder
        // dialog.
        return 0;
    }

    @Test
    public void songsPlayInOrderShuffleAndLoop() {
        click(R.id.tc_songlist_03);
        assertEquals(3, song());
        assertTrue(player.isReallyPlaying());
        assertTrue(((TextView) a.findViewById(R.id.tc_songplay_name_txt)).getText().toString().startsWith("03 "));
        assertEquals(R.drawable.tc_songpt_03, shadowOf(((ImageView) a.findViewById(R.id.tc_songplay_ad)).getDrawable()).getCreatedFromResId());
        // btns_3 toggles pause and play on the same track.
        click(R.id.tc_songplay_btns_3);
        assertFalse(player.isReallyPlaying());
        click(R.id.tc_songplay_btns_3);
        assertTrue(player.isReallyPlaying());
        click(R.id.tc_songlist_08);
        // From song 8, next wraps to 1, and prev from 1 wraps back to 8.
        click(R.id.tc_songplay_btns_4);
        assertEquals(1, song());
        click(R.id.tc_songplay_btns_2);
        assertEquals(8, song());

        // random: a shuffle of all eight, walked by next and back by prev, held at its end
        click(R.id.tc_songplay_btns_5);
        // Cloned so the expectations keep this order even if the activity reshuffles later.
        // Entries are 0-based song indexes, hence the +1 below.
        int[] ran = ((int[]) ReflectionHelpers.getField(a, "ranlist")).clone();
        int[] sorted = ran.clone();
        Arrays.sort(sorted);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7}, sorted);
        // The first next goes to ran[1], so turning shuffle on leaves the position at index 0.
        for (int i = 1; i < 8; i++) {
            click(R.id.tc_songplay_btns_4);
            assertEquals(ran[i] + 1, song());
        }
        // Next at index 7 stays on ran[7] instead of wrapping; prev then steps back to ran[6].
        click(R.id.tc_songplay_btns_4);
        assertEquals(ran[7] + 1, song());
        click(R.id.tc_songplay_btns_2);
        assertEquals(ran[6] + 1, song());
        // the end of the shuffle: played once it stops, looped it starts over
        click(R.id.tc_songplay_btns_4);
        ((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).seekTo(4990);
        // Seeking to 4990 of the 5000 ms track and idling 100 ms lets the shadow reach the end and
        // fire completion without the test calling it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the song plays to its end
        assertEquals(ran[7] + 1, song());
        assertFalse(player.isReallyPlaying());
        // Two clicks take loop from off through one to all, so the completion below starts the
        // shuffle over at ran[0].
        click(R.id.tc_songplay_btns_1);
        click(R.id.tc_songplay_btns_1);
        player.invokeCompletionListener();
        assertEquals(ran[0] + 1, song());
        // One more loop click returns to off and btns_5 turns shuffle off, so the section below
        // starts from plain order.
        click(R.id.tc_songplay_btns_1);
        click(R.id.tc_songplay_btns_5);

        // loop: off -> one -> all -> off; the end of a track follows it
        MediaPlayer mp = ReflectionHelpers.getField(a, "mediaPlayer");
        click(R.id.tc_songlist_02);
        // With loop off, the end of song 2 leaves song 2 selected.
        player.invokeCompletionListener();
        assertEquals(2, song());
        // Loop one sets the player's own looping; loop all clears it and advances at completion
        // instead, 2 to 3 to 4.
        click(R.id.tc_songplay_btns_1);
        // mp was read before these clicks, so these checks hold only while the activity keeps that
        // same MediaPlayer.
        assertTrue(mp.isLooping());
        click(R.id.tc_songplay_btns_1);
        assertFalse(mp.isLooping());
        player.invokeCompletionListener();
        assertEquals(3, song());
        player.invokeCompletionListener();
        assertEquals(4, song());
        // Back to off: completion no longer advances, and the screen stays on 4.
        click(R.id.tc_songplay_btns_1);
        player.invokeCompletionListener();
        assertEquals(4, song());
    }

    @Test
    public void folderButtonBrowsesAndPlaysAudioFilesOnly() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Builds root/music with one registered mp3 and one text file, the two kinds of entry the
        // dialog must treat differently.
        File dir = new File(root, "music");
        dir.mkdirs();
        File mp3 = new File(dir, "tune.mp3");
        addSong(mp3);
        new File(dir, "note.txt").createNewFile();

        click(R.id.open_folder);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(root.getPath(), shadowOf(d).getTitle().toString());
        ListView list = (ListView) shadowOf(d).getView();
        File[] inRoot = root.listFiles();
        Arrays.sort(inRoot);
        // The item index of music is its place in the sorted root listing, which holds only while
        // the dialog lists the root sorted and with no '..' entry.
        int at = Arrays.asList(inRoot).indexOf(dir);
        shadowOf(list).performItemClick(at);
        assertEquals(dir.getPath(), shadowOf(d).getTitle().toString());
        // Below the root, '..' comes first and the entries follow sorted, so tune.mp3 is item 2.
        assertEquals("..", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("note.txt", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        shadowOf(list).performItemClick(2);
        assertFalse(d.isShowing());
        assertEquals(DataSource.toDataSource(mp3.getPath()), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals("tune.mp3", ((TextView) a.findViewById(R.id.tc_songplay_name_txt)).getText().toString());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mediaPlayer")).isLooping());
        assertFalse(a.findViewById(R.id.tc_songplay_btns_1).isClickable());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tc_songplay_btns_5).getVisibility());

        click(R.id.open_folder);
        list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The dialog opens at the root again, so at still points to music.
        shadowOf(list).performItemClick(at);
        shadowOf(list).performItemClick(1);
        assertEquals("play mp3 & wav files only.", ShadowToast.getTextOfLatestToast());
        // Picking a non-audio file leaves the current source in place.
        assertEquals(DataSource.toDataSource(mp3.getPath()), player.getDataSource());
    }

    @Test
    public void backHomeAndPauseResume() {
        click(R.id.tc_songlist_01);
        ctl.pause();
        assertFalse(player.isReallyPlaying());
        ctl.resume();
        assertTrue(player.isReallyPlaying());

        // DEF_PAGE is static, so it is set to 0 first; reading 1 afterwards shows the home button
        // wrote it.
        LoginActivity.DEF_PAGE = 0;
        click(R.id.tc_songplay_home);
        assertEquals(1, LoginActivity.DEF_PAGE);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A fresh activity, since the first one is finishing.
        a = Robolectric.buildActivity(MusicList.class).setup().get();
        LoginActivity.DEF_PAGE = 0;
        a.onBackPressed();
        assertEquals(1, LoginActivity.DEF_PAGE);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Bin b's parts go to f[2b] and f[2b+1], the layout in which f[0] and f[1] hold DC and
     * Nyquist; fft(13, 72, 96) puts 72 at f[26] and 96 at f[27]. An argument count not divisible
     * by three throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] fft(int... binMagPairs) {
        byte[] f = new byte[1024];
        for (int i = 0; i < binMagPairs.length; i += 3) {
            f[2 * binMagPairs[i]] = (byte) binMagPairs[i + 1];
            f[2 * binMagPairs[i] + 1] = (byte) binMagPairs[i + 2];
        }
        return f;
    }

    @Test
    public void fftCaptureColoursTheStick() {
        BleActivityTest.tick(0);
        BleActivityTest.gatt(stick).notifyConnection(MAC);
        click(R.id.tc_songlist_01);
        ShadowVisualizer v = shadowOf((Visualizer) ReflectionHelpers.getField(a, "mVisualizer"));
        // The capture sits in a one-element array, so the anonymous source, which can only capture
        // effectively final locals, reads whichever capture is current when triggered.
        byte[][] capture = {fft(13, 72, 96)};
        v.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] f) {
                System.arraycopy(capture[0], 0, f, 0, f.length);
                return Visualizer.SUCCESS;
            }
        });
        v.triggerDataCapture();
        BleActivityTest.tick(150);
        // bin 13: row 1 at full dim
        assertEquals("AAA10000FF00FF" + "11".repeat(13), BleActivityTest.written(stick));
        // bin 2 at magnitude 40: row 2 at dim 85
        capture[0] = fft(2, 0, -40, 1, 20, 0);
        // Bin 2 (magnitude 40) outweighs bin 1 (magnitude 20).
        v.triggerDataCapture();
        BleActivityTest.tick(150);
        assertEquals("AAA10000555500" + "11".repeat(13), BleActivityTest.written(stick));
    }

    /**
     * The magnitudes behind these expectations are as follows. Bin 13 is sqrt(72² + 96²) =
     * sqrt(14400) = 120. Bin 2 at 40 beats bin 9 at 30. Bins 4 and 10 both have 16. Bin 5 is
     * sqrt(128² + 128²), about 181, while bin 30 would be about 179 but lies past bin 25.
     */
    @Test
    public void syncFftRules() {
        // silence: bin 0's row, dim 0; DC and Nyquist (fft[0], fft[1]) are no bin
        byte[] f = fft();
        // 100 in both slots would beat an all-zero spectrum if either were read as a bin, so the
        // bin-0 result shows they are skipped.
        f[0] = 100;
        f[1] = 100;
        assertArrayEquals(new int[]{255, 0, 0, 0}, a.SyncFft(f, 50, 0, 0f));
        // bin 13 (row 1) at magnitude 120 = level 15: full dim
        assertArrayEquals(new int[]{255, 0, 255, 255}, a.SyncFft(fft(13, 72, 96), 50, 0, 0f));
        // the strongest bin wins; magnitude 40 -> level 5 -> dim 85
        assertArrayEquals(new int[]{255, 255, 0, 85}, a.SyncFft(fft(9, 30, 0, 2, 0, -40), 50, 0, 0f));
        // a tie goes to the higher bin (10 -> row 4)
        assertArrayEquals(new int[]{0, 255, 0, 34}, a.SyncFft(fft(4, 16, 0, 10, 0, 16), 50, 0, 0f));
        // magnitude 181 is held at full dim; bins above 25 are not read
        assertArrayEquals(new int[]{0, 0, 255, 255}, a.SyncFft(fft(5, -128, -128, 30, 127, 127), 50, 0, 0f));
        // strJNI("abc", 2) is expected to return its input unchanged.
        assertEquals("abc", a.strJNI("abc", 2));
    }
}
