/*
 * Runs the settings screen. Each row, when tapped, opens an email chooser or the Web activity with
 * a page address and title; the home icon and the back key both return to HomeActivity; and a
 * switch icon starts or stops AlarmService. onResume always calls setPage with PAGE_DEFAULT, so
 * every return to the screen shows all five rows with the default subtitle. setPage with
 * PAGE_ONE_TOUCH keeps the same subtitle but hides those rows.
 */
package com.milanor.tc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milanor.alarmclock.AlarmService;
import com.milanor.tc2.R;
import com.tellelin.Web;

public class SettingActivity extends Activity {
	private TextView title;
	private ImageView home;
	private LinearLayout set_linear_2,set_linear_3,set_linear_4,set_linear_5,set_linear_6;
	private ImageView setting_switch_1;
	private SharedPreferences  prefs;
	/**
	 * Records which page setPage last showed.
	 */
	private int page_now=0;//default;
	private final int PAGE_DEFAULT=0;
	private final int PAGE_ONE_TOUCH=1;
	private boolean[] bool_ot_onoff={false,false,false,false};
	private boolean switchState_1=false;
	private Intent playIntent;
	public static final String NOT_OT_STATE_0="NOT_OT_STATE_0";	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		title=(TextView)findViewById(R.id.setting_title);
		set_linear_2=(LinearLayout)findViewById(R.id.setting_line_03);
		set_linear_3=(LinearLayout)findViewById(R.id.setting_line_04);
		set_linear_4=(LinearLayout)findViewById(R.id.setting_line_05);
		set_linear_5=(LinearLayout)findViewById(R.id.setting_line_06);
		set_linear_6=(LinearLayout)findViewById(R.id.setting_line_07);

		// This row's tap handler does nothing.
		set_linear_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		set_linear_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_SENDTO with a mailto URI limits the handlers to email apps, and
				// createChooser asks the user to pick one each time.
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
						Uri.fromParts("mailto","support@vendor.example", null));
				startActivity(Intent.createChooser(intent, "Send email..."));
			}
		});
		set_linear_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,Web.class);
				// Web reads the address and the page title from these two extras.
				intent.putExtra("com.milanor.main.toweb", "https://www.vendor.example/#jump_2");
				intent.putExtra("com.milanor.main.title_str",getString(R.string.setting_page_item_04));
				startActivity(intent);
			}
		});
		set_linear_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent =new Intent(SettingActivity.this,Web.class);
				intent.putExtra("com.milanor.main.toweb", "https://www.vendor.example/privacy.html");
				intent.putExtra("com.milanor.main.title_str",getString(R.string.setting_page_item_05));
				startActivity(intent);
			}
		});
		set_linear_6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent =new Intent(SettingActivity.this,Web.class);
				intent.putExtra("com.milanor.main.toweb", "https://www.vendor.example/terms.html");
				intent.putExtra("com.milanor.main.title_str",getString(R.string.setting_page_item_06));
				startActivity(intent);
			}
		});		
		home=(ImageView)findViewById(R.id.home_backto);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Starting HomeActivity and then finishing removes this screen from the back
				// stack; onBackPressed does the same.
				startActivity(new Intent(SettingActivity.this,HomeActivity.class));
				finish();

			}
		});
		setting_switch_1=(ImageView)findViewById(R.id.setting_switch_1);
		setting_switch_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The switch state lives only in this field; it changes the icon and shows or
				// removes the ongoing notification. It starts off on every creation, and prefs is
				// not written here.
				switchState_1=!switchState_1;
				if(switchState_1){
					setting_switch_1.setImageResource(R.drawable.setting_opt_on);
				}
				else{
					setting_switch_1.setImageResource(R.drawable.setting_opt_off_2);
				}
				setNotifyIcon(switchState_1);
			}
		});
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);		
	}

	@Override
	protected void onResume(){
		super.onResume();
		setPage(PAGE_DEFAULT);
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	public void onBackPressed() {
		startActivity(new Intent(SettingActivity.this,HomeActivity.class));
		finish();
	}
	private void setPage(int type){
		// Any other type matches no case and leaves page_now, the title and the rows unchanged.
		switch(type){
		case PAGE_DEFAULT:
			page_now = type;
			title.setText(getString(R.string.setting_page_subtitle01));
			set_linear_2.setVisibility(View.VISIBLE);
			set_linear_3.setVisibility(View.VISIBLE);
			set_linear_4.setVisibility(View.VISIBLE);
			set_linear_5.setVisibility(View.VISIBLE);
			set_linear_6.setVisibility(View.VISIBLE);
			break;

		case PAGE_ONE_TOUCH:
			page_now = type;
			title.setText(getString(R.string.setting_page_subtitle01));
			set_linear_2.setVisibility(View.INVISIBLE);
			set_linear_3.setVisibility(View.INVISIBLE);
			set_linear_4.setVisibility(View.INVISIBLE);
			set_linear_5.setVisibility(View.INVISIBLE);
			set_linear_6.setVisibility(View.INVISIBLE);
			break;
		}
	}
	
	private void set_func_state(int idx,boolean switchState){
		if(idx==0){
			startActivity(new Intent(SettingActivity.this,OneTouchActivity.class));
			finish();
		}
	}

	public void setNotifyIcon(boolean type){//false=close
		// The intent is built once and reused, carrying command 5 to AlarmService. stopService
		// matches by component, so it stops the service started here whatever the extras.
		if(playIntent==null) {
			playIntent=new Intent(this,AlarmService.class);
			playIntent.putExtra("command", 5);
		}
		// true starts the service and false stops it.
		if(type){
			startService(playIntent);	
		}
		else
			stopService(playIntent);
	}	
}
