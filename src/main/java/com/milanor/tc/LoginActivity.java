/*
 * Runs the main screen opened after the splash: a two-page pager holding an in-app web page and a
 * tappable image list, one shared custom dialog, network and Bluetooth checks, runtime permission
 * requests and an optional song download. onCreate builds the dialog, checks the network, may ask
 * about downloading and then requests permissions. onResume rebuilds the pager each time and keeps
 * the two tab images in step with the page. The dialog's OK button acts on whichever state flag is
 * set, and the download it starts reports back through onTaskCompleted and onStateChanged, which
 * record the result in preferences and open the music list.
 */
package com.milanor.tc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynerex.zbarAs.BarcodeScanner;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;
import com.tellelin.BluetoothHelper;
import com.tellelin.LumiFileManage;
import com.tellelin.OnTaskCompleted;
import com.tellelin.SharedBluetooth;
import com.tellelin.Web;

import java.io.File;

/**
 * Implements OnTaskCompleted so the LumiFileManage created in onCreate, which gets this activity
 * as its callback, can report progress and completion here.
 */
public class LoginActivity extends Activity implements OnTaskCompleted {
    public static final int SCANNER_TYPE = 2;
    public static boolean TEST_WITHOUT_CAMERA = false;
    public static int DEF_PAGE = 0;
    public static boolean IS_TICKET_NUM_FROM_QR = false;
    public static String TEST_TICKET_QR = "A04071737";

    public static int TEST_QR_TYPE = 0;
    public static String TEST_LED_QR = "http://a.vendor.example/?0101160019AA";

    public static boolean UPDATE_SERVER_FILES;
    public static int IS_BIND_INFO_ONLY_IN_COLORWHEEL;
    public static int MARK;
    /**
     * Built in onCreate and kept static; it targets BarcodeScanner with the SCAN action, and both
     * the SCAN_WIDTH and SCAN_HEIGHT extras take the screen width from LogoActivity.
     */
    public static Intent intent_scan;

    /**
     * Request code used by both permission requests in checkPermission and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;

    private Context context;
    private SharedPreferences prefs;
    private WebView mWebview;
    private Dialog dialog;
    private ImageView Xbtn;
    private Button btn_ok, btn_cancel;
    private TextView tv_title, tv_msg;
    /**
     * net_ok holds the last network check; state_ask_dl, state_bind_fail and state_wifi_error
     * choose what the dialog's OK button does; ask_mp3_ok records that the user accepted the
     * download; state_DL_going_then_jump_to_musiclist makes onTaskCompleted open the music list.
     */
    private boolean net_ok, state_DL_going_then_jump_to_musiclist;
    private boolean ask_mp3_ok, state_ask_dl, state_bind_fail, state_wifi_error;
    private LumiFileManage lfm;

    /**
     * Index of the page last reported by the pager's scroll callback; reset to 0 on each resume so
     * the tab images are resynced.
     */
    private int PAGE_IDX = 0;
    /**
     * One page per img_title entry: position 0 is an in-app web page, position 1 the scrollable
     * image list. isViewFromObject and destroyItem treat both inflated roots as LinearLayout.
     */
    class CustomPagerAdapter extends PagerAdapter {
        Context mContext;
        LayoutInflater mLayoutInflater;
        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override public int getCount() {
            return img_title.length;
        }
        @Override public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout) object);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = null;
            // Any position other than 0 or 1 yields null; getCount keeps positions to those two.
            if (position == 0) {
                itemView = mLayoutInflater.inflate(R.layout.tc_webframe, container, false);
                mWebview = (WebView) itemView.findViewById(R.id.webviewxx);
                mWebview.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // Load failures are shown as a short toast with the WebView's error
                        // description.
                        Toast.makeText(LoginActivity.this, description, Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView load each link itself instead of
                        // handing it to another app.
                        return false;
                    }
                });
                mWebview.getSettings().setJavaScriptEnabled(true);
                mWebview.getSettings().setBuiltInZoomControls(false);
                //prevent "Hide" button from showing when zooming
                mWebview.getSettings().setDisplayZoomControls(false);
                //scale to fit screen
                mWebview.getSettings().setLoadWithOverviewMode(true);
                mWebview.getSettings().setUseWideViewPort(true);

                // Page 0 loads this fixed address each time the page is instantiated.
                mWebview.loadUrl("https://instagram.com/example_fanclub?igshid=5sujj7rtg3i4");
                container.addView(itemView);

            } else if (position == 1) {
                itemView = mLayoutInflater.inflate(R.layout.tc_home_r, container, false);
                scrollView1 = (ScrollView) itemView.findViewById(R.id.scroll_view_in_tchome_r);
                linear1 = (LinearLayout) itemView.findViewById(R.id.linear_in_tchome_r);
                // Relies on scrollView1 and linear1 being assigned just above, since
                // createChildLinearLayout sizes and fills them.
                createChildLinearLayout();
                container.addView(itemView);
            }
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }
    }

    private CustomPagerAdapter mCustomPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Only the length is read, as the pager's page count.
     */
    private String [] img_title = {"truecolor web", "stick control"};
    private String[] str_btn_add;
    private String[] str_btn_bind_fail;
    /**
     * Time of the last exit toast, compared in onBackPressed.
     */
    private long msOfShowExitMsg;
    private LinearLayout linear1;
    private ScrollView scrollView1;
    private ImageView TcBtn_L;
    private ImageView TcBtn_R;

    /**
     * Backgrounds for list rows 0 to 2; row 3 gets none.
     */
    private final int [] tc_img_data = {R.drawable.tc_rp21,
            R.drawable.tc_rp24,
            R.drawable.invisible};
    /**
     * Height-to-width ratio per list row; createChildLinearLayout reads indices 0 to 3.
     */
    private final float [] img_wh_r = {0.655f,
            0.655f,
            0.655f,
            0.655f,
            0.20f, 0, 0};
    public static final int TC_BIND_DEF = 0;
    public static final int TC_BIND_START = 1;
    public static final int TC_BIND_PAUSE = 2;


    @SuppressLint("ObsoleteSdkInt")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Texts for showDialog: index 1 is the OK text, 2 the cancel text, 3 the title.
        str_btn_add = new String[] {
                getString(R.string.dlgtxt_done),
                getString(R.string.dlgtxt_ok),
                getString(R.string.dlgtxt_cancel),
                getString(R.string.dlgtxt_hint)};
        // Same layout for the failed-binding case, where OK and cancel carry the retry and web
        // help texts.
        str_btn_bind_fail = new String[] {
                getString(R.string.dlgtxt_done),
                getString(R.string.tc_try_again),
                getString(R.string.tc_string_web_qa),
                getString(R.string.dlgtxt_hint)};
        TcBtn_L = (ImageView) findViewById(R.id.tc_tab_1_l);
        TcBtn_L.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TcBtn_L.setImageResource(R.drawable.tc_tab_a1e);
                TcBtn_R.setImageResource(R.drawable.tc_tab_a2d);
                mViewPager.setCurrentItem(0, true);
            }
        });
        TcBtn_R = (ImageView) findViewById(R.id.tc_tab_1_r);
        TcBtn_R.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TcBtn_L.setImageResource(R.drawable.tc_tab_a1d);
                TcBtn_R.setImageResource(R.drawable.tc_tab_a2e);
                mViewPager.setCurrentItem(1, true);
            }
        });

        // One dialog instance serves every message; each showDialog call rewrites its texts,
        // button visibility and listeners.
        dialog = new Dialog(context, R.style.CynerexDialog);
        dialog.setContentView(R.layout.dialog);
        tv_title = (TextView) dialog.findViewById(R.id.dialog_title_txt);
        tv_msg = (TextView) dialog.findViewById(R.id.dialog_txt);
        findViewById(R.id.ins_bind_bg_1).setVisibility(View.INVISIBLE);
        findViewById(R.id.ins_bind_bg_2).setVisibility(View.INVISIBLE);

        // Checked once here; with no network state_wifi_error is set, so the dialog's OK button
        // leads to Wi-Fi settings.
        net_ok = IsNetAvailable();
        if (!net_ok) {
            state_wifi_error = true;
        }
        lfm = new LumiFileManage(context, prefs);
        lfm.setCallback(this);
        // Asks about songs only when online and the preference has not recorded a complete
        // download; the close icon is hidden, leaving OK and cancel.
        if (net_ok && !prefs.getBoolean(prefsTagForDownloadMP3, false)) {
            state_ask_dl = true;
            showDialog(str_btn_add, getString(R.string.tc_ask_dl_songs), new boolean[] {true, false, false});
        }

        intent_scan = new Intent(context, BarcodeScanner.class);
        intent_scan.setAction("com.google.zxing.client.android.SCAN");
        intent_scan.putExtra("SCAN_WIDTH", LogoActivity.device_width);
        intent_scan.putExtra("SCAN_HEIGHT",  LogoActivity.device_width);
        // Below Lollipop the same dialog is reused for a notice with only the close icon, which
        // finishes the activity, replacing any download question; from API 23 runtime permissions
        // are requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            showDialog(str_btn_add, getString(R.string.dlgtxt_msg_require_new_fw), new boolean[] {false, true, true});
        } else if (Build.VERSION.SDK_INT >= 23) {
            checkPermission();
        }
    }

    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= 31
                    && (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                // On API 31 and above the Bluetooth runtime permissions are requested as well. The
                // whole request is made while fine location, or there the Bluetooth scan or connect
                // permission, is missing.
                if (Build.VERSION.SDK_INT >= 31) {
                    // The request also includes BLUETOOTH_ADVERTISE; the user's answer arrives
                    // later in onRequestPermissionsResult.
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.BLUETOOTH_CONNECT
                    }, REQUEST_FINE_LOCATION_PERMISSION);
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, REQUEST_FINE_LOCATION_PERMISSION);
                }
            }
            // Runs whether or not a request was made and before the user answers; a device without
            // Bluetooth LE closes this screen.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "Not support Bluetooth", Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            finish();
        }
    }

    private void resetPageIndex() {
        PAGE_IDX = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until a download has completed the banner follows net_ok from onCreate; afterwards the
        // network is queried again and this branch only ever shows the banner.
        if (!UPDATE_SERVER_FILES) {
            if (net_ok) {
                findViewById(R.id.ins_wifi_error_bg).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.ins_wifi_error_bg).setVisibility(View.VISIBLE);
            }
        } else {
            net_ok = IsNetAvailable();
            if (!net_ok) {
                findViewById(R.id.ins_wifi_error_bg).setVisibility(View.VISIBLE);
            }
        }
        // Creates the shared Bluetooth helper if needed and queries its on state.
        BleStateCheck();
        resetPageIndex();
        // A new adapter is set on every resume, so both pages are instantiated again.
        mCustomPagerAdapter = new CustomPagerAdapter(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i2) {

                // Tab images change only when the reported index changes, e.g. from 0 to 1 during
                // a swipe toward the list page.
                if (PAGE_IDX != i) {
                    PAGE_IDX = i;
                    if (PAGE_IDX == 0) {
                        TcBtn_L.setImageResource(R.drawable.tc_tab_a1e);
                        TcBtn_R.setImageResource(R.drawable.tc_tab_a2d);
                    } else {
                        TcBtn_L.setImageResource(R.drawable.tc_tab_a1d);
                        TcBtn_R.setImageResource(R.drawable.tc_tab_a2e);
                    }
                }
            }
            @Override public void onPageSelected(int i) {
                Log.d("onPageSelected", ""+i);
            }
            @Override public void onPageScrollStateChanged(int i) {
            }
        });
        // DEF_PAGE is a one-shot request: it is cleared here and the right tab's click handler
        // moves the pager to the list page.
        if (DEF_PAGE == 1) {
            DEF_PAGE = 0;
            TcBtn_R.performClick();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_FINE_LOCATION_PERMISSION) {
            if (grantResults.length > 0 ) {
                // Counts refused entries; e.g. four permissions asked on API 31 with one refused
                // gives deny = 1 and the notice below.
                int deny = 0;
                for (int i=0 ; i<permissions.length ; i++)
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        deny++;
                // not all granted
                if (deny > 0) {
                    Log.d("xxxxx", "deny= " + deny);
                    // The notice says, in Chinese, that some features will not work and that
                    // permissions can be turned on in system settings; OK only closes it.
                    new AlertDialog.Builder(this).setMessage("用戶拒絕權限, APP 部分功能無法正常操作," +
                            "如果需要打開權限, 請至系統設定中, 開啟應用程式權限.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override     public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the tab images and the pager to the web page whenever the activity leaves the
        // foreground.
        TcBtn_L.performClick();

    }

    // A second back press within 3 seconds goes to the home screen.
    @Override
    public void onBackPressed() {
        // showExitMsg stays true after the first press, so later presses compare against the last
        // toast; a press 4 seconds after it shows the toast again and restarts the 3-second
        // window.
        if (!showExitMsg) {
            showExitMsg = true;
            Toast.makeText(context, getString(R.string.home_pressback_to_exit), Toast.LENGTH_SHORT).show();
            msOfShowExitMsg = System.currentTimeMillis();
        } else if (showExitMsg) {
            if (System.currentTimeMillis() - msOfShowExitMsg < 3000) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(context, getString(R.string.home_pressback_to_exit), Toast.LENGTH_SHORT).show();
                msOfShowExitMsg = System.currentTimeMillis();
            }
        }
    }

    private boolean showExitMsg = false;
    /**
     * Preference key recording whether all songs were downloaded; read in onCreate, written in
     * onTaskCompleted.
     */
    private final String prefsTagForDownloadMP3 = "ask_mp3_ok_180722";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void createChildLinearLayout() {
        // 調整 scroll_view 高度
        ViewGroup.LayoutParams p = scrollView1.getLayoutParams();
        // Example: a device height of 1920 and a Y of 200 give a scroll height of 1720 pixels.
        p.height = LogoActivity.device_height - (int) scrollView1.getY();
        scrollView1.setLayoutParams(p);
        float wr, img_w, img_h;
        img_w = LogoActivity.device_width;
        // Builds tc_img_data.length + 1 rows, four here, each a vertical LinearLayout tagged with
        // its index and holding one full-width image.
        for (int i=0 ; i< tc_img_data.length+1 ; i++) {
            LinearLayout.LayoutParams parent_ll = new LinearLayout.LayoutParams(LogoActivity.device_width, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout child_LL = new LinearLayout(this);
            parent_ll.setMargins(0, 0, 0, 0);
            child_LL.setOrientation(LinearLayout.VERTICAL);
            child_LL.setTag(i);
            linear1.addView(child_LL, parent_ll);
            wr = img_wh_r[i];
            // Row height is screen width times the row ratio, e.g. 1080 × 0.655 ≈ 707 pixels.
            img_h = (img_w) * wr;
            LinearLayout.LayoutParams parent_img = new LinearLayout.LayoutParams(LogoActivity.device_width, (int)img_h);
            ImageView imageView = new ImageView(this);
            // Row 3 is left without a background, so it shows only empty space of the same height.
            if (i < tc_img_data.length)
                imageView.setBackgroundResource(tc_img_data[i]);
            child_LL.addView(imageView, parent_img);
            child_LL.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                // The tag set above selects the target: row 0 opens ConnectActivity_M3_16, row 1
                // QAActivity, other rows do nothing.
                int idx = (int)v.getTag();
                Intent intent;
                if (idx == 0) {
                    intent = new Intent(LoginActivity.this, ConnectActivity_M3_16.class);
                    startActivity(intent);
                } else if (idx == 1) {
                    intent = new Intent(context, QAActivity.class);
                    startActivity(intent);
                }
            }
            });
        }
    }

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1001;

    /**
     * hide_btn hides the close icon, OK and cancel at indexes 0, 1 and 2; tag supplies texts at
     * indexes 1 to 3 as described for str_btn_add.
     */
    private void showDialog(String[] tag, String msg, boolean[] hide_btn) {
        int h = dialog.getWindow().getAttributes().height;
        // Width is 60% of the screen, e.g. 648 pixels on a 1080-pixel-wide screen, keeping the
        // current height.
        dialog.getWindow().setLayout((int) (LogoActivity.device_width * 0.6), h);
        dialog.setCanceledOnTouchOutside(false);
        // Back and outside touches cannot cancel it, so the cancel listener below runs only if
        // cancel is called in code.
        dialog.setCancelable(false);
        dialog.show();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The close icon dismisses and finishes the activity whatever the state.
        Xbtn = (ImageView) dialog.findViewById(R.id.dialog_title_image);
        Xbtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });

        btn_ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
        // Button height is a tenth of the screen width, e.g. 108 pixels at 1080.
        layout.height = LogoActivity.device_width/10;
        btn_ok.setLayoutParams(layout);
        btn_ok.setText(tag[1]);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                // Flags are checked in this order so only the first set one acts, and each is
                // cleared before acting so a later dialog does not repeat it.
                if (state_ask_dl) {
                    state_ask_dl = false;
                    ask_mp3_ok = true;
                    // Hands an empty filter to lfm, whose callback is this activity; the message
                    // shown next has every button hidden and is dismissed by onTaskCompleted.
                    lfm.setFilteroutAndGo("");
                    showDialog(str_btn_add, getString(R.string.tc_wifistate_updating), new boolean[] {true, true, true});
                    state_DL_going_then_jump_to_musiclist = true;
                } else if (state_bind_fail) {
                    state_bind_fail = false;
                    Intent intent = new Intent(context, UserGuideInfo.class);
                    startActivity(intent);
                } else if (state_wifi_error) {
                    state_wifi_error = false;
                    // Opens system Wi-Fi settings and closes this screen.
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    finish();
                }
            }
        });

        btn_cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        layout = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
        layout.height = LogoActivity.device_width/10;
        btn_cancel.setLayoutParams(layout);
        btn_cancel.setText(tag[2]);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
                // Cancel acts only for a failed binding, opening the help page in the Web
                // activity; otherwise it just closes the dialog.
                if (state_bind_fail) {
                    state_bind_fail = false;
                    Intent intent = new Intent(LoginActivity.this, Web.class);
                    intent.putExtra("com.milanor.main.toweb", "http://app.vendor.example/tc/appqa.html");
                    intent.putExtra("com.milanor.main.title_str", getString(R.string.tc_string_web_qa));
                    startActivity(intent);
                }
            }
        });
        tv_title.setText(tag[3]);
        tv_msg.setText(msg);
        if (hide_btn[0]) {
            Xbtn.setBackgroundResource(R.drawable.invisible);
            Xbtn.setVisibility(View.INVISIBLE);
        } else {
            Xbtn.setBackgroundResource(R.drawable.tc_dlg_item_0);
            Xbtn.setVisibility(View.VISIBLE);
        }
        if (hide_btn[1]) btn_ok.setVisibility(View.INVISIBLE);
        else btn_ok.setVisibility(View.VISIBLE);
        if (hide_btn[2]) btn_cancel.setVisibility(View.INVISIBLE);
        else btn_cancel.setVisibility(View.VISIBLE);
    }

    private boolean BleStateCheck() {
        // Creates the helper on first use and keeps it in the static SharedBluetooth.helper field
        // so later calls reuse it.
        if (SharedBluetooth.helper == null)
            SharedBluetooth.helper = new BluetoothHelper(this);
        SharedBluetooth.helper.isOn();
        return true;
    }
    public static void RecoverBluetoothState() {
    }

    private boolean IsNetAvailable() {
        // Only an active Wi-Fi or mobile connection counts; no active network (null) or any other
        // type gives false.
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connec.getActiveNetworkInfo();
        if (netInfo != null) {
            int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE)
                return true;
        }
        return false;
    }

    @Override
    public void onTaskCompleted() {
        // Set once the download finishes so onResume queries the network again.
        UPDATE_SERVER_FILES = true;
        // Closes the progress message the OK button opened.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        Log.i("ppp", " update ui here. ");
        if (state_DL_going_then_jump_to_musiclist) {
            state_DL_going_then_jump_to_musiclist = false;
            // commit() writes the preference synchronously, before the next activity starts. The
            // songs count as fetched only when all eight are here, so a failed download asks again.
            boolean songs = ask_mp3_ok;
            for (int k = 1; k <= 8; k++) songs &= new File(getFilesDir(), "appfiles-0" + k + "_mp3").exists();
            prefs.edit().putBoolean(prefsTagForDownloadMP3, songs).commit();
            // The nextActivity extra tells ConnectActivity_M3_16 to continue to the music list.
            Intent i = new Intent(this, ConnectActivity_M3_16.class);
            i.putExtra("nextActivity", "MusicList");
            startActivity(i);
        }
    }

    @Override
    public void onStateChanged(final String str) {
        ((Activity)context).runOnUiThread(new Runnable() { @Override public void run() {
            if (tv_msg != null)
                tv_msg.setText(getString(R.string.tc_file_update) + str);
        }});
    }
}
