/*
 * Shared constants and two pieces of mutable global state. The constants are preference file and
 * key names, tab position indexes, screen modes, settings values and sharing limits. The interface
 * is for tab click events. The SharedPreferences keys are only names; each caller reads or writes
 * them under PREF_NAME, as SplashActivity does with PREF_POLICY_AGREE.
 */
package com.torvelia.photato;

import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.viewer.GalleryFragment;

import java.util.ArrayList;

public class Define {
    /**
     * Name of the preference file that SplashActivity passes to S3Util when it reads and writes
     * PREF_POLICY_AGREE.
     */
    public static final String PREF_NAME = "pref_name_photato";
    public static final String PREF_LOCK_PASSWORD = "pref_lock_password";
    public static final String PREF_MANAGED_FOLDERS = "pref_managed_folders";
    public static final String PREF_APP_LAUNCH_COUNT = "pref_app_launch_count";
    public static final String PREF_APP_RATED = "pref_app_rated";
    public static final int RATE_MESSAGE_SHOW_LAUNCH_COUNT = 10;

    public static final String PREF_COACH_PLUS_TAG = "pref_show_coach_plus_tag";
    public static final String PREF_COACH_TAP_NEXT = "pref_show_coach_tap_next";

    public static final String PREF_INITIAL_MANAGE_FOLDER = "pref_initial_manage_folder";
    /**
     * SplashActivity reads this key with a default of 0, which means not yet agreed, and stores 1
     * when the agree button is tapped.
     */
    public static final String PREF_POLICY_AGREE = "pref_policy_agree";

    /**
     * Tab indexes, numbered 0 to 3 in this order.
     */
    public static final int POSITION_TAG = 0;
    public static final int POSITION_FOLDER = 1;
    public static final int POSITION_GALLERY = 2;
    public static final int POSITION_EXPLORE = 3;

    /**
     * Not final, so any class can change it for the whole process.
     */
    public static int fragmentHolderId = 1;
    public static final int MODE_NORMAL = 0;
    public static final int MODE_SELECT = 1;
    public static final int MODE_SEARCH = 2;

    public static final String HIDDEN_FOLDER_NAME = ".HiddenPhotos";
    public static final String AUTO_TAG_VIDEO = "Video";

    /**
     * Mutable and process-wide; its starting value 0 equals POSITION_TAG.
     */
    public static int CURRENT_POSITION = 0;

    public static final String PREF_SETTINGS_LOCK                    = "pref_settings_lock";
    public static final String PREF_SETTINGS_TAG_COVER_IMAGE         = "pref_settings_tag_cover_image";
    public static final String PREF_SETTINGS_HIDDEN_TAGS_IN_MAIN_VIEW       = "pref_settings_hidden_tags_in_main_view";
    public static final String PREF_SETTINGS_VIEW_TYPE = "pref_settings_view_type";
    /**
     * The three view type values run from 0 to 2.
     */
    public static final int PREF_SETTINGS_VIEW_TYPE_ARTISTIC = 0;
    public static final int PREF_SETTINGS_VIEW_TYPE_BASIC_3 = 1;
    public static final int PREF_SETTINGS_VIEW_TYPE_BASIC_4 = 2;
    public static final String PREF_DEFAULT_ALL_VIEW = "pref_default_all_view";
    public static final int ALL_VIEW_TIMELINE = 0;
    public static final int ALL_VIEW_FOLDER = 1;
    public static final String PREF_SETTINGS_NOTIFY_TAG_TODAY = "pref_settings_notify_tag_today";
    /**
     * ON is 0 and OFF is 1, so a stored 0 means on.
     */
    public static final int PREF_SETTINGS_NOTIFY_TAG_TODAY_ON = 0;
    public static final int PREF_SETTINGS_NOTIFY_TAG_TODAY_OFF = 1;

    /**
     * Special values for the tag cover setting, distinct from ordinary text.
     */
    public static final String PREF_SETTINGS_TAG_COVER_RANDOM = "__TAG_COVER_RANDOM__";
    public static final String PREF_SETTINGS_TAG_COVER_RECENT = "__TAG_COVER_RECENT__";

    public static final int SHARE_LIMIT_DAYS = 5;
    public static final int MAX_RECENT_SHARED_APP_HISTORY = 6;

    public interface OnTabEventListener {
        public void onTabClickTimeline();
        public void onTabClickFolder();
        /**
         * Takes the photos to show and a folder title, and returns the GalleryFragment it opens
         * for them.
         */
        public GalleryFragment onOpenGalleryInFolder(ArrayList<PhotoInfo> photos, String folderTitle);
    }
}
