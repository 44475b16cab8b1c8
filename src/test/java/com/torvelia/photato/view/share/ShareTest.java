package com.torvelia.photato.view.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelia.host.Phone;
import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.AppTestCase;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.S3MySQLHelper;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.db.tables.RecentSharedApp;
import com.torvelia.photato.db.tables.SharedLinks;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.network.APIManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareTest extends AppTestCase {

    /**
     * Set only by startMain. It is null until then, so menu(), openShare's clicks and
     * shadowOf(activity) all depend on startMain having run.
     */
    private MemoListActivity activity;

    @Test
    public void shareSendsTheChosenAppTheFiles() throws Exception {
        ComponentName target = shareTarget(Intent.ACTION_SEND_MULTIPLE, "image/*");
        ShareBeforeFragment share = openShare();
        GridView apps = (GridView) share.rootView.findViewById(R.id.lstApp);
        assertEquals(1, apps.getCount());
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        // Two streams, one per picture that openShare tags and selects.
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // The tags are joined with a space here, but with ", " in the upload title and with "\n"
        // on the server, as the later test shows for the same beach and sea.
        assertEquals("beach sea", sent.getStringExtra(Intent.EXTRA_TEXT));
        // The picked package becomes entry 0 of the recently shared apps.
        assertEquals(target.getPackageName(), RecentSharedApp.getEntries(db()).get(0).getPackageName());
    }

    @Test
    public void uploadGivesALinkThatListsBothPictures() throws Exception {
        // The target takes only a text/plain ACTION_SEND, so the grid starts empty. It holds one
        // app at the end, once there is link text to share.
        shareTarget(Intent.ACTION_SEND, "text/plain");
        ShareBeforeFragment share = openShare();
        GridView apps = (GridView) share.rootView.findViewById(R.id.lstApp);
        assertEquals(0, apps.getCount());
        share.rootView.findViewById(R.id.btnShareOnPhotato).performClick();
        idle();
        ShareToServerFragment upload = (ShareToServerFragment) activity.getTopFragment();
        assertEquals("beach, sea", upload.editTitle.getText().toString());
        assertEquals("2 pics", ((TextView) upload.rootView.findViewById(R.id.txtPicCnt)).getText().toString());
        upload.rootView.findViewById(R.id.btnOK).performClick();
        // The click returns before the upload is done, so the test polls the fragment's success
        // flag.
        waitFor(share::isShareSucceeded);

        SharedLinks link = SharedLinks.getEntries(db()).get(0);
        assertEquals("beach, sea", link.getTitle());
        TextView txtShareLink = (TextView) share.rootView.findViewById(R.id.txtShareLink);
        // For example "beach, sea\n<path> (available for 5 days)": title, newline, path, then the
        // availability note.
        assertEquals(link.getTitle() + "\n" + link.getPath() + " (available for 5 days)", txtShareLink.getText().toString());
        // A tap on the link text puts that whole text, note included, on the clipboard.
        txtShareLink.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(txtShareLink.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, apps.getCount());

        // Asks the server directly. The link's last path segment goes as parameter "f", and the
        // reply's "message" array has one object per uploaded picture.
        HttpPostTask ask = new HttpPostTask(null);
        ask.addParam("f", Uri.parse(link.getPath()).getLastPathSegment());
        JSONArray pictures = new JSONObject(ask.execute(APIManager.getSharedPictures()).get()).getJSONArray("message");
        assertEquals(2, pictures.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("beach\nsea", pictures.getJSONObject(i).getString("tags"));
            assertEquals("beach, sea", pictures.getJSONObject(i).getString("title"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the files themselves, so a file that is gone gives no bitmap
    public void anUploadWhoseLastPictureIsGoneFinishesWithTheOthers() throws Exception {
        ShareBeforeFragment share = openShare();
        share.rootView.findViewById(R.id.btnShareOnPhotato).performClick();
        idle();
        ShareToServerFragment upload = (ShareToServerFragment) activity.getTopFragment();
        // Deletes the second picture's file after the upload screen is open but before OK. That
        // upload therefore has one file that decodes to no bitmap.
        new File(upload.shareTargetPhotos.get(1).getPath()).delete();
        upload.rootView.findViewById(R.id.btnOK).performClick();
        // Passes only when the upload succeeds and the screen has also returned to the share
        // fragment.
        waitFor(() -> share.isShareSucceeded() && activity.getTopFragment() == share);
        // One link is stored, made from the remaining picture.
        assertEquals(1, SharedLinks.getEntries(db()).size());
    }

    @Test
    public void sharedLinksListsTheLastFiveDaysOpensALinkAndSharesItsText() throws Exception {
        ComponentName target = shareTarget(Intent.ACTION_SEND, "text/plain");
        startMain(1);
        // Written with raw SQL so created_time can be set 6 days back (6 × 24 × 3600 × 1000 =
        // 518,400,000 ms), past the 5-day limit. addEntry is given no time.
        db().getWritableDatabase().execSQL("insert into SharedLinks (title, path, created_time) values (?, ?, ?)",
                new Object[]{"Old", "http://share.service.example/old", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L});
        SharedLinks.addEntry(db(), "Beach", "http://share.service.example/abc");
        RecentSharedApp.addEntry(db(), target.getPackageName());
        // A package with no registered activity. The recent-apps row below shows only the real
        // target.
        RecentSharedApp.addEntry(db(), "com.example.removed");

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        activity.findViewById(R.id.drawerMenuOpenShared).performClick();
        idle();
        SharedLinksFragment links = (SharedLinksFragment) activity.getTopFragment();
        ListView lst = (ListView) links.rootView.findViewById(R.id.lst);
        assertEquals(1, lst.getCount());
        // The table holds one row after the list opens, so the old link is deleted, not just
        // hidden.
        assertEquals(1, DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "SharedLinks"));
        View row = lst.getChildAt(0);
        assertEquals("Beach", ((TextView) row.findViewById(R.id.txtShareTitle)).getText().toString());
        lst.performItemClick(row, 0, 0);
        // A row tap starts an activity whose data is the link's path.
        assertEquals(Uri.parse("http://share.service.example/abc"), shadowOf(activity).getNextStartedActivity().getData());

        row.findViewById(R.id.btnShare).performClick();
        idle();
        ShareTextFragment shareText = (ShareTextFragment) activity.getTopFragment();
        LinearLayout recent = (LinearLayout) shareText.rootView.findViewById(R.id.recentApps1);
        assertEquals(1, recent.getChildCount());
        recent.getChildAt(0).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        // The shared text is title, newline, path, without the availability note.
        assertEquals("Beach\nhttp://share.service.example/abc", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void videosAloneAreNotUploaded() throws Exception {
        Phone.addPicture(jpeg("clip.mp4", Color.GRAY));
        ShareBeforeFragment share = openShare(0);
        share.rootView.findViewById(R.id.btnShareOnPhotato).performClick();
        idle();
        assertEquals("Only pictures can be shared this way.", ShadowToast.getTextOfLatestToast());
        // The refused upload leaves the share fragment on top.
        assertEquals(share, activity.getTopFragment());
    }

    @Test
    public void anUploadWithoutTheServerSaysItFailed() throws Exception {
        ShareBeforeFragment share = openShare();
        share.rootView.findViewById(R.id.btnShareOnPhotato).performClick();
        idle();
        int closedPort;
        // Binds a free port and closes it at once, leaving a port that nothing listens on.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("http.proxyPort", Integer.toString(closedPort));
        activity.getTopFragment().getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> "Upload failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, SharedLinks.getEntries(db()).size());
        // A failed upload stores no link and leaves the success flag false.
        assertEquals(false, share.isShareSucceeded());
    }

    /** An app of the phone that takes the share intent. */
    private static ComponentName shareTarget(String action, String type) throws Exception {
        ComponentName target = new ComponentName("com.example.messages", "com.example.messages.Receive");
        IntentFilter filter = new IntentFilter(action);
        // Without CATEGORY_DEFAULT, the package manager's default-only activity queries for
        // implicit intents would skip this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        // The activity is registered before its filter is attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);
        return target;
    }

    /** The main screen over a scanned library of the given number of pictures (and any media added before). */
    private void startMain(int pictures) throws Exception {
        // Files are named pic0.jpg, pic1.jpg and so on. They are added to the media store before
        // launch so the app's scan can find them.
        for (int i = 0; i < pictures; i++) Phone.addPicture(jpeg("pic" + i + ".jpg", i == 0 ? Color.RED : Color.BLUE));
        // Marks the policy as agreed and the named first-run prompts as seen before launching.
        S3Util.setPreference(RuntimeEnvironment.getApplication(), Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        for (String seen : new String[]{"pref_initial_manage_folder", "pref_show_coach_plus_tag", "pref_show_coach_tap_next"})
            S3Util.setPreference(RuntimeEnvironment.getApplication(), Define.PREF_NAME, seen, 1);
        activity = launch(MemoListActivity.class, new Intent());
        // The wait for the scan lets getAllPhotos in openShare see every picture.
        waitFor(() -> PhotoManager.getInstance().isScanned());
    }

    /** Two pictures tagged beach and sea, the gallery from the drawer, select all, share. */
    private ShareBeforeFragment openShare() throws Exception {
        return openShare(2);
    }

    private ShareBeforeFragment openShare(int pictures) throws Exception {
        startMain(pictures);
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        PhotoManager.getInstance().getAllPhotos(photos);
        // Tags all scanned photos beach and sea in the app's database. The share text, the title
        // and the server tags are built from these tags.
        PhotoInfo.addTags(photos, new ArrayList<>(Arrays.asList("beach", "sea")), db());
        for (PhotoInfo p : photos) p.resetFlags();

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        activity.findViewById(R.id.drawerMenuOpenGallery).performClick();
        idle();
        // Order matters: select mode comes before select all, and share acts on that selection.
        menu(R.id.menuChangeModeToSelect);
        menu(R.id.menuSelectAll);
        menu(R.id.menuShare);
        return (ShareBeforeFragment) activity.getTopFragment();
    }

    private void menu(int id) {
        // Opens the overflow popup, then runs the item through that popup's menu as a tap on it
        // would.
        activity.findViewById(R.id.btnOverflowOfSelect).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static S3MySQLHelper db() {
        return SingletonDTO.getInstance().getMySQLHelper();
    }

    /**
     * An 80 × 60 JPEG of one colour at quality 90 in the cache dir. Its type in the media store
     * comes from the name alone, and an existing file with that name is overwritten.
     */
    private static File jpeg(String name, int color) throws Exception {
        Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bm.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
