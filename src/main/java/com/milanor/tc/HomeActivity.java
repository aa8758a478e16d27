/*
 * Home screen that shows a scrolling column of picture rows, a slide-over menu with user-info and
 * "more" panels, and entry points to other screens, some gated on network or location state.
 * onCreate starts the LumiFileManage fetch with this activity as callback, wires the views, then
 * builds the picture rows; row 0's ImageView is kept in Image_from_lumiWeb and filled by a
 * background download and by onTaskCompleted. The three panels share the showMenu, showUserInfo
 * and showMore flags, and onBackPressed walks back through them before a timed double-press exit.
 * Location-dependent options open a custom dialog that links to the system location settings.
 */
package com.milanor.tc;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;
import com.tellelin.LumiFileManage;
import com.tellelin.OnTaskCompleted;
import com.tellelin.Web;

import java.io.InputStream;
import java.net.URL;

/**
 * Implements OnTaskCompleted so LumiFileManage can call back into this activity when its fetch
 * finishes; onStateChanged does nothing here.
 */
public class HomeActivity extends Activity implements OnTaskCompleted {
    private Context context;
    private SharedPreferences prefs;
    private RelativeLayout menu_focus;
    private LinearLayout menu_0, menu_1, menu_2, menu_3, menu_4;
    private LinearLayout userInfo_0, userInfo_1, userInfo_2, userInfo_3;
    private LinearLayout userInfo2_0, userInfo2_1, userInfo2_2;
    private LinearLayout more_0, more_1;
    private TextView userInfo2_3;
    private ScrollView scrollView1 ;
    private LinearLayout linear1 ;
    /**
     * These flags mirror which panel is open. Callers set a flag before calling the matching show
     * method, and a show method that opens its panel resets the flags of the panels it closes.
     */
    private boolean showMenu = false, showUserInfo = false, showMore = false;
    /**
     * Set by the first back press when no panel is open and never set back to false, so every
     * later press at that level is judged only by msOfShowExitMsg.
     */
    private boolean showExitMsg = false;
    /**
     * Assigned only inside createChildLinearLayout when row 0 is built; onTaskCompleted and every
     * loadImgFromLumiWeb call write into it, so they rely on that method having run first.
     */
    private ImageView Image_from_lumiWeb;
    /**
     * Wall-clock milliseconds of the last exit-hint toast, compared against the 3000 ms window in
     * onBackPressed.
     */
    private long msOfShowExitMsg;

    private LumiFileManage lfm;
    private String userInfo_name, userInfo_mail;

    private ImageView opt_Menu, opt_Home, info_Pic, infoBg;
    private ImageView mask_40;
    private TextView opt_News, opt_Led_Ctrl, opt_Goods, opt_ShopCart, opt_Setting;
    private TextView info_userName, info_logout, more_setpwd, more_logout;

    private boolean show_noti;
    private Dialog dialog;
    private ImageView Xbtn;
    private Button btn_ok, btn_cancel;
    private TextView tv_title, tv_msg;
    /**
     * showDialog reads these by index: 1 is the OK label, 2 the cancel label, 3 the title.
     */
    private String [] str_btn_add;

    /**
     * Backgrounds for rows 1 to 3; row 0 shows a bitmap from LumiFileManage or the download
     * instead of entry 0.
     */
    private final int[] img_data_1 = {R.drawable.home_board_00v23, R.drawable.home_board_01v4_henry,
            R.drawable.home_board_02v23, R.drawable.home_board_03v04 } ;
    /**
     * Height-to-width ratio per row, read by row index. The loop reaches only the first five
     * entries, and entry 4 is 0, so the trailing row has zero height. Example: width 1080 gives
     * row 0 a height of (int)(1080 * 0.758) = 818 and row 1 (int)(1080 * 0.593) = 640.
     */
    private final float[] img_wh_r = {(float) 0.758, (float) 0.593, (float) 0.611, (float) 0.611, (float) 0, (float) 0, (float) 0 } ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        context = this;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The callback must be registered before connectPHP_all starts the fetch, because
        // onTaskCompleted is how its results reach the screen.
        lfm = new LumiFileManage(context, prefs);
        lfm.setCallback(this);
        lfm.connectPHP_all();

		/* get Device width & height */
        if(LogoActivity.device_width == 0) LogoActivity.device_width = prefs.getInt("device_width", 0);
        if(LogoActivity.device_height == 0) LogoActivity.device_height = prefs.getInt("device_height", 0);

        // Built once so showDialog can pick labels by index without repeated resource lookups.
        str_btn_add = new String[]{ getString(R.string.dlgtxt_done), getString(R.string.dlgtxt_ok),
                getString(R.string.dlgtxt_cancel), getString(R.string.dlgtxt_hint)} ;

        userInfo_0 = (LinearLayout) findViewById(R.id.home_menu_user_01);
        userInfo_1 = (LinearLayout) findViewById(R.id.home_menu_user_02);
        userInfo_2 = (LinearLayout) findViewById(R.id.home_menu_user_03);
        userInfo_3 = (LinearLayout) findViewById(R.id.home_menu_user_04);

        menu_0 = (LinearLayout) findViewById(R.id.home_menu_opt_01);
        menu_1 = (LinearLayout) findViewById(R.id.home_menu_opt_02);
        menu_2 = (LinearLayout) findViewById(R.id.home_menu_opt_03);
        menu_3 = (LinearLayout) findViewById(R.id.home_menu_opt_04);
        menu_4 = (LinearLayout) findViewById(R.id.home_menu_opt_05);

        menu_focus = (RelativeLayout) findViewById(R.id.home_menu_opt_focus);

        infoBg = (ImageView) findViewById(R.id.home_menu_user_bg_2);

        userInfo2_0 = (LinearLayout) findViewById(R.id.home_menu_user_001);
        userInfo2_1 = (LinearLayout) findViewById(R.id.home_menu_user_002);
        userInfo2_2 = (LinearLayout) findViewById(R.id.home_menu_user_003);
        userInfo2_3 = (TextView) findViewById(R.id.home_menu_user_004);

        more_0 = (LinearLayout) findViewById(R.id.home_menu_opt_00001);
        more_1 = (LinearLayout) findViewById(R.id.home_menu_opt_00002);

        // Opens the news page in Web and finishes this activity, unlike the row-0 click, which
        // leaves this screen on the back stack.
        userInfo2_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳影音網頁
                Intent i = new Intent(HomeActivity.this, Web.class);
                i.putExtra("com.milanor.main.toweb", "https://www.vendor.example");
                i.putExtra("com.milanor.main.title_str", getString(R.string.home_news));
                startActivity(i);
                HomeActivity.this.finish();
            }
        });

        opt_Menu = (ImageView) findViewById(R.id.home_menu);
        opt_Menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, then applies it; menu_show(true) also closes the user-info and
                // "more" panels.
                showMenu = !showMenu;
                menu_show(showMenu);
            }
        });
        opt_Home = (ImageView) findViewById(R.id.home_backto);
        opt_Home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a short toast; no navigation happens.
                Toast.makeText(context, "home", Toast.LENGTH_SHORT).show();
            }
        });
        mask_40 = (ImageView) findViewById(R.id.home_all_mask_40);
        // The empty listener still makes the mask clickable, so taps that land on it are consumed
        // instead of passing through.
        mask_40.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        //Get references and set up the ScrollView and LinearLayout:
        scrollView1 = (ScrollView) findViewById(R.id.scroll_view_in_singerlist_1);
        // createChildLinearLayout needs scrollView1 and linear1 assigned first, and it also sets
        // Image_from_lumiWeb, which the news option below reloads.
        linear1 = (LinearLayout) findViewById(R.id.linear_in_singerlist_1) ;
        //Create some child LinearLayouts
        createChildLinearLayout();

        info_Pic = (ImageView) findViewById(R.id.home_user_pic);

        opt_News = (TextView) findViewById(R.id.home_menu_text_01);
        opt_News.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simulates a tap on the menu icon, which toggles showMenu and so closes the open
                // menu before the refresh.
                opt_Menu.performClick();

                // 確認網路是否可以使用
                boolean netOnline = IsNetAvailable() ;
                // Reloads row 0 only when there is an active mobile or Wi-Fi connection; otherwise
                // a long toast explains why nothing happens.
                if(netOnline) {
                    // Same system property and default as in createChildLinearLayout, so both
                    // loads fetch from the same address.
                    loadImgFromLumiWeb(Image_from_lumiWeb, System.getProperty("tc.home.image", "https://www.vendor.example/apptest.jpg"));
                } else {
                    Toast.makeText(context, getString(R.string.home_internet_not_available),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        opt_Led_Ctrl = (TextView) findViewById(R.id.home_menu_text_02);
        opt_Led_Ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // From API 23 on, this option requires GPS or network location to be enabled. If
                // neither is, the dialog is shown with the X hidden and OK and cancel visible, and
                // the LED screen is not started.
                if (Build.VERSION.SDK_INT >= 23) {
                    if(!isLocationEnable(HomeActivity.this)) {
                        showDialog(str_btn_add, getString(R.string.home_need_bluetooth), new boolean[]{true, false, false});
                        return;
                    };
                }

                // 跳M3_16色控盤
                startActivity(new Intent(context, ConnectActivity_M3_16.class));

            }
        });
        opt_Goods = (TextView) findViewById(R.id.home_menu_text_03);
        opt_Goods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same location gate as the LED option; here the new activity replaces this one,
                // because finish follows.
                if (Build.VERSION.SDK_INT >= 23) {
                    if(!isLocationEnable(HomeActivity.this)) {
                        showDialog(str_btn_add, getString(R.string.home_need_bluetooth), new boolean[]{true, false, false});
                        return;
                    };
                }

                // 跳一觸作動
                startActivity(new Intent(HomeActivity.this, OneTouchActivity.class));
                HomeActivity.this.finish();
            }
        });
        opt_Setting = (TextView) findViewById(R.id.home_menu_text_05);
        opt_Setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳設定
                startActivity(new Intent(context, SettingActivity.class));
            }
        });
        // Each of the four touch listeners anchors the shared menu_focus highlight below a fixed
        // view chosen for that option while the finger is down or moving, and hides it on up or
        // cancel. addRule on the same params replaces the previous BELOW anchor. Returning false
        // leaves the event unconsumed, so the click listener still fires.
        opt_News.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_focus.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.home_menu_user_04);
                        menu_focus.setLayoutParams(params);
                        menu_focus.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        menu_focus.setVisibility(View.INVISIBLE);
                        break;
                }

                return false;
            }
        });
        opt_Led_Ctrl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_focus.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.home_menu_opt_01);
                        menu_focus.setLayoutParams(params);
                        menu_focus.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        menu_focus.setVisibility(View.INVISIBLE);
                        break;
                }

                return false;
            }
        });
        opt_Goods.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_focus.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.home_menu_opt_02);
                        menu_focus.setLayoutParams(params);
                        menu_focus.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        menu_focus.setVisibility(View.INVISIBLE);
                        break;
                }

                return false;
            }
        });
        opt_Setting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menu_focus.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.home_menu_opt_04);
                        menu_focus.setLayoutParams(params);
                        menu_focus.setVisibility(View.VISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        menu_focus.setVisibility(View.INVISIBLE);
                        break;
                }

                return false;
            }
        });
        // Both "more" entries only show a toast naming themselves.
        more_setpwd = (TextView)findViewById(R.id.home_menu_text_00001);
        more_setpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "more_setpwd", Toast.LENGTH_SHORT).show();
            }
        });
        more_logout = (TextView)findViewById(R.id.home_menu_text_00002);
        more_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "more_logout", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Every return to this screen, including from the location settings opened by the dialog and
     * from launched activities, starts with all three panels closed.
     */
    protected void onResume() {
        super.onResume();
        showMenu = false;
        menu_show(false);
        showMore = false;
        more_show(false);
        showUserInfo = false;
        userInfo_show(false);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
        Log.d("onStop", "onStop");
    }


    /**
     * Back closes one level at a time: "more" goes back to user info, user info goes back to the
     * menu, and the menu closes. With nothing open, the first press shows a hint and stores the
     * time. Example: hint at 10000 ms, next press at 12500 gives 2500 < 3000 and exits; a press at
     * 14000 instead gives 4000, so the hint repeats and the timestamp becomes 14000.
     */
    public void onBackPressed() {
        if(showMore) {
            showMore = false;
            more_show(false);
            showUserInfo = true;
            // more_show(false) must run before userInfo_show(true), because closing "more" hides
            // infoBg, which the user-info panel shows again.
            userInfo_show(true);
        } else if(showUserInfo) {
            showUserInfo = false;
            userInfo_show(false);
            showMenu = true;
            menu_show(true);
        } else if(showMenu) {
            showMenu = false;
            menu_show(false);
        } else if(!showExitMsg) {
            showExitMsg = true;
            Toast.makeText(context, getString(R.string.home_pressback_to_exit), Toast.LENGTH_SHORT).show();
            msOfShowExitMsg = System.currentTimeMillis();
        } else if(showExitMsg) {
            long currentTime = System.currentTimeMillis();
            if((currentTime - msOfShowExitMsg) < 3000) {
                // Launching the HOME category with NEW_TASK brings up the launcher; finish then
                // removes this activity.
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

    /**
     * Opening first closes the other two panels, then shows the mask, the four userInfo_* header
     * rows, the five menu rows and the open icon; closing hides the same views. The userInfo_*
     * rows belong to the menu and are separate from the userInfo2_* panel.
     */
    private void menu_show(boolean show) {
        if(show) {
            showUserInfo = false;
            userInfo_show(false);
            showMore = false;
            more_show(false);

            mask_40.setVisibility(View.VISIBLE);

            userInfo_0.setVisibility(View.VISIBLE);
            userInfo_1.setVisibility(View.VISIBLE);
            userInfo_2.setVisibility(View.VISIBLE);
            userInfo_3.setVisibility(View.VISIBLE);

            menu_0.setVisibility(View.VISIBLE);
            menu_1.setVisibility(View.VISIBLE);
            menu_2.setVisibility(View.VISIBLE);
            menu_3.setVisibility(View.VISIBLE);
            menu_4.setVisibility(View.VISIBLE);

            opt_Menu.setImageResource(R.drawable.home_menu_open_on);
        } else {
            mask_40.setVisibility(View.INVISIBLE);

            userInfo_0.setVisibility(View.INVISIBLE);
            userInfo_1.setVisibility(View.INVISIBLE);
            userInfo_2.setVisibility(View.INVISIBLE);
            userInfo_3.setVisibility(View.INVISIBLE);

            menu_0.setVisibility(View.INVISIBLE);
            menu_1.setVisibility(View.INVISIBLE);
            menu_2.setVisibility(View.INVISIBLE);
            menu_3.setVisibility(View.INVISIBLE);
            menu_4.setVisibility(View.INVISIBLE);

            opt_Menu.setImageResource(R.drawable.home_menu_open_off);
        }
    }

    /**
     * Opening closes only the menu, not "more", so callers close "more" first, as onBackPressed
     * does.
     */
    private void userInfo_show(boolean show) {
        if(show) {
            showMenu = false;
            menu_show(false);

            infoBg.setVisibility(View.VISIBLE);

            userInfo2_0.setVisibility(View.VISIBLE);
            userInfo2_1.setVisibility(View.VISIBLE);
            userInfo2_2.setVisibility(View.VISIBLE);
            userInfo2_3.setVisibility(View.VISIBLE);
        } else {
            infoBg.setVisibility(View.INVISIBLE);

            userInfo2_0.setVisibility(View.INVISIBLE);
            userInfo2_1.setVisibility(View.INVISIBLE);
            userInfo2_2.setVisibility(View.INVISIBLE);
            userInfo2_3.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opening calls userInfo_show(false), which hides the shared infoBg, and only then makes
     * infoBg visible again. Moving the infoBg line above those calls would leave the background
     * hidden. Closing hides infoBg even though the user-info panel shares it.
     */
    private void more_show(boolean show) {
        if(show) {
            showMenu = false;
            menu_show(false);
            showUserInfo = false;
            userInfo_show(false);

            infoBg.setVisibility(View.VISIBLE);

            more_0.setVisibility(View.VISIBLE);
            more_1.setVisibility(View.VISIBLE);
        } else {
            infoBg.setVisibility(View.INVISIBLE);

            more_0.setVisibility(View.INVISIBLE);
            more_1.setVisibility(View.INVISIBLE);
        }
    }

    //This method programmatically creates the child layouts
    private void createChildLinearLayout() {
        // Stretches the scroll view from its current top edge to the stored device height.
        // Example: device height 1920 and getY 200 give a height of 1720.
        ViewGroup.LayoutParams params = scrollView1.getLayoutParams();
        params.height = LogoActivity.device_height - (int) scrollView1.getY();
        scrollView1.setLayoutParams(params);

        // Runs one more time than there are images, so a trailing row with an empty ImageView is
        // added after the last picture.
        for (int i = 0; i<(img_data_1.length+1); i++) {
            final LinearLayout.LayoutParams params_file = new LinearLayout.LayoutParams(LogoActivity.device_width, LinearLayout.LayoutParams.WRAP_CONTENT);
            final LinearLayout layout_file = new LinearLayout(this);
            params_file.setMargins(0,0,0,0);
            layout_file.setOrientation(LinearLayout.VERTICAL);
            // The row index is stored as the tag and read back in the click listener to choose the
            // action.
            layout_file.setTag(i);
            linear1.addView(layout_file, params_file) ;

            LinearLayout.LayoutParams img_params = new LinearLayout.LayoutParams(LogoActivity.device_width,
                    (int)(LogoActivity.device_width * img_wh_r[i]));
            ImageView imageView = new ImageView(this);
            if(i < img_data_1.length) {
                if(i == 0) {
                    Image_from_lumiWeb = imageView;
                    // php_img[0] may already hold a bitmap from an earlier fetch; it is shown at
                    // once, and the download started after the loop replaces it if that succeeds.
                    if(LumiFileManage.php_img[0] != null)
                        Image_from_lumiWeb.setImageBitmap(LumiFileManage.php_img[0]);
                } else {
                    imageView.setBackgroundResource(img_data_1[i]);
                }
            }
            layout_file.addView(imageView, img_params);
            layout_file.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 0 opens the news page, tags 1 and 2 only toast, tag 3 opens the
                    // consulting page, and the trailing row has no action.
                    final int clickId = (int) v.getTag() ;
                    if(clickId == 0) {
                        // 跳影音網頁
                        Intent i = new Intent(HomeActivity.this, Web.class);
                        i.putExtra("com.milanor.main.toweb", "https://www.vendor.example");
                        i.putExtra("com.milanor.main.title_str", getString(R.string.home_news));
                        startActivity(i);
                    } else if(clickId == 1) {
                        Toast.makeText(context, R.string.video_not_ready, Toast.LENGTH_SHORT).show();
                    } else if(clickId == 2) {
                        Toast.makeText(context, R.string.video_not_ready, Toast.LENGTH_SHORT).show();
                    } else if(clickId == 3) {
                        // 跳諮詢網頁
                        Intent i = new Intent(HomeActivity.this, Web.class);
                        i.putExtra("com.milanor.main.toweb", "https://www.vendor.example/appQA.html");
                        i.putExtra("com.milanor.main.title_str", getString(R.string.home_consulting));
                        startActivity(i);
                    }
                }
            });
        }

        // This runs after the loop because Image_from_lumiWeb is assigned only when row 0 is built.
        // -Dtc.home.image=<url> points the news picture (here and in News) at another address
        loadImgFromLumiWeb(Image_from_lumiWeb, System.getProperty("tc.home.image", "https://www.vendor.example/apptest.jpg"));
    }

    /**
     * Each call starts a new AsyncTask and none cancels an earlier one, so the last task to finish
     * decides the picture. onTaskCompleted can also overwrite it afterwards.
     */
    private void loadImgFromLumiWeb(ImageView iv, String url) {
        new DownloadImageTask(iv).execute(url);
    }

    private class DownloadImageTask extends AsyncTask<String,Void,Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs on a worker thread. The try-with-resources block closes the stream; any exception,
         * such as a bad URL or a network or I/O error, is logged and null is returned.
         * decodeStream also yields null for data it cannot decode.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread. A null result leaves whatever the view already showed.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null)
                bmImage.setImageBitmap(result);
        }
    }

    private boolean IsNetAvailable() {
        return IsThereNetwork();
    }

    /**
     * Counts only an active mobile or Wi-Fi network. No active network, or any other network type,
     * returns false.
     */
    private boolean IsThereNetwork() {
        //ConnectivityManager is class which answers queries about the state of network connectivity.
        ConnectivityManager cmanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cmanager.getActiveNetworkInfo();
        if (info != null) {
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_MOBILE ||
                    type == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskCompleted() {
        Log.i("ppp", " update ui here. ");
        // Shows the shared static php_img[0] in row 0; this needs Image_from_lumiWeb to have been
        // set by createChildLinearLayout.
        Image_from_lumiWeb.setImageBitmap(LumiFileManage.php_img[0]);
    }

    @Override
    public void onStateChanged(String from) {

    }

    /**
     * Labels come from tag[1] to tag[3], and hide_btn[0] to hide_btn[2] make the X, OK and cancel
     * buttons invisible when true. Each call creates a new dialog and overwrites the dialog and
     * button fields. Only the buttons close it, because back presses and outside touches are
     * disabled.
     */
    private void showDialog(String[] tag, String msg, boolean[] hide_btn){
        /* Custom dialog */
        dialog = new Dialog(context, R.style.CynerexDialog);
        dialog.setContentView(R.layout.dialog);
        int height = dialog.getWindow().getAttributes().height;
        // The width is 60% of the device width, e.g. 1080 gives 648; the height is kept from the
        // window attributes.
        dialog.getWindow().setLayout((int) (LogoActivity.device_width * 0.6), height);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        /* On dialog cancel listener */
        dialog.setOnCancelListener(new DialogKeyListener());
        Xbtn = (ImageView) dialog.findViewById(R.id.dialog_title_image) ;
        Xbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /* customized btn_ok */
        btn_ok = (Button) dialog.findViewById(R.id.dialog_button_ok);
        /* set height */
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
        // Button height is a tenth of the device width, e.g. 1080 / 10 = 108 px.
        layoutParams.height = LogoActivity.device_width/10;
        btn_ok.setLayoutParams(layoutParams);
        btn_ok.setText(tag[1]);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before leaving. The settings screen returns to this activity, whose
                // onResume then closes all panels.
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // 以startActivityForResult開啟定位設定，完成後會回到原本的activity
                startActivityForResult(intent, 123);
            }
        });

        /* customized Cancel */
        btn_cancel = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        /* set height */
        layoutParams = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
        layoutParams.height = LogoActivity.device_width/10;
        btn_cancel.setLayoutParams(layoutParams);
        btn_cancel.setText(tag[2]);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        /* customized title */
        tv_title = (TextView) dialog.findViewById(R.id.dialog_title_txt);
        tv_title.setText(tag[3]);
        tv_msg = (TextView) dialog.findViewById(R.id.dialog_txt);
        tv_msg.setText(msg);

        // INVISIBLE keeps each hidden button's layout space, so the remaining buttons do not
        // shift.
        if(hide_btn[0]) Xbtn.setVisibility(View.INVISIBLE);
        else Xbtn.setVisibility(View.VISIBLE);

        if(hide_btn[1]) btn_ok.setVisibility(View.INVISIBLE);
        else btn_ok.setVisibility(View.VISIBLE);

        if(hide_btn[2]) btn_cancel.setVisibility(View.INVISIBLE);
        else btn_cancel.setVisibility(View.VISIBLE);

    }

    /* Does nothing when the dialog is cancelled */
    private class DialogKeyListener implements DialogInterface.OnCancelListener
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {

        }
    }

    /**
     * True when either the GPS or the network location provider is enabled, queried through the
     * given context.
     */
    private boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsProvider || networkProvider) return true;
        else return false;
    }

    /**
     * Builds a notification with a custom layout that the user cannot clear. true posts it and
     * false cancels it; both use the same id, so the two must stay equal.
     */
    private void testUnRemoveableNotification(boolean show_or_no) {

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.noti_ui);

        /* Content: Clear the stack and don't leave the activity in history */
        Intent intent = new Intent(this, OneTouchActivity.class);
        // CLEAR_TOP reuses an existing OneTouchActivity and drops activities above it; NO_HISTORY
        // keeps it off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        /* Cancel button */
        Intent intent1 = new Intent(this, OneTouchActivity.class);
        // Only this intent carries the cancel_not extra, which is what distinguishes a tap on the
        // cancel image from a tap on the body.
        intent1.putExtra("cancel_not", 2727);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pIntent1 = PendingIntent.getActivity(this, 0, intent1,
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pIntent)
                .setContent(contentView);

        contentView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
        contentView.setImageViewResource(R.id.imagenotiright, R.drawable.cancel_64);
        // A tap on the right image sends pIntent1, while a tap elsewhere on the notification sends
        // pIntent through setContentIntent.
        contentView.setOnClickPendingIntent(R.id.imagenotiright, pIntent1);
        contentView.setTextViewText(R.id.text, getString(R.string.home_notfication_txt));

        Notification Notification = mBuilder.build();
        // FLAG_NO_CLEAR keeps the notification when the user clears all notifications.
        Notification.flags |= Notification.FLAG_NO_CLEAR;
        // Ongoing: the notification cannot be swiped away
        Notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager Notifymgr = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if(show_or_no) Notifymgr.notify(778899, Notification);
        else Notifymgr.cancel(778899);

    }

}
