/*
 * Turns the alarm broadcast into a screen. When the intent carries an "aaccdd" text longer than
 * three characters, as AlarmActivity's repeating alarm does, it starts AlarmActivity in a new task
 * with the "haha" extra. AlarmActivity.onResume checks that extra before calling timeup().
 */
package com.milanor.alarmclock;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		String message = intent.getStringExtra("aaccdd");
		if (message != null) {
			Log.i("xxxxxxxxxxx", "" + message);
		}
		if (message != null && message.length() > 3) {
			Intent alarmIntent = new Intent(context, AlarmActivity.class);
			alarmIntent.putExtra("haha", "aaaaaa");
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//一定要加，否则不能启动activity
			context.startActivity(alarmIntent);
		}

		String action = intent.getAction();
		if (action != null) {
			action.equals("android.intent.action.BOOT_COMPLETED");
		}
	}

}
