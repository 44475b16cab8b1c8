/*
 * Settings screen and a set of static helpers that read and write the "pref_name_photato"
 * preferences through S3Util. The screen cycles the view type through three values, switches the
 * today-notification between two values, turns the lock off directly, and turns it on only after a
 * PasswordFragment in change mode reports four digits. It also opens HiddenTagCoverFragment.
 * Hidden tags are stored as one newline-joined string. Tag covers are stored as newline-joined
 * TagCoverInfo strings and cached in a static list that is filled once and then kept in step by
 * setTagCover.
 */
package com.torvelia.photato.view.drawer.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.Define;
import com.torvelia.photato.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends StackFragment {
    View rootView;
    int screenWidth;

    /**
     * Cache shared by every instance. It stays null until the first tag-cover call fills it; after
     * that, reads come from this list, so a preference change that bypasses setTagCover is not
     * picked up.
     */
    static ArrayList<TagCoverInfo> tagCovers = null;

    /**
     * One tag-to-cover pairing. It is stored as tagName + SEPARATOR + coverType, for example tag
     * "trip" with type "X" becomes "trip_p0h_X", so neither part may contain the separator or a
     * line break.
     */
    public static class TagCoverInfo {
        private static final String SEPARATOR = "_p0h_";
        private String tagName;
        private String coverType;

        public TagCoverInfo(String info) {
            // Splits the stored entry back into its two parts; an entry without the separator
            // yields one element and the index access for coverType throws.
            String[] tagCover = info.split(SEPARATOR);
            tagName = tagCover[0];
            coverType = tagCover[1];
        }
        public TagCoverInfo(String tagName, String coverType) {
            this.tagName = tagName;
            this.coverType = coverType;
        }
        public String getTagName() {
            return tagName;
        }
        public String getCoverType() {
            return coverType;
        }

        @Override
        public String toString() {
            return tagName + SEPARATOR + coverType;
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        rootView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
            }
        });

        // Wires up the controls before the entrance animation starts.
        initialize();

        TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);

        return rootView;
    }

    private void initialize() {
        // Shows the stored value before any click, so the label matches the preference when the
        // screen opens.
        updateViewTypeLayout();

        rootView.findViewById(R.id.btnViewType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle 3개 값을 위한 toggle
                toggle3SettingIntValue("pref_settings_view_type", 0);
                updateViewTypeLayout();
            }
        });

        updateNotifyTagToday();
        rootView.findViewById(R.id.btnTagToTodayPhotoNoti).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle 2개 값을 위한 toggle
                toggleSettingIntValue("pref_settings_notify_tag_today", 0);
                updateNotifyTagToday();
            }
        });

        // The label follows the stored lock flag, which reads as off when it was never set.
        if (S3Util.getPreference(getActivity(), "pref_name_photato", "pref_settings_lock", false)) {
            ((TextView)rootView.findViewById(R.id.txtSettingLock)).setText(getResources().getString(R.string.settings_lock_on));
        } else {
            ((TextView)rootView.findViewById(R.id.txtSettingLock)).setText(getResources().getString(R.string.settings_lock_off));
        }

        rootView.findViewById(R.id.btnLock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning the lock off clears only the flag and leaves the stored password in
                // place.
                if (S3Util.getPreference(getActivity(), "pref_name_photato", "pref_settings_lock", false)) {
                    S3Util.setPreference(getActivity(), "pref_name_photato", "pref_settings_lock", false);

                    ((TextView)rootView.findViewById(R.id.txtSettingLock)).setText(getResources().getString(R.string.settings_lock_off));
                } else {

                    // Turning the lock on writes nothing here; the flag is set only if the
                    // PasswordFragment reports four digits, so leaving that screen early keeps the
                    // lock off.
                    PasswordFragment passwordFragment = new PasswordFragment();
                    passwordFragment.setCommand(PasswordFragment.COMMAND_CHANGE_PASSWORD);

                    passwordFragment.setOnEditListener(new PasswordFragment.OnEditListener() {
                        @Override
                        public void onEditFinished(String password) {
                            // The flag and the new password are written together when the
                            // change-mode PasswordFragment finishes.
                            S3Util.setPreference(getActivity(), "pref_name_photato", "pref_settings_lock", true);

                            ((TextView)rootView.findViewById(R.id.txtSettingLock)).setText(getResources().getString(R.string.settings_lock_on));

                            S3Util.setPreference(getActivity(), "pref_name_photato", "pref_lock_password", password);
                        }
                    });

                    getFragmentStackActivity().addFragment(passwordFragment);
                }
            }
        });

        rootView.findViewById(R.id.btnHiddenTagCover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HiddenTagCoverFragment f = new HiddenTagCoverFragment();
                getFragmentStackActivity().addFragment(f);
            }
        });
    }

    public static boolean isLockOn(Context context) {
        return S3Util.getPreference(context, "pref_name_photato", "pref_settings_lock", false);
    }

    public static String getLockPassword(Context context) {
        // Returns "0000" when no password has ever been stored.
        return S3Util.getPreference(context, "pref_name_photato", "pref_lock_password", "0000");
    }

    public static boolean isNotifyTagToToday(Context context) {
        // The sense is inverted: a stored 0 (also the default) means on and 1 means off, the same
        // mapping updateNotifyTagToday uses for its label.
        return S3Util.getPreference(context, "pref_name_photato", "pref_settings_notify_tag_today", 0) == 0;
    }

    /**
     * Returns a new mutable list on every call, so callers may change it without touching the
     * preference.
     */
    public static ArrayList<String> getHiddenTagsInMainView(Context context) {
        final String hiddenTagStr = S3Util.getPreference(context, "pref_name_photato", "pref_settings_hidden_tags_in_main_view", "");
        ArrayList<String> list;
        // The empty case is handled apart because splitting "" would yield one empty tag instead
        // of no tags.
        if (hiddenTagStr.equals("")) {
            list = new ArrayList<String>();
        } else {
            // Splits on runs of CR and LF, so blank lines between tags produce no empty entries.
            String[] hiddenTags = hiddenTagStr.split("[\\r\\n]+");
            list = new ArrayList<String>(Arrays.asList(hiddenTags));
        }
        return list;
    }

    /**
     * Read, modify, write: a tag already present is skipped with no write, so tags added only here
     * are never stored twice.
     */
    public static void addHiddenTagsInMainView(Context context, String hideTarget) {
        final ArrayList<String> hiddenTags = getHiddenTagsInMainView(context);
        if (!hiddenTags.contains(hideTarget)) {
            hiddenTags.add(hideTarget);
            String hiddenTagStr = TextUtils.join("\n", hiddenTags);
            S3Util.setPreference(context, "pref_name_photato", "pref_settings_hidden_tags_in_main_view", hiddenTagStr);
        }
    }

    /**
     * Removes the first matching entry and rewrites the preference; when the tag is absent nothing
     * is written.
     */
    public static void deleteHiddenTagsInMainView(Context context, String deleteTarget) {
        final ArrayList<String> hiddenTags = getHiddenTagsInMainView(context);
        if (hiddenTags.contains(deleteTarget)) {
            hiddenTags.remove(deleteTarget);
            String hiddenTagStr = TextUtils.join("\n", hiddenTags);
            S3Util.setPreference(context, "pref_name_photato", "pref_settings_hidden_tags_in_main_view", hiddenTagStr);
        }
    }

    public static int getViewType(Context context) {
        // A null context returns 0 without touching preferences.
        return (context != null) ? S3Util.getPreference(context, "pref_name_photato", "pref_settings_view_type", 0) : 0;
    }

    /**
     * Reuses the existing list and clears it, so a refill replaces the entries instead of
     * appending duplicates.
     */
    private static void fillTagCovers(Context context) {
        if (tagCovers ==null) {
            tagCovers = new ArrayList<TagCoverInfo>();
        }
        tagCovers.clear();
        final String tagCoverStr = S3Util.getPreference(context, "pref_name_photato", "pref_settings_tag_cover_image", "");
        if (!tagCoverStr.equals("")) {
            String[] tagCoverItems = tagCoverStr.split("[\\r\\n]+");
            for (String t : tagCoverItems) {
                tagCovers.add(new TagCoverInfo(t));
            }
        }
    }

    // 원본을 복사해서 줌. 안주면 원본도 바뀔것.
    public static ArrayList<TagCoverInfo> getTagCovers(Context context) {
        ArrayList<TagCoverInfo> copy = new ArrayList<TagCoverInfo>();

        if (tagCovers == null) {
            fillTagCovers(context);
        }

        // The list is new, but its TagCoverInfo objects are shared with the cache; they have no
        // setters, so callers cannot change cached entries through them.
        copy.addAll(tagCovers);

        return copy;
    }

    public static String getTagCover(Context context, String tagName) {
        if (tagCovers == null) {
            fillTagCovers(context);
        }

        // Linear search that returns the first entry with this tag name; tags with no entry get
        // the random-cover marker.
        for (TagCoverInfo t : tagCovers) {
            if (t.getTagName().equals(tagName)) {
                return t.getCoverType();
            }
        }

        // Default value: random.
        return "__TAG_COVER_RANDOM__";
    }

    public static void setTagCover(Context context, TagCoverInfo tagCover) {
        if (tagCovers == null) {
            fillTagCovers(context);
        }

        // Drops at most one earlier entry with the same tag name, then appends the new one, so an
        // updated tag moves to the end; for example, setting "a" on [a, b] gives [b, a].
        for (int i = 0; i < tagCovers.size(); i++) {
            TagCoverInfo t = tagCovers.get(i);
            if (t.getTagName().equals(tagCover.getTagName())) {
                tagCovers.remove(i);
                break;
            }
        }
        tagCovers.add(tagCover);

        // Store to preference
        ArrayList<String> tagCoverStr = new ArrayList<String>();
        for (TagCoverInfo t : tagCovers) {
            tagCoverStr.add(t.toString());
        }
        // The whole cache is written back as one newline-joined string, replacing the stored
        // value.
        S3Util.setPreference(context, "pref_name_photato", "pref_settings_tag_cover_image", TextUtils.join("\n", tagCoverStr));
    }

    private void updateViewTypeLayout() {
        final int viewType = S3Util.getPreference(getActivity(), "pref_name_photato", "pref_settings_view_type", 0);
        TextView txt = (TextView)rootView.findViewById(R.id.txtSettingViewType);
        // A stored value that matches none of the three constants leaves the label as it was.
        if (viewType == Define.PREF_SETTINGS_VIEW_TYPE_ARTISTIC) {
            txt.setText(getString(R.string.settings_view_type_artistic));
        } else if (viewType == Define.PREF_SETTINGS_VIEW_TYPE_BASIC_4) {
            txt.setText(getString(R.string.settings_view_type_basic4));
        } else if (viewType == Define.PREF_SETTINGS_VIEW_TYPE_BASIC_3) {
            txt.setText(getString(R.string.settings_view_type_basic3));
        }
    }

    private void updateNotifyTagToday() {
        final int notifyTagToday = S3Util.getPreference(getActivity(), "pref_name_photato", "pref_settings_notify_tag_today", 0);
        TextView txt = (TextView)rootView.findViewById(R.id.txtTagToTodayPhotoNoti);
        // Reuses the lock's on and off strings: 0 shows the on text and 1 the off text.
        if (notifyTagToday == 0) {
            txt.setText(getString(R.string.settings_lock_on));
        } else if (notifyTagToday == 1) {
            txt.setText(getString(R.string.settings_lock_off));
        }
    }

    // Value toggles between 0 and 1.
    private void toggleSettingIntValue(String pref, int defaultValue) {
        // 0 becomes 1, and any other stored value becomes 0.
        int val = S3Util.getPreference(getActivity(), "pref_name_photato", pref, defaultValue);
        if (val == 0) {
            val = 1;
        } else {
            val = 0;
        }
        S3Util.setPreference(getActivity(), "pref_name_photato", pref, val);
    }

    // Value cycles through 0, 1 and 2.
    private void toggle3SettingIntValue(String pref, int defaultValue) {
        int val = S3Util.getPreference(getActivity(), "pref_name_photato", pref, defaultValue);
        // Increments and wraps at 3: 0 goes to 1, 1 to 2, and 2 to 3, which wraps to 0.
        if (++val >= 3) {
            val = 0;
        }
        S3Util.setPreference(getActivity(), "pref_name_photato", pref, val);
    }

    @Override
    protected void onCloseAnimation() {
        // translate 하고 close - 먼저 한것은 좌->우로 감소
        super.onCloseAnimation();

        // Slides from x = 0 to one screen width right over 200 ms, reversing the entrance.
        TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }
}
