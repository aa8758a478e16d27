package com.milanor.alarmclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc.LogoActivity;
import com.milanor.tc2.R;

import java.util.Calendar;

public class AlarmActivity extends Activity {
	private PendingIntent pendingIntent;
	private TimePicker alarmTimePicker;
	private static AlarmActivity inst;
	private TextView alarmTextView;
	AlarmManager alarmManager;

	/**
	 * Holds the activity that last ran onStart; it is null until the first onStart and again once
	 * that activity is destroyed.
	 */
	public static AlarmActivity instance() {
		return inst;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm);
		alarmTimePicker = (TimePicker) findViewById(R.id.alarmTimePicker);
		alarmTextView = (TextView) findViewById(R.id.alarmText);

		ToggleButton alarmToggle = (ToggleButton) findViewById(R.id.alarmToggle);

		// AlarmManager.RTC_WAKEUP 闹钟在睡眠状态下会唤醒系统并执行提示功能
		// AlarmManager.ELAPSED_REALTIME
		// 闹钟在睡眠状态下不会唤醒系统，表示闹钟在手机下次唤醒的时候才会唤醒系统,如果系统没有被唤醒，那该闹钟将不起作用，
		// 推荐使用。
		// AlarmManager.ELAPSED_REALTIME_WAKEUP
		// 闹钟在睡眠状态下会唤醒系统并执行提示功能,该状态下闹钟也是以相对时间为准的
		// AlarmManager.RTC 闹钟在睡眠状态下不会唤醒系统，表示闹钟在手机下次唤醒的时候才会执行提示功能
		// 该状态下闹钟使用绝对时间，所以当系统时间改变的时候，闹钟的触发时间也会随之改变。
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Log.i("onCreate", "onCreate 01");
		alarmTextView.setText("init");

		Log.i("onCreate", "onCreate 02");
	}

	public void onStart() {
		super.onStart();
		inst = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (inst == this)
			inst = null;
	}

	public void onResume() {
		super.onResume();
		Log.i("onResume", "onResume 01");
		try {
			// Only launches started by AlarmReceiver carry "haha". Without extras this throws, and
			// the catch simply skips timeup(). The extra is used up, so a later resume (back from
			// the connect screen) does not go off again.
			String str = (String) getIntent().getExtras().getCharSequence("haha");
			Log.i("haha", "" + str);
			if (str != null && str.length() > 3) {
				getIntent().removeExtra("haha");
				timeup();
			}
		} catch (Exception e) {

			Log.e("AlarmActivity onResume", "err: " + e.toString());
		}

	}

	public void onToggleClicked(View view) {
		if (((ToggleButton) view).isChecked()) {
			Log.d("MyActivity", "Alarm On");
			Calendar calendar = Calendar.getInstance();
			// The date stays today and seconds and milliseconds keep the current values, so a time
			// already past fires immediately.
			calendar.set(Calendar.HOUR_OF_DAY, alarmTimePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, alarmTimePicker.getCurrentMinute());
			Intent myIntent = new Intent(AlarmActivity.this, AlarmReceiver.class);
			myIntent.putExtra("aaccdd", "find you !!!");
			// Request code 0 with the same intent yields the same PendingIntent, so a new alarm
			// replaces the earlier one.
			pendingIntent = PendingIntent.getBroadcast(AlarmActivity.this, 0, myIntent, 0);
			// Repeats every 1000*60*5 = 300000 ms (5 minutes) after the first trigger.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (1000 * 60 * 5), pendingIntent);

		} else {
			// A recreated screen (e.g. rotated) has no PendingIntent of its own: an equal one is
			// made, since extras don't count when intents are compared.
			if (pendingIntent == null)
				pendingIntent = PendingIntent.getBroadcast(AlarmActivity.this, 0, new Intent(AlarmActivity.this, AlarmReceiver.class), 0);
			alarmManager.cancel(pendingIntent);
			alarmTextView.setText("alarm cancel");
			Log.d("MyActivity", "Alarm Off");
		}
	}

	private void timeup() {
		alarmTextView.setText("time up");
		// Copies the saved screen size into LogoActivity before ConnectActivity_M3_16 opens; both
		// are 0 if never stored.
		LogoActivity.device_width = PreferenceManager.getDefaultSharedPreferences(AlarmActivity.this).getInt("device_width", 0);
		LogoActivity.device_height = PreferenceManager.getDefaultSharedPreferences(AlarmActivity.this).getInt("device_height", 0);
		Intent intent = new Intent(AlarmActivity.this, ConnectActivity_M3_16.class);
		startActivity(intent);
	}

}
