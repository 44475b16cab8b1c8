/*
 * Shows a settings panel for one tag cover, with its title, a label for how the cover photo is
 * picked, and buttons that close the panel, hide the tag from the main view or cycle the cover
 * choice. The choice is kept through SettingsFragment's tag cover storage under coverTitle, and
 * the label is always re-read from there rather than held in a field. setCoverTitle must run
 * before onCreateView, because the layout and every click handler read the fields it sets.
 */
package com.torvelia.photato.view.cover;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;

import java.util.ArrayList;

public class CoverSettingsFragment extends StackFragment {
    String coverTitle;
    ArrayList<String> tags;
    PhotoInfo currentCoverPhoto;
    View rootView;

    /**
     * tags may be null or empty; the hide button then falls back to hiding coverTitle itself.
     */
    public void setCoverTitle(String coverTitle, ArrayList<String> tags, PhotoInfo currentCoverPhoto) {
        this.coverTitle = coverTitle;
        this.tags = tags;
        this.currentCoverPhoto = currentCoverPhoto;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_cover_settings, container, false);

        TextView title = (TextView) rootView.findViewById(R.id.txtTitle);
        title.setText(coverTitle);

        updateTagCoverPhotoTypeText();

        rootView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment(true, true);
            }
        });
        // A tap on the background closes the panel just as the close button does.
        rootView.findViewById(R.id.btnBackground).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment(true, true);
            }
        });
        rootView.findViewById(R.id.btnHideTagCover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With tags present, each tag is hidden and coverTitle is not, so a title that is
                // not among the tags stays visible.
                if(tags == null || tags.size() == 0) {
                    SettingsFragment.addHiddenTagsInMainView(getActivity(), coverTitle);
                } else {
                    for (String t : tags) {
                        SettingsFragment.addHiddenTagsInMainView(getActivity(), t);
                    }
                }
                Toast.makeText(getActivity(), getString(R.string.tag_view2_removed_tag_noti), Toast.LENGTH_LONG).show();
                closeFragment(true, true);
            }
        });
        rootView.findViewById(R.id.btnCoverPhotoType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTagCoverOptionToNext();
            }
        });


        S3Util.fadeIn(rootView);
        return rootView;
    }

    /**
     * Cycles random, then recent, then a fixed photo path, then back to random. Any stored value
     * that is neither marker counts as the fixed-path state, so a path always moves on to random.
     * Going from recent to a fixed path needs a non-null currentCoverPhoto.
     */
    private void setTagCoverOptionToNext() {
        String tagCover = SettingsFragment.getTagCover(getActivity(), coverTitle);
        String nextTagCover;
        if(tagCover.equals("__TAG_COVER_RANDOM__")) {
            nextTagCover = "__TAG_COVER_RECENT__";
        } else if(tagCover.equals("__TAG_COVER_RECENT__")) {
            nextTagCover = currentCoverPhoto.getPath();
        } else {
            nextTagCover = "__TAG_COVER_RANDOM__";
        }

        SettingsFragment.setTagCover(getActivity(), new SettingsFragment.TagCoverInfo(coverTitle, nextTagCover));
        // The label is refreshed from storage after the write, so it shows what was saved.
        updateTagCoverPhotoTypeText();
    }


    /**
     * Uses rootView, so it only works once onCreateView has inflated the layout.
     */
    private void updateTagCoverPhotoTypeText() {
        TextView txtCoverPhotoType = (TextView) rootView.findViewById(R.id.txtCoverPhotoType);
        String tagCover = SettingsFragment.getTagCover(getActivity(), coverTitle);
        if(tagCover.equals("__TAG_COVER_RANDOM__")) {
            txtCoverPhotoType.setText(R.string.cover_setting_cover_photo_type_random);
        } else if(tagCover.equals("__TAG_COVER_RECENT__")) {
            txtCoverPhotoType.setText(R.string.cover_setting_cover_photo_type_recent);
        } else {
            txtCoverPhotoType.setText(R.string.cover_setting_cover_photo_type_current);
        }
    }

    @Override
    protected void onCloseAnimation() {
        super.onCloseAnimation();
        // Fades the panel out as part of the close animation.
        S3Util.fadeOut(rootView);
    }
}
