/*
 * Walks the user through a three-step guide screen, each step showing its own image and text, then
 * hands off to the color picker screen. Guide_Step, the shared step counter, is reset to 0 on
 * every resume and advanced by the next button. Reaching the last step sets static flags and
 * starts the next activity. The back key instead clears the flag and returns to the login screen.
 * A dialog and a full-screen overlay are built at creation; showDialog fills and shows them
 * together, and its close image and cancel button hide both.
 */
package com.milanor.tc;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.ledcolorpicker.ColorPickerActivity;
import com.milanor.tc2.R;
import com.milanor.tcp.DataPool;

public class UserGuideInfo extends Activity {

	private ImageView guideImage;
	private ImageView btn_ok, iv_shd;
	private TextView txt_title, txt_about, txt_btn;

	/**
	 * Step texts indexed by Guide_Step, so the counter must stay within 0 to 2.
	 */
	private int txt_id[] = { R.string.tc_string_step_1, R.string.tc_string_step_2, R.string.tc_string_step_3, };
	private int Guide_Step = 0;
	private Handler mHandler;

	// //

	private ImageView Xbtn;
	private Button btn_ok2, btn_cancel;
	private TextView tv_title, tv_msg;
	private String[] str_btn;

	private Dialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_page_user_guide_f);
		
		mHandler = new Handler();
		
		InitDialog();
		
		guideImage = (ImageView) findViewById(R.id.tc_user_guide_img);
		btn_ok = (ImageView) findViewById(R.id.btn_seat_ok);
		txt_title = (TextView) findViewById(R.id.tc_head_text);
		txt_about = (TextView) findViewById(R.id.login_3_keyintxt_step);
		txt_btn = (TextView) findViewById(R.id.btn_next_txt);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press advances one step: from 0 a press shows step 1 with the done label,
				// and a second press shows step 2 and leaves the screen; wrapping past 2 keeps the
				// index inside txt_id.
				Guide_Step++;
				if (Guide_Step > 2)
					Guide_Step = 0;
				switch (Guide_Step) {
				case 0:
					guideImage.setImageResource(R.drawable.tc_user_guide_1);
					txt_about.setText(txt_id[Guide_Step]);
					txt_btn.setText(R.string.tc_string_nextstep);
					break;

				case 1:

					guideImage.setImageResource(R.drawable.tc_user_guide_2);
					txt_about.setText(txt_id[Guide_Step]);
					txt_btn.setText(R.string.tc_string_done);
					break;

				case 2:

					guideImage.setImageResource(R.drawable.tc_user_guide_3);
					txt_about.setText(txt_id[Guide_Step]);
					// Hiding the button at the last step stops further presses while the next
					// activity starts.
					btn_ok.setVisibility(View.INVISIBLE);
					txt_btn.setVisibility(View.INVISIBLE);

					jumpToDelayDlg();

					break;

				}
			}

		});

		// The overlay is sized to the screen dimensions held in LogoActivity rather than to this
		// layout.
		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LogoActivity.device_width,
				LogoActivity.device_height);

		// 全螢幕背景
		iv_shd = new ImageView(this);
		iv_shd.setBackgroundColor(0x77555555);
		addContentView(iv_shd, margin);
		iv_shd.setVisibility(View.INVISIBLE);

		iv_shd.setOnTouchListener(new View.OnTouchListener() {

			// Returning true consumes every touch, so while the overlay is visible nothing beneath
			// it reacts.
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		txt_title.setText(R.string.tc_string_state_comfirm);
		txt_about.setText(txt_id[Guide_Step]);
		txt_btn.setText(R.string.tc_string_nextstep);

		// Resuming always restarts the guide at step 0, so coming back to this screen shows the
		// first image and text again.
		Guide_Step = 0;
		guideImage.setImageResource(R.drawable.tc_user_guide_1);
		txt_about.setText(txt_id[Guide_Step]);
		txt_btn.setText(R.string.tc_string_nextstep);
		btn_ok.setVisibility(View.VISIBLE);
		txt_btn.setVisibility(View.VISIBLE);

	}

	@Override
	public void onBackPressed() {
		// The flag and the login page index are set before LoginActivity is started, so those
		// statics are already in place when it runs.
		DataPool.GET_ZC_DATA = false;
		LoginActivity.DEF_PAGE = 1;
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
		finish();
	}

	private void jumpToDelayDlg() {
		// The shared static flags are set before ColorPickerActivity is started, then this screen
		// finishes.
		DataPool.GET_ZC_DATA = true;

		LoginActivity.IS_BIND_INFO_ONLY_IN_COLORWHEEL = 1;

		Intent intent = new Intent(this, ColorPickerActivity.class);
		startActivity(intent);
		finish();

	}

	private void InitDialog() {
		dlg = new Dialog(this, R.style.CynerexDialog);
		dlg.setContentView(R.layout.dialog);

		// 設定dialog為跟目前背景相同比例
		int dlg_height = dlg.getWindow().getAttributes().height; // dialog
																	// width免設
		dlg.getWindow().setLayout((int) (LogoActivity.device_width * 0.6), dlg_height);

		// Neither outside touches nor the back key close the dialog, so only the handlers set in
		// showDialog hide it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);

		Xbtn = (ImageView) dlg.findViewById(R.id.dialog_title_image);

		btn_ok2 = (Button) dlg.findViewById(R.id.dialog_button_ok);
		btn_cancel = (Button) dlg.findViewById(R.id.dialog_button_cancel);

		tv_title = (TextView) dlg.findViewById(R.id.dialog_title_txt);
		tv_msg = (TextView) dlg.findViewById(R.id.dialog_txt);

		LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LogoActivity.device_width,
				LogoActivity.device_height);

		// 全螢幕背景
		iv_shd = new ImageView(this);
		iv_shd.setBackgroundColor(0x77555555);
		addContentView(iv_shd, margin);
		iv_shd.setVisibility(View.INVISIBLE);

		iv_shd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});

	}

	/**
	 * Expects inst to hold the ok label, cancel label and title at 0 to 2, and hided to hold flags
	 * for the close image, ok and cancel buttons; shorter arrays throw.
	 */
	private void showDialog(String[] inst, String str, boolean[] hided) {

		// Overlay and dialog are shown together before their contents are set; the close image and
		// cancel handlers below hide both.
		iv_shd.setVisibility(View.VISIBLE);
		dlg.show();

		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});

		Xbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
			}
		});

		btn_ok2.setText(inst[0]);
		btn_ok2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		btn_cancel.setText(inst[1]);
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
			}
		});
		tv_title.setText(inst[2]);
		tv_msg.setText(str);

		// A hidden close image also gets a blank background drawable.
		if (hided[0]) {
			Xbtn.setBackgroundResource(R.drawable.invisible);
			Xbtn.setVisibility(View.INVISIBLE);
		} else {
			Xbtn.setBackgroundResource(R.drawable.tc_dlg_item_0);
			Xbtn.setVisibility(View.VISIBLE);
		}

		if (hided[1]) {
			btn_ok2.setVisibility(View.INVISIBLE);
		} else {
			btn_ok2.setVisibility(View.VISIBLE);
		}

		if (hided[2]) {
			btn_cancel.setVisibility(View.INVISIBLE);
		} else {
			btn_cancel.setVisibility(View.VISIBLE);
		}
	}

}
