/*
 * Tests the drawer's server calls against the phone's local server, whose data directory holds the
 * files the app reads and writes. notices.json feeds the notice popup, and each feedback is
 * appended to opinions.txt as one JSON line. openDrawer readies the main screen and opens the
 * drawer, so tests write server files before calling it. The menu can load the notice while it
 * opens, and its loadingNotice flag shows when that load is over. The Evaluate entry depends on
 * the installer package recorded for the app.
 */
package com.torvelia.photato.view.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvelia.host.Phone;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.AppTestCase;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The drawer's server jobs: the newest notice and the feedback. */
public class MenuFragmentTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openDrawer and read by text, so text works only after openDrawer.
     */
    private MemoListActivity activity;

    /** The main screen after the first start's jobs, with the drawer opened by the header's menu button. */
    private MenuFragment openDrawer() throws Exception {
        // Both preferences at 1 record the first start's steps as already done before the main
        // screen is launched.
        S3Util.setPreference(context, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        S3Util.setPreference(context, Define.PREF_NAME, "pref_initial_manage_folder", 1);
        activity = launch(MemoListActivity.class, new Intent(context, MemoListActivity.class));
        // Waits for the photo scan to end so the drawer opens over a settled screen.
        waitFor(() -> PhotoManager.getInstance().isScanned());
        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        return (MenuFragment) activity.getTopFragment();
    }

    /**
     * Overwrites the server's notice file, so it must run before the app requests the notices.
     */
    private void writeNotices(String json) throws Exception {
        Files.write(new File(Phone.server().dataDir(), "notices.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theNewestNoticeInThePhonesLanguageShows() throws Exception {
        // The Korean notice is the newest overall and the 2015 one is older, so the 2016-04-01
        // English one is the newest in the phone's language.
        writeNotices("[{\"lang\":\"en\",\"title\":\"Old news\",\"text\":\"old\",\"cretime\":\"2015-01-05 09:00:00\"},"
                + "{\"lang\":\"en\",\"title\":\"Spring update\",\"text\":\"Tags now sync faster.\",\"cretime\":\"2016-04-01 10:00:00\"},"
                + "{\"lang\":\"ko\",\"title\":\"Korean news\",\"text\":\"ko\",\"cretime\":\"2016-05-01 10:00:00\"}]");
        openDrawer();

        activity.findViewById(R.id.drawerMenuNotice).performClick();
        waitFor(() -> text(R.id.noticeTitle).equals("Spring update"));

        // The date line shows only the date part of cretime.
        assertEquals("2016-04-01", text(R.id.noticeDate));
        assertEquals("Tags now sync faster.", text(R.id.noticeMessage));
        assertTrue(activity.findViewById(R.id.drawerPopupNotice).isShown());
    }

    @Test
    public void noNoticeInThePhonesLanguageToastsFail() throws Exception {
        writeNotices("[{\"lang\":\"ko\",\"title\":\"Korean news\",\"text\":\"ko\",\"cretime\":\"2016-05-01 10:00:00\"}]");
        MenuFragment menu = openDrawer();
        // Clicking after the load has ended makes the fail toast the answer to a finished lookup
        // rather than to one still running.
        waitFor(() -> !menu.loadingNotice);

        activity.findViewById(R.id.drawerMenuNotice).performClick();

        assertEquals(context.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        // The popup title stays empty when no notice matched.
        assertEquals("", text(R.id.noticeTitle));
    }

    @Test
    public void feedbackReachesTheServer() throws Exception {
        openDrawer();
        activity.findViewById(R.id.drawerMenuFeedback).performClick();
        ((EditText) activity.findViewById(R.id.txtFeedbackEmail)).setText("kim@example.com");
        ((EditText) activity.findViewById(R.id.txtFeedbackMessage)).setText("Please add albums.");
        // The pen hint hides as soon as the message has text.
        assertEquals(View.GONE, activity.findViewById(R.id.imgFeedbackMessageHintPen).getVisibility());

        activity.findViewById(R.id.btnFeedbackSend).performClick();
        // The toast appears only once the server's reply is handled, hence the wait.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.feedback_complete), ShadowToast.getTextOfLatestToast());
        // Exactly one line proves that one send stored one opinion, with its fields under the JSON
        // keys email and opinion.
        List<String> lines = Files.readAllLines(new File(Phone.server().dataDir(), "opinions.txt").toPath());
        assertEquals(1, lines.size());
        JSONObject opinion = new JSONObject(lines.get(0));
        assertEquals("kim@example.com", opinion.getString("email"));
        assertEquals("Please add albums.", opinion.getString("opinion"));
        waitFor(() -> activity.findViewById(R.id.drawerPopup).getVisibility() == View.GONE);
    }

    @Test
    public void feedbackTheServerRefusesToastsFail() throws Exception {
        openDrawer();
        activity.findViewById(R.id.drawerMenuFeedback).performClick();

        // Both fields are left empty here; the send ends in the fail toast, and no opinions file
        // is written.
        activity.findViewById(R.id.btnFeedbackSend).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(context.getString(R.string.fail), ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(Phone.server().dataDir(), "opinions.txt").exists());
    }

    @Test
    public void evaluateOpensTheStorePageOnlyWhenInstalledFromTheStore() throws Exception {
        openDrawer();
        // No installer is recorded by default, so the Evaluate entry is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.drawerMenuEvaluate).getVisibility());
        // Tapping the backdrop closes the drawer; reopening it below shows the entry once the
        // installer has changed.
        activity.findViewById(R.id.menuBg).performClick();
        waitFor(() -> !(activity.getTopFragment() instanceof MenuFragment));

        // Recording the Play Store's package as installer makes Evaluate visible.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        activity.findViewById(R.id.drawerMenuEvaluate).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.torvelia.photato", started.getDataString());
    }
}
