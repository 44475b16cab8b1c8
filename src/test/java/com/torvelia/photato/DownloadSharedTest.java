/*
 * Checks the flow of a shared-folder link: the link opens DownloadSharedActivity, which lists the
 * folder's pictures, and "save all" stores them in the library. sharedFolder first creates a
 * folder on the server and uploads one JPEG for each tags text, in the same way the app uploads.
 * It returns the folder name, which becomes the last segment of the link. open confirms that the
 * link resolves to the activity before launching it. Loading and saving are asynchronous, so every
 * check waits with waitFor.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.libs.network.HttpMultipartPostTask;
import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.network.APIManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class DownloadSharedTest extends AppTestCase {

    @Test
    public void saveAllPutsBothPicturesIntoTheLibraryWithTheSharedTag() throws Exception {
        // The first picture gets a two-line tags text and the second gets only "sea", so "sea" is
        // the one tag both saved photos must carry.
        String folder = sharedFolder("sea\nbeach", "sea");
        DownloadSharedActivity activity = open("http://share.service.example/" + folder);
        GridView grid = (GridView) activity.findViewById(R.id.lst);
        // The list fills in the background, so the test waits for both cells before reading the
        // title taken from the uploads.
        waitFor(() -> grid.getCount() == 2);
        assertEquals("Holiday", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        // The save click waits until the first cell has a drawable, so it comes after the pictures
        // start to load, not just after the list does.
        waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.img)).getDrawable() != null);

        activity.findViewById(R.id.btnSaveAll).performClick();
        // The activity finishing is the sign that saving has ended.
        waitFor(activity::isFinishing);

        assertEquals("2 photos were saved.", ShadowToast.getTextOfLatestToast());
        // Once saving is done, the activity opens the main screen.
        assertEquals(MemoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ArrayList<PhotoInfo> saved = PhotoInfo.getAllPhotosByFileDate(SingletonDTO.getInstance().getMySQLHelper(), activity);
        assertEquals(2, saved.size());
        // Every saved file is expected directly inside PhotatoDownload under external storage.
        File downloads = new File(Environment.getExternalStorageDirectory(), "PhotatoDownload");
        for (PhotoInfo p : saved) {
            assertEquals(downloads, new File(p.getPath()).getParentFile());
            assertTrue(new File(p.getPath()).isFile());
            ArrayList<String> tags = new ArrayList<>();
            p.getUserTags(tags);
            assertTrue(tags.contains("sea"));
            // Besides their own tags, saved photos get the shared tag, named through
            // TagInfo.toName.
            assertTrue(tags.contains(TagInfo.toName("Shared", "shared")));
        }
    }

    @Test
    public void aSecondLinkReplacesTheFirstFolderAndSaveAllTakesOnlyItsPictures() throws Exception {
        // The first folder holds two pictures and the second holds one, so the grid count shows
        // which folder is on screen.
        String first = sharedFolder("sea", "beach");
        String second = sharedFolder("snow");
        ActivityController<DownloadSharedActivity> controller = Robolectric.buildActivity(DownloadSharedActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.service.example/" + first))).setup();
        DownloadSharedActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.lst);
        waitFor(() -> grid.getCount() == 2);

        // The second link arrives as a new intent to the same running activity, and the grid drops
        // from 2 cells to 1.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.service.example/" + second)));
        waitFor(() -> grid.getCount() == 1);
        activity.findViewById(R.id.btnSaveAll).performClick();
        waitFor(activity::isFinishing);

        ArrayList<PhotoInfo> saved = PhotoInfo.getAllPhotosByFileDate(SingletonDTO.getInstance().getMySQLHelper(), activity);
        // Only the second folder's picture is saved, not the three from both folders.
        assertEquals(1, saved.size());
        ArrayList<String> tags = new ArrayList<>();
        saved.get(0).getUserTags(tags);
        assertTrue(tags.contains("snow"));
    }

    @Test
    public void anUnknownFolderSaysFailed() throws Exception {
        DownloadSharedActivity activity = open("http://share.service.example/nosuchfolder");
        // A folder the server does not know ends in a "failed" toast and an empty grid.
        waitFor(() -> "failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((GridView) activity.findViewById(R.id.lst)).getCount());
    }

    /** The VIEW intent of a link, as the phone resolves it. */
    private static DownloadSharedActivity open(String link) {
        // The browsable category matches what a browser sends, so the manifest's filter is tested
        // the way a tapped link reaches it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DownloadSharedActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return launch(DownloadSharedActivity.class, view);
    }

    /** A folder on the server with one picture per tags text, uploaded as the app uploads. */
    private static String sharedFolder(String... tags) throws Exception {
        // The "message" object of the make-folder response supplies both the folder index and the
        // folder name that each upload needs.
        JSONObject made = new JSONObject(new HttpPostTask(null).execute(APIManager.getMakeFolder()).get()).getJSONObject("message");
        for (int i = 0; i < tags.length; i++) {
            // The first picture is green and the rest are yellow, so the uploaded JPEG bytes
            // differ between pictures.
            Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
            bm.eraseColor(i == 0 ? Color.GREEN : Color.YELLOW);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            HttpMultipartPostTask upload = new HttpMultipartPostTask(null);
            upload.addParam("fidx", made.getString("idx"));
            upload.addParam("folder", made.getString("name"));
            upload.addParam("title", "Holiday");
            // Each picture has its own file name, pic0.jpg, pic1.jpg and so on.
            upload.addParam("myfile[]", jpeg.toByteArray(), "pic" + i + ".jpg");
            upload.addParam("tags[]", tags[i]);
            // Every upload must get back exactly {"result":true}, or the fixture fails before the
            // activity is opened.
            assertEquals("{\"result\":true}", upload.execute(APIManager.getUploadPicture()).get());
        }
        return made.getString("name");
    }
}
