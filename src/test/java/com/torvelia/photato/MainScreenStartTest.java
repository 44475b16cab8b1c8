/*
 * Tests what the main screen does when it starts. An uncaught crash is handled by the default
 * handler, which kills the process. The next start offers to send the report, and sending writes a
 * log with device and app details into the phone server's crashlogs folder. A separate rate prompt
 * appears on launch-count milestones, but only for a store install that has not yet rated or
 * declined. Before each test, agreed presets the policy and initial-folder preferences.
 * startMainScreen closes the previous start before building a new one, so successive starts act
 * like separate app launches.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.torvelia.host.Phone;
import com.torvelia.libs.ui.S3Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** What the main screen does at its start: the crash report of the last run and the rate prompt. */
public class MainScreenStartTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the controller of the latest start, kept so the next start can tear it down first.
     */
    private ActivityController<MemoListActivity> running;

    @Before
    public void agreed() {
        S3Util.setPreference(context, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        S3Util.setPreference(context, Define.PREF_NAME, "pref_initial_manage_folder", 1);
    }

    /** A start of the main screen; the one before is closed first, as when the user left the app. */
    private MemoListActivity startMainScreen() {
        if (running != null) running.pause().stop().destroy();
        running = Robolectric.buildActivity(MemoListActivity.class, new Intent(context, MemoListActivity.class)).setup();
        // Running pending work lets dialogs posted during the start appear before the test checks
        // them.
        idle();
        return running.get();
    }

    private static AlertDialog latestDialog() {
        // This returns the last alert dialog shown, or null if none has been shown in this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aCrashIsKeptAndSentAtTheNextStart() throws Exception {
        // Calling the default handler directly acts like an uncaught crash with a cause chain. The
        // handler is expected to end by killing the process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("tag list broke", new IOException("disk gone")));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        startMainScreen();
        // The send-report question can come after the start has finished, so the test waits for it
        // to show.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(context.getString(R.string.send_crash_report), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Exactly one log file is expected. Its text must hold the model, the app version, the
        // exception and its cause.
        File[] logs = new File(Phone.server().dataDir(), "crashlogs").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("model: " + Build.MODEL));
        assertTrue(log.contains("appversion: 1"));
        assertTrue(log.contains("java.lang.IllegalStateException: tag list broke"));
        assertTrue(log.contains("Caused by: java.io.IOException: disk gone"));
        // After sending, the dialog's message changes to the completion text.
        assertEquals(context.getString(R.string.send_crash_report_complete), message(latestDialog()));
    }

    @Test
    public void theTenthStartPromptsToRate() {
        // The Play Store package is set as installer, which the prompt requires.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        // With 9 stored, this start counts as the tenth.
        S3Util.setPreference(context, Define.PREF_NAME, "pref_app_launch_count", 9);
        MemoListActivity activity = startMainScreen();

        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.noti_recommend_app_rate_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Accepting marks the app as rated and opens the store page for the app's package.
        assertEquals(1, S3Util.getPreference(context, Define.PREF_NAME, "pref_app_rated", 0));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torvelia.photato", store.getDataString());
    }

    @Test
    public void onlyAStoreInstallNotYetRatedIsPrompted() {
        // With no store installer set, even a milestone start shows no dialog.
        S3Util.setPreference(context, Define.PREF_NAME, "pref_app_launch_count", 9);
        startMainScreen();
        assertEquals(null, latestDialog());

        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        // With 19 stored, the twentieth start prompts, and the test declines.
        S3Util.setPreference(context, Define.PREF_NAME, "pref_app_launch_count", 19);
        startMainScreen();
        AlertDialog asked = latestDialog();
        asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(asked.isShowing());

        // The thirtieth start makes no new dialog, so the latest one is still the declined prompt:
        // declining stops later prompts.
        S3Util.setPreference(context, Define.PREF_NAME, "pref_app_launch_count", 29);
        startMainScreen();
        assertSame(asked, latestDialog());
    }
}
