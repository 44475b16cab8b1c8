package com.torvelia.photato.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelia.host.MediaStoreProvider;
import com.torvelia.host.Phone;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.ViewSliderLayout;
import com.torvelia.photato.AppTestCase;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.view.cover.TagViewFragment2;
import com.torvelia.photato.view.viewer.ExploreTagFragment;
import com.torvelia.photato.view.viewer.FolderViewFragment;
import com.torvelia.photato.view.viewer.GalleryFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Browsing the photos: all photos (timeline and folders), tag search and explorer, the viewer, pick mode. */
public class BrowseTest extends AppTestCase {

    static final long DAY = 24L * 3600 * 1000;
    static final long MAR_3_2021 = new GregorianCalendar(2021, Calendar.MARCH, 3, 12, 0).getTimeInMillis();

    @Test
    public void allPhotosShowsTimelineByDayAndFoldersWithCounts() throws Exception {
        MemoListActivity a = start(null);
        View timeline = openTimeline(a).getView();
        // newest day first: its header is pinned on top of the list, the older days follow in the list
        assertEquals("Mar 4, 2021", ((TextView) timeline.findViewById(R.id.previewTxtDate)).getText().toString());
        ArrayList<String> t = texts(timeline.findViewById(R.id.lst));
        assertTrue(t.toString(), t.indexOf("Mar 3, 2021") < t.indexOf("Feb 1, 2021"));
        assertEquals("Timeline", title(a));

        // Folder tab: Camera first with 3 photos, then Bluetooth with 1
        timeline.findViewById(R.id.tabFolder).performClick();
        waitFor(() -> a.getTopFragment() instanceof FolderViewFragment && texts(a.getTopFragment().getView()).contains("Bluetooth"));
        AbsListView grid = (AbsListView) a.getTopFragment().getView().findViewById(R.id.lst);
        ArrayList<String> f = texts(grid);
        assertTrue(f.toString(), f.indexOf("Camera") < f.indexOf("Bluetooth"));
        assertEquals("3", f.get(f.indexOf("Camera") + 1));
        assertEquals(1, S3Util.getPreference(a, "pref_name_photato", "pref_default_all_view", 0));

        // the Camera cell, recycled by the grid into a blank first-row cell, opens nothing
        grid.getAdapter().getView(0, grid.getChildAt(3), grid).performClick();
        idle();
        assertTrue(a.getTopFragment() instanceof FolderViewFragment);

        // a folder opens its own gallery titled with its name (cells 0-2 are the blank first row)
        grid.getChildAt(4).performClick();
        waitFor(() -> a.getTopFragment() instanceof GalleryFragment && texts(a.getTopFragment().getView()).contains("Feb 1, 2021"));
        assertEquals("Bluetooth", title(a));

        // Back leaves the folder's gallery, the folder grid and the screen; the next visit opens the folder tab
        a.onBackPressed();
        waitFor(() -> a.getTopFragment() instanceof FolderViewFragment);
        a.onBackPressed();
        waitFor(() -> a.getTopFragment() instanceof TagViewFragment2);
        a.findViewById(R.id.btnMenu).performClick();
        idle();
        a.findViewById(R.id.drawerMenuOpenGallery).performClick();
        waitFor(() -> a.getTopFragment() instanceof FolderViewFragment);
    }

    @Test
    public void allPhotosOpenedBeforeTheScanEndsClosesAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService()); // the scan waits
        Phone.addPicture(jpeg("a.jpg", MAR_3_2021));
        MemoListActivity a = launch(MemoListActivity.class, null);
        a.openGallery(); // what the drawer's all-photos entry does
        idle();
        assertTrue(a.getTopFragment() instanceof TagViewFragment2);
    }

    @Test
    public void searchPicksATagAndDrillsIntoARelatedTag() throws Exception {
        MemoListActivity a = start(null);
        a.findViewById(R.id.btnSearch).performClick();
        idle();
        ((EditText) a.findViewById(R.id.editTag)).setText("be");
        idle();
        ListView tags = (ListView) a.findViewById(R.id.lstSearchTags);
        assertEquals("beach", texts(tags).get(0)); // the matching tag moves to the top
        ((EditText) a.findViewById(R.id.editTag)).setText("tri");
        idle();
        tags.getChildAt(0).performClick();
        waitFor(() -> a.getTopFragment() instanceof ExploreTagFragment && texts(a.getTopFragment().getView()).contains("beach"));
        assertEquals("trip", title(a));
        assertEquals(3, slots(a.getTopFragment().getView()).size());

        // drill into the related tag "beach": only photo a has both; beach alone has 2 photos
        View related = a.getTopFragment().getView().findViewById(R.id.relatedTagFrame);
        find(related, "beach").performClick();
        waitFor(() -> title(a).equals("trip, beach"));
        View explorer = a.getTopFragment().getView();
        assertEquals(1, slots(explorer).size());
        assertTrue(texts(explorer).contains("Show all photos for \"beach\""));

        // Back steps up to the tag before
        a.onBackPressed();
        waitFor(() -> title(a).equals("trip"));
        assertEquals(3, slots(a.getTopFragment().getView()).size());
    }

    @Test
    @Config(qualifiers = "land") // a one-photo row is then taller than the list
    public void searchScrolledToATallRowWithTheNextDayBelowTheScreen() throws Exception {
        MemoListActivity a = start(null);
        a.findViewById(R.id.btnSearch).performClick();
        idle();
        ((EditText) a.findViewById(R.id.editTag)).setText("trip");
        idle();
        ((ListView) a.findViewById(R.id.lstSearchTags)).getChildAt(0).performClick();
        waitFor(() -> a.getTopFragment() instanceof ExploreTagFragment && slots(a.getTopFragment().getView()).size() > 0);
        // list positions: blank, related tags, Mar 4, its one photo, Mar 3, its two photos
        ListView lst = (ListView) a.getTopFragment().getView().findViewById(R.id.lst);
        lst.setSelectionFromTop(3, S3Util.dp2px(a, 40));
        idle();
        assertEquals(2, lst.getChildCount());
        View pinned = a.getTopFragment().getView().findViewById(R.id.previewHeader);
        assertEquals("Mar 4, 2021", ((TextView) pinned.findViewById(R.id.txtDate)).getText().toString());
    }

    @Test
    public void explorerGridOfFourPerRowOpensTheTappedPhoto() throws Exception {
        S3Util.setPreference(RuntimeEnvironment.getApplication(), "pref_name_photato", "pref_settings_view_type", 2);
        MemoListActivity a = start(null);
        a.findViewById(R.id.btnSearch).performClick();
        idle();
        ((EditText) a.findViewById(R.id.editTag)).setText("trip");
        idle();
        ((ListView) a.findViewById(R.id.lstSearchTags)).getChildAt(0).performClick();
        waitFor(() -> a.getTopFragment() instanceof ExploreTagFragment && slots(a.getTopFragment().getView()).size() == 3);
        // Mar 3 has two photos: one row of four cells with the last two hidden
        View row = ((View) slots(a.getTopFragment().getView()).get(2).getParent().getParent());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img2).getVisibility());
        assertTrue(!row.findViewById(R.id.img3).isShown() && !row.findViewById(R.id.img4).isShown());

        slots(a.getTopFragment().getView()).get(2).performClick();
        waitFor(() -> a.getTopFragment() instanceof ImageViewerFragment
                && texts(a.getTopFragment().getView()).contains("Mar 3, 2021"));
    }

    @Test
    public void viewerPagesToTheNextPhotoAndShowsItsTags() throws Exception {
        MemoListActivity a = start(null);
        GalleryFragment timeline = openTimeline(a);
        slots(timeline.getView()).get(0).performClick(); // c.jpg, the newest
        waitFor(() -> a.getTopFragment() instanceof ImageViewerFragment
                && texts(a.getTopFragment().getView()).contains("Mar 4, 2021"));
        View viewer = a.getTopFragment().getView();
        assertEquals(Arrays.asList("Mar 4, 2021", "trip", "food"), texts(viewer));

        // an upward flick over the photo stays on it
        ViewSliderLayout slider = (ViewSliderLayout) viewer.findViewById(R.id.viewSlider);
        swipe(slider, 0.5f, 0.8f, 0.5f, 0.2f);
        idle();
        assertEquals(Arrays.asList("Mar 4, 2021", "trip", "food"), texts(viewer));

        // a swipe to the left shows the next photo of the timeline, b.jpg
        swipe(slider, 0.9f, 0.5f, 0.1f, 0.5f);
        waitFor(() -> texts(viewer).equals(Arrays.asList("Mar 3, 2021", "trip")));

        a.onBackPressed();
        waitFor(() -> a.getTopFragment() == timeline);
    }

    @Test
    public void pickReturnsTheTappedPhoto() throws Exception {
        MemoListActivity a = start(new Intent(Intent.ACTION_PICK).setType("image/*"));
        GalleryFragment timeline = openTimeline(a);
        slots(timeline.getView()).get(0).performClick(); // c.jpg
        waitFor(a::isFinishing);
        PhotoInfo c = photo("c.jpg");
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(MediaStore.Files.getContentUri("external", c.getId()), result.getData());
        assertEquals("image/jpeg", result.getType());
        assertTrue(a.getTopFragment() instanceof GalleryFragment); // no viewer opened
    }

    /** Opens all photos from the drawer and waits for the timeline's rows. */
    private static GalleryFragment openTimeline(MemoListActivity a) throws Exception {
        a.findViewById(R.id.btnMenu).performClick();
        idle();
        a.findViewById(R.id.drawerMenuOpenGallery).performClick();
        waitFor(() -> a.getTopFragment() instanceof GalleryFragment && slots(a.getTopFragment().getView()).size() == 4);
        return (GalleryFragment) a.getTopFragment();
    }

    /** A finger drag across the view, from fractions (x0, y0) to (x1, y1) of its width and height. */
    private static void swipe(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * x0, h * y0, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, w * (x0 + (x1 - x0) * i / 10), h * (y0 + (y1 - y0) * i / 10), 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, w * x1, h * y1, 0));
    }

    /** Puts 4 photos on the phone (3 in DCIM/Camera over two days, 1 in Bluetooth) and opens the main screen. */
    private MemoListActivity start(Intent intent) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        S3Util.setPreference(ctx, "pref_name_photato", "pref_initial_manage_folder", 1);
        S3Util.setPreference(ctx, "pref_name_photato", "pref_show_coach_plus_tag", 1);
        Phone.addPicture(jpeg("a.jpg", MAR_3_2021));
        Phone.addPicture(jpeg("b.jpg", MAR_3_2021 + 60000));
        Phone.addPicture(jpeg("c.jpg", MAR_3_2021 + DAY));
        File shots = new File(Environment.getExternalStorageDirectory(), "Bluetooth"); // its path sorts before DCIM/Camera
        shots.mkdirs();
        File s = jpeg("s.jpg", MAR_3_2021 - 30 * DAY);
        File sc = new File(shots, "s.jpg");
        assertTrue(s.renameTo(sc) && sc.setLastModified(MAR_3_2021 - 30 * DAY));
        MediaStoreProvider.addFile(ctx, sc.getAbsolutePath());

        MemoListActivity a = launch(MemoListActivity.class, intent);
        waitFor(() -> PhotoManager.getInstance().isScanned() && PhotoManager.getInstance().getPhotoAndVideoCount() == 4);
        // user tags: a trip+beach, b trip, c trip+food, s beach
        tag("a.jpg", "trip", "beach");
        tag("b.jpg", "trip");
        tag("c.jpg", "trip", "food");
        tag("s.jpg", "beach");
        PhotoManager.getInstance().updateTagsAndPhotoVideoCounts();
        return a;
    }

    private static PhotoInfo photo(String fileName) {
        ArrayList<PhotoInfo> all = new ArrayList<PhotoInfo>();
        PhotoManager.getInstance().getAllPhotos(all);
        for (PhotoInfo p : all) if (p.getFileName().equals(fileName)) return p;
        return null;
    }

    private static void tag(String fileName, String... tags) {
        PhotoInfo p = photo(fileName);
        PhotoInfo.addTags(new ArrayList<PhotoInfo>(Arrays.asList(p)), new ArrayList<String>(Arrays.asList(tags)),
                SingletonDTO.getInstance().getMySQLHelper());
        p.resetFlags(); // tagged before this run, not just now
    }

    private static File jpeg(String name, long time) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        f.setLastModified(time);
        return f;
    }

    private static String title(MemoListActivity a) {
        return ((TextView) a.findViewById(R.id.artTitleText2)).getText().toString();
    }

    /** The photo cells shown in a grid, in order. */
    private static ArrayList<View> slots(View root) {
        ArrayList<View> out = new ArrayList<View>();
        ListView lst = (ListView) root.findViewById(R.id.lst);
        int[] ids = {R.id.layout2_img1_click, R.id.layout2_img2_click, R.id.layout2_img3_click, R.id.layout2_img4_click};
        for (int i = 0; i < lst.getChildCount(); i++) {
            for (int id : ids) {
                View v = lst.getChildAt(i).findViewById(id);
                if (v != null && v.isShown()) out.add(v);
            }
        }
        return out;
    }

    /** The clickable view under root that shows the text (the TextView or its nearest clickable parent). */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            View v = root;
            while (!v.isClickable()) v = (View) v.getParent();
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The texts of the visible TextViews under v, in layout order. */
    private static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, ArrayList<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
