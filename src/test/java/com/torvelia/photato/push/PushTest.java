/*
 * Exercises the app's background receivers and ScreenOnService under Robolectric. Each test sends
 * a boot, screen-on or push-open broadcast and idles the looper. It then either runs the started
 * service by hand through runStartedService and reads the notification, or inspects the started
 * activity. clockAt moves the default time zone so the app reads the wanted hour, and restoreZone
 * puts the zone back after each test. Robolectric queues started services and activities, and the
 * test pops them in order.
 */
package com.torvelia.photato.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.host.Phone;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.AppTestCase;
import com.torvelia.photato.R;
import com.torvelia.photato.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/** The background jobs: the evening notification of today's photos and the push open. */
public class PushTest extends AppTestCase {

    /**
     * Milliseconds in a day; the trailing L makes the last multiplication long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The app reads the hour with Calendar.getInstance(): a time zone where it is now the given hour. */
    private static void clockAt(int hour) {
        // The offset is the wanted hour minus the current UTC hour. At 03 UTC, asking for 19 gives
        // 16, which the check below turns into -8: 03 UTC is 19:00 at UTC-8.
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Wrapping by a day keeps the offset within -12..+14 without changing the local hour; at
        // 23 UTC, asking for 10 gives -13, which wraps to +11.
        if (offset < -12) offset += 24;
        if (offset > 14) offset -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    /** A small photo in DCIM/Camera and the media store, last changed at the given time. */
    private static void photo(String name, long modified) throws Exception {
        // A new temp directory per photo keeps repeated file names apart.
        File file = new File(Files.createTempDirectory("photos").toFile(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time is set after the file is written, since writing would move it to now.
        file.setLastModified(modified);
        Phone.addPicture(file);
    }

    /** Runs the service the app started last, as the system would. */
    private void runStartedService() {
        // If the app started no service, started is null and the test fails here.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenOnService.class.getName(), started.getComponent().getClassName());
        // create, then onStartCommand with flags 0 and start id 1, as for a first start.
        Robolectric.buildService(ScreenOnService.class, started).create().startCommand(0, 1);
    }

    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The receiver runs on the main looper, so idling lets it act before the caller looks for
        // a started service.
        idle();
    }

    @Test
    public void anEveningScreenOnNotifiesTodaysPhotosOnceADay() throws Exception {
        long now = System.currentTimeMillis();
        // Three photos: three days old, one hour old and now. With the clock set to 19:00, the
        // last two fall on today, so the count below is 2.
        photo("old.jpg", now - 3 * DAY);
        photo("morning.jpg", now - 3600 * 1000L);
        photo("evening.jpg", now);
        clockAt(19);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot-time start is drained here, so the next runStartedService sees the start caused
        // by the screen-on.
        runStartedService();

        screenOn();
        runStartedService();

        ShadowNotificationManager shadow = shadowOf(notifications);
        Notification notification = shadow.getNotification(ScreenOnService.NOTIFICATION_ID);
        String count = String.format(app.getString(R.string.notification_tag_to_today_photo_count), 2);
        // Both the collapsed and the expanded RemoteViews are inflated, and each must show the
        // count and a background image.
        for (View view : new View[]{notification.contentView.apply(app, null), notification.bigContentView.apply(app, null)}) {
            assertEquals(count, ((TextView) view.findViewById(R.id.txtTodayPhotoCount)).getText().toString());
            assertTrue(((ImageView) view.findViewById(R.id.bg)).getDrawable() != null);
        }
        assertEquals(app.getString(R.string.notification_tag_to_today_photo) + " " + count,
                shadowOf(notification).getContentText().toString());

        notification.contentView.apply(app, null).findViewById(R.id.bg).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the first notification cleared, a second screen-on on the same day must post
        // nothing, which shows it is sent once a day.
        notifications.cancel(ScreenOnService.NOTIFICATION_ID);
        screenOn();
        runStartedService();
        assertEquals(0, shadow.size());
    }

    @Test
    public void noNotificationBeforeTheEveningOrWithTheSettingOff() throws Exception {
        photo("today.jpg", System.currentTimeMillis());
        ScreenOnOffReceiver.registerBroadcastReceiver(app);
        clockAt(10);
        screenOn();
        // At 10:00 the screen-on starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());

        // With this preference at 1, the 22:00 screen-on below still starts the service, but no
        // notification is posted.
        S3Util.setPreference(app, "pref_name_photato", "pref_settings_notify_tag_today", 1);
        clockAt(22);
        screenOn();
        runStartedService();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aPushWithAUriOpensIt() {
        // setPackage sends the open broadcast to this app only; com.parse.Data carries the push
        // JSON, here with a uri field.
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"New shared photos\",\"uri\":\"http://share.service.example/abcd2345\"}"));
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://share.service.example/abcd2345", started.getDataString());
    }

    @Test
    public void aPushWithoutAUriOpensTheAppWithItsData() {
        String data = "{\"alert\":\"Try the new filters\"}";
        app.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
        idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The raw JSON travels on unchanged as an extra of the SplashActivity start.
        assertEquals(data, started.getStringExtra("com.parse.Data"));
    }
}
