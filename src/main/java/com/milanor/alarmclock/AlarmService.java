/*
 * A started service that posts an ongoing notification on command 5. The notification's body opens
 * OneTouchActivity, and its right-hand image opens the same activity with cancel_not 2727. Any
 * other command leaves the notification as it is, and so does the null intent of a sticky restart.
 * onDestroy cancels it by the same id, so it lasts no longer than the service.
 */
package com.milanor.alarmclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.milanor.tc.OneTouchActivity;
import com.milanor.tc2.R;

/** Shows the app's ongoing notification (command 5) while it runs; stopping removes it. */
public class AlarmService extends Service {
	/**
	 * One id is used both to post and to cancel, so posting again replaces the notification
	 * instead of adding a second one.
	 */
	private static final int NOTI_ID = 778899;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getIntExtra("command", 0) == 5) {
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.noti_ui);
			Intent click = new Intent(this, OneTouchActivity.class);
			click.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			Intent cancel = new Intent(this, OneTouchActivity.class);
			cancel.putExtra("cancel_not", 2727);
			cancel.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			remoteViews.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher);
			remoteViews.setImageViewResource(R.id.imagenotiright, R.drawable.cancel_64);
			// Request codes 1 and 0 keep the two PendingIntents apart, since both target the same
			// activity; FLAG_ONE_SHOT lets the cancel intent fire only once.
			remoteViews.setOnClickPendingIntent(R.id.imagenotiright, PendingIntent.getActivity(this, 1, cancel, PendingIntent.FLAG_ONE_SHOT));
			remoteViews.setTextViewText(R.id.text, getString(R.string.home_notfication_txt));
			Notification notification = new NotificationCompat.Builder(this)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setSmallIcon(R.drawable.ic_launcher_sic144)
					.setContentIntent(PendingIntent.getActivity(this, 0, click, PendingIntent.FLAG_UPDATE_CURRENT))
					.setContent(remoteViews).build();
			// These flags keep the notification from being swiped away or removed by clear-all.
			notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTI_ID, notification);
		}
		// START_STICKY has the system restart the service after it is killed, delivering a null
		// intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTI_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
