/*
 * Lets the user type tags into a text field and turns each finished entry into a bubble inside a
 * separate tag cloud fragment. A trailing space or the keyboard's Done action trims the text,
 * refines it through TagInfo, drops duplicates and inserts a bubble; clicking a deletable bubble
 * removes it again. The deletable tags are kept in a list. After each change that list, together
 * with the text still being typed, is reported to an OnTagUpdatedListener, and single adds and
 * removals of deletable tags get their own callbacks. Setters called before onCreateView only
 * store their values, which the view picks up when it is built. Methods that read the text field
 * or touch the cloud need onCreateView to have run first.
 */
package com.torvelia.photato.view.segment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.Define;
import com.torvelia.photato.R;
import com.torvelia.photato.db.TagInfo;

import java.util.ArrayList;

public class TagWriterFragment extends Fragment {
    /**
     * Stays null until onCreateView runs; the setters check it to decide whether to apply their
     * value now or leave it for onCreateView.
     */
    private View rootView = null;
    private EditText editTag;
    private TagCloudFragment tagCloudFragment;
    /**
     * Deletable tags after refinement, in the order they were added and without duplicates.
     * Undeletable tags and custom bubbles are not kept here.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    private int hintIcon = R.drawable.img_hintpen;
    private String editHintText = "";
    private int tagCloudBgColor = 0xfef3f4f8;
    /**
     * Only the Done action checks this flag; a trailing space typed into the field still creates a
     * bubble.
     */
    private boolean isTagCreatable = true;
    /**
     * When true, the trimmed text still in the field is appended to the tag list sent with
     * onTagUpdated.
     */
    private boolean notifyEditingTag = true;
    private int writerFrameMarginRight = 0;
    private int writerFrameMarginLeft = 0;
    /**
     * Counts the views added through addTagBubble. They sit at the end of the cloud, and new tag
     * bubbles are inserted this many places before the end.
     */
    int customBubbleCount = 0;
    private OnTagUpdatedListener onTagUpdatedListener;

    @Override
    public void onDestroyView() {
        // The tag cloud was added through the activity's fragment manager, not as a child, so it
        // outlives this view unless it is removed here. The activity's state may already be saved
        // by now, as when it is destroyed in the background.
        if (tagCloudFragment != null)
            getActivity().getFragmentManager().beginTransaction()
                    .remove(tagCloudFragment).commitAllowingStateLoss();

        // Tags and custom bubbles live only as long as the view, so a recreated view starts empty.
        tags.clear();
        customBubbleCount = 0;

        super.onDestroyView();
    }

    /**
     * The margins are stored so that onCreateView can apply them later; if the view already exists
     * they are applied at once.
     */
    public void setWriterFrameMargin(int leftMargin, int rightMargin) {
        writerFrameMarginLeft = leftMargin;
        writerFrameMarginRight = rightMargin;
        if (rootView != null) {
            S3Util.setViewMarginRight(
                    rootView.findViewById(R.id.writerFrame),
                    writerFrameMarginRight, false);
            S3Util.setViewMarginLeft(rootView.findViewById(R.id.writerFrame),
                    writerFrameMarginLeft, false);
        }
    }

    public void setOnTagUpdatedListener(OnTagUpdatedListener listener) {
        this.onTagUpdatedListener = listener;
    }

    /**
     * The editing text is passed as the raw, untrimmed field content. The trimmed version joins
     * the tag list only when notifyEditingTag is set.
     */
    private void callTagUpdated() {
        if (this.onTagUpdatedListener != null) {
            String editingText = editTag.getText().toString();
            if (notifyEditingTag)
                onTagUpdatedListener.onTagUpdated(getCurrentTags(true),
                        editingText);
            else
                onTagUpdatedListener.onTagUpdated(getCurrentTags(false), editingText);
        }
    }

    public void notifyTagUpdated() {
        callTagUpdated();
    }

    public void showKeyboard() {
        S3Util.ShowKeyboard(editTag);
    }

    /**
     * tagCloudFragment is created in onCreateView, so this must not be called before the view
     * exists.
     */
    public void clearTags() {
        tags.clear();
        this.tagCloudFragment.clearTag(true);
        customBubbleCount = 0;
    }

    public void setNotifyEditingTag(boolean notifyEditingTag) {
        this.notifyEditingTag = notifyEditingTag;
    }

    public void setTagCreatable(boolean isCreatable) {
        this.isTagCreatable = isCreatable;
    }

    /**
     * The alpha goes into the top byte over a fixed RGB; for example, 0x80 gives 0x80f3f4f8. It
     * expects a value from 0 to 255.
     */
    public void setTagCloudBgAlpha(int tagCloudBgAlpha) {
        tagCloudBgColor = (tagCloudBgAlpha << 24) + 0xf3f4f8;

        if (rootView != null) {
            View tagCloudHolder = rootView
                    .findViewById(R.id.tagCloudHolder);
            tagCloudHolder.setBackgroundColor(tagCloudBgColor);
        }
    }

    /**
     * Returns a new list, so callers cannot change the stored tags. With addEditing the trimmed
     * field text is appended when it is not empty, without checking whether it is already a tag.
     */
    public ArrayList<String> getCurrentTags(boolean addEditing) {
        ArrayList<String> tags = new ArrayList<String>();
        tags.addAll(this.tags);

        if (addEditing) {
            String curEnteringTag = editTag.getText().toString().trim();
            if (!curEnteringTag.equals(""))
                tags.add(curEnteringTag);
        }

        return tags;
    }

    public String getCurrentEditingString() {
        return editTag.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stored for onCreateView, and applied straight away if the field already exists.
     */
    public void setEditHintText(String editHintText) {
        this.editHintText = editHintText;

        if (editTag != null) {
            editTag.setHint(this.editHintText);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater
                .inflate(R.layout.fragment_tag_writer, container, false);

        editTag = (EditText) rootView.findViewById(R.id.editTag);

        View tagCloudHolder = rootView.findViewById(R.id.tagCloudHolder);
        tagCloudHolder.setBackgroundColor(tagCloudBgColor);

        S3Util.setViewMarginRight(rootView.findViewById(R.id.writerFrame),
                writerFrameMarginRight, false);
        S3Util.setViewMarginLeft(rootView.findViewById(R.id.writerFrame),
                writerFrameMarginLeft, false);

        // Give the placeholder a unique id so the tag cloud fragment can replace it
        Define.fragmentHolderId++;
        int newFragmentId = Define.fragmentHolderId;
        rootView.findViewById(R.id.tagCloudReplaceTarget).setId(newFragmentId);

        tagCloudFragment = new TagCloudFragment();

        // commit only schedules the transaction, so the cloud's own views may not exist yet when
        // onCreateView returns.
        getActivity().getFragmentManager().beginTransaction()
                .replace(newFragmentId, tagCloudFragment).commit();

        editTag.setHint(editHintText);
        editTag.addTextChangedListener(editTagWatcher);

        editTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
                // Pressed Done on the keyboard
                if (actionId == EditorInfo.IME_ACTION_DONE && isTagCreatable)
                    makeTagBubble();

                // Returning true reports every editor action as handled, even when no bubble was
                // made.
                return true;
            }
        });

        rootView.findViewById(R.id.btnClearEdit).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing goes through the text watcher, so listeners get an update with
                        // empty editing text.
                        editTag.setText("");
                        editTag.requestFocus();
                    }
                });

        setTagCreatable(isTagCreatable);

        return rootView;
    }

    /**
     * v is the bubble's root. The full tag is read from the text view's tag, because the label
     * shows only getPureName(). The listener hears onTagRemove first; the list and cloud are
     * updated after that, and onTagUpdated then carries the shortened list.
     */
    View.OnClickListener onDeleteTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tagText = ((TextView) v.findViewById(R.id.tagText));
            String tag = (String) tagText.getTag();

            if (onTagUpdatedListener != null) {
                onTagUpdatedListener.onTagRemove(tag);
            }

            tags.remove(tag);
            tagCloudFragment.removeTag(v);

            callTagUpdated();
        }
    };

    TextWatcher editTagWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start,
                                  int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String enteredText = editable.toString();

            // A trailing space finishes the current tag
            if (enteredText.length() > 0) {
                if (enteredText.substring(enteredText.length() - 1)
                        .equals(" ")) {
                    makeTagBubble();
                }
            }

            callTagUpdated();
        }
    };

    /**
     * For a deletable bubble, onTagAdd fires before the view is built. The view is inflated
     * against the cloud's container only for layout parameters; the caller attaches it.
     */
    private View createTagBubbleView(final String tag, boolean deletable) {
        final View v;

        if (deletable && onTagUpdatedListener != null)
            onTagUpdatedListener.onTagAdd(tag);

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TagInfo t = new TagInfo(tag, TagInfo.TYPE_USER);

        if (deletable) {
            v = inflater.inflate(R.layout.tag_text_deletable, tagCloudFragment.getContainer(), false);
            v.setOnClickListener(onDeleteTagClickListener);
        } else {
            v = inflater.inflate(R.layout.tag_text_undeletable, tagCloudFragment.getContainer(), false);
        }

        TextView txt = (TextView) v.findViewById(R.id.tagText);
        txt.setText(t.getPureName());
        // The full tag string is stored on the label so the delete listener can find it in the
        // tags list.
        txt.setTag(tag);

        final ImageView icon = (ImageView) v.findViewById(R.id.ic);
        // If matchProperty reports a match, the icon gets the alternate resource; otherwise it
        // keeps the layout's image.
        t.matchProperty(new TagInfo.OnMatchProperty() {
            @Override
            public Object onMatch(String property, int iconRes, int altIconRes) {
                icon.setImageResource(altIconRes);
                return null;
            }
        });

        return v;
    }

    /**
     * Reads the field and delegates. The clear afterwards repeats the one already made inside
     * makeTagBubble(String).
     */
    public void makeTagBubble() {
        String tag = editTag.getText().toString().trim();

        if (tag.equals(""))
            return;

        makeTagBubble(tag);

        editTag.setText("");
    }

    /**
     * Trims the tag, clears the field and keeps focus there, then sends the tag on as a single
     * deletable tag. Blank input changes nothing.
     */
    public void makeTagBubble(String tag) {
        String s = tag.trim();

        if (s.equals(""))
            return;

        editTag.setText("");
        editTag.requestFocus();

        ArrayList<String> deletableTags = new ArrayList<String>();
        deletableTags.add(s);

        this.makeTagBubble(null, deletableTags);
    }

    /**
     * The custom view is not added to the tags list. It is counted so that later tag bubbles are
     * inserted ahead of it.
     */
    public void addTagBubble(View v) {
        tagCloudFragment.addTag(v, -1);
        customBubbleCount++;
    }

    /**
     * Undeletable tags are refined and always get a bubble; they are not recorded in tags and fire
     * no callbacks. Each deletable tag is refined, and if refinement changed the string the
     * listener is told to swap the original for the refined form. A refined tag already in the
     * list gets no bubble, even though the swap callbacks have already been sent.
     */
    public void makeTagBubble(ArrayList<String> undeletableTags,
                              ArrayList<String> deletableTags) {
        ArrayList<View> newTags = new ArrayList<View>();

        if (undeletableTags != null) {
            for (String s : undeletableTags) {
                s = TagInfo.refineTag(getActivity(), s);

                View txtView = createTagBubbleView(s, false);
                newTags.add(txtView);
            }
        }

        if (deletableTags != null) {
            for (String s : deletableTags) {
                String refinedTag = TagInfo.refineTag(getActivity(), s);

                if (!s.equals(refinedTag)) {
                    if (onTagUpdatedListener != null) {
                        onTagUpdatedListener.onTagRemove(s);
                        onTagUpdatedListener.onTagAdd(refinedTag);
                    }
                }

                if (!tags.contains(refinedTag)) {
                    tags.add(refinedTag);
                    View txtView = createTagBubbleView(refinedTag, true);
                    newTags.add(txtView);
                }
            }
        }

        // New bubbles go before any custom bubbles at the end of the cloud
        if (newTags.size() > 0) {
            // Example: with 5 bubbles, 2 of them custom, the new bubbles go in at index 3.
            // onTagUpdated fires only when at least one bubble was added.
            tagCloudFragment.addTags(newTags, tagCloudFragment.getTagCount() - customBubbleCount);
            callTagUpdated();
        }
    }

    /**
     * onTagAdd and onTagRemove concern deletable tags only. onTagUpdated receives the current tag
     * list and the raw field text.
     */
    public interface OnTagUpdatedListener {
        public void onTagUpdated(ArrayList<String> tags, String lastEditingTag);

        public void onTagRemove(String tag);

        public void onTagAdd(String tag);
    }
}
