/*
 * Drives the first screen under Robolectric. launchFromHome resolves the app's launcher entry and
 * starts SplashActivity with that intent. The tests then either follow each link in the terms
 * notice into TextViewerActivity, tap Agree, or preset agreement and let the delayed start run.
 * The agreement preference is the state the app and the tests share: one test checks that Agree
 * writes 1, and another writes 1 before launch to take the agreed path.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.torvelia.libs.ui.S3Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The start job: the terms notice, its two links, Agree, and the launch after agreeing. */
public class SplashActivityTest extends AppTestCase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** SplashActivity as the home screen starts it: the app's launcher intent. */
    private SplashActivity launchFromHome() {
        // setPackage limits resolution to this app, so only its own MAIN/LAUNCHER activity can
        // match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // If no activity matched, launcher is null and the next line throws.
        ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        return launch(SplashActivity.class, intent);
    }

    /**
     * Reads a whole asset as UTF-8; the asset's file name is itself a string resource, and
     * try-with-resources closes the stream.
     */
    private String asset(int nameRes) throws Exception {
        try (InputStream in = context.getAssets().open(context.getString(nameRes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eachLinkOfTheNoticeOpensItsText() throws Exception {
        SplashActivity splash = launchFromHome();
        TextView terms = splash.findViewById(R.id.txtTerms);
        Spanned text = (Spanned) terms.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);

        int[][] expected = {{R.string.terms_of_use, R.string.asset_terms}, {R.string.privacy_policy, R.string.asset_privacy}};
        for (int[] link : expected) {
            String title = context.getString(link[0]);
            // Each span is found where its title appears in the notice, so the title must occur
            // verbatim in that text.
            int start = text.toString().indexOf(title);
            ClickableSpan span = text.getSpans(start, start + title.length(), ClickableSpan.class)[0];
            span.onClick(terms);

            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent started = shadowOf(splash).getNextStartedActivity();
            assertEquals(TextViewerActivity.class.getName(), started.getComponent().getClassName());
            TextViewerActivity viewer = launch(TextViewerActivity.class, started);
            assertEquals(title, ((TextView) viewer.findViewById(R.id.txtTitle)).getText().toString());
            String content = ((TextView) viewer.findViewById(R.id.txtContent)).getText().toString();
            // The length floor keeps an empty asset shown as empty text from passing the equality
            // below.
            assertTrue(content.length() > 100);
            assertEquals(asset(link[1]), content);

            viewer.findViewById(R.id.btnClose).performClick();
            assertTrue(viewer.isFinishing());
        }
    }

    @Test
    public void agreeStoresTheChoiceAndStartsTheList() {
        SplashActivity splash = launchFromHome();
        View agree = splash.findViewById(R.id.btnAgree);
        assertTrue(agree.isShown());

        agree.performClick();

        // The default 0 comes back when nothing was stored, so reading 1 proves the tap wrote the
        // choice.
        assertEquals(1, S3Util.getPreference(context, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 0));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MemoListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aLaunchAfterAgreeingGoesOnByItself() {
        S3Util.setPreference(context, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        SplashActivity splash = launchFromHome();
        assertEquals(View.GONE, splash.findViewById(R.id.txtTerms).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.btnAgree).getVisibility());
        // peek leaves the queue as it is; nothing has started yet because the list opens later.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Advances the main looper's clock by 500 ms and runs the posts due by then, so the app
        // must schedule the start within that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(MemoListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
