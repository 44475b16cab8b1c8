/*
 * Hosts one of two child views, a timeline gallery or a folder view, inside
 * fragmentHolderInAllView. onCreateView picks the child from a stored preference. Each child gets
 * onTabEventListener, and its tab clicks close the open children, open the other mode and save it
 * as the new default. The fields openedGalleryFragment and openedFolderViewFragment track the open
 * children so that refresh, initialize and the tab handlers can reach them. popupByViewChange lets
 * onPopup ignore the one popup caused by a tab switch instead of closing this fragment. onResume
 * schedules a one-time coach hint half a second later.
 */
package com.torvelia.photato.view.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.Define;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllViewFragment extends StackFragment {
    View rootView;
    int screenWidth;

    /**
     * Each field is null while that child is not open. A gallery opened from the folder view
     * replaces the gallery reference while the folder stays open.
     */
    GalleryFragment openedGalleryFragment = null;
    FolderViewFragment openedFolderViewFragment = null;
    /**
     * These are read when a child is created, so setExploreOptions must be called before
     * onCreateView for the first child to receive them.
     */
    GalleryFragment.OnGalleryEventListener galleryEventListener = null;
    FolderViewFragment.OnFolderViewEventListener folderViewEventListener = null;

    OnAllViewFragmentEventListener onAllViewFragmentEventListener;
    boolean popupByViewChange = false; // 是不是切换了显示direct gallery和foler view，因为它们是以stack的显示方式，不希望因为popup而被break了

    public interface OnAllViewFragmentEventListener {
        void onChangeModeToNormal();

        void onShowCoach(View view, String coachName, int coachStep);
        View getAddTagButton();
    }

    public void setOnAllViewFragmentEventListener (OnAllViewFragmentEventListener onAllViewFragmentEventListener) {
        this.onAllViewFragmentEventListener = onAllViewFragmentEventListener;
    }

    /**
     * Only stores the listeners, so children that are already open keep the ones they were built
     * with.
     */
    public void setExploreOptions(
            GalleryFragment.OnGalleryEventListener galleryEventListener,
            FolderViewFragment.OnFolderViewEventListener folderViewEventListener) {

        this.galleryEventListener = galleryEventListener;
        this.folderViewEventListener = folderViewEventListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On this early return rootView stays null, which onResume checks before posting.
        if (!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        rootView = inflater.inflate(R.layout.fragment_all_view, container, false);


        // A stored value other than these two opens neither child.
        int defaultView = S3Util.getPreference(getActivity(), Define.PREF_NAME, Define.PREF_DEFAULT_ALL_VIEW, Define.ALL_VIEW_TIMELINE);

        switch (defaultView) {
            case Define.ALL_VIEW_TIMELINE:
                openGalleryFragment(null, getString(R.string.timelineview), true);
                break;
            case Define.ALL_VIEW_FOLDER:
                openFolderViewFragment();
                break;
        }

        TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);

        return rootView;
    }

    /**
     * Forwards to whichever children are open. The gallery gets refresh and the folder view gets
     * initialize.
     */
    public void refresh() {
        if (openedGalleryFragment != null) {
            openedGalleryFragment.refresh();
        }

        if (openedFolderViewFragment != null) {
            openedFolderViewFragment.initialize();
        }
    }

    /**
     * Only the gallery is re-initialized here, and the folder view is left as it is.
     */
    public void initialize() {
        if (openedGalleryFragment != null) {
            openedGalleryFragment.initialize();
        }
    }

    @Override
    protected void onCloseAnimation() {
        super.onCloseAnimation();
        TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }

    /**
     * When popupByViewChange is set, this call is swallowed; otherwise this fragment closes with
     * animation. The flag is reset either way, so it covers a single call.
     */
    @Override
    public void onPopup() {

        if (!popupByViewChange) {
            closeFragment(true, true);
        }

        popupByViewChange = false;
    }

    Define.OnTabEventListener onTabEventListener = new Define.OnTabEventListener() {
        @Override
        public void onTabClickTimeline() {

            if (onAllViewFragmentEventListener != null) {
                onAllViewFragmentEventListener.onChangeModeToNormal();
            }

            // Set before the children close, so the popup that follows is not taken as leaving
            // this view.
            popupByViewChange = true;
            // Both children are open when the gallery was opened from the folder view. The top
            // gallery then closes with animation and the folder underneath closes without it.
            // Otherwise only the folder is open and it closes with animation.
            if (openedGalleryFragment != null) {
                openedGalleryFragment.closeFragment(true, true);
                openedGalleryFragment = null;

                if (openedFolderViewFragment != null) {
                    openedFolderViewFragment.closeFragment(false, false);
                    openedFolderViewFragment = null;
                }
            } else {
                if (openedFolderViewFragment != null) {
                    openedFolderViewFragment.closeFragment(true, true);
                    openedFolderViewFragment = null;
                }
            }

            openGalleryFragment(null, getString(R.string.timelineview), true);
            // Saves timeline as the default, so the next onCreateView opens the gallery.
            S3Util.setPreference(getActivity(), Define.PREF_NAME, Define.PREF_DEFAULT_ALL_VIEW, Define.ALL_VIEW_TIMELINE);
        }

        @Override
        public void onTabClickFolder() {
            if (onAllViewFragmentEventListener != null) {
                onAllViewFragmentEventListener.onChangeModeToNormal();
            }

            popupByViewChange = true;
            // Same ordering as the timeline tab: the gallery closes with animation and the folder
            // closes silently, so only one slide plays.
            if (openedGalleryFragment != null) {
                openedGalleryFragment.closeFragment(true, true);
                openedGalleryFragment = null;
            }

            if (openedFolderViewFragment != null) {
                openedFolderViewFragment.closeFragment(false, false);
                openedFolderViewFragment = null;
            }

            openFolderViewFragment();
            S3Util.setPreference(getActivity(), Define.PREF_NAME, Define.PREF_DEFAULT_ALL_VIEW, Define.ALL_VIEW_FOLDER);
        }

        @Override
        public GalleryFragment onOpenGalleryInFolder(ArrayList<PhotoInfo> database, String title) {
            // Opens the gallery in folder mode (isInTimeline false) on top of the folder view and
            // returns it to the caller.
            return openGalleryFragment(database, title, false);
        }
    };

    /**
     * Logs an analytics event with type "folder", wires the folder listener and the tab listener,
     * then stacks the new child into the holder view.
     */
    void openFolderViewFragment() {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("type", "folder");

        ParseAnalytics.trackEventInBackground("AllViewChangeType", dimensions);

        openedFolderViewFragment = new FolderViewFragment();
        openedFolderViewFragment.setOnFolderViewEventListener(folderViewEventListener);
        openedFolderViewFragment.setShowTab(true, onTabEventListener);
        getFragmentStackActivity().addFragment(openedFolderViewFragment, R.id.fragmentHolderInAllView);
    }

    /**
     * Logs type "gallery", hands the given database and title to the new gallery, and marks
     * whether it runs as the timeline. The returned instance is also kept in
     * openedGalleryFragment.
     */
    GalleryFragment openGalleryFragment(ArrayList<PhotoInfo> database, String title, boolean isInTimeline) {
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("type", "gallery");

        ParseAnalytics.trackEventInBackground("AllViewChangeType", dimensions);

        openedGalleryFragment = new GalleryFragment();
        openedGalleryFragment.setOnGalleryEventListener(galleryEventListener);
        openedGalleryFragment.setDatabase(database, title);
        openedGalleryFragment.setShowTab(true, onTabEventListener, isInTimeline);
        getFragmentStackActivity().addFragment(openedGalleryFragment, R.id.fragmentHolderInAllView);

        return openedGalleryFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Runnable runnable=new Runnable(){
            @Override
            public void run() {
                // The runnable fires later, by which time the fragment may be detached and
                // getActivity may return null.
                Activity activity = AllViewFragment.this.getActivity();
                if (activity == null)
                    return;

                // Show the "add tag" coach only once
                if (S3Util.getPreference(activity.getApplicationContext(), Define.PREF_NAME, Define.PREF_COACH_PLUS_TAG, 0) == 0) {
                    S3Util.setPreference(activity.getApplicationContext(), Define.PREF_NAME, Define.PREF_COACH_PLUS_TAG, 1);

                    View view = onAllViewFragmentEventListener.getAddTagButton();
                    onAllViewFragmentEventListener.onShowCoach(view, getString(R.string.coach_Tap_to_add_tags), -1);
                }

            }
        };

        int delayMillis = 500; // 0.5s
        // rootView stays null when onCreateView closed the fragment before the photo scan ended.
        if (rootView != null)
            rootView.postDelayed(runnable, delayMillis);
    }
}
