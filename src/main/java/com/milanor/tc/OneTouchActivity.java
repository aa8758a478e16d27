/*
 * Runs a one-screen controller for a saved BLE device. onCreate reads the stored MAC from the
 * default SharedPreferences and wires six color swatches, a power toggle, a dimmer SeekBar and two
 * navigation buttons; each choice writes inherited fields such as mainMode, its step counters,
 * bufPre, otColorSet and dimmer_progress. One reusable Dialog, with a full-screen shade behind it,
 * reports connection and Bluetooth state; showDialog rebinds its buttons on every call, and
 * BleStateNotify hides it or shows it again as callbacks arrive. onResume either polls every 2
 * seconds while Bluetooth is off or relaunches through ConnectActivity_Set unless reStartOT is 2.
 * A checkbox toggles an ongoing notification whose cancel button reopens this activity with a
 * marker extra.
 */
package com.milanor.tc;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.milanor.ledcolorpicker.ColorPickerActivity;
import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.ledcolorpicker.ConnectActivity_Set;
import com.milanor.service.BlueToothLeConn;
import com.milanor.tc2.R;
import com.tellelin.BleActivity;
import com.tellelin.BluetoothHelper;
import com.tellelin.SharedBluetooth;

public class OneTouchActivity extends BleActivity{
	public static final String DEF_OT_NAME = "DEF_OT_NAME";
	/**
	 * Preference key for the bonded MAC. onCreate treats only a 17-character value as present, and
	 * setDeviceInfo uses the stored MAC itself as the key of a saved display name.
	 */
	public static final String DEF_OT_MAC = "DEF_OT_MAC";
	private Context context;
	private ImageView mColor_W;
	private ImageView mColor_R;
	private ImageView mColor_Y;
	private ImageView mColor_B;
	private ImageView mColor_O;
	private ImageView mColor_E;
	private ImageView ot_guide_bg;
	private ImageView iv_shd;
	private ImageView Xbtn;
	private Button btn_ok;
    private Button btn_cancel;
    private TextView tv_title;
    private TextView tv_msg;
    private ImageView iv_main_onoff;
    private ImageView iv_change_stick;
    private ImageView iv_edit_script;
    private boolean mainON;
    private SeekBar seekBar;
    private TextView seekBar_txt;
    /**
     * Last SeekBar value in percent, 0 to 100. It starts at 100 to match the initial setProgress.
     */
    private int mProgress = 100;
    private Dialog dlg;
    private TextView device_name;
    private CheckBox cb;
    /**
     * Selected swatch index, 0 to 5 in the order mColor_W, mColor_R, mColor_Y, mColor_B, mColor_O,
     * mColor_E. The power toggle replays the selection from this value.
     */
    private int mFocusColor = 0;
    /**
     * True when no 17-character MAC is stored. It makes the dialog's OK button act like the change
     * button and its Cancel button go to HomeActivity.
     */
    private boolean MAC_EMPTY = false;
	/**
	 * Label triples passed to showDialog as OK text, Cancel text and title. The no-bond variant
	 * puts a go-home label in the Cancel slot.
	 */
	private String[] str_btn;
	private String[] str_btn_no_bond;
	private String bondName;
	private String bondMac;
	/**
	 * Static, so it outlives this activity. It is set to true just before ColorPickerActivity is
	 * opened from the edit button.
	 */
	public static boolean OT_to_SCRIPT = false;
	private Handler handler;
	private Runnable R_Delay;
	private SharedPreferences prefs;
	/**
	 * Set once the first OK press has asked the service to connect, so that the next OK press goes
	 * to HomeActivity instead.
	 */
	private boolean WAIT_GATT_CONN = false;
	private final String GUIDE_UI = "GUIDE_UI";
	/**
	 * Read from the launching intent, and 0 when extras are missing. Only 2 keeps onResume on this
	 * screen and enables service binding.
	 */
	private int reStartOT;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		str_btn = new String[] {getString(R.string.dlgtxt_ok), getString(R.string.dlgtxt_cancel),
				getString(R.string.dlgtxt_hint)};
		str_btn_no_bond = new String[] {getString(R.string.dlgtxt_ok), getString(R.string.ot_dlg_tohome),
				getString(R.string.dlgtxt_hint)};
		bondName = getString(R.string.ot_not_bonded);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// getExtras() returns null when the activity starts without extras; the resulting
		// exception is swallowed and the extra counts as absent.
		try{
			int mnum = this.getIntent().getExtras().getInt("cancel_not", 0);
			// 2727 is the extra that RemoveableNotification puts on the cancel button's intent, so
			// here the notification is cancelled and NOT_OT_STATE_0 is stored as false.
			if(mnum == 2727){
				bool_setNotifyIcon = true;
				setNotifyIcon(false);
			}
		}catch(Exception e){};
		
		// Sends the user to the launcher home screen. finish() does not return from onCreate, so
		// the setup below still runs before the activity closes.
		if(bool_setNotifyIcon){
			Intent intent = new Intent(Intent.ACTION_MAIN);
		    intent.addCategory(Intent.CATEGORY_HOME);
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    startActivity(intent);
		    finish();
		}
		
		
		// Only a value of 17 characters counts as a bonded MAC, the length of six colon-separated
		// hex pairs; the empty default has length 0 and sets MAC_EMPTY.
		if(prefs.getString(DEF_OT_MAC, "").length() == 17){
			ENABLE_BLE = true;
			MAC_EMPTY = false;
		}else{
			ENABLE_BLE = false;
			MAC_EMPTY = true;
		}
		// ENABLE_BLE and mainMode are inherited fields, and they are assigned before
		// super.onCreate is called, so they already hold these values while it runs.
		mainMode = 999;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_onetouch);
		context = this;
		
		mColor_W = (ImageView)findViewById(R.id.ot_color_0);
		mColor_R = (ImageView)findViewById(R.id.ot_color_1);
		mColor_Y = (ImageView)findViewById(R.id.ot_color_2);
		mColor_B = (ImageView)findViewById(R.id.ot_color_3);
		mColor_O = (ImageView)findViewById(R.id.ot_color_4);
		mColor_E = (ImageView)findViewById(R.id.ot_color_5);
		ot_guide_bg = (ImageView)findViewById(R.id.ot_guide_bg);
		iv_main_onoff = (ImageView)findViewById(R.id.main_btn);
		iv_change_stick = (ImageView)findViewById(R.id.ot_btmfunc_01);
		iv_edit_script = (ImageView)findViewById(R.id.ot_btmfunc_02);
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setProgress(100);
		seekBar_txt = (TextView)findViewById(R.id.seekText);
		seekBar_txt.setText("100%");
		device_name= (TextView)findViewById(R.id.device_name);
		cb = (CheckBox)findViewById(R.id.cb_1);
		
		// Each swatch listener highlights its own image and resets the others; mColor_E gets its
		// x-style drawable unless it is the one selected. While power is on, the listener restarts
		// sending with mainMode 0, zeroed step counters, bufPre[0] of 3 and the swatch's
		// otColorSet triple, which must stay equal to the matching case in the power toggle's
		// switch.
		mColor_W.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mFocusColor = 0;
				mColor_W.setImageResource(R.drawable.script_node_bg_focus);
				mColor_R.setImageResource(R.drawable.script_node_bg);
				mColor_Y.setImageResource(R.drawable.script_node_bg);
				mColor_B.setImageResource(R.drawable.script_node_bg);
				mColor_O.setImageResource(R.drawable.script_node_bg);
				mColor_E.setImageResource(R.drawable.script_node_bg_x);
				
				if(mainON){
					mainMode = 0;
					mainMode_Step_Send = 0;
					mainMode_Step_Read = 0;
					mainMode_WRITE_FLASH = 0;
					bufPre[0] = 3;
					otColorSet[0] = -1;
					otColorSet[1] = -1;
					otColorSet[2] = -1;
				}
			}
		});
		// Stores the triple -1, 0, 0, the same as case 1 of the power switch.
		mColor_R.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mFocusColor = 1;
				mColor_W.setImageResource(R.drawable.script_node_bg);
				mColor_R.setImageResource(R.drawable.script_node_bg_focus);
				mColor_Y.setImageResource(R.drawable.script_node_bg);
				mColor_B.setImageResource(R.drawable.script_node_bg);
				mColor_O.setImageResource(R.drawable.script_node_bg);
				mColor_E.setImageResource(R.drawable.script_node_bg_x);
				
				if(mainON){
					mainMode = 0;
					mainMode_Step_Send = 0;
					mainMode_Step_Read = 0;
					mainMode_WRITE_FLASH = 0;
					bufPre[0] = 3;
					otColorSet[0] = -1;
					otColorSet[1] = 0;
					otColorSet[2] = 0;
				}
			}
		});
		mColor_Y.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mFocusColor = 2;
				mColor_W.setImageResource(R.drawable.script_node_bg);
				mColor_R.setImageResource(R.drawable.script_node_bg);
				mColor_Y.setImageResource(R.drawable.script_node_bg_focus);
				mColor_B.setImageResource(R.drawable.script_node_bg);
				mColor_O.setImageResource(R.drawable.script_node_bg);
				mColor_E.setImageResource(R.drawable.script_node_bg_x);
				
				
				if(mainON){
					mainMode = 0;
					mainMode_Step_Send = 0;
					mainMode_Step_Read = 0;
					mainMode_WRITE_FLASH = 0;
					bufPre[0] = 3;
					otColorSet[0] = -1;
					otColorSet[1] = -1;
					otColorSet[2] = 0;
				}
			}
		});
		mColor_B.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mFocusColor = 3;
				mColor_W.setImageResource(R.drawable.script_node_bg);
				mColor_R.setImageResource(R.drawable.script_node_bg);
				mColor_Y.setImageResource(R.drawable.script_node_bg);
				mColor_B.setImageResource(R.drawable.script_node_bg_focus);
				mColor_O.setImageResource(R.drawable.script_node_bg);
				mColor_E.setImageResource(R.drawable.script_node_bg_x);
				
				if(mainON){
					mainMode = 0;
					mainMode_Step_Send = 0;
					mainMode_Step_Read = 0;
					mainMode_WRITE_FLASH = 0;
					bufPre[0] = 3;
					otColorSet[0] = 0;
					otColorSet[1] = 0;
					otColorSet[2] = -1;
				}
			}
		});
		// Stores the triple -1, 119, 0, matching case 4 of the power switch.
		mColor_O.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mFocusColor = 4;
				mColor_W.setImageResource(R.drawable.script_node_bg);
				mColor_R.setImageResource(R.drawable.script_node_bg);
				mColor_Y.setImageResource(R.drawable.script_node_bg);
				mColor_B.setImageResource(R.drawable.script_node_bg);
				mColor_O.setImageResource(R.drawable.script_node_bg_focus);
				mColor_E.setImageResource(R.drawable.script_node_bg_x);
				
				if(mainON){
					mainMode = 0;
					mainMode_Step_Send = 0;
					mainMode_Step_Read = 0;
					mainMode_WRITE_FLASH = 0;
					bufPre[0] = 3;
					otColorSet[0] = -1;
					otColorSet[1] = 119;
					otColorSet[2] = 0;
				}
			}
		});
		// This swatch selects mainMode 8 instead and leaves bufPre and otColorSet as they were.
		mColor_E.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mFocusColor = 5;
				mColor_W.setImageResource(R.drawable.script_node_bg);
				mColor_R.setImageResource(R.drawable.script_node_bg);
				mColor_Y.setImageResource(R.drawable.script_node_bg);
				mColor_B.setImageResource(R.drawable.script_node_bg);
				mColor_O.setImageResource(R.drawable.script_node_bg);
				mColor_E.setImageResource(R.drawable.script_node_bg_focusxx_80);
				
				if(mainON){
					mainMode = 8;
					mainMode_Step_Send = 0;
					mainMode_Step_Read = 0;
					mainMode_WRITE_FLASH = 0;
				}
			}
		});
		// swallows clicks on the guide overlay
		ot_guide_bg.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
			}
		});
		// Turning power on replays the selected swatch from mFocusColor, so the device receives
		// the current selection without a new tap. Turning it off keeps mFocusColor, sets mainMode
		// to 0 and bufPre[0] to 2, and leaves otColorSet unchanged.
		iv_main_onoff.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				mainON = !mainON;
				if(mainON){
					iv_main_onoff.setImageResource(R.drawable.setting_ot_power_on);
					switch(mFocusColor){
					case 0:
						mainMode = 0;
						mainMode_Step_Send = 0;
						mainMode_Step_Read = 0;
						mainMode_WRITE_FLASH = 0;
						bufPre[0] = 3;
						otColorSet[0] = -1;
						otColorSet[1] = -1;
						otColorSet[2] = -1;
						break;
					case 1:
						mainMode = 0;
						mainMode_Step_Send = 0;
						mainMode_Step_Read = 0;
						mainMode_WRITE_FLASH = 0;
						bufPre[0] = 3;
						otColorSet[0] = -1;
						otColorSet[1] = 0;
						otColorSet[2] = 0;
						break;
					case 2:
						mainMode = 0;
						mainMode_Step_Send = 0;
						mainMode_Step_Read = 0;
						mainMode_WRITE_FLASH = 0;
						bufPre[0] = 3;
						otColorSet[0] = -1;
						otColorSet[1] = -1;
						otColorSet[2] = 0;
						break;
					case 3:
						mainMode = 0;
						mainMode_Step_Send = 0;
						mainMode_Step_Read = 0;
						mainMode_WRITE_FLASH = 0;
						bufPre[0] = 3;
						otColorSet[0] = 0;
						otColorSet[1] = 0;
						otColorSet[2] = -1;
						break;
					case 4:
						mainMode = 0;
						mainMode_Step_Send = 0;
						mainMode_Step_Read = 0;
						mainMode_WRITE_FLASH = 0;
						bufPre[0] = 3;
						otColorSet[0] = -1;
						otColorSet[1] = 119;
						otColorSet[2] = 0;
						break;
					case 5:
						mainMode = 8;
						mainMode_Step_Send = 0;
						mainMode_Step_Read = 0;
						mainMode_WRITE_FLASH = 0;
						break;	
					}
				}else{
					iv_main_onoff.setImageResource(R.drawable.setting_ot_power_off);
					mainMode = 0;
					bufPre[0] = 2;
				}
			}
		});
		// Both bottom buttons disconnect and close the BLE service, when it exists, before
		// leaving, so the connection is released before the next activity starts.
		iv_change_stick.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
				if(mBluetoothLeService != null){
					mBluetoothLeService.disconnect();
					mBluetoothLeService.close();
				}
				Intent intent = new Intent(context, ConnectActivity_Set.class);
				startActivity(intent);
				finish();
			}
		});
		iv_edit_script.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
				if(mBluetoothLeService != null){
					mBluetoothLeService.disconnect();
					mBluetoothLeService.close();
				}
				OT_to_SCRIPT = true;
				Intent intent = new Intent(context, ColorPickerActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// Progress reaches dimmer_progress only while mainMode is 666. For example, 40 gives 40 ×
		// 2.5 = 100, and 100 gives 250.0, which is -6 as a signed byte (bits 0xFA). In every other
		// mode only the label changes.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				mProgress = arg1;
				seekBar_txt.setText(String.valueOf(mProgress) + "%");
				if(mainMode == 666){
					dimmer_progress = (byte)(mProgress * 2.5F);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {		
			}
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
		});
		// InitDialog must run before the first showDialog, because it creates dlg and the shade
		// that showDialog uses. Without a MAC the dialog offers OK and Cancel; with one, all three
		// controls are hidden and the dialog waits for a BLE callback or Back.
		InitDialog();
		if(MAC_EMPTY)
				showDialog(str_btn_no_bond, getString(R.string.ot_dlgmsg_not_bonded), new boolean[] {true, false, false});
		else
			showDialog(str_btn, getString(R.string.ot_dlgmsg_wait_init), new boolean[] {true, true, true});
		// The Handler is created inside the try but before getExtras(), so it exists even when
		// extras are missing; DelayDialog and onStop need it.
		try{
			handler = new Handler();
			reStartOT = this.getIntent().getExtras().getInt("reStartOT", 0);
			Log.i("reStartOT", ""+reStartOT);
		}catch(Exception e){};
		// GUIDE_UI becomes true once the notification has been shown, so later launches keep the
		// guide overlay hidden.
		if(prefs.getBoolean(GUIDE_UI, false)){
			hideGuideUI();
		}			
	}
	
	@Override
	protected void onResume(){
		// With Bluetooth off, BLE is disabled, BT_State_Str starts at one dot and DelayDialog
		// begins polling for the adapter to turn on.
		if(!BleStateCheck()){
			ENABLE_BLE = false;
			BT_State = BluetoothAdapter.STATE_OFF;
			BT_State_Str = ".";
			showDialog(str_btn, getString(R.string.state_bt_is_off), new boolean[] {true, true, true});
			DelayDialog();
		}else{
			// With Bluetooth on and a MAC stored, any launch without reStartOT 2 is routed through
			// ConnectActivity_Set with reStartOT 1. finish() does not return, so the rest of
			// onResume still runs.
			if(reStartOT != 2 && !MAC_EMPTY){
				Intent intent = new Intent(context, ConnectActivity_Set.class);
				intent.putExtra("reStartOT", 1);
				startActivity(intent);
				finish();
			}
		}
		// ENABLE_BIND_SERVICE and the device info are set before super.onResume is called.
		if(reStartOT == 2){
			ENABLE_BIND_SERVICE = true;			
		}
		setDeviceInfo();	
		super.onResume();
		// The checkbox mirrors the preference that setNotifyIcon last committed.
		cb.setChecked(prefs.getBoolean("NOT_OT_STATE_0", false));
		// This replaces any earlier message with a wait-for-connection dialog that has all
		// controls hidden, so it closes through BleStateNotify or Back.
		if(ENABLE_BLE){
			showDialog(str_btn, getString(R.string.state_wait_connect), new boolean[] {true, true, true});
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		handler.removeCallbacksAndMessages(null);
	}
	@Override
	protected void onDestroy(){
		// dismiss() releases the dialog's window before the activity is destroyed. Elsewhere,
		// hide() keeps the same dialog for reuse.
		dlg.dismiss();
		super.onDestroy();
	}
	@Override
	public void onBackPressed(){
		// The first Back hides the dialog and its shade if the dialog window is visible, and only
		// a later Back goes to HomeActivity. Every shown call hides Xbtn and the dialog is not
		// cancelable, so Back is the user's way out of a dialog with no buttons.
		if(dlg.getWindow().getDecorView().getVisibility() == View.VISIBLE){
			iv_shd.setVisibility(View.INVISIBLE);
			dlg.hide();
		}else{
			Intent intent = new Intent(context, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	//ble 
	@Override
	protected void BleStateNotify(int state, byte[] value){
		// States 1 and 4 hide the dialog, and state 1 also refreshes the device name. State 2
		// shows a retry dialog with OK and Cancel visible. States 3 and 5 change nothing on
		// screen.
		if(state == 1){
			if(dlg.isShowing()){
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
			}
			setDeviceInfo();
		}else if(state == 2){
			showDialog(str_btn, getString(R.string.state_connect_fail_retry), new boolean[] {true, false, false});
		}else if(state == 3){
		}else if(state == 4){
			if(dlg.isShowing()){
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
			}
		}else if(state == 5){
			if(BT_State != BluetoothAdapter.STATE_ON){
				
			}
		}
	}
	
	/**
	 * Screen size is stored in LogoActivity's static fields. The dialog is 60% of the screen width
	 * and each button is one tenth of it, so a 1080 px screen gives a 648 px dialog and 108 px
	 * buttons.
	 */
	private void InitDialog(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LogoActivity.device_width = metrics.widthPixels;
		LogoActivity.device_height = metrics.heightPixels;
		dlg = new Dialog(this, R.style.CynerexDialog);
		dlg.setContentView(R.layout.dialog);
		int height = dlg.getWindow().getAttributes().height;
		dlg.getWindow().setLayout((int)(LogoActivity.device_width * 0.6), height);	
		// Neither outside touches nor Back cancel the dialog itself, so it closes only through
		// Xbtn, Cancel, onBackPressed, BleStateNotify or a navigation action.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		Xbtn = (ImageView)dlg.findViewById(R.id.dialog_title_image);
		btn_ok = (Button)dlg.findViewById(R.id.dialog_button_ok);
		LinearLayout.LayoutParams pm_ok = (LinearLayout.LayoutParams)btn_ok.getLayoutParams();
		pm_ok.height = LogoActivity.device_width/10;
		btn_ok.setLayoutParams(pm_ok);
		btn_cancel = (Button)dlg.findViewById(R.id.dialog_button_cancel);
		LinearLayout.LayoutParams pm_cancel = (LinearLayout.LayoutParams)btn_cancel.getLayoutParams();
		pm_cancel.height = LogoActivity.device_width/10;
		btn_cancel.setLayoutParams(pm_cancel);
		tv_title = (TextView)dlg.findViewById(R.id.dialog_title_txt);
		tv_msg = (TextView)dlg.findViewById(R.id.dialog_txt);
		// The shade is a full-screen view added on top of the layout, filled with translucent gray
		// (alpha 0x77). It stays invisible until showDialog.
		LinearLayout.LayoutParams p_iv = new LinearLayout.LayoutParams(LogoActivity.device_width, LogoActivity.device_height);
		iv_shd = new ImageView(this);
		iv_shd.setBackgroundColor(0x77555555);
		this.addContentView(iv_shd, p_iv);		
		iv_shd.setVisibility(View.INVISIBLE);
		// the shade consumes all touches while the dialog is shown
		iv_shd.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}});
	}
	
	/**
	 * U_btn holds the OK label, the Cancel label and the title. U_hideBtn flags hide Xbtn, OK and
	 * Cancel in that order when true. All listeners are re-set on each call, and they read
	 * MAC_EMPTY, ENABLE_BLE and WAIT_GATT_CONN when clicked, not when set.
	 */
	private void showDialog(String[] U_btn, String U_msg, boolean[] U_hideBtn){
		iv_shd.setVisibility(View.VISIBLE);
		dlg.show();		
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		Xbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
			}
		});
		btn_ok.setText(U_btn[0]);
		// OK is decided in this order: with no MAC it acts like the change button; with BLE
		// disabled it opens ConnectActivity_Set; otherwise the first press connects to the address
		// in ConnectActivity_M3_16.mBtLeConn and turns into a go-home button for the second press.
		btn_ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(MAC_EMPTY){
					iv_change_stick.performClick();
					return;
				}
				if(!ENABLE_BLE){
					dlg.dismiss();
					Intent intent = new Intent(context, ConnectActivity_Set.class);
					startActivity(intent);
					finish();
				}else{
					if(WAIT_GATT_CONN){
						dlg.dismiss();
						//回主畫面
						Intent intent = new Intent(OneTouchActivity.this, HomeActivity.class);
						startActivity(intent);
						finish();
					}else{
						mBluetoothLeService.connect(ConnectActivity_M3_16.mBtLeConn.getAddress());
						tv_msg.setText(getString(R.string.ot_dlgmsg_wait_or_tohome));
						btn_ok.setText(getString(R.string.ot_dlg_tohome));
						btn_cancel.setVisibility(View.INVISIBLE);
						WAIT_GATT_CONN = true;
					}
				}		
			}
		});
		btn_cancel.setText(U_btn[1]);
		// Cancel only hides the dialog, except that with no bonded MAC it also goes to
		// HomeActivity.
		btn_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				iv_shd.setVisibility(View.INVISIBLE);
				dlg.hide();
				if(MAC_EMPTY){
					Intent intent = new Intent(context, HomeActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});	
		tv_title.setText(U_btn[2]);
		tv_msg.setText(U_msg);
		if(U_hideBtn[0])
			Xbtn.setVisibility(View.INVISIBLE);
		else
			Xbtn.setVisibility(View.VISIBLE);
		if(U_hideBtn[1])
			btn_ok.setVisibility(View.INVISIBLE);
		else
			btn_ok.setVisibility(View.VISIBLE);	
		if(U_hideBtn[2])
			btn_cancel.setVisibility(View.INVISIBLE);
		else
			btn_cancel.setVisibility(View.VISIBLE);		
	}
		
	/**
	 * The display name is looked up with the MAC as its key. If none is saved, the name is a
	 * prefix plus the MAC from index 13 with colons removed, so 12:34:56:78:9A:BC yields "A:BC"
	 * and then "ABC". A MAC of 15 characters or fewer leaves bondName at its previous value, which
	 * starts as the not-bonded string.
	 */
	private void setDeviceInfo(){
		bondMac = prefs.getString(DEF_OT_MAC, "");
		if(bondMac.length() > 15){			
			bondName = prefs.getString(bondMac, "");
			if(bondName.length() < 1)
				bondName = "Lumi_" + bondMac.substring(13).replace(":", "");
		}
		// The shared static connection object is created if it is missing and then given the name
		// and MAC, so OK's connect call can read the address.
		if(ConnectActivity_M3_16.mBtLeConn == null)
			ConnectActivity_M3_16.mBtLeConn = new BlueToothLeConn();
		ConnectActivity_M3_16.mBtLeConn.setMacData(bondName, bondMac);
		device_name.setText("\n" + "裝置名稱: " + bondName + "\n");
		Log.i("onResume", bondName + ", " + bondMac + ", "+bondMac.length() );
	}
	
	/**
	 * Copies the checkbox's new state into the notification and the saved preference.
	 */
	public void onCheckBoxClicked(View v){
		setNotifyIcon(cb.isChecked());
	}
	
	
	/**
	 * True only when this launch came from the notification's cancel button.
	 */
	private boolean bool_setNotifyIcon = false;
	private void setNotifyIcon(boolean mbool_click){
		RemoveableNotification(mbool_click);
		// commit() writes synchronously, and onResume reads the value back to set the checkbox.
		prefs.edit().putBoolean(
			"NOT_OT_STATE_0", mbool_click).commit();
	}
	
	private void hideGuideUI(){
		ImageView mbg = (ImageView)findViewById(R.id.ot_guide_bg);
		mbg.setVisibility(View.INVISIBLE);
		ImageView miv = (ImageView)findViewById(R.id.ot_guide_frame);
		miv.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * The shared BluetoothHelper is created once and then reused by later checks.
	 */
	private boolean BleStateCheck(){
		if(SharedBluetooth.helper == null)
			SharedBluetooth.helper = new BluetoothHelper(this);
		return SharedBluetooth.helper.isOn();
	}
	
	/**
	 * This polls every 2000 ms until BT_State becomes STATE_ON and then restarts this activity. The
	 * dots grow 1, 3, 5, 7, 9 and reset once they pass 10 characters. onStop removes every pending
	 * callback, so the loop ends when the activity stops.
	 */
	private void DelayDialog(){
		R_Delay = new Runnable(){
			@Override
			public void run() {
				if(BT_State == BluetoothAdapter.STATE_ON){
					dlg.dismiss();
					//重新啟動主頁
					Intent intent = new Intent(context, OneTouchActivity.class);
					startActivity(intent);
					finish();
				}else{
					// Because onResume resets BT_State_Str to one dot, successive redraws show 3,
					// 5, 7 and 9 dots; the next append makes 11, which is over 10 and resets to
					// one dot.
					BT_State_Str += "..";
					if(BT_State_Str.length() > 10)
						BT_State_Str = ".";
					showDialog(str_btn, getString(R.string.state_wait_bt_on) + BT_State_Str, new boolean[] {true, true, true});
					DelayDialog();
				}
			}
		};	
		handler.postDelayed(R_Delay, 2000);
	}	
	
	/**
	 * Both PendingIntents reopen this activity with NO_HISTORY and CLEAR_TOP; the cancel intent
	 * also carries the 2727 extra that onCreate checks. FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep
	 * the notification posted until it is cancelled here.
	 */
	private void RemoveableNotification(boolean show){
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_ui);
		Intent intent = new Intent(OneTouchActivity.this, OneTouchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingInentClick = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// cancel button on the notification
		Intent intent2 = new Intent(OneTouchActivity.this, OneTouchActivity.class);
		intent2.putExtra("cancel_not", 2727);
		intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntentCancel = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_ONE_SHOT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setSmallIcon(R.drawable.ic_launcher_sic144)
		.setContentIntent(pendingInentClick)
		.setContent(remoteViews);
		remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
		remoteViews.setImageViewResource(R.id.imagenotiright, R.drawable.cancel_64);
		remoteViews.setOnClickPendingIntent(R.id.imagenotiright, pendingIntentCancel);
		remoteViews.setTextViewText(R.id.text, getString(R.string.home_notfication_txt));
		Notification notification = builder.build();
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// notify and cancel must use the same id, 778899. Showing the notification also stores
		// GUIDE_UI and hides the guide overlay at once.
		if(show){
			notificationManager.notify(778899, notification);
			prefs.edit().putBoolean(GUIDE_UI, show).commit();
			hideGuideUI();
		}else{
			notificationManager.cancel(778899);
		}
	}	
}
