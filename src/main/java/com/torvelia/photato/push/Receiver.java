/*
 * Handles a tapped Parse push notification by reading the JSON payload under the "com.parse.Data"
 * extra. A non-empty "uri" opens that URI with a view intent. Otherwise, including when the key is
 * missing or the JSON fails to parse, it launches SplashActivity with the original extras.
 */
package com.torvelia.photato.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;
import com.torvelia.photato.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Receiver extends ParsePushBroadcastReceiver {
	@Override
	public void onPushOpen(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String json = extras.getString("com.parse.Data");
		Log.d("PUSH", json);
	
		try {
			// getString throws JSONException when "uri" is absent, and that falls through to the
			// splash launch.
			String uri = (new JSONObject(json)).getString("uri");
			if ((uri != null) && (uri.length() > 0)) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				// NEW_TASK is needed to start an activity from a receiver's non-activity context.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(uri));
				context.startActivity(i);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Intent i = new Intent(context, SplashActivity.class);
		i.putExtras(intent.getExtras());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
