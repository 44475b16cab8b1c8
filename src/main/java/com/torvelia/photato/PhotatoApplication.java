/*
 * Sets up the process once: it starts Parse, the photo manager, the database connection and crash
 * reporting. It also hands out a single analytics tracker, created on first use. sendTrackerData
 * names the screen on that tracker and then sends a screen view.
 */
package com.torvelia.photato;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;
import com.torvelia.libs.crashreport.CrashReport;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.dto.SingletonDTO;

public class PhotatoApplication extends Application {
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every entry point (launcher, shared link, notification, push) needs these before its first screen.
        Parse.initialize(this);
        PhotoManager.createInstance(this);
        SingletonDTO.connectDB(this);
        CrashReport.setSendCrashReportToServer(this);
    }

    /**
     * Synchronized, so two first calls from different threads cannot each create a tracker.
     */
    private synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
        }
        return mTracker;
    }

    public void sendTrackerData(String screenName) {
        Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
