/*
 * Splash screen that measures the display, stores its width and height in static fields and in
 * preferences, plays a fade on the logo and then opens LoginActivity and finishes. LoginActivity
 * reads the static size fields to lay out its dialog, list rows and scanner extras. reSetIvWH
 * sizes an ImageView from its background bitmap using a scale ratio derived once from the screen
 * width.
 */
package com.milanor.tc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milanor.tc2.R;

public class LogoActivity extends Activity {
    private Context context;
    private LinearLayout imgv_c, imgv_txt;
    private String fblogin = "";
    private SharedPreferences prefs;
    public static int device_width;
    public static int device_height;
    /**
     * Bitmap pixels per screen pixel, computed by reSetIvWH from the first bitmap it sees and then
     * reused.
     */
    public static float device_wh_ratio;
    public static final boolean SIMPLE_VER = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fblogin = prefs.getString("fblogin", "error");
        if (!fblogin.equalsIgnoreCase("success")) {

        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        device_width = metrics.widthPixels;
        device_height = metrics.heightPixels;
        // Also saved under the device_width and device_height keys; commit writes them
        // synchronously.
        prefs.edit().putInt("device_width", device_width).commit();
        prefs.edit().putInt("device_height", device_height).commit();

    }

    @Override
    protected void onResume() {
        super.onResume();
        imgv_c = (LinearLayout) findViewById(R.id.a002);
        imgv_txt = (LinearLayout) findViewById(R.id.b001);
        animate();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void animate() {
        // Both views start hidden; only imgv_c gets the animation.
        imgv_c.setVisibility(View.INVISIBLE);
        imgv_txt.setVisibility(View.INVISIBLE);

        // Fade in over 500 ms; the fade out starts at 1500 ms and ends at 2000 ms.
        Animation anim_FadeIn = new AlphaAnimation(0, 1);
        anim_FadeIn.setInterpolator(new DecelerateInterpolator());
        anim_FadeIn.setDuration(500);

        Animation anim_FadeOut = new AlphaAnimation(1, 0);
        anim_FadeOut.setInterpolator(new AccelerateInterpolator());
        anim_FadeOut.setStartOffset(1500);
        anim_FadeOut.setDuration(500);

        // false lets each fade keep its own interpolator.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(anim_FadeIn);
        animation.addAnimation(anim_FadeOut);
        animation.setRepeatCount(1);
        imgv_c.setAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // When the logo animation ends, LoginActivity starts and the splash finishes so
                // back does not return to it.
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                ((Activity)context).finish();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }


    public static void reSetIvWH(ImageView iv, boolean isW, boolean isH) {
        // Expects the background to be a BitmapDrawable and device_width to have been set by
        // onCreate.
        BitmapDrawable bd = (BitmapDrawable) iv.getBackground();
        Bitmap bm = bd.getBitmap();
        // Example: a first bitmap 2160 pixels wide on a 1080-pixel screen gives a ratio of 2, so a
        // later 400 × 300 bitmap is sized to 200 × 150.
        if (device_wh_ratio == 0) device_wh_ratio = (float)bm.getWidth()/ device_width;
        ViewGroup.LayoutParams layout = iv.getLayoutParams();
        int pw = (int) (bm.getWidth() / device_wh_ratio);
        int ph = (int) (bm.getHeight() / device_wh_ratio);
        // Only the flagged dimensions change; the others keep their layout values.
        if (isW) layout.width = pw;
        if (isH) layout.height = ph;
        iv.setLayoutParams(layout);
    }
}
