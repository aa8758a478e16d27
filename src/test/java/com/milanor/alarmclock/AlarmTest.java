/*
 * Checks the alarm screen end to end with Robolectric's AlarmManager shadow. Toggling on schedules
 * a repeating wake-up alarm at the picked time. Firing it opens the alarm screen, which shows
 * 'time up' and moves to the connect screen once. Toggling off after a recreate cancels it. A
 * second test checks that the receiver starts nothing for broadcasts lacking its extra.
 */
package com.milanor.alarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.milanor.ledcolorpicker.ConnectActivity_M3_16;
import com.milanor.tc2.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Its shadow records activities started outside any activity, such as by the receiver.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void toggleSetsAlarmWhichOpensConnectThenCancels() throws Exception {
		ActivityController<AlarmActivity> ac = Robolectric.buildActivity(AlarmActivity.class).setup();
		AlarmActivity a = ac.get();
		TextView text = a.findViewById(R.id.alarmText);
		assertEquals("init", text.getText().toString());
		TimePicker tp = a.findViewById(R.id.alarmTimePicker);
		tp.setHour(7);
		tp.setMinute(45);
		ToggleButton toggle = a.findViewById(R.id.alarmToggle);
		toggle.performClick();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// 5 * 60 * 1000 = 300000 ms, so the alarm repeats every five minutes.
		assertEquals(5 * 60 * 1000, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// Read in the default time zone, the trigger lands on the picked 7:45; the date is not
		// checked.
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, at.get(Calendar.MINUTE));

		alarm.operation.send(); // the alarm's broadcast reaches AlarmReceiver (manifest)
		// Idling the main looper lets the sent broadcast reach the receiver before the check.
		ShadowLooper.idleMainLooper();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), open.getComponent().getClassName());
		// The alarm screen is built from the intent the receiver started, the case in which it
		// shows 'time up'.
		ActivityController<AlarmActivity> upc = Robolectric.buildActivity(AlarmActivity.class, open).setup();
		AlarmActivity up = upc.get();
		assertEquals("time up", ((TextView) up.findViewById(R.id.alarmText)).getText().toString());
		assertEquals(ConnectActivity_M3_16.class.getName(), shadowOf(up).getNextStartedActivity().getComponent().getClassName());
		upc.pause().resume(); // back from the connect screen: the alarm does not go off again
		assertNull(shadowOf(up).getNextStartedActivity());

		a = ac.recreate().get(); // rotated: the toggle is still on, and off cancels the alarm
		a.findViewById(R.id.alarmToggle).performClick();
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals("alarm cancel", ((TextView) a.findViewById(R.id.alarmText)).getText().toString());
	}

	@Test
	public void receiverIgnoresBroadcastsWithoutTheAlarmExtra() {
		// A boot broadcast and an intent carrying only an unrelated extra key must start no
		// activity.
		new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		new AlarmReceiver().onReceive(app, new Intent().putExtra("aaccdd", "abc"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
