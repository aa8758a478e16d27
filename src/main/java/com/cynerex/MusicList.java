/*
 * Plays eight tracks stored in the app's files directory, or an mp3/wav file picked in a dialog,
 * and turns the live FFT of the playing audio into byte values held by the inherited BleActivity.
 * Song rows, the play panel buttons and the completion listener all lead into playMusic through
 * performClick. They share playing_idx, ran_idx, ranlist and loopstate as the playback position
 * and mode. playMusic rebuilds a Visualizer and an Equalizer on the player's audio session; the
 * Visualizer feeds onFftDataCapture, which passes each frame to the native SyncFft and scales its
 * four results into otColorSet. When the device's capture sizes do not include 1024, every
 * Visualizer step is skipped and a toast says so.
 */
package com.cynerex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milanor.tc.LoginActivity;
import com.milanor.tc2.R;
import com.tellelin.BleActivity;
import com.tellelin.BluetoothHelper;
import com.tellelin.CynerexRes;
import com.tellelin.SharedBluetooth;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Registers itself as the Visualizer listener and as the file dialog's listener, so FFT frames
 * arrive in onFftDataCapture and picked paths arrive in OnSelectedFile.
 */
public class MusicList extends BleActivity implements Visualizer.OnDataCaptureListener, OpenFileDialog.OpenDialogListener {
    /**
     * Native call; its return value is not used here, and onResume calls it with an empty string
     * and type 2.
     */
    public native String strJNI(String str, int type);
    /**
     * Native; receives each raw FFT frame, the fixed value 50, the current row index and the
     * position in seconds, and must return at least four ints because indices 0 to 3 are read.
     */
    public native int[] SyncFft(byte[] fft,int formatNum,int songIdx,float playtime);

    private SharedPreferences prefs;
    private CynerexRes lres;
    private Context context;
    private MediaPlayer mediaPlayer;
    private Visualizer mVisualizer;
    private Equalizer mEqualizer;
    private RelativeLayout play_panel;
    private ImageView folder,top_back,top_home,btns_loop,btns_prev,btns_ll,btns_next,btns_ran;
    private TextView playtitle;
    private ImageView playad;
    private OpenFileDialog ofd;
    private int nextAudioCase = 0;
    /**
     * audio_from_sdfile is true while a dialog-picked file plays; prev and next check it to return
     * to list mode.
     */
    private boolean music_random = false,music_loop_all = false,audio_from_sdfile;
    /**
     * playing_idx is the list row 0 to 7 and is also sent to SyncFft; ran_idx is the position
     * inside ranlist; loopstate is 0 off, 1 repeat one track, 2 loop the list, and the loop button
     * cycles through them.
     */
    private int playing_idx = 0,ran_idx = 0,loopstate;
    /**
     * Shuffled order of the eight rows, refilled in place by getRandomList each time random turns
     * on.
     */
    private int[] ranlist;
    private TextView[] songTitles;
    private LinearLayout[] songItems;
    private final int SONG_SUM = 8;
    /**
     * Capture size requested from the Visualizer; support is judged by whether the device reports
     * exactly this value.
     */
    private final int SYS_FFT_L = 1024;

    private TextView test_r,test_g,test_b,test_dim,test_count;
    /**
     * Stays false, so the test panel is hidden and onFftDataCapture never posts setTestInfo.
     */
    private boolean show_testinfo = false;
    private boolean msSupported = false;

    /**
     * fftLength records the size of the first non-empty FFT frame and fftLog gets one entry at
     * that moment; captureCount counts every frame.
     */
    int fftLength;
    String fftLog = "";
    int captureCount = 0;
    /**
     * Starts as four zeros and is replaced by each SyncFft result.
     */
    int[] fftResult = new int[4];

    // Used to load the 'native-lib' library.
    static {
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inherited flags, set ahead of super.onCreate so they already read true while the base
        // class's onCreate runs.
        ENABLE_BLE = true;
        ENABLE_BIND_SERVICE = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tc_music_list);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        lres = new CynerexRes(this);
        // One MediaPlayer serves every track: playMusic resets it instead of creating a new one,
        // and onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        folder = findViewById(R.id.open_folder);
        folder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every folder tap; its choice comes back through
                // OnSelectedFile.
                ofd = new OpenFileDialog(context);
                ofd.create();
                ofd.setOpenDialogListener(MusicList.this);Resources res = getResources();
                Drawable drawable = res.getDrawable(R.drawable.tc_folder);
                ofd.setFolderIcon(drawable);
                ofd.show();
            }
        });

        // init_items looks up the play panel views that playMusic, setLoopState and the completion
        // path use, so it has to run before any of them.
        init_items();
        setRuleOfNextAudio();
        init_test(show_testinfo);
        // Decided once; every later Visualizer call in the class is guarded by this flag.
        msSupported  = IsSupportMS();
        if(!msSupported)Toast.makeText(context, getString(R.string.tc_ms_no_support), Toast.LENGTH_LONG).show();
        if(msSupported)if(mVisualizer!=null){mVisualizer.setEnabled(false);mVisualizer.release();}
        // Session 0 attaches the visualizer to the global output mix
        if(msSupported)mVisualizer = new Visualizer(0);
        // setCaptureSize only works while the Visualizer is disabled, and a new Visualizer starts
        // disabled, so it is called right after construction.
        if(msSupported)mVisualizer.setCaptureSize(SYS_FFT_L);

        if(msSupported)if(mVisualizer!=null) {
            // The rate is in milliHertz; half the maximum is requested.
            mVisualizer.setDataCaptureListener(this,
                    Visualizer.getMaxCaptureRate()/2,
                    /* waveform capture off, FFT capture on */
                    false, true);
        }
    }

    /**
     * Set only when onPause stopped a playing track, so onResume restarts only that track and a
     * track the user paused stays paused.
     */
    private boolean pauseActivityOn = false;

    @Override
    protected void onResume() {

        super.onResume();
        BleStateCheck();
        if(pauseActivityOn){
            pauseActivityOn = false;
            mediaPlayer.start();
            if(msSupported)mVisualizer.setEnabled(true);
        }
        // Called on every resume, whether or not playback is restored.
        strJNI("", 2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            pauseActivityOn = true;
            if(msSupported)if(mVisualizer!=null)mVisualizer.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The effects are released before the player they are attached to.
        if(msSupported)if(mVisualizer!=null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
        }
        if(mEqualizer!=null)mEqualizer.release();
        mediaPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // Sets the static DEF_PAGE on LoginActivity before starting it, then closes this screen;
        // the home button does the same.
        LoginActivity.DEF_PAGE = 1;
        startActivity(new Intent(context, LoginActivity.class));
        finish();
    }

    /*
     *
     * A. Functions for BLE
     *
     * */

    private boolean BleStateCheck(){
        // Creates the process-wide helper in a static field on first use so later screens reuse
        // it; the result of isOn is ignored and the method always returns true.
        if(SharedBluetooth.helper==null) {
            SharedBluetooth.helper = new BluetoothHelper(this);
        }
        SharedBluetooth.helper.isOn();
        return true;
    }

    private void init_items(){
        // All three arrays are sized by SONG_SUM; the eight rows below are wired by hand with
        // fixed indices 0 to 7.
        ranlist = new int[SONG_SUM];
        songTitles = new TextView[SONG_SUM];
        songItems = new LinearLayout[SONG_SUM];

        songTitles[0] = (TextView)findViewById(R.id.tc_song_01);
        songItems[0] = (LinearLayout)findViewById(R.id.tc_songlist_01);
        songTitles[0].setText("01 \u9811\u7ae5MJ116 - \u5e79\u5927\u4e8b Big Thing");
        songItems[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // playMusic runs first, and the title, picture and playing_idx are set afterwards
                // even if the file fails to prepare.
                File file = new File(context.getFilesDir(), "appfiles-01_mp3");
                playMusic(file.getPath());
                playtitle.setText("01 \u9811\u7ae5MJ116 - \u5e79\u5927\u4e8b Big Thing");
                playad.setImageResource(R.drawable.tc_songpt_01);
                // playing_idx is the value prev and next step from and the index SyncFft receives.
                playing_idx = 0;
                // Shows random again, since a dialog-picked file hides it.
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[1] = (TextView)findViewById(R.id.tc_song_02);
        songItems[1] = (LinearLayout)findViewById(R.id.tc_songlist_02);
        songTitles[1].setText("02 \u9811\u7ae5MJ116 - SOUTH SIDE \u4e8c\u624b\u8eca");
        songItems[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-02_mp3");
                playMusic(file.getPath());
                playtitle.setText("02 \u9811\u7ae5MJ116 - SOUTH SIDE \u4e8c\u624b\u8eca");
                playad.setImageResource(R.drawable.tc_songpt_02);
                playing_idx = 1;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[2] = (TextView)findViewById(R.id.tc_song_03);
        songItems[2] = (LinearLayout)findViewById(R.id.tc_songlist_03);
        songTitles[2].setText("03 \u5144\u5f1f\u672c\u8272 G.U.T.S -FLY OUT");
        songItems[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-03_mp3");
                playMusic(file.getPath());
                playtitle.setText("03 \u5144\u5f1f\u672c\u8272 G.U.T.S -FLY OUT");
                playad.setImageResource(R.drawable.tc_songpt_03);
                playing_idx = 2;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[3] = (TextView)findViewById(R.id.tc_song_04);
        songItems[3] = (LinearLayout)findViewById(R.id.tc_songlist_04);
        songTitles[3].setText("04 \u9811\u7ae5MJ116 - Just Believe");
        songItems[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-04_mp3");
                playMusic(file.getPath());
                playtitle.setText("04 \u9811\u7ae5MJ116 - Just Believe");
                playad.setImageResource(R.drawable.tc_songpt_04);
                playing_idx = 3;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[4] = (TextView)findViewById(R.id.tc_song_05);
        songItems[4] = (LinearLayout)findViewById(R.id.tc_songlist_05);
        songTitles[4].setText("05 \u9811\u7ae5MJ116 - 2030");
        songItems[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-05_mp3");
                playMusic(file.getPath());
                playtitle.setText("05 \u9811\u7ae5MJ116 - 2030");
                playad.setImageResource(R.drawable.tc_songpt_05);
                playing_idx = 4;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[5] = (TextView)findViewById(R.id.tc_song_06);
        songItems[5] = (LinearLayout)findViewById(R.id.tc_songlist_06);
        songTitles[5].setText("06 \u9811\u7ae5MJ116 - \u8fa3\u53f0\u59b9 Hot Chick_MFiT");
        songItems[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-06_mp3");
                playMusic(file.getPath());
                playtitle.setText("06 \u9811\u7ae5MJ116 - \u8fa3\u53f0\u59b9 Hot Chick_MFiT");
                playad.setImageResource(R.drawable.tc_songpt_06);
                playing_idx = 5;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[6] = (TextView)findViewById(R.id.tc_song_07);
        songItems[6] = (LinearLayout)findViewById(R.id.tc_songlist_07);
        songTitles[6].setText("07 \u9811\u7ae5MJ116 - \u8d70\u8df3 Jump Around");
        songItems[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-07_mp3");
                playMusic(file.getPath());
                playtitle.setText("07 \u9811\u7ae5MJ116 - \u8d70\u8df3 Jump Around");
                playad.setImageResource(R.drawable.tc_songpt_07);
                playing_idx = 6;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        songTitles[7] = (TextView)findViewById(R.id.tc_song_08);
        songItems[7] = (LinearLayout)findViewById(R.id.tc_songlist_08);
        songTitles[7].setText("08 \u9811\u7ae5MJ116  ESO - \u5730\u75de_Mastered");
        songItems[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(context.getFilesDir(), "appfiles-08_mp3");
                playMusic(file.getPath());
                playtitle.setText("08 \u9811\u7ae5MJ116  ESO - \u5730\u75de_Mastered");
                playad.setImageResource(R.drawable.tc_songpt_08);
                playing_idx = 7;
                btns_ran.setVisibility(View.VISIBLE);
            }
        });

        play_panel = (RelativeLayout)findViewById(R.id.tc_music_play_in);

        // An empty listener makes the panel clickable, so taps on it are handled by the panel
        // rather than by views behind it.
        play_panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        });
        playtitle = (TextView)play_panel.findViewById(R.id.tc_songplay_name_txt);
        playad = (ImageView)play_panel.findViewById(R.id.tc_songplay_ad);
        top_back = (ImageView)play_panel.findViewById(R.id.tc_songplay_back);
        top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops only a playing track; a paused track keeps its prepared state until the
                // next playMusic resets it.
                play_panel.setVisibility(View.INVISIBLE);
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                stateInSdFile(false);
                loopstate = 0;
                setLoopState(loopstate);
            }
        });
        top_home = (ImageView)play_panel.findViewById(R.id.tc_songplay_home);
        top_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //go back home
                LoginActivity.DEF_PAGE = 1;
                startActivity(new Intent(context, LoginActivity.class));
                // finish only schedules the close, so the lines after it still run on this
                // instance.
                finish();
                stateInSdFile(false);
                loopstate = 0;
                setLoopState(loopstate);
            }
        });
        btns_loop = (ImageView)play_panel.findViewById(R.id.tc_songplay_btns_1);
        btns_loop.setAlpha(0.5f);
        btns_loop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0, 1, 2, 0.
                loopstate++;if(loopstate>2)loopstate = 0;
                setLoopState(loopstate);
            }
        });
        btns_prev = (ImageView)play_panel.findViewById(R.id.tc_songplay_btns_2);
        btns_prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btns_ran.setVisibility(View.VISIBLE);
                // Leaving file mode turns random and loop off; loop is forced to 0 here as well,
                // so a manual skip always drops the repeat modes.
                if(audio_from_sdfile)stateInSdFile(false);
                loopstate = 0;
                setLoopState(loopstate);
                if(music_random){
                    ran_idx--;
                    // In random mode the first slot is the floor: prev at ran_idx 0 replays
                    // ranlist[0].
                    if (ran_idx < 0) ran_idx = 0;
                    songItems[ranlist[ran_idx]].performClick();
                }else {
                    playing_idx--;
                    // Ordered prev wraps: from row 0 it goes to row 7.
                    if (playing_idx < 0) playing_idx = SONG_SUM - 1;
                    // performClick runs the row's handler, which plays the track and sets
                    // playing_idx again.
                    songItems[playing_idx].performClick();
                }
            }
        });
        btns_ll = (ImageView)play_panel.findViewById(R.id.tc_songplay_btns_3);
        btns_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by the player's state and swaps the icon to match.
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    btns_ll.setImageResource(R.drawable.tc_musicbtn_3_play);
                }else{
                    mediaPlayer.start();
                    btns_ll.setImageResource(R.drawable.tc_musicbtn_3_ll);
                }
            }
        });
        btns_next = (ImageView)play_panel.findViewById(R.id.tc_songplay_btns_4);
        btns_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btns_ran.setVisibility(View.VISIBLE);
                if(audio_from_sdfile)stateInSdFile(false);
                loopstate = 0;
                setLoopState(loopstate);
                if(music_random){
                    ran_idx++;
                    // Random next stops at the last slot, so at ran_idx 7 it replays ranlist[7];
                    // ordered next wraps from row 7 to row 0.
                    if(ran_idx>(SONG_SUM-1))ran_idx = SONG_SUM-1;
                    songItems[ranlist[ran_idx]].performClick();
                }else {
                    playing_idx++;
                    if (playing_idx > (SONG_SUM - 1)) playing_idx = 0;
                    songItems[playing_idx].performClick();
                }
            }
        });
        btns_ran = (ImageView)play_panel.findViewById(R.id.tc_songplay_btns_5);
        btns_ran.setAlpha(0.5f);
        btns_ran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ran_idx resets to 0 with each new shuffle, so the next skip plays ranlist[1];
                // turning random off keeps ranlist but stops using it.
                music_random = !music_random;
                btns_ran.setAlpha(music_random?1.0f:0.5f);
                if(music_random) {
                    ranlist = getRandomList();
                    ran_idx = 0;
                }
            }
        });
    }

    private void setLoopState(int st){
        // music_loop_all, which onCompletion reads to choose its case, is on in state 2 only.
        music_loop_all = st==2;
        // State 1 repeats a track through MediaPlayer's own looping, so no completion event
        // advances the list; states 0 and 2 share the loop-all icon and differ only by alpha.
        if(st==0){
            mediaPlayer.setLooping(false);
            btns_loop.setAlpha(0.5f);
            btns_loop.setImageResource(R.drawable.tc_musicbtn_1_loop_all);
        }else if(st==1){
            mediaPlayer.setLooping(true);
            btns_loop.setAlpha(1.0f);
            btns_loop.setImageResource(R.drawable.tc_musicbtn_1_loop_one);
        }else if(st==2){
            mediaPlayer.setLooping(false);
            btns_loop.setAlpha(1.0f);
            btns_loop.setImageResource(R.drawable.tc_musicbtn_1_loop_all);
        }
    }

    /**
     * Draws without replacement: for i from 8 down to 2 it picks one of the i rows still in lis,
     * writes it at slot 8 minus i and removes it, and the one row left fills slot 7. For example,
     * picks 3 of 8 and then 0 of 7 start ranlist with 3, 0. The ranlist field is filled and that
     * same array is returned.
     */
    private int[] getRandomList(){
        long stime = System.currentTimeMillis();
        Random ran = new Random();
        ran.setSeed(stime);
        ArrayList<Integer> lis = new ArrayList<Integer>();
        for(int i = 0; i < SONG_SUM; i++) lis.add(i);
        try {
            // Pauses the calling thread for 20 ms before drawing; an interrupt is only logged.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        int iran;
        for(int i = SONG_SUM; i > 1; i--){
            iran = ran.nextInt(i);
            ranlist[SONG_SUM-i] = lis.get(iran);
            lis.remove(iran);
        }
        ranlist[SONG_SUM-1] = lis.get(0);
        return ranlist;
    }

    private boolean IsSupportMS(){
        // getCaptureSizeRange gives the minimum and maximum capture sizes; the result is true only
        // when 1024 equals one of those two values.
        int[] siz = Visualizer.getCaptureSizeRange();
        boolean is = false;
        for (int i = 0;i<siz.length;i++){
            if(siz[i]==SYS_FFT_L)is = true;
        }
        return is;
    }

    private void init_test(boolean on){
        // The readout views are looked up even when hidden, so setTestInfo always finds them.
        LinearLayout layout = (LinearLayout)findViewById(R.id.tc_test);
        test_r = (TextView)findViewById(R.id.tc_r);
        test_g = (TextView)findViewById(R.id.tc_g);
        test_b = (TextView)findViewById(R.id.tc_b);
        test_dim = (TextView)findViewById(R.id.tc_dim);
        test_count = (TextView)findViewById(R.id.tc_xxxx);
        if(on)layout.setVisibility(View.VISIBLE);
        else layout.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the four SyncFft values and the running frame count.
     */
    private void setTestInfo(int[] info){
        test_r.setText(""+info[0]);
        test_g.setText(""+info[1]);
        test_b.setText(""+info[2]);
        test_dim.setText(""+info[3]);
        test_count.setText("_all= "+captureCount);
    }

    /**
     * Writes one value into all four readouts and leaves the count unchanged.
     */
    private void setTestInfo(int info){
        test_r.setText(""+info);
        test_g.setText(""+info);
        test_b.setText(""+info);
        test_dim.setText(""+info);
    }

    private void playMusic(String path){
        // reset returns the player to the idle state that setDataSource requires, whether the last
        // track finished, was paused or failed.
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare is synchronous, so the caller waits until the file is ready.
            mediaPlayer.prepare();
        } catch (Exception e) {
            // A song that can't be read is not started, and the button offers play again.
            btns_ll.setImageResource(R.drawable.tc_musicbtn_3_play);
            return;
        }
        mediaPlayer.start();

        // Effects are bound to an audio session, so after each successful start the old Visualizer
        // and Equalizer are released and new ones are built on this player's session.
        if(msSupported)if(mVisualizer!=null) {mVisualizer.setEnabled(false);mVisualizer.release();}
        int audioSessionId = mediaPlayer.getAudioSessionId();
        if(mEqualizer!=null) {mEqualizer.setEnabled(false);mEqualizer.release();}
        if(msSupported)mVisualizer = new Visualizer(audioSessionId);
        if(msSupported)mVisualizer.setCaptureSize(SYS_FFT_L);
        if(msSupported)if(mVisualizer!=null) {
            mVisualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate()/2,
                    /* waveform capture off, FFT capture on */
                    false, true);
        }
        // Priority 0 on the player's session; the equalizer is enabled and no band levels are set
        // here.
        mEqualizer = new Equalizer(0, audioSessionId);
        mEqualizer.setEnabled(true);

        play_panel.setVisibility(View.VISIBLE);
        btns_ll.setImageResource(R.drawable.tc_musicbtn_3_ll);
        // Enabled last, after the capture size and listener are set, because capture size can only
        // change while disabled.
        if(msSupported && !mVisualizer.getEnabled())mVisualizer.setEnabled(true);
    }

    private void setRuleOfNextAudio(){
        // Registered once on the shared player; it fires only when a track ends without
        // MediaPlayer looping, so never in loop state 1.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if ((!music_random) && (!music_loop_all)) nextAudioCase = 0;/* order and play once only */
                if ((!music_random) && (music_loop_all)) nextAudioCase = 1;/* order list loop */
                if ((music_random) && (!music_loop_all)) nextAudioCase = 2;/* random and play once only */
                if ((music_random) && (music_loop_all)) nextAudioCase = 3;/* random list loop */
                nextAudio(nextAudioCase);
            }
        });
    }

    private void nextAudio( int type){
        switch (type){
            // Case 0 does nothing, so playback stops at the end of the track. Cases 1 to 3 all
            // advance through the next button, which handles ordered or random order itself and
            // turns loop off, so cases 1 and 3 turn loop all back on. At the end of the shuffle,
            // where next would replay the last song, case 2 stops and case 3 starts it over.
            case 0:
                break;
            case 1:
                btns_next.performClick();
                setLoopState(loopstate = 2);
                break;
            case 2:
                // ran_idx 7 is the last shuffle slot; any lower value still has a track to go.
                if (ran_idx >= SONG_SUM - 1) break;
                btns_next.performClick();
                break;
            case 3:
                // Setting -1 lets the increment in next land on 0, the head of the same shuffle.
                if (ran_idx >= SONG_SUM - 1) ran_idx = -1;
                btns_next.performClick();
                setLoopState(loopstate = 2);
                break;
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {

    }

    /* Called when a new set of FFT values is available.
     * */
    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {

        // Runs once, on the first non-empty frame.
        if(fftLength == 0 && bytes.length>0){
            fftLength = bytes.length; //1024
            fftLog = fftLog + "fft_"; fftLog = fftLog + fftLength;
        }
        captureCount++;

        //Calculate time
        int songInterval = 50;
        // Position in seconds; for example 83500 ms gives 83.5.
        float timeStamp = mediaPlayer.getCurrentPosition()/1000.0f;//seconds

        // songInterval is passed as formatNum, and playing_idx is 1 while a dialog-picked file
        // plays.
        fftResult = SyncFft(bytes,songInterval,playing_idx/*current song*/,timeStamp);

        //Set value to Cynerex
        mainMode = 0;
        mainMode_Step_Send = 0;
        mainMode_Step_Read = 0;
        mainMode_WRITE_FLASH = 0;
        bufPre[0] = 0x03;
        // Each of the first three results is scaled by the fourth over 255 with integer division;
        // {200, 100, 50, 128} gives 100, 50 and 25. The cast keeps the low eight bits, so results
        // above 127 become negative bytes, for example 255 becomes -1.
        otColorSet[0] = (byte)((fftResult[0]*fftResult[3])/255);
        otColorSet[1] = (byte)((fftResult[1]*fftResult[3])/255);
        otColorSet[2] = (byte)((fftResult[2]*fftResult[3])/255);

        // The views are changed only through runOnUiThread, and only when show_testinfo is true.
        if(show_testinfo)runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTestInfo(fftResult);
            }
        });
    }

    @Override
    public void OnSelectedFile(String fileName) {
        // A null name does nothing.
        if(fileName!=null){
            // The test finds the text anywhere in the path, not only at its end; the title shown
            // is the part after the last slash.
            if(fileName.contains("mp3")||fileName.contains("wav")){
                playMusic(fileName);
                playtitle.setText(fileName.substring(fileName.lastIndexOf("/")+1));
                playad.setImageResource(R.drawable.tc_sdfile);
                // Row index 1 is used, so SyncFft gets 1 and ordered skips move from there: next
                // plays row 2, prev plays row 0.
                playing_idx = 1;
                // File mode is entered after playMusic and forces loop state 1, so the file
                // repeats.
                stateInSdFile(true);
            }else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "play mp3 & wav files only.", Toast.LENGTH_LONG).show();
                    }
                });

            }
        }
    }

    private void stateInSdFile(boolean met){
        if(met) {
            btns_ran.setVisibility(View.INVISIBLE);
            music_random = false;
            btns_ran.setAlpha(0.5f);
            audio_from_sdfile = true;
            loopstate = 1;
            setLoopState(loopstate);
            // setLoopState(1) raised the loop button to full alpha, so it is dimmed again here and
            // made unclickable; only prev, next, back and home leave this mode.
            btns_loop.setAlpha(0.5f);
            btns_loop.setClickable(false);
        }else{
            // Leaving file mode always turns random and loop off and makes both buttons usable
            // again.
            btns_ran.setVisibility(View.VISIBLE);
            music_random = false;
            btns_ran.setAlpha(0.5f);
            audio_from_sdfile = false;
            loopstate = 0;
            setLoopState(loopstate);
            btns_loop.setClickable(true);
        }
    }

}
