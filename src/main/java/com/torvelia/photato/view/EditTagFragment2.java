/*
 * Shows a tag editor for a batch of photos and applies the net tag change when the user confirms.
 * setPhotos must run before the view is built: it copies the photos, takes the first photo's user
 * tags as the starting set and fills the related tags. onCreateView wires the tag writer, whose
 * add and remove callbacks keep finalTags, addedTags and deletedTags consistent, plus a searchable
 * history list and a thumbnail grid. On OK the diff is written to the photos, hide or unhide moves
 * may start, and finalizeEditTag reports the result, closes the fragment and notifies the
 * OnEditListener.
 */
package com.torvelia.photato.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.view.segment.TagWriterFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EditTagFragment2 extends StackFragment {

    /**
     * Inflated layout, kept so the layout listener and the close animation can reach it.
     */
    private View rootView;
    private TagWriterFragment tagWriterFragment;
    View btnHistory;
    /**
     * Private copy of the photos being edited, made in setPhotos; null until then, which
     * ImageAdapter handles by showing nothing.
     */
    ArrayList<PhotoInfo> photos;
    /**
     * Tags read from the first photo only; the baseline that decides whether a new tag counts as
     * added.
     */
    ArrayList<String> initialTags;
    /**
     * Tags to strip from every photo on OK; a tag leaves this list again if it is re-added.
     */
    ArrayList<String> deletedTags;
    /**
     * Tags to put on every photo on OK; only tags absent from initialTags land here.
     */
    ArrayList<String> addedTags;
    /**
     * Current tag set shown in the writer: starts as initialTags and tracks every add and remove.
     */
    ArrayList<String> finalTags;
    /**
     * Tags gathered from each photo against initialTags; shown as bubbles the user cannot delete.
     */
    ArrayList<String> relatedTags;
    /**
     * Recommendation list behind the history ListView; reorderTagList reorders it in place and
     * TagListAdapter reads it by position.
     */
    ArrayList<TagInfo> tagsList = new ArrayList<TagInfo>();
    ListView lst;
    ImageAdapter imageAdapter;
    TagListAdapter tagListAdapter;
    int screenHeight;
    int imgHeight;
    int dp1, dp5;
    /**
     * Last scroll state of the grid; thumbnails are told whether the grid is idle when they load.
     */
    int gridScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public interface OnEditListener {
        void onEditFinished();

        void onCanceled();
    }

    OnEditListener onEditListener;

    public void setOnEditListener(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
    }


    /**
     * Shared by every history row; the row's TagInfo travels in the view tag set by
     * TagListAdapter. A tag with the hidden property asks for confirmation first, and cancelling
     * adds nothing.
     */
    View.OnClickListener onTagItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final TagInfo tagInfo = (TagInfo) v.getTag();
            if (tagInfo.hasProperty("hidden")) {

                new AlertDialog.Builder(getActivity()).setMessage(R.string.hide_alert)
                        .setPositiveButton(
                                R.string.hide_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        tagWriterFragment.makeTagBubble(tagInfo.getName());
                                    }
                                }
                        )
                        .setNegativeButton(R.string.CANCEL, null).show();


            } else {
                tagWriterFragment.makeTagBubble(tagInfo.getName());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Must be called before onCreateView, which reads the tag lists built here. The list is copied
     * only when a different list object is passed; every tag list is rebuilt on each call. With an
     * empty list no initial tags are read and the loops do nothing, so editing starts from an
     * empty set.
     */
    public void setPhotos(ArrayList<PhotoInfo> photos) {
        if (this.photos != photos) {
            this.photos = new ArrayList<PhotoInfo>();
            this.photos.addAll(photos);
        }

        initialTags = new ArrayList<String>();
        deletedTags = new ArrayList<String>();
        addedTags = new ArrayList<String>();
        finalTags = new ArrayList<String>();
        relatedTags = new ArrayList<String>();

        // Only the first photo seeds the baseline tags.
        if (photos.size() > 0) {
            PhotoInfo p = photos.get(0);
            p.getUserTags(initialTags);
        }

        // Each photo is checked against the first photo's tags before related tags are collected,
        // so this loop must run first.
        for (PhotoInfo p : photos) {
            p.deleteTagNotExistingInUserTag(initialTags);
        }

        for (PhotoInfo p : photos) {
            p.getRelatedUserTags(initialTags, relatedTags);

        }

        // finalTags starts equal to the baseline, so an untouched editor yields empty added and
        // deleted lists.
        finalTags.addAll(initialTags);


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a finished scan the fragment closes itself and returns no view.
        if (PhotoManager.getInstance().isScanned() == false) {
            closeFragment(false, false);
            return null;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.screenHeight = displaymetrics.heightPixels;
        // Grid cells are a quarter of the screen width; on a 1080 px wide screen imgHeight is 270
        // px, used as cell height and, minus one dp, as cell width.
        this.imgHeight = displaymetrics.widthPixels / 4;
        this.dp5 = S3Util.dp2px(getActivity(), 5);
        this.dp1 = S3Util.dp2px(getActivity(), 1);


        rootView = inflater.inflate(R.layout.fragment_edit_tag2, container, false);

        this.lst = (ListView) rootView.findViewById(R.id.lst);
        this.tagListAdapter = new TagListAdapter();
        this.lst.setAdapter(this.tagListAdapter);

        PhotoManager.getInstance().getUserTagsForTagRecommend(this.tagsList);
        // A synthetic entry carrying the hidden property always goes at the head of the history
        // list, ahead of the recommended tags.
        this.tagsList.add(0, new TagInfo(TagInfo.toName(getString(R.string.tag_name_hidden), "hidden"), TagInfo.TYPE_USER));

        View btnPlus = rootView.findViewById(R.id.btnPlus);
        // Measuring with unspecified specs gives the plus button a width before layout, so the
        // writer frame can reserve that much space at its side.
        btnPlus.measure(0, 0);


        tagWriterFragment = (TagWriterFragment) this.findFragmentById(R.id.tagWriterFragmentForEditTag2);

        tagWriterFragment.setEditHintText(getString(R.string.tag_to_add));
        tagWriterFragment.setNotifyEditingTag(true);
        tagWriterFragment.setWriterFrameMargin(0, btnPlus.getMeasuredWidth());

        tagWriterFragment.setOnTagUpdatedListener(new TagWriterFragment.OnTagUpdatedListener() {
            @Override
            public void onTagUpdated(ArrayList<String> tags, String editingText) {
                // Every text change in the writer re-filters and reorders the history list.
                reorderTagList(editingText);

            }

            @Override
            public void onTagAdd(String tag) {
                // Ignores duplicates. Re-adding a tag that was removed cancels the removal, and a
                // tag that was already on the photos is not queued as added again.
                if (finalTags.contains(tag) == false) {
                    finalTags.add(tag);
                    if (deletedTags.contains(tag)) {
                        deletedTags.remove(tag);
                    }

                    if (initialTags.contains(tag) == false) {
                        addedTags.add(tag);
                    }
                }
            }

            @Override
            public void onTagRemove(String tag) {
                // Removing a tag added in this session just cancels the add; otherwise it is
                // queued for deletion from the photos.
                finalTags.remove(tag);
                if (addedTags.contains(tag) == false) {
                    deletedTags.add(tag);
                }
                addedTags.remove(tag);
            }
        });

        rootView.findViewById(R.id.btnPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tagWriterFragment.makeTagBubble();

            }
        });

        btnHistory = rootView.findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list toggles between visible with a fade-in and hidden with a fade-out; the
                // label offers the opposite view, photos while the list shows.
                if (tagsList.size() == 0) {
                    return;
                }


                ImageView icHistory = (ImageView) btnHistory.findViewById(R.id.icHistory);
                TextView txtHistory = (TextView) btnHistory.findViewById(R.id.txtHistory);
                if (lst.getVisibility() == View.GONE) {
                    lst.setVisibility(View.VISIBLE);
                    Animation anim = S3Util.fadeIn(null);
                    anim.setInterpolator(new AccelerateInterpolator());
                    lst.startAnimation(anim);

                    icHistory.setImageResource(R.drawable.ic_history_on);
                    txtHistory.setText(getString(R.string.show_photos));
                    txtHistory.setTextColor(0xFF09203C);
                } else {
                    lst.setVisibility(View.GONE);
                    S3Util.fadeOut(lst);

                    icHistory.setImageResource(R.drawable.ic_history_off);
                    txtHistory.setText(getString(R.string.show_history));
                    txtHistory.setTextColor(0xFF09203C);
                }
            }
        });

        tagWriterFragment.showKeyboard();

        GridView grid = (GridView) rootView.findViewById(R.id.grid);
        this.imageAdapter = new ImageAdapter();

        grid.setAdapter(this.imageAdapter);

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                gridScrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
                if (onEditListener != null) {
                    onEditListener.onCanceled();
                }
            }
        });

        rootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Text still being typed is committed with the same bookkeeping as onTagAdd, so a
                // tag typed but never turned into a bubble is not lost.
                String tag = tagWriterFragment.getCurrentEditingString();
                tag = tag.trim();
                if (tag.length() > 0 && finalTags.contains(tag) == false) {
                    finalTags.add(tag);
                    if (deletedTags.contains(tag)) {
                        deletedTags.remove(tag);
                    }

                    if (initialTags.contains(tag) == false) {
                        addedTags.add(tag);
                    }
                }

                // With no net change nothing is written and finalizeEditTag reports a cancel.
                if (deletedTags.size() > 0 || addedTags.size() > 0) {
                    // Removal runs before addition on the same photos through the shared SQL
                    // helper.
                    PhotoInfo.removeTag(photos, deletedTags, SingletonDTO.getInstance().getMySQLHelper());
                    PhotoInfo.addTags(photos, addedTags, SingletonDTO.getInstance().getMySQLHelper());

                    // Any added tag with the hidden property makes the whole batch a hide request.
                    boolean hidePhotos = false;
                    for (int i = 0; i < addedTags.size(); i++) {
                        if (TagInfo.hasProperty(addedTags.get(i), "hidden")) {
                            hidePhotos = true;
                            break;
                        }
                    }


                    boolean moveStarted = false;
                    if (hidePhotos) {
                        Activity activity = getActivity();
                        if (activity instanceof MemoListActivity) {
                            // The hide move runs asynchronously and calls finalizeEditTag itself
                            // on completion; hiding is only possible inside MemoListActivity.
                            moveStarted = ((MemoListActivity) activity).hide(photos, new PhotoManager.MoveFileEventHandler() {
                                @Override
                                public void onMoveProgressChange(int movedCount, int totalCount) {

                                }

                                @Override
                                public void onMoveCompleted(int movedCount, int totalCount) {
                                    finalizeEditTag();
                                }
                            });
                        }
                    }

                    // Unhide is tried only when no hide move started, so one OK press starts at
                    // most one move.
                    if (moveStarted == false) {
                        // Only the first removed hidden tag triggers unhiding
                        for (String deletedTag : deletedTags) {
                            if (TagInfo.hasProperty(deletedTag, "hidden")) {
                                Activity activity = getActivity();
                                if (activity instanceof MemoListActivity) {
                                    moveStarted = ((MemoListActivity) activity).unhide(photos, new PhotoManager.MoveFileEventHandler() {
                                        @Override
                                        public void onMoveProgressChange(int movedCount, int totalCount) {

                                        }

                                        @Override
                                        public void onMoveCompleted(int movedCount, int totalCount) {
                                            finalizeEditTag();
                                        }
                                    });
                                }
                                break;
                            }
                        }
                    }

                    // When no move started, counts are refreshed here and the edit finishes at
                    // once; when a move started, finishing waits for its completion callback.
                    if (moveStarted == false) {
                        PhotoManager.getInstance().updateTagsAndPhotoVideoCounts();
                        finalizeEditTag();
                    }

                } else {
                    finalizeEditTag();
                }

            }
        });


        // After half a second the writer gets its bubbles: related tags as undeletable, the
        // current tags as deletable. Both are fresh lists, so later changes to finalTags do not
        // reach the writer through them.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> undeletableTags = new ArrayList<String>();
                undeletableTags.addAll(relatedTags);

                ArrayList<String> deletableTags = new ArrayList<String>();
                deletableTags.addAll(finalTags);

                tagWriterFragment.makeTagBubble(undeletableTags, deletableTags);
            }
        }, 500);
        ImageView icHistory = (ImageView) btnHistory.findViewById(R.id.icHistory);
        TextView txtHistory = (TextView) btnHistory.findViewById(R.id.txtHistory);

        // Initial state of the history button: active when there are tags to show, greyed out with
        // a no-history label otherwise.
        if (tagsList.size() > 0) {
            icHistory.setImageResource(R.drawable.ic_history_on);
            txtHistory.setText(getString(R.string.show_photos));
            txtHistory.setTextColor(0xFF09203C);
        } else {
            icHistory.setImageResource(R.drawable.ic_history_disable);
            txtHistory.setText(getString(R.string.no_history));
            txtHistory.setTextColor(0xFFA1A6AE);
        }

        // The bottom margin of the command bar equals the part of the root view outside the
        // visible window frame. Example: root view 1800 px high, visible frame 0 to 1000 gives an
        // 800 px margin, lifting the bar above whatever covers the bottom, such as the soft
        // keyboard.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                View commandFrame = rootView.findViewById(R.id.commandFrame);

                S3Util.setViewMarginBottom(commandFrame, rootView.getHeight() - (r.bottom - r.top), true);
            }
        });


        // Plain 200 ms fade-in of the whole editor as it appears.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);
        rootView.startAnimation(fadeIn);


        return rootView;

    }

    @Override
    protected void onCloseAnimation() {
        S3Util.fadeOut(rootView);
    }

    /**
     * Can run from a move completion callback after the fragment has left its activity, hence the
     * null checks before each toast. The toast and analytics type follow which lists are
     * non-empty: only added, only deleted, or both. With both empty the map stays empty, isEdited
     * stays false and the listener hears onCanceled even though OK was pressed.
     */
    private void finalizeEditTag() {
        Map<String, String> dimensions = new HashMap<String, String>();
        boolean isEdited = false;
        if (addedTags.size() > 0 && deletedTags.size() == 0) {
            isEdited = true;
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_tag_added), Toast.LENGTH_SHORT).show();
            }
               dimensions.put("type", "added");
        } else if (deletedTags.size() > 0 && addedTags.size() == 0) {
            isEdited = true;
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_tag_deleted), Toast.LENGTH_SHORT).show();
            }
               dimensions.put("type", "deleted");
        } else if (deletedTags.size() > 0 && addedTags.size() > 0) {
            isEdited = true;
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.toast_tag_modified), Toast.LENGTH_SHORT).show();
            }
              dimensions.put("type", "modified");
        }

        // Send the dimensions to Parse along with the 'TagEdit' event
        ParseAnalytics.trackEventInBackground("TagEdit", dimensions);

        closeFragment(true, true);
        if (onEditListener != null) {
            if (isEdited) {
                onEditListener.onEditFinished();
            } else {
                onEditListener.onCanceled();
            }
        }
    }


    /**
     * Back closes the editor and reports a cancel without touching any tags.
     */
    @Override
    public boolean onBackPressed() {

        closeFragment(true, true);
        if (onEditListener != null) {
            onEditListener.onCanceled();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        // Balances the showKeyboard call made when the view was created.
        S3Util.HideKeyboard(getActivity());
        super.onDestroyView();
    }


    /**
     * Moves the entries whose name contains the typed text to the front, keeping their order, and
     * highlights the match. Example: [hidden, cat, dog, catfish] with "cat" filters to [cat,
     * catfish]; cat goes to index 0, then catfish to index 1, giving [cat, catfish, hidden, dog].
     * An empty string matches every entry, so the order stays the same and no scroll happens.
     */
    void reorderTagList(String editingTag) {
        ArrayList<TagInfo> filtered = new ArrayList<TagInfo>();
        ArrayList<String> searchTerms = new ArrayList<String>();
        searchTerms.add(editingTag);

        for (TagInfo t : this.tagsList) {

            if (t.getPureName().contains(editingTag)) {
                filtered.add(t);
                t.spannableName = S3Util.makeSpannableString(t.getPureName(), searchTerms, Color.RED, Color.WHITE);
            } else {
                // Clearing the highlight makes the adapter fall back to the plain name.
                t.spannableName = null;
            }
        }

        int i = 0;
        for (TagInfo ft : filtered) {
            // Each match is removed and reinserted at the next front slot; because matches keep
            // their original order, they end up in front in that order.
            this.tagsList.remove(ft);
            this.tagsList.add(i++, ft);
        }


        if (editingTag.equals("") == false) {
            lst.smoothScrollToPosition(0);
        }
        this.tagListAdapter.notifyDataSetChanged();
    }

    /**
     * Rows of the history list, read straight from tagsList by position; items and ids are not
     * used.
     */
    class TagListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tagsList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_edit_tag, parent, false);
            }

            TagInfo tagInfo = tagsList.get(position);
            ImageView ic = (ImageView) convertView.findViewById(R.id.ic);
            tagInfo.matchProperty(new TagInfo.OnMatchProperty() {
                @Override
                public Object onMatch(String property, int iconRes, int altIconRes) {
                    return null;
                }
            });

            // Icon priority: hidden wins over selfie, and any other tag gets the user tag icon.
            if (tagInfo.hasProperty("hidden")) {
                ic.setImageResource(R.drawable.ic_hidden_tag_black);
            } else if (tagInfo.hasProperty("selfie")) {
                ic.setImageResource(R.drawable.ic_selfie_tag_black);
            } else {
                ic.setImageResource(R.drawable.ic_user_tag_black);
            }


            TextView t = (TextView) convertView.findViewById(R.id.txt);
            if (tagInfo.spannableName != null) {
                t.setText(tagInfo.spannableName);
            } else {

                t.setText(tagInfo.getPureName());
            }

            // The row carries its TagInfo so the shared click listener knows which tag was tapped.
            convertView.setTag(tagInfo);
            convertView.setOnClickListener(onTagItemClickListener);

            return convertView;
        }
    }


    /**
     * Thumbnail grid of the photos being edited, one cell per photo.
     */
    class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos != null ? photos.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
            }
            // Layout params are set on every bind, recycled views included, so each cell takes the
            // size computed in onCreateView.
            convertView.setLayoutParams(new AbsListView.LayoutParams(imgHeight - dp1, imgHeight));


            RotateImageView img = (RotateImageView) convertView.findViewById(R.id.img);
            PhotoInfo p = photos.get(position);
            // The last argument is true only while the grid is idle, so thumbnails can tell a
            // scrolling grid from a still one.
            p.setThumbnailTo(img, null, 1,
                    gridScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

            TextView txtTagCount = (TextView) convertView.findViewById(R.id.tagCount);
            // The badge shows the photo's user tag count and is hidden when the count is zero.
            if (p.getUserTagCount() > 0) {
                txtTagCount.setVisibility(View.VISIBLE);
                txtTagCount.setText(Integer.toString(p.getUserTagCount()));
            } else {
                txtTagCount.setVisibility(View.GONE);
            }

            // Any media type other than image, video included, shows the video icon.
            if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                convertView.findViewById(R.id.icVideo).setVisibility(View.GONE);
            } else {

                convertView.findViewById(R.id.icVideo).setVisibility(View.VISIBLE);
            }


            return convertView;

        }
    }

}
