/*
 * Runs as a started service that acts on an integer command in its start intent. Command 0
 * installs the screen-on receiver in the application context, command 1 may post a notification
 * showing a recent photo, and any other or missing command does nothing. The notification path
 * checks a settings flag, allows at most one post per day of month by saving the last day in
 * preferences, then loads photos from the past 24 hours through PhotoUtil. It builds custom
 * collapsed and expanded views around the first image. Returning START_STICKY asks the system to
 * restart the service if it is killed.
 */
package com.torvelia.photato.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.torvelia.libs.photo.ImageUtil;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.SplashActivity;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("DefaultLocale")
public class ScreenOnService extends Service {
	public static final String COMMAND = "command";
	public static final int COMMAND_REGISTER_SCREEN_ON_RECEIVER = 0;
	public static final int COMMAND_NOTIFY_TODAY_PHOTO = 1;
	/**
	 * A fixed id means each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 8246;
	private static final String PREF_NAME = "pref_ScreenOnService";
	private static final String PREF_LAST_NOTIFY_DAY_OF_MONTH = "pref_last_notify_day_of_month";
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Overriding
	////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart can deliver a null intent, which is skipped here.
		if (intent != null) {
			// A missing extra yields -1, which matches no case.
			int command = intent.getIntExtra(COMMAND, -1);
			switch(command) {
			case COMMAND_REGISTER_SCREEN_ON_RECEIVER:
				ScreenOnOffReceiver.registerBroadcastReceiver(getApplicationContext());
				break;
			case COMMAND_NOTIFY_TODAY_PHOTO:
				notifyTodayPhoto();
				break;
			}
		}
		
		return Service.START_STICKY;
	}
	
	private void notifyTodayPhoto() {
		if (SettingsFragment.isNotifyTagToToday(getApplicationContext())) {
			// The default 0 never equals a real day of month (1–31), so the first check always
			// proceeds.
			int lastNotifiedDayOfMonth = S3Util.getPreference(getApplicationContext(), PREF_NAME, PREF_LAST_NOTIFY_DAY_OF_MONTH, 0);

			final Calendar c = Calendar.getInstance();
			int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			// Only the day number is compared; e.g. after notifying on 5 March, the 5th of April
			// is suppressed unless another day was saved in between.
			if (dayOfMonth != lastNotifiedDayOfMonth) {
				// The day is saved before photos are queried, so a day with no photos still counts
				// as notified.
				S3Util.setPreference(getApplicationContext(), PREF_NAME, PREF_LAST_NOTIFY_DAY_OF_MONTH, dayOfMonth);

				// Converts now to seconds and subtracts 86,400, i.e. 24 hours back; e.g.
				// 1,000,000,000 ms gives 1,000,000 s, then 913,600 s.
				long fromTime = c.getTimeInMillis() / 1000L - 24 * 60 * 60;
				Cursor cursor = PhotoUtil.getContentResolverPhotosFrom(getApplicationContext(), fromTime);
				ArrayList<PhotoUtil.ImageData> images = PhotoUtil.getContentResolverPhotos(cursor);
				// With no photos, no notification is posted.
				if (images.size() > 0) {
					// Only the first image is shown, so which photo appears depends on PhotoUtil's
					// ordering.
					String imagePath = images.get(0).path;
					Bitmap bm = ImageUtil.readBitmapFromFile(imagePath, 700, 700);
					// The count fills the format string using the default locale, which the
					// DefaultLocale lint suppression on the class allows.
					String photoCountStr = String.format(
							getString(R.string.notification_tag_to_today_photo_count), images.size());
	
					Intent appOpenIntent = new Intent(this, SplashActivity.class);
					appOpenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Request code 0 and flags 0, so each call reuses the same PendingIntent for
					// this activity intent.
					PendingIntent appOpenPendingIntent =  PendingIntent.getActivity(this, 0, appOpenIntent, 0);
					
					RemoteViews defaultView = new RemoteViews(
							getPackageName(), R.layout.notification_default_view);
					defaultView.setOnClickPendingIntent(R.id.bg, appOpenPendingIntent);
					defaultView.setImageViewBitmap(R.id.bg, bm);
					defaultView.setTextViewText(R.id.txtTodayPhotoCount, photoCountStr);

					Notification notification = new NotificationCompat.Builder(this)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(getString(R.string.notification_tag_to_today_photo) + " " + photoCountStr)
						.setTicker(getString(R.string.notification_tag_to_today_photo) + " " + photoCountStr)
						.setAutoCancel(true)
						.setSmallIcon(R.drawable.ic_launcher)
						.setPriority(Notification.PRIORITY_HIGH)
						.build();
					// The collapsed custom view is set after build, replacing the builder's
					// standard layout; tapping its bg view opens the app.
					notification.contentView = defaultView;
	
					// bigContentView exists only from Jelly Bean (API 16), so older devices get
					// only the collapsed view.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						RemoteViews expandedView = new RemoteViews(
								getPackageName(), R.layout.notification_expanded_view);
						expandedView.setOnClickPendingIntent(R.id.bg, appOpenPendingIntent);
						expandedView.setImageViewBitmap(R.id.bg, bm);
						expandedView.setTextViewText(R.id.txtTodayPhotoCount, photoCountStr);
						notification.bigContentView = expandedView;
					}
	
					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notificationManager.notify(NOTIFICATION_ID, notification);
				}
			}
		}
	}
}
