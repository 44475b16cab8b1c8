/*
 * When any broadcast reaches it, starts ScreenOnService with the register command so that the
 * service installs the screen-on listener; the intent's action is not checked.
 */
package com.torvelia.photato.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceBootUpReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, ScreenOnService.class);
		serviceIntent.putExtra(ScreenOnService.COMMAND, ScreenOnService.COMMAND_REGISTER_SCREEN_ON_RECEIVER);
		context.startService(serviceIntent);
	}
}
