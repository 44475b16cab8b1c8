/*
 * Sends user feedback, an email and a message, to the opinion endpoint through HttpPostTask and
 * toasts the outcome from the reply's boolean "result". After starting the post it waits up to
 * five seconds for it on the calling thread.
 */
package com.torvelia.photato;

import android.app.Activity;
import android.widget.Toast;

import com.torvelia.libs.network.HttpPostTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLog {

	public static void sendFeedback(final Activity activity, String userEmail, String userMessage) {
		HttpPostTask task = new HttpPostTask(new HttpPostTask.OnPostCompleted() {

			@Override
			public void onPostCompleted(String response) {
				// A null response or result false shows the fail toast; a JSON parse error is only
				// printed and shows no toast.
				if(response == null) Toast.makeText(activity, activity.getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
				else {
					try {
						JSONObject reply = new JSONObject(response);
						boolean result = reply.getBoolean("result");
						if(result) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.feedback_complete), Toast.LENGTH_SHORT).show();
						}
						else Toast.makeText(activity, activity.getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		task.addParam("email", userEmail);
		task.addParam("opinion", userMessage);
		task.execute("http://shared-photos.example/api/opinion/sendOpinion");

        try {
            // Blocks the caller for up to 5 seconds. A timeout, interruption or execution error is
            // only printed, and the post itself is not cancelled by the timeout.
            task.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }
	}
}
