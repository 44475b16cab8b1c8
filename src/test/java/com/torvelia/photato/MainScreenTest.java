/*
 * Drives MemoListActivity and PhotoManager against a test media store. The picture and video
 * helpers write files into folders and register them with MediaStoreProvider. The tests then wait
 * for the asynchronous sync and read the tag home through rows, related and row, which bind or
 * find the list's views. Some tests skip the activity and call PhotoManager.initialize and
 * scanPhotoList directly. Tests that set PREF_INITIAL_MANAGE_FOLDER to 1 reach the tag home right
 * away, while the folder-to-tag test leaves it unset and gets the folder chooser. Tags are added
 * through PhotoInfo.addTags on rows found by path with photos.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelia.host.MediaStoreProvider;
import com.torvelia.host.Phone;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailHelper;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.S3MySQLHelper;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.recommend.RecommendManager;
import com.torvelia.photato.view.FolderToTagFragment;
import com.torvelia.photato.view.cover.CoverSettingsFragment;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The main screen: library sync, the tag home, cover settings and folder to tag. */
public class MainScreenTest extends AppTestCase {

    /**
     * This is one day in milliseconds, kept as a long. For example, 400 * DAY = 34,560,000,000
     * would overflow an int.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void syncStoresTheLibraryAndBuildsTheTagHome() throws Exception {
        // Marks the first-run folder step as done, so the activity opens on the tag home.
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
        File a = picture(Phone.cameraFolder(), "a.jpg", 2);
        File b = picture(Phone.cameraFolder(), "b.jpg", 10);
        File gone = picture(Phone.cameraFolder(), "gone.jpg", 20);
        video("clip.mp4", 5);
        // This photo is stored like the others even though it is 400 days old, which brings the
        // stored count to four below.
        picture(Phone.cameraFolder(), "old.jpg", 400);
        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).setup();
        // Before any tags, only the recent and video rows are expected.
        waitFor(() -> rows(c.get()).size() == 2);
        assertEquals(Arrays.asList("Recent photos", "Video"), rows(c.get()));

        // the user tags two photos, and one photo is deleted from the phone while the app is away
        PhotoInfo.addTags(photos(a, b), new ArrayList<>(Arrays.asList("trip")), SingletonDTO.getInstance().getMySQLHelper());
        // The photo is deleted while the activity is paused. Registering the now-missing path
        // again brings the media store up to date before the resume syncs.
        c.pause();
        assertTrue(gone.delete());
        MediaStoreProvider.addFile(ctx, gone.getPath());
        c.resume();
        // The four photos are a, b, clip and old, and the third row comes from the new "trip" tag.
        waitFor(() -> PhotoManager.getInstance().getPhotoAndVideoCount() == 4 && rows(c.get()).size() == 3);

        assertEquals(Arrays.asList("Recent photos", "trip", "Video"), rows(c.get()));
        ArrayList<PhotoInfo> stored = PhotoInfo.getAllPhotosByFileDate(SingletonDTO.getInstance().getMySQLHelper(), ctx);
        assertEquals(4, stored.size());
        for (PhotoInfo p : stored) {
            assertTrue(p._isExifFilled());
            String name = p.getFileName();
            // The file name is the failure message. Only clip.mp4 has media type 3 (video), and
            // every other photo has type 1.
            assertEquals(name, name.equals("clip.mp4") ? 3 : 1, p.getMediaType());
            assertEquals(name, name.equals("a.jpg") || name.equals("b.jpg") ? "trip" : "", tags(p));
            // The file's modified time is set one day before its EXIF date, so matching day(2)
            // shows that the photo date comes from EXIF.
            if (name.equals("a.jpg")) assertEquals(day(2), day(p.getPhotoDate().getTimeInMillis()));
        }
        assertFalse(stored.toString(), stored.stream().anyMatch(p -> p.getFileName().equals("gone.jpg")));
    }

    @Test
    public void coverSettingsHideARowForGood() throws Exception {
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
        picture(Phone.cameraFolder(), "a.jpg", 2);
        File clip = video("clip.mp4", 5);
        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).setup();
        waitFor(() -> rows(c.get()).size() == 2);

        // The overflow button on the Video row opens CoverSettingsFragment on top.
        row(c.get(), "Video").findViewById(R.id.btnOverflow).performClick();
        idle();
        View settings = ((CoverSettingsFragment) c.get().getTopFragment()).getView();
        TextView type = settings.findViewById(R.id.txtCoverPhotoType);
        // Each click moves the cover type along: Random, then Most recent, then Current.
        assertEquals("Random photo", type.getText().toString());
        settings.findViewById(R.id.btnCoverPhotoType).performClick();
        assertEquals("Most recent photo", type.getText().toString());
        settings.findViewById(R.id.btnCoverPhotoType).performClick();
        assertEquals("Current photo", type.getText().toString());
        // With "Current photo", the Video tag's cover is stored as the clip's path, the only
        // video.
        assertEquals(clip.getPath(), SettingsFragment.getTagCover(ctx, "Video"));

        settings.findViewById(R.id.btnHideTagCover).performClick();
        assertEquals(ctx.getString(R.string.tag_view2_removed_tag_noti), ShadowToast.getTextOfLatestToast());
        // Hiding removes the row and leaves only the recent row.
        waitFor(() -> rows(c.get()).equals(Arrays.asList("Recent photos")));

        // and when the app is opened again
        c.pause().stop().destroy();
        // A fresh start after destroy still leaves the hidden row out, so hiding is saved, not
        // held in memory.
        ActivityController<MemoListActivity> again = Robolectric.buildActivity(MemoListActivity.class).setup();
        waitFor(() -> rows(again.get()).size() > 0);
        assertEquals(Arrays.asList("Recent photos"), rows(again.get()));
    }

    @Test
    public void folderToTagTurnsChosenFoldersIntoRows() throws Exception {
        // The initial-folder preference is not set, so the start opens the folder-to-tag chooser
        // instead of the tag home.
        picture(Phone.cameraFolder(), "a.jpg", 2);
        // The Screenshots folder sits under Pictures, two levels above the camera folder.
        File shots = new File(Phone.cameraFolder().getParentFile().getParentFile(), "Pictures/Screenshots");
        picture(shots, "s.jpg", 3);
        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).setup();
        // The chooser fills in the background, so the test waits for both folder rows.
        waitFor(() -> c.get().getTopFragment() instanceof FolderToTagFragment
                && ((ListView) c.get().getTopFragment().getView().findViewById(R.id.lst)).getChildCount() == 2);
        ListView folders = c.get().getTopFragment().getView().findViewById(R.id.lst);
        View camera = null;
        for (int i = 0; i < folders.getChildCount(); i++) {
            View r = folders.getChildAt(i);
            String name = ((TextView) r.findViewById(R.id.txtName)).getText().toString();
            // Each folder holds exactly one picture and no video.
            assertEquals("1 Photos, 0 Videos", ((TextView) r.findViewById(R.id.txtSub)).getText().toString());
            if (name.equals("Camera")) camera = r;
        }
        // The test clicks the Camera row and then Next, after which both folders become rows.
        camera.performClick();
        c.get().getTopFragment().getView().findViewById(R.id.btnNext).performClick();
        waitFor(() -> rows(c.get()).size() == 3);

        assertEquals(Arrays.asList("Recent photos", "Camera", "Screenshots"), rows(c.get()));
        ArrayList<String> managed = new ArrayList<>();
        PhotoManager.getInstance().getManagedFolders(managed);
        // The managed folders are sorted first, because their order is not part of the check.
        assertEquals(Arrays.asList(Phone.cameraFolder().getPath(), shots.getPath()), sorted(managed));
    }

    @Test
    public void overFiftyThumbnailsToMakeShowTheOptimizingBarUntilDone() throws Exception {
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
        // 51 pictures are one more than fifty.
        for (int i = 0; i < 51; i++) picture(Phone.cameraFolder(), "p" + i + ".jpg", 1);
        // Only create runs here, so the text listener is attached before start and resume and
        // catches every notice.
        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).create();
        ArrayList<String> notices = new ArrayList<>();
        ((TextView) c.get().findViewById(R.id.txtOptimizing)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every text the optimizing view gets is recorded in order, including the final empty
            // one.
            public void afterTextChanged(Editable e) { notices.add(e.toString()); }
        });
        c.start().postCreate(null).resume().visible();
        // Done means all 51 thumbnails are cached, more than one notice was seen, the last notice
        // is empty, and the notice holder is gone.
        waitFor(() -> allThumbnailsCached() && notices.size() > 1 && notices.get(notices.size() - 1).isEmpty()
                && c.get().findViewById(R.id.noticeHolder).getVisibility() == View.GONE);

        // At least one notice must show a progress percentage with one decimal, for example
        // "Optimizing photos… 37.3%".
        assertTrue(notices.toString(), notices.stream().anyMatch(n -> n.matches("Optimizing photos… \\d+\\.\\d%")));
    }

    private static boolean allThumbnailsCached() {
        ArrayList<PhotoInfo> all = new ArrayList<>();
        PhotoManager.getInstance().getAllPhotos(all);
        // This is true only when all 51 photos are stored and none of them still needs a thumbnail
        // cache.
        return all.size() == 51 && all.stream().noneMatch(p -> ThumbnailHelper.cacheNeeded(p.getId()));
    }

    @Test
    public void scanKeepsAddsRemovesAndCarriesTagsOverByFileName() throws Exception {
        File cam = Phone.cameraFolder();
        // a, b, c, h and d are registered in that order, so they receive media ids 1 to 5.
        File a = picture(cam, "a.jpg", 1), b = picture(cam, "b.jpg", 2), c = picture(cam, "c.jpg", 3);
        File h = picture(new File(cam.getParentFile(), ".hidden"), "h.jpg", 4);
        picture(cam, "d.jpg", 5);
        // The first scan is run directly on PhotoManager and must report a change.
        PhotoManager.getInstance().initialize();
        assertTrue(scan());
        PhotoInfo.addTags(photos(b), new ArrayList<>(Arrays.asList("trip")), SingletonDTO.getInstance().getMySQLHelper());

        // a (the oldest) and c are deleted, b moves to another folder (a new media id), and h's row goes as hiding removes it
        for (File gone : new File[]{a, c}) {
            // Each deleted path is registered again so the media store drops it.
            assertTrue(gone.delete());
            MediaStoreProvider.addFile(ctx, gone.getPath());
        }
        File moved = new File(cam.getParentFile(), "Trips/b.jpg");
        moved.getParentFile().mkdirs();
        // After the move, both the old and the new path are registered, so the store drops the old
        // row and gives the new one id 6.
        assertTrue(b.renameTo(moved));
        MediaStoreProvider.addFile(ctx, b.getPath());
        MediaStoreProvider.addFile(ctx, moved.getPath());
        // h's media-store row is deleted directly, while its file is left in place.
        ctx.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{h.getPath()});
        assertTrue(scan());

        ArrayList<String> stored = new ArrayList<>();
        for (PhotoInfo p : PhotoInfo.getAllPhotosByFileDate(SingletonDTO.getInstance().getMySQLHelper(), ctx)) {
            stored.add(p.getId() + " " + p.getPath().substring(cam.getParent().length() + 1) + " " + tags(p));
        }
        // The "trip" tag moves from id 2 to id 6 because the file name b.jpg matches. The rows for
        // a and c are gone, and d and h are still stored.
        assertEquals(Arrays.asList("6 Trips/b.jpg trip", "5 Camera/d.jpg ", "4 .hidden/h.jpg "), stored);
        // A scan with nothing changed reports false.
        assertFalse(scan());
    }

    @Test
    public void tagsOnTheSamePhotosShareOneRow() throws Exception {
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
        File a = picture(Phone.cameraFolder(), "a.jpg", 1), b = picture(Phone.cameraFolder(), "b.jpg", 2);
        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).setup();
        // Before tagging, only the recent row is there.
        waitFor(() -> rows(c.get()).size() == 1);
        S3MySQLHelper db = SingletonDTO.getInstance().getMySQLHelper();
        PhotoInfo.addTags(photos(a, b), new ArrayList<>(Arrays.asList("sea", "sun")), db);
        PhotoInfo.addTags(photos(a), new ArrayList<>(Arrays.asList("kid")), db);
        PhotoInfo.addTags(photos(b), new ArrayList<>(Arrays.asList("dog")), db);
        c.get().notifyPhotoListUpdated();

        List<String> rows = rows(c.get());
        assertEquals("Recent photos", rows.get(0));
        // Tags that sit on exactly the same photos share one row, so sea and sun on both a and b
        // give "sun, sea". Kid (only on a) and dog (only on b) each get their own row. The tag
        // rows are sorted, because their order is not part of the check.
        assertEquals(Arrays.asList("dog", "kid", "sun, sea"), sorted(rows.subList(1, rows.size())));
    }

    @Test
    public void aPhotoWithoutADateCountsAsTheNewestInSearchAndOnTheTagHome() throws Exception {
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
        File a = picture(Phone.cameraFolder(), "a.jpg", 1), b = picture(Phone.cameraFolder(), "b.jpg", 2);
        // b has no EXIF date and a file time of 0, which the table keeps as no date
        ExifInterface exif = new ExifInterface(b.getPath());
        // Setting the date attribute to null clears the EXIF date, and a modified time of 0 leaves
        // b with no date at all.
        exif.setAttribute(ExifInterface.TAG_DATETIME, null);
        exif.saveAttributes();
        b.setLastModified(0);
        // b is registered again so the media store sees the changed file.
        MediaStoreProvider.addFile(ctx, b.getPath());
        PhotoManager.getInstance().initialize();
        assertTrue(scan());
        S3MySQLHelper db = SingletonDTO.getInstance().getMySQLHelper();
        PhotoInfo.addTags(photos(a, b), new ArrayList<>(Arrays.asList("trip")), db);
        PhotoInfo.addTags(photos(a), new ArrayList<>(Arrays.asList("sea")), db);
        PhotoInfo.addTags(photos(b), new ArrayList<>(Arrays.asList("dog")), db);

        ArrayList<PhotoInfo> found = new ArrayList<>();
        ArrayList<PhotoManager.RelatedTagInfo> related = new ArrayList<>();
        // Searching for "trip" finds both photos. Dog comes before sea among the related tags
        // because b, which has no date, counts as newest.
        PhotoManager.getInstance().narrowSearch(new ArrayList<>(Arrays.asList("trip")), found, related);
        assertEquals(2, found.size());
        ArrayList<String> names = new ArrayList<>();
        for (PhotoManager.RelatedTagInfo r : related) names.add(r.tag.getPureName());
        assertEquals(Arrays.asList("dog", "sea"), names);

        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).setup();
        // The four rows are the recent row and one each for dog, sea and trip. Dog, on the undated
        // photo, comes right after the recent row.
        waitFor(() -> rows(c.get()).size() == 4);
        assertEquals(Arrays.asList("Recent photos", "dog"), rows(c.get()).subList(0, 2));
    }

    @Test
    public void everyKindOfRecommendationCanBeDrawn() throws Exception {
        File a = picture(Phone.cameraFolder(), "a.jpg", 1);
        PhotoManager.getInstance().initialize();
        assertTrue(scan());
        // The selfie tag's name is built with TagInfo.toName from the app's self-camera string.
        String selfie = TagInfo.toName(ctx.getString(R.string.self_camera), "selfie");
        PhotoInfo.addTags(photos(a), new ArrayList<>(Arrays.asList(selfie)), SingletonDTO.getInstance().getMySQLHelper());

        // of the kinds a run draws at random, only the selfie one finds something in one selfie
        waitFor(() -> {
            // Each poll starts a new recommendation run. Polling repeats until a run lands on a
            // kind that finds something.
            RecommendManager.startRecommend(() -> { });
            return RecommendManager.getCurRecommendInfo() != null;
        });
        assertEquals(R.string.recommend_selfie, RecommendManager.getCurRecommendInfo().resName);
    }

    @Test
    public void aRowNamesFourRelatedTagsEachTimeItIsShown() throws Exception {
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
        File a = picture(Phone.cameraFolder(), "a.jpg", 1), b = picture(Phone.cameraFolder(), "b.jpg", 2);
        ActivityController<MemoListActivity> c = Robolectric.buildActivity(MemoListActivity.class).setup();
        waitFor(() -> rows(c.get()).size() == 1);
        S3MySQLHelper db = SingletonDTO.getInstance().getMySQLHelper();
        PhotoInfo.addTags(photos(a, b), new ArrayList<>(Arrays.asList("trip")), db);
        // Photo a gets six extra tags, more than the trip row names.
        PhotoInfo.addTags(photos(a), new ArrayList<>(Arrays.asList("k1", "k2", "k3", "k4", "k5", "k6")), db);
        c.get().notifyPhotoListUpdated();

        for (int i = 0; i < 3; i++) assertEquals("k1, k2, k3, k4, ...", related(c.get(), "trip")); // each bind of the row
    }

    private boolean scan() {
        // The inner call's result is passed to the outer one, as in the library test, and no
        // callback is given.
        return PhotoManager.getInstance().scanPhotoList(PhotoUtil.getContentResolverPhotos(PhotoUtil.getContentResolverPhotos(ctx)), null);
    }

    /** The titles of the tag home's rows, as its list shows them. */
    private static List<String> rows(MemoListActivity a) {
        ArrayList<String> titles = new ArrayList<>();
        View root = a.tagViewFragment2.getView();
        // Before the fragment has a view, the result is an empty list, so waitFor keeps polling
        // and does not fail.
        if (root == null) return titles;
        ListView lst = root.findViewById(R.id.lst);
        // Position 0 is skipped, so the titles start at the first tag row.
        for (int i = 1; i < lst.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter bind a fresh row each time.
            View row = lst.getAdapter().getView(i, null, lst);
            titles.add(((TextView) row.findViewById(R.id.txtTag)).getText().toString());
        }
        return titles;
    }

    /** The related tags that the tag home's row with that title names, the row bound afresh. */
    private static String related(MemoListActivity a, String title) {
        ListView lst = a.tagViewFragment2.getView().findViewById(R.id.lst);
        // As in rows, position 0 is skipped and each row is bound afresh to read its related-tags
        // text.
        for (int i = 1; i < lst.getAdapter().getCount(); i++) {
            View row = lst.getAdapter().getView(i, null, lst);
            if (((TextView) row.findViewById(R.id.txtTag)).getText().toString().equals(title))
                return ((TextView) row.findViewById(R.id.txtInfo)).getText().toString();
        }
        throw new AssertionError("no row " + title);
    }

    /** The row of the tag home with that title, as the list lays it out. */
    private static View row(MemoListActivity a, String title) {
        ListView lst = a.tagViewFragment2.getView().findViewById(R.id.lst);
        // This searches the laid-out children, so the returned view is the one on screen that
        // takes clicks. Children without a txtTag view are skipped.
        for (int i = 0; i < lst.getChildCount(); i++) {
            TextView t = lst.getChildAt(i).findViewById(R.id.txtTag);
            if (t != null && t.getText().toString().equals(title)) return lst.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private ArrayList<PhotoInfo> photos(File... files) {
        ArrayList<PhotoInfo> all = new ArrayList<>(), result = new ArrayList<>();
        PhotoManager.getInstance().getAllPhotos(all);
        // The result follows the order of the files given. A file with no stored photo adds
        // nothing.
        for (File f : files) {
            for (PhotoInfo p : all) {
                if (p.getPath().equals(f.getPath())) result.add(p);
            }
        }
        return result;
    }

    private static String tags(PhotoInfo p) {
        ArrayList<String> t = new ArrayList<>();
        p.getUserTags(t);
        // The user tags are joined with commas, giving "" for a photo with none.
        return String.join(",", t);
    }

    private static List<String> sorted(List<String> l) {
        ArrayList<String> s = new ArrayList<>(l);
        java.util.Collections.sort(s);
        return s;
    }

    private static String day(long time) {
        // Dates are compared as yyyyMMdd strings in the US locale, so times within the same day
        // match.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(time));
    }

    private static String day(int daysAgo) {
        // For example, 2 days ago is the current time minus 172,800,000 ms.
        return day(System.currentTimeMillis() - daysAgo * DAY);
    }

    /** A small JPEG taken that many days ago (EXIF date; the file is older still), in the media store. */
    private File picture(File folder, String name, int daysAgo) throws Exception {
        // The folder is created if missing, which lets tests place pictures in new folders such as
        // .hidden and Screenshots.
        folder.mkdirs();
        File f = new File(folder, name);
        Bitmap bm = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        // The red channel is 40 times daysAgo mod 256. For example, 2 gives 80, 10 gives 144 and
        // 400 gives 128, so pictures from different days differ.
        bm.eraseColor(Color.rgb(40 * daysAgo % 256, 90, 160));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        long taken = System.currentTimeMillis() - daysAgo * DAY;
        ExifInterface exif = new ExifInterface(f.getPath());
        // The EXIF date uses the "yyyy:MM:dd HH:mm:ss" layout that EXIF date fields use.
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(taken)));
        exif.saveAttributes();
        // The file time is one day earlier than the EXIF date, so the tests can tell which of the
        // two dates was used.
        f.setLastModified(taken - DAY);
        MediaStoreProvider.addFile(ctx, f.getPath());
        return f;
    }

    /** A file that the media store takes for a video (no frame can be decoded from it). */
    private File video(String name, int daysAgo) throws Exception {
        File f = new File(Phone.cameraFolder(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The content is plain text, so no frame can be decoded. Only the .mp4 name makes the
            // store treat the file as a video.
            out.write("not a real video".getBytes("UTF-8"));
        }
        // Unlike pictures, a video gets no EXIF date, and its file time is daysAgo days back.
        f.setLastModified(System.currentTimeMillis() - daysAgo * DAY);
        MediaStoreProvider.addFile(ctx, f.getPath());
        return f;
    }
}
