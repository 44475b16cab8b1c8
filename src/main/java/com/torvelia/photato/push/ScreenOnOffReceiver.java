/*
 * Registers one runtime receiver for screen-on broadcasts, kept in a static field so that repeated
 * calls do nothing. Each screen-on between 18:00 and 23:59 local time asks ScreenOnService to post
 * the daily photo notification, and that service decides whether one is actually shown.
 */
package com.torvelia.photato.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

public class ScreenOnOffReceiver {
	/**
	 * Static, so the registration guard lasts for the life of the process; nothing here
	 * unregisters it.
	 */
	static BroadcastReceiver mPowerKeyReceiver = null;

	public static void registerBroadcastReceiver(final Context applicationContext) {
		// registerReceiver
		if (mPowerKeyReceiver == null) {
			final IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(Intent.ACTION_SCREEN_ON);

			mPowerKeyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					final String action = intent.getAction();
					if (action.equals(Intent.ACTION_SCREEN_ON)) {
						Log.d("Photato", "ScreenOnOffReceived");
						Calendar c = Calendar.getInstance();
						int hour = c.get(Calendar.HOUR_OF_DAY);
						// HOUR_OF_DAY runs 0–23, so the window is 18:00 to 23:59; e.g. 17:59 gives
						// 17 and is skipped, 23:30 gives 23 and notifies.
						if ((hour >= 18) && (hour <= 23)) {
							// call notify for screen on notification
							Intent serviceIntent = new Intent(context, ScreenOnService.class);
							serviceIntent.putExtra(ScreenOnService.COMMAND, ScreenOnService.COMMAND_NOTIFY_TODAY_PHOTO);
							context.startService(serviceIntent);
						}
					}
				}
			};
			// Android delivers screen-on broadcasts only to receivers registered at runtime like
			// this one, not to manifest-declared ones.
			applicationContext.registerReceiver(mPowerKeyReceiver, theFilter);
		}
	}
}
