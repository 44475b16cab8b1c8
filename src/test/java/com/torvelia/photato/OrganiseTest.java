/*
 * Robolectric tests that drive the photo app's main activity through its fragments the way a user
 * would. Each test writes small JPEGs into the DCIM Camera and Pictures Trips folders and
 * registers them with the media store. It then starts the activity, waits for the photo scan,
 * clicks the header, bottom bar, drawer, dialogs and popup menus, and checks toasts, files on disk
 * and database rows. The helpers share the activity and its controller held in fields, so start
 * must run before any view lookup. Views are found by walking the visible view tree and matching
 * text, view tags or the class name of a tag object, with private fields read reflectively.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torvelia.host.MediaStoreProvider;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.HideInformation;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.view.EditTagFragment2;
import com.torvelia.photato.view.drawer.MenuFragment;
import com.torvelia.photato.view.drawer.settings.HiddenTagCoverFragment;
import com.torvelia.photato.view.drawer.settings.PasswordFragment;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;
import com.torvelia.photato.view.viewer.ExploreTagFragment;
import com.torvelia.photato.view.viewer.FolderViewFragment;
import com.torvelia.photato.view.viewer.GalleryFragment;
import com.torvelia.photato.view.viewer.SelectMoveFolderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Organising photos: select mode, tags, move, delete, hide and unhide, the drawer, settings. */
public class OrganiseTest extends AppTestCase {

    /**
     * Set by start; every view helper reads it, so calling one before start throws a
     * NullPointerException.
     */
    private MemoListActivity act;
    /**
     * Kept so a test can drive the lifecycle itself (pause, stop, destroy) after setup.
     */
    private ActivityController<MemoListActivity> controller;
    /**
     * Source folder for the originals that the move, delete and hide tests act on.
     */
    private final File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    /**
     * Second folder: the move destination, and the second entry of the folder view.
     */
    private final File trips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Trips");

    /**
     * rowTags joins each row's tags with commas and the rows with a bar, sorted by path, so
     * "beach|beach" means a.jpg and b.jpg each carry just that one tag.
     */
    @Test
    public void tagsAddedAndRemovedOnTwoSelectedPhotos() throws Exception {
        picture(camera, "a.jpg");
        picture(camera, "b.jpg");
        start(2);
        openTimeline();

        // the bottom bar's add-tag button starts select mode; the header counts the taps
        bar(R.id.btnAddTag).performClick();
        // Lets select mode settle before the cells are tapped.
        idle();
        cell("a.jpg").performClick();
        cell("b.jpg").performClick();
        assertEquals("2 selected", selectedCount());
        bar(R.id.btnNext).performClick();
        // Waits for the tag editor to be on top and for its bubbles to load.
        View editor = editor();
        ((EditText) editor.findViewById(R.id.editTag)).setText("beach");
        editor.findViewById(R.id.btnOK).performClick();
        idle();
        // The selected photos had no tags before, so the editor reports an add rather than a
        // change.
        assertEquals(act.getString(R.string.toast_tag_added), ShadowToast.getTextOfLatestToast());
        assertEquals("beach|beach", rowTags());

        // again: the shared tag is a bubble that a tap removes; a new one is typed
        bar(R.id.btnAddTag).performClick();
        idle();
        cell("a.jpg").performClick();
        cell("b.jpg").performClick();
        bar(R.id.btnNext).performClick();
        editor = editor();
        ((EditText) editor.findViewById(R.id.editTag)).setText("ea"); // suggestions narrow to what is typed
        // Lets the suggestion list refilter before its first child is read; "ea" sits inside
        // "beach", not at its start.
        idle();
        ListView suggestions = (ListView) editor.findViewById(R.id.lst);
        assertEquals("beach", ((TextView) suggestions.getChildAt(0).findViewById(R.id.txt)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTag)).setText("");
        ((View) textWithTag(editor, "beach").getParent()).performClick();
        ((EditText) editor.findViewById(R.id.editTag)).setText("sea");
        // At this point "beach" has been tapped off and "sea" typed, so each row should end up
        // with "sea" alone.
        editor.findViewById(R.id.btnOK).performClick();
        idle();
        assertEquals(act.getString(R.string.toast_tag_modified), ShadowToast.getTextOfLatestToast());
        assertEquals("sea|sea", rowTags());
    }

    /**
     * No assertion follows the teardown: the test passes if destroying the activity and running
     * its delayed work throws nothing.
     */
    @Test
    public void theScreenClosedInTheBackgroundWithTheTagEditorOpen() throws Exception {
        picture(camera, "a.jpg");
        start(1);
        openTimeline();
        bar(R.id.btnAddTag).performClick(); // its coach hint is due in 500 ms
        cell("a.jpg").performClick();
        bar(R.id.btnNext).performClick();
        idle();
        // Checked before the lifecycle calls, so the teardown really happens with the editor open.
        assertTrue(act.getTopFragment() instanceof EditTagFragment2);

        // Home, then the phone closes the screen: the tag writer's cleanup and the hint run quietly
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        // 600 ms passes the 500 ms hint delay, so that delayed callback runs after the activity is
        // destroyed.
        idleFor(600);
    }

    /**
     * Checks that moving a.jpg into Trips relocates both the file and its database row.
     */
    @Test
    public void moveLeavesTheFileAndRowOnlyInTheNewFolder() throws Exception {
        picture(camera, "a.jpg");
        picture(trips, "c.jpg");
        start(2);
        openTimeline();

        // the header's overflow offers select in normal mode, move in select mode
        overflow(R.id.menuChangeModeToSelect);
        // In select mode a tap marks the cell instead of opening the photo.
        cell("a.jpg").performClick();
        overflow(R.id.menuMove);
        // The folder picker fills its list asynchronously, so the test waits for the Trips row as
        // well as the fragment.
        waitFor(() -> act.getTopFragment() instanceof SelectMoveFolderFragment && !visibleTexts("Trips").isEmpty());
        // The text's parent is the list row, and the row's parent is the ListView.
        View row = (View) visibleTexts("Trips").get(0).getParent();
        ListView folders = (ListView) row.getParent();
        // Goes through the ListView's item click with the row's own position, as a real tap on
        // Trips would.
        folders.performItemClick(row, folders.getPositionForView(row), 0);
        // The completion toast is the only signal that the background move has ended.
        waitFor(() -> act.getString(R.string.noti_move_completed).equals(ShadowToast.getTextOfLatestToast()));

        File moved = new File(trips, "a.jpg");
        assertTrue(moved.isFile());
        assertFalse(new File(camera, "a.jpg").exists());
        // Sorted by path the rows read ".../Trips/a.jpg|.../Trips/c.jpg"; a leftover Camera row
        // would add a third entry.
        assertEquals(moved.getPath() + "|" + new File(trips, "c.jpg").getPath(), rowPaths());
    }

    /**
     * Deleting one of two selected photos must remove both its file and its row.
     */
    @Test
    public void deleteRemovesFileAndRow() throws Exception {
        picture(camera, "a.jpg");
        picture(camera, "b.jpg");
        start(2);
        openTimeline();

        overflow(R.id.menuChangeModeToSelect);
        cell("a.jpg").performClick();
        overflow(R.id.menuDelete);
        // Delete asks for confirmation first; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background, so the test waits until both the manager's count and
        // the database rows drop to one.
        waitFor(() -> PhotoManager.getInstance().getPhotoAndVideoCount() == 1 && rowPaths().split("\\|").length == 1);

        assertFalse(new File(camera, "a.jpg").exists());
        assertEquals(new File(camera, "b.jpg").getPath(), rowPaths());
    }

    /**
     * Walks the whole hide and unhide cycle with a password lock set in settings.
     */
    @Test
    public void hideThenUnhideWithTheLockOn() throws Exception {
        picture(camera, "a.jpg");
        picture(camera, "b.jpg");
        start(2);

        // settings: lock on with a new password
        header(R.id.btnMenu).performClick();
        idle();
        assertEquals(View.GONE, drawer(R.id.drawerMenuEvaluate).getVisibility()); // not from the store
        drawer(R.id.drawerMenuSettings).performClick();
        idle();
        top(SettingsFragment.class).findViewById(R.id.btnLock).performClick();
        idle();
        // On first use, the four digits set the new password.
        typePassword("2580");
        waitFor(() -> !(act.getTopFragment() instanceof PasswordFragment));
        // The lock label reads "on" once the password screen has closed.
        assertEquals(act.getString(R.string.settings_lock_on), ((TextView) top(SettingsFragment.class).findViewById(R.id.txtSettingLock)).getText().toString());
        top(SettingsFragment.class).findViewById(R.id.btnClose).performClick();
        idle();
        // Tapping the drawer's background closes the drawer.
        drawer(R.id.menuBg).performClick();
        waitFor(() -> !(act.getTopFragment() instanceof MenuFragment));

        // the hidden tag (with its warning) on one photo
        openTimeline();
        bar(R.id.btnAddTag).performClick();
        idle();
        cell("a.jpg").performClick();
        bar(R.id.btnNext).performClick();
        View editor = editor();
        ((View) visibleTexts(act.getString(R.string.tag_name_hidden)).get(0).getParent()).performClick();
        // Choosing the hidden tag raises a warning dialog; its positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.btnOK).performClick();
        // Hidden photos are moved into this folder under the app's external files directory.
        File hiddenDir = new File(act.getExternalFilesDir(null), ".HiddenPhotos");
        waitFor(() -> PhotoManager.getInstance().getHiddenPhotoCount() == 1);
        assertTrue(new File(hiddenDir, "a.jpg").isFile());
        assertFalse(new File(camera, "a.jpg").exists());
        // A single hide record should keep the original folder; the regex strips one trailing
        // slash, so ".../DCIM/Camera/" compares equal to camera.getPath().
        ArrayList<HideInformation> hidden = HideInformation.getEntries(SingletonDTO.getInstance().getMySQLHelper());
        assertEquals(1, hidden.size());
        assertEquals(camera.getPath(), hidden.get(0).getOriginalFullPath().replaceAll("/$", ""));

        // the drawer's hidden photos ask for the password: a wrong one first
        act.onBackPressed();
        waitFor(() -> !(act.getTopFragment() instanceof GalleryFragment));
        header(R.id.btnMenu).performClick();
        idle();
        drawer(R.id.drawerMenuOpenHidden).performClick();
        idle();
        // A wrong password keeps the keypad on top and shows the incorrect-password comment.
        typePassword("1111");
        waitFor(() -> act.getString(R.string.incorrect_password).equals(
                ((TextView) top(PasswordFragment.class).findViewById(R.id.txtPasswordComment)).getText().toString()));
        // The right password opens the explorer with the single hidden photo.
        typePassword("2580");
        waitFor(() -> act.getTopFragment() instanceof ExploreTagFragment && photoCells().size() == 1);

        // the overflow's select, then unhide, moves it back
        overflow(R.id.menuChangeModeToSelect);
        photoCells().get(0).performClick();
        // Unhiding moves the file back, so the test waits for it in Camera and for the hidden
        // count to reach zero.
        overflow(R.id.menuUnhide);
        waitFor(() -> new File(camera, "a.jpg").isFile() && PhotoManager.getInstance().getHiddenPhotoCount() == 0);
        // Nothing is left behind in the hidden folder or in the hide records.
        assertFalse(new File(hiddenDir, "a.jpg").exists());
        assertTrue(HideInformation.getEntries(SingletonDTO.getInstance().getMySQLHelper()).isEmpty());
    }

    /**
     * Checks that when the original cannot be deleted, the hide reports its end once, moves
     * nothing and leaves no copy behind.
     */
    @Test
    public void hidingAPhotoWhoseOriginalCannotBeDeletedEndsOnce() throws Exception {
        picture(camera, "a.jpg");
        start(1);
        File original = new File(camera, "a.jpg");
        File hiddenDir = new File(act.getExternalFilesDir(null), ".HiddenPhotos");
        // With one picture there is one row, at index 0.
        ArrayList<PhotoInfo> all = new ArrayList<>();
        PhotoManager.getInstance().getAllPhotos(all);
        List<String> ends = new ArrayList<>();
        // the photo is read through this process's open descriptor: the copy succeeds, and no user may unlink it
        try (FileInputStream held = new FileInputStream(original)) {
            // The row's path now names that descriptor's link, so the copy reads from it while
            // removing the original fails.
            all.get(0)._setPath(openDescriptorOf(original));
            // The handler records each completion as "moved/total" and ignores progress.
            PhotoManager.getInstance().hideFiles(act, all, 0, 0, hiddenDir.getPath(), new PhotoManager.MoveFileEventHandler() {
                public void onMoveCompleted(int movedCount, int total) { ends.add(movedCount + "/" + total); }
                public void onMoveProgressChange(int index, int total) { }
            });
            // Waits for the first completion, then runs another 500 ms so a second call would also
            // be caught.
            waitFor(() -> !ends.isEmpty());
            idleFor(500);
        }
        // Exactly one completion, with none of the one photo moved.
        assertEquals(List.of("0/1"), ends);
        assertTrue(original.isFile());
        // list() returns null when the directory does not exist; either way, no copy may remain.
        String[] left = hiddenDir.list();
        assertTrue(left == null || left.length == 0);
    }

    /**
     * Checks that the explorer's row layout follows the view-type setting.
     */
    @Test
    public void explorerFollowsTheViewTypeSetting() throws Exception {
        // Each picture is 40 by 30, so all four are landscape.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg", "d.jpg"}) picture(camera, name);
        start(4);

        openRecentPhotos();
        assertEquals(2, firstRowSize()); // artistic: four landscape photos make two pairs
        // Back leaves the explorer so the drawer can be reached from the home screen.
        act.onBackPressed();
        waitFor(() -> !(act.getTopFragment() instanceof ExploreTagFragment));

        header(R.id.btnMenu).performClick();
        idle();
        drawer(R.id.drawerMenuSettings).performClick();
        idle();
        // One tap on the view-type button moves to the three-per-row basic type, as the label
        // shows.
        top(SettingsFragment.class).findViewById(R.id.btnViewType).performClick();
        assertEquals(act.getString(R.string.settings_view_type_basic3), ((TextView) top(SettingsFragment.class).findViewById(R.id.txtSettingViewType)).getText().toString());
        top(SettingsFragment.class).findViewById(R.id.btnClose).performClick();
        idle();
        act.onBackPressed(); // Back closes the drawer
        waitFor(() -> !(act.getTopFragment() instanceof MenuFragment));

        openRecentPhotos();
        // After the switch, the first row holds three cells.
        assertEquals(3, firstRowSize());
    }

    /**
     * Covers the rules of select mode: an empty Next, Back, long press, select all, the day header
     * and folder selection.
     */
    @Test
    public void selectModeRules() throws Exception {
        picture(camera, "a.jpg");
        picture(camera, "b.jpg");
        picture(trips, "c.jpg");
        start(3);
        openTimeline();

        // add tag with nothing selected keeps select mode and says so
        bar(R.id.btnAddTag).performClick();
        // Next with nothing marked only shows a toast; the screen stays in select mode.
        bar(R.id.btnNext).performClick();
        assertEquals(act.getString(R.string.no_photo_selected), ShadowToast.getTextOfLatestToast());
        act.onBackPressed(); // Back leaves select mode
        // Back from select mode swaps the select header for the normal one.
        assertEquals(View.VISIBLE, header(R.id.actionbarNormal).getVisibility());
        assertEquals(View.GONE, header(R.id.actionbarMakeAddi).getVisibility());

        // a long press starts select mode with that photo; select all toggles; the day header takes the day
        cell("a.jpg").performLongClick();
        assertEquals("1 selected", selectedCount());
        // The first select all marks all three photos and the second clears them.
        overflow(R.id.menuSelectAll);
        assertEquals("3 selected", selectedCount());
        overflow(R.id.menuSelectAll);
        assertEquals("0 selected", selectedCount());
        // All three pictures were written moments apart, so the first day header covers every
        // photo.
        visibleTexts("Select day").get(0).performClick();
        assertEquals("3 selected", selectedCount());
        act.onBackPressed();

        // in the folder view a folder stands for all its photos
        top(GalleryFragment.class).findViewById(R.id.tabFolder).performClick();
        List<View> folders = new ArrayList<>();
        // Each poll clears and rebuilds the list, so stale views from an earlier layout pass are
        // not counted.
        waitFor(() -> {
            folders.clear();
            walk(act.getWindow().getDecorView(), v -> v.getTag() != null
                    && v.getTag().getClass().getSimpleName().equals("FolderItem"), folders);
            // Camera and Trips give exactly two folder items.
            return act.getTopFragment() instanceof FolderViewFragment && folders.size() == 2;
        });
        // A folder item's private key holds its folder path; only the Camera folder is
        // long-pressed.
        for (View v : folders) if (camera.getPath().equals(field(v.getTag(), "key"))) v.performLongClick();
        // One selected folder counts as one, not as the number of photos inside it.
        assertEquals("1 selected", selectedCount());
        bar(R.id.btnNext).performClick();
        View editor = editor();
        // The editor's grid lists both photos of the Camera folder.
        assertEquals(2, ((GridView) editor.findViewById(R.id.grid)).getAdapter().getCount());
    }

    /**
     * With no lock set, checks that taking the hidden tag off a photo restores it.
     */
    @Test
    public void hiddenTagRemovedWithTheLockOff() throws Exception {
        picture(camera, "a.jpg");
        start(1);

        header(R.id.btnMenu).performClick();
        idle();
        // With nothing hidden yet, the drawer entry only shows a toast and the drawer stays open.
        drawer(R.id.drawerMenuOpenHidden).performClick();
        assertEquals(act.getString(R.string.no_hidden_photos), ShadowToast.getTextOfLatestToast());
        // Because the drawer is still shown, the gallery entry can be tapped straight away.
        drawer(R.id.drawerMenuOpenGallery).performClick();
        waitFor(() -> act.getTopFragment() instanceof GalleryFragment && !photoCells().isEmpty());
        cell("a.jpg").performLongClick();
        bar(R.id.btnNext).performClick();
        editor();
        ((View) visibleTexts(act.getString(R.string.tag_name_hidden)).get(0).getParent()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Taps OK on the editor's view, fetched through the top fragment.
        act.getTopFragment().getView().findViewById(R.id.btnOK).performClick();
        waitFor(() -> PhotoManager.getInstance().getHiddenPhotoCount() == 1);
        act.onBackPressed();
        waitFor(() -> !(act.getTopFragment() instanceof GalleryFragment));

        // no lock: the drawer opens the hidden photos at once; taking the hidden tag off brings the photo back
        header(R.id.btnMenu).performClick();
        idle();
        // With the lock off, no password screen appears and the explorer opens directly.
        drawer(R.id.drawerMenuOpenHidden).performClick();
        waitFor(() -> act.getTopFragment() instanceof ExploreTagFragment && photoCells().size() == 1);
        photoCells().get(0).performLongClick();
        bar(R.id.btnNext).performClick();
        View editor = editor();
        ((View) textWithTag(editor, TagInfo.toName(act.getString(R.string.tag_name_hidden), "hidden")).getParent()).performClick();
        editor.findViewById(R.id.btnOK).performClick();
        // Waits until the file is back in Camera and the hidden count is zero.
        waitFor(() -> new File(camera, "a.jpg").isFile() && PhotoManager.getInstance().getHiddenPhotoCount() == 0);
        assertEquals(act.getString(R.string.toast_tag_deleted), ShadowToast.getTextOfLatestToast());
        // The photo's only row points at its original path again.
        assertEquals(new File(camera, "a.jpg").getPath(), rowPaths());
    }

    /**
     * Starts with the lock preference already on and one tag cover hidden, then checks the
     * settings toggles and the cover list.
     */
    @Test
    public void settingsAndDrawerRules() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        S3Util.setPreference(ctx, Define.PREF_NAME, "pref_settings_lock", true);
        // Hides "beach" from the home screen so the cover list has one entry.
        SettingsFragment.addHiddenTagsInMainView(ctx, "beach");
        picture(camera, "a.jpg");
        start(1);
        header(R.id.btnMenu).performClick();
        idle();
        drawer(R.id.drawerMenuSettings).performClick();
        idle();
        View settings = top(SettingsFragment.class);

        // The notification toggle turns off, and its label shows the same "off" text as the lock.
        settings.findViewById(R.id.btnTagToTodayPhotoNoti).performClick();
        assertEquals(act.getString(R.string.settings_lock_off), ((TextView) settings.findViewById(R.id.txtTagToTodayPhotoNoti)).getText().toString());
        assertFalse(SettingsFragment.isNotifyTagToToday(act));
        settings.findViewById(R.id.btnLock).performClick(); // off again without the password
        // Turning the lock off stays on settings instead of opening the password screen.
        assertTrue(act.getTopFragment() instanceof SettingsFragment);
        assertFalse(SettingsFragment.isLockOn(act));

        // a tag cover hidden from the home is listed and restored
        settings.findViewById(R.id.btnHiddenTagCover).performClick();
        idle();
        View covers = top(HiddenTagCoverFragment.class);
        // With one hidden cover, the empty-list note is gone.
        assertEquals(View.GONE, covers.findViewById(R.id.txtNoHiddenTagCovers).getVisibility());
        View row = (View) visibleTexts("beach").get(0).getParent();
        row.findViewById(R.id.btnDelete).performClick();
        assertEquals(act.getString(R.string.settings_noti_hidden_tag_cover_deleted), ShadowToast.getTextOfLatestToast());
        // Deleting the only cover brings the empty note back and clears the stored list.
        assertEquals(View.VISIBLE, covers.findViewById(R.id.txtNoHiddenTagCovers).getVisibility());
        assertTrue(SettingsFragment.getHiddenTagsInMainView(act).isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private static void picture(File dir, String name) throws Exception {
        // Creates the folder if it is missing; the result is not checked.
        dir.mkdirs();
        File f = new File(dir, name);
        // 40 by 30 makes the picture landscape, which the explorer layout test relies on.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers the file with the media store so the app's scan finds it.
        MediaStoreProvider.addFile(RuntimeEnvironment.getApplication(), f.getAbsolutePath());
    }

    /**
     * Resolves the file's real path and returns the first /proc/self/fd entry whose link points at
     * it; this depends on Linux's /proc.
     */
    private static String openDescriptorOf(File f) throws Exception {
        Path real = f.toPath().toRealPath();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // An entry that was closed after the listing throws when its link is read, and is
                // skipped.
                if (real.equals(Files.readSymbolicLink(fd.toPath()))) return fd.getPath();
            } catch (IOException closedMeanwhile) {
            }
        }
        // Reached only when this process holds no descriptor open on the file.
        throw new AssertionError("no open descriptor of " + f);
    }

    /** The app opened by a returning user (terms agreed, folder screen and coach marks seen), its scan done. */
    private void start(int count) throws Exception {
        // Each preference is written before the activity is built, so the first screen it shows
        // already skips first-run steps.
        Context ctx = RuntimeEnvironment.getApplication();
        S3Util.setPreference(ctx, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        S3Util.setPreference(ctx, Define.PREF_NAME, "pref_initial_manage_folder", 1);
        S3Util.setPreference(ctx, Define.PREF_NAME, "pref_show_coach_tap_next", 1);
        S3Util.setPreference(ctx, Define.PREF_NAME, "pref_show_coach_plus_tag", 1);
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MemoListActivity.class, new Intent(ctx, MemoListActivity.class)).setup();
        act = controller.get();
        // The scan must be finished and must have found exactly the expected number of pictures.
        waitFor(() -> PhotoManager.getInstance().isScanned()
                && PhotoManager.getInstance().getPhotoAndVideoCount() == count);
        // Gives delayed UI work after the scan time to run.
        idleFor(1500);
    }

    /**
     * Opens the drawer, taps the gallery entry and waits for the first photo cells.
     */
    private void openTimeline() throws Exception {
        header(R.id.btnMenu).performClick();
        idle();
        drawer(R.id.drawerMenuOpenGallery).performClick();
        waitFor(() -> act.getTopFragment() instanceof GalleryFragment && !photoCells().isEmpty());
    }

    /**
     * Finds the recent-photos label, climbs to the ancestor that holds a slidingView, taps it and
     * waits for the explorer to show cells.
     */
    private void openRecentPhotos() throws Exception {
        String recent = act.getString(R.string.recommend_recent_photos);
        waitFor(() -> !visibleTexts(recent).isEmpty());
        View row = visibleTexts(recent).get(0);
        while (row.findViewById(R.id.slidingView) == null) row = (View) row.getParent();
        row.findViewById(R.id.slidingView).performClick();
        waitFor(() -> act.getTopFragment() instanceof ExploreTagFragment && !photoCells().isEmpty());
    }

    private View editor() throws Exception {
        waitFor(() -> act.getTopFragment() instanceof EditTagFragment2);
        idleFor(600); // the writer gets its bubbles after 500 ms
        return act.getTopFragment().getView();
    }

    /**
     * Opens the select header's popup, asserts the item is offered in the current mode and calls
     * the menu listener with it directly.
     */
    private void overflow(int itemId) {
        header(R.id.btnOverflowOfSelect).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup.getMenu().findItem(itemId));
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /**
     * Each key of the keypad is tagged with its digit as a one-character String.
     */
    private void typePassword(String digits) {
        View pad = top(PasswordFragment.class);
        for (char c : digits.toCharArray()) pad.findViewWithTag(String.valueOf(c)).performClick();
    }

    /**
     * Fails with the actual top fragment named when a different class is on top.
     */
    private View top(Class<? extends StackFragment> cls) {
        StackFragment f = act.getTopFragment();
        assertTrue(cls.getSimpleName() + " on top, not " + f, cls.isInstance(f));
        return f.getView();
    }

    private String selectedCount() {
        return ((TextView) header(R.id.txtSelectedCount)).getText().toString();
    }

    private View drawer(int id) {
        return top(MenuFragment.class).findViewById(id);
    }

    /**
     * Bottom bar buttons live in the fragment at fragmentBottomBar.
     */
    private View bar(int id) {
        return act.getFragmentManager().findFragmentById(R.id.fragmentBottomBar).getView().findViewById(id);
    }

    /**
     * Header views live in the fragment at artWallFragment.
     */
    private View header(int id) {
        return act.getFragmentManager().findFragmentById(R.id.artWallFragment).getView().findViewById(id);
    }

    /**
     * Advances the main looper's clock by the given milliseconds, running everything that falls
     * due.
     */
    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The shown photo cells of the grids (their click views carry the photo list and index). */
    private List<View> photoCells() {
        // Matches cells by the simple class name of their tag object.
        List<View> found = new ArrayList<>();
        walk(act.getWindow().getDecorView(), v -> v.getTag() != null
                && v.getTag().getClass().getSimpleName().equals("PhotoClickItemInfo"), found);
        return found;
    }

    /**
     * Reads the cell tag's private photo list and index to find the photo it shows.
     */
    private View cell(String fileName) throws Exception {
        for (View v : photoCells()) {
            Object info = v.getTag();
            List<?> photos = (List<?>) field(info, "photos");
            PhotoInfo p = (PhotoInfo) photos.get((Integer) field(info, "photoIndex"));
            // Matching on "/" plus the name keeps "a.jpg" from matching a file like "aa.jpg".
            if (p.getPath().endsWith("/" + fileName)) return v;
        }
        throw new AssertionError("no cell for " + fileName);
    }

    /**
     * Uses the first cell's screen y as the first row and counts the cells at that same y; walk's
     * tree order puts a first-row cell first.
     */
    private int firstRowSize() {
        List<View> cells = photoCells();
        int top = location(cells.get(0)), n = 0;
        for (View v : cells) if (location(v) == top) n++;
        return n;
    }

    private static int location(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        return xy[1];
    }

    /**
     * Matches only visible TextViews whose whole text equals the given string.
     */
    private List<View> visibleTexts(String text) {
        List<View> found = new ArrayList<>();
        walk(act.getWindow().getDecorView(), v -> v instanceof TextView
                && text.equals(((TextView) v).getText().toString()), found);
        return found;
    }

    /**
     * Returns the first match; with none, get(0) throws IndexOutOfBoundsException.
     */
    private static TextView textWithTag(View root, String tag) {
        List<View> found = new ArrayList<>();
        walk(root, v -> v instanceof TextView && tag.equals(v.getTag()), found);
        return (TextView) found.get(0);
    }

    /**
     * Depth-first and parent before children; a view that is not VISIBLE is skipped along with its
     * whole subtree.
     */
    private static void walk(View v, java.util.function.Predicate<View> test, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (test.test(v)) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), test, found);
        }
    }

    /**
     * getDeclaredField looks only in the object's own class, not in its superclasses.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Reads every photo row straight from the database through the shared helper.
     */
    private ArrayList<PhotoInfo> rows() {
        return PhotoInfo.getAllPhotosByFileDate(SingletonDTO.getInstance().getMySQLHelper(), act.getApplicationContext());
    }

    /** The user tags of every row, ordered by path. */
    private String rowTags() {
        List<String> out = new ArrayList<>();
        for (PhotoInfo p : sorted(rows())) {
            ArrayList<String> t = new ArrayList<>();
            p.getUserTags(t);
            out.add(String.join(",", t));
        }
        return String.join("|", out);
    }

    /**
     * Paths of all rows sorted and joined with a bar, so an empty table gives "".
     */
    private String rowPaths() {
        List<String> out = new ArrayList<>();
        for (PhotoInfo p : sorted(rows())) out.add(p.getPath());
        return String.join("|", out);
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<PhotoInfo> sorted(List<PhotoInfo> ps) {
        ps.sort((x, y) -> x.getPath().compareTo(y.getPath()));
        return ps;
    }
}
