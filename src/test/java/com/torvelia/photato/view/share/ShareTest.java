package com.torvelia.photato.view.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import com.torvelia.host.Phone;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.AppTestCase;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.db.tables.RecentSharedApp;
import com.torvelia.photato.db.tables.SharedLinks;
import com.torvelia.photato.network.APIManager;
import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.photato.dto.SingletonDTO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareTest extends AppTestCase {

    private MemoListActivity activity;

    @Test
    public void shareSendsTheChosenAppTheFiles() throws Exception {
        ComponentName target = new ComponentName("com.example.gallery", "com.example.gallery.Receive");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(target, filter);

        ShareBeforeFragment share = openShare();
        GridView apps = (GridView) share.rootView.findViewById(R.id.lstApp);
        idle();
        assertEquals(1, apps.getCount());
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        idle();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("beach sea", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.gallery",
                RecentSharedApp.getEntries(SingletonDTO.getInstance().getMySQLHelper()).get(0).getPackageName());
    }

    @Test
    public void uploadGivesALinkThatListsBothPictures() throws Exception {
        ShareBeforeFragment share = openShare();
        share.rootView.findViewById(R.id.btnShareOnPhotato).performClick();
        idle();
        ShareToServerFragment upload = (ShareToServerFragment) activity.getTopFragment();
        assertEquals("beach, sea", upload.editTitle.getText().toString());
        assertEquals("2 pics", ((TextView) upload.rootView.findViewById(R.id.txtPicCnt)).getText().toString());
        upload.rootView.findViewById(R.id.btnOK).performClick();
        waitFor(share::isShareSucceeded);

        SharedLinks link = SharedLinks.getEntries(SingletonDTO.getInstance().getMySQLHelper()).get(0);
        assertEquals("beach, sea", link.getTitle());
        assertEquals(link.getTitle() + "\n" + link.getPath() + " (available for 5 days)",
                ((TextView) share.rootView.findViewById(R.id.txtShareLink)).getText().toString());
        String folder = Uri.parse(link.getPath()).getLastPathSegment();
        HttpPostTask ask = new HttpPostTask(null);
        ask.addParam("f", folder);
        JSONArray pictures = new JSONObject(ask.execute(APIManager.getSharedPictures()).get()).getJSONArray("message");
        assertEquals(2, pictures.length());
        for (int i = 0; i < 2; i++) {
            assertEquals("beach\nsea", pictures.getJSONObject(i).getString("tags"));
            assertEquals("beach, sea", pictures.getJSONObject(i).getString("title"));
        }
    }

    /** Two tagged pictures in the library, the main screen, gallery from the drawer, select all, share. */
    private ShareBeforeFragment openShare() throws Exception {
        for (int i = 0; i < 2; i++) Phone.addPicture(jpeg("pic" + i + ".jpg", i == 0 ? Color.RED : Color.BLUE));
        S3Util.setPreference(RuntimeEnvironment.getApplication(), Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        for (String seen : new String[]{"pref_initial_manage_folder", "pref_show_coach_plus_tag", "pref_show_coach_tap_next"})
            S3Util.setPreference(RuntimeEnvironment.getApplication(), Define.PREF_NAME, seen, 1);
        activity = launch(MemoListActivity.class, new Intent());
        waitFor(() -> PhotoManager.getInstance().isScanned() && PhotoManager.getInstance().getPhotoAndVideoCount() == 2);
        ArrayList<PhotoInfo> photos = new ArrayList<>();
        PhotoManager.getInstance().getAllPhotos(photos);
        PhotoInfo.addTags(photos, new ArrayList<>(Arrays.asList("beach", "sea")), SingletonDTO.getInstance().getMySQLHelper());
        for (PhotoInfo p : photos) p.resetFlags();

        activity.findViewById(R.id.btnMenu).performClick();
        idle();
        activity.findViewById(R.id.drawerMenuOpenGallery).performClick();
        idle();
        menu(R.id.menuChangeModeToSelect);
        menu(R.id.menuSelectAll);
        menu(R.id.menuShare);
        return (ShareBeforeFragment) activity.getTopFragment();
    }

    private void menu(int id) {
        activity.findViewById(R.id.btnOverflowOfSelect).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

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
