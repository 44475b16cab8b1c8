/*
 * Builds the header bar above the photo wall and switches it between normal, select and search
 * modes, each with its own action bar shown or hidden with fade and scale animations from S3Util.
 * The host drives the fragment through the public methods: it sets the title, the selected count
 * and the notice strip, and it calls the mode changes. The fragment reports user actions back
 * through OnArtWallActionListener. The field currentMode records the active mode; the overflow
 * menu and onBackPressed both act on it. In search mode the typed text reorders the shared allTags
 * list, and the adapter draws that list directly, so every change to it ends with
 * notifyDataSetChanged.
 */
package com.torvelia.photato.view.segment;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.Define;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Header bar with normal, select and search modes. Its actions go to OnArtWallActionListener, and
 * every call site checks for a null listener, so the fragment works without one.
 */
public class ArtWallFragment extends Fragment {
    /**
     * Callbacks for header actions; the overflow menu, the search box and tag rows call these only
     * when a listener has been set.
     */
    public interface OnArtWallActionListener {
        public void onChangeModeToSelect();
        public void onCamera();
        public void onSelectAll();
        public void onDelete();
        public void onUnhide();
        public void onShare();
        public void onMove();
        public void onSearchOpened(boolean isOpened);
        public void onOpenExploreTagBySearch(String tag);
    }

    OnArtWallActionListener onArtWallActionListener;

    public void setOnArtWallActionListener(OnArtWallActionListener onArtWallActionListener) {
        this.onArtWallActionListener = onArtWallActionListener;
    }

    /**
     * Set only by the three mode-change methods; it decides which overflow menu is built and
     * whether back is consumed.
     */
    int currentMode = Define.MODE_NORMAL;
    /**
     * True from show() until the popup's dismiss callback, and read by changeSelectViewMode.
     */
    boolean popupVisible = false;
    PopupMenu popup;
    View rootView;
    View headFrame;
    TextView txtSelectedCount;
    View btnMakeAddi;
    /**
     * Flipped by changeSelectViewMode and reset to true by initSelectViewMode.
     */
    boolean allselectMode = true;
    View actionbarNormal, actionbarMakeAddi, actionbarSearch;
    View noticeSpacer;
    TextView txtOptimizing;
    /**
     * Stored by setSelectedCount so the next overflow tap can choose the hidden-photos menu.
     */
    boolean isHiddenPhotosSelected = false;
    String appName;
    int screenWidth;
    int searchIconWidth;
    EditText editTag;
    ArrayAdapterForTags arrayAdapterForTags;
    ArrayList<TagInfo> allTags;

    /**
     * Builds a new PopupMenu on every tap, so the menu always reflects the current mode and
     * selection. In any mode other than normal or select, no menu resource or item listener is
     * attached, but the popup is still shown.
     */
    View.OnClickListener onBtnOverflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            popup = new PopupMenu(getActivity(), v);
            if (currentMode == Define.MODE_NORMAL) {
                popup.getMenuInflater().inflate(R.menu.artwall_overflow_normal, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch(item.getItemId()) {
                            case R.id.menuChangeModeToSelect:
                                if (onArtWallActionListener != null) onArtWallActionListener.onChangeModeToSelect();
                                break;
                            case R.id.menuCamera:
                                if (onArtWallActionListener != null) onArtWallActionListener.onCamera();
                                break;
                        }
                        return true;
                    }
                });
            } else if (currentMode == Define.MODE_SELECT) {
                // Folder view has its own selection menu, which takes precedence over the
                // hidden-photos check.
                if (Define.CURRENT_POSITION == Define.POSITION_FOLDER) {
                    popup.getMenuInflater().inflate(R.menu.artwall_overflow_selection_for_folderview, popup.getMenu());
                }
                else {
                    if (isHiddenPhotosSelected)
                        popup.getMenuInflater().inflate(R.menu.artwall_overflow_selection_hidden, popup.getMenu());
                    else
                        popup.getMenuInflater().inflate(R.menu.artwall_overflow_selection, popup.getMenu());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Without a listener the tap does nothing, and no analytics event is sent.
                        if (onArtWallActionListener != null) {
                            // Item ids that match no case leave this map empty, but the event is
                            // still tracked with it.
                            Map<String, String> dimensions = new HashMap<String, String>();
                            switch(item.getItemId()) {
                                case R.id.menuCamera:
                                    onArtWallActionListener.onCamera();
                                    dimensions.put("type", "Camera");
                                    break;
                                case R.id.menuSelectAll:
                                    onArtWallActionListener.onSelectAll();
                                    // Select All also flips allselectMode, so consecutive taps
                                    // alternate between the select-all and deselect-all states.
                                    changeSelectViewMode();
                                    dimensions.put("type", "SelectAll");
                                    break;
                                case R.id.menuDelete:
                                    onArtWallActionListener.onDelete();
                                    dimensions.put("type", "Delete");
                                    break;
                                case R.id.menuShare:
                                    onArtWallActionListener.onShare();
                                    dimensions.put("type", "Share");
                                    break;
                                case R.id.menuMove:
                                    onArtWallActionListener.onMove();
                                    dimensions.put("type", "Move");
                                    break;
                                case R.id.menuUnhide:
                                    onArtWallActionListener.onUnhide();
                                    dimensions.put("type", "Unhide");
                                    break;
                            }
                            ParseAnalytics.trackEventInBackground("OverflowMenuSelect", dimensions);
                        }
                        return true;
                    }
                });
            }
            // Clears popupVisible however the popup closes, whether by an item tap or a tap
            // outside it.
            popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    popupVisible = false;
                }
            });
            popupVisible = true;
            popup.show();
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The screen width and the measured search icon width are captured once, when the view is
        // created.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        appName = getString(R.string.app_name);
        rootView = inflater.inflate(R.layout.fragment_artwall, container, false);
        editTag = (EditText) rootView.findViewById(R.id.editTag);
        // Every edit, including the clear done when search closes, reorders the tag list.
        editTag.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                reorderTagList(s.toString());
            }
        });

        View v = rootView.findViewById(R.id.btnSearch);
        // Measures the icon before layout, since getWidth would still be 0 at this point.
        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        searchIconWidth = v.getMeasuredWidth();

        actionbarNormal = rootView.findViewById(R.id.actionbarNormal);
        actionbarMakeAddi = rootView.findViewById(R.id.actionbarMakeAddi);
        actionbarSearch = rootView.findViewById(R.id.actionbarSearch);
        // Only the normal bar starts visible; the other bars and the tag list are shown later by
        // the mode methods.
        actionbarNormal.setVisibility(View.VISIBLE);
        actionbarMakeAddi.setVisibility(View.GONE);
        actionbarSearch.setVisibility(View.GONE);

        headFrame = rootView.findViewById(R.id.headFrame);
        txtSelectedCount = (TextView) rootView.findViewById(R.id.txtSelectedCount);
        rootView.findViewById(R.id.btnOverflowOfSelect).setOnClickListener(onBtnOverflowClickListener);
        btnMakeAddi = rootView.findViewById(R.id.btnMakeAddi);
        // The back button starts hidden, so setArtTitleText's back/menu swap runs only once
        // canGoBack becomes true.
        rootView.findViewById(R.id.btnBack).setVisibility(View.GONE);
        noticeSpacer = rootView.findViewById(R.id.noticeSpacer);
        txtOptimizing = (TextView) rootView.findViewById(R.id.txtOptimizing);

        lstSearchTags = (ListView) rootView.findViewById(R.id.lstSearchTags);
        // The adapter reads allTags, which stays null until search is first opened, so the list
        // starts empty.
        arrayAdapterForTags= new ArrayAdapterForTags(getActivity());
        lstSearchTags.setAdapter(arrayAdapterForTags);
        rootView.findViewById(R.id.lstSearchTagsFrame).setVisibility(View.GONE);

        rootView.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToSearch();
            }
        });
        rootView.findViewById(R.id.btnCloseSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeModeToNormalFromSearch();
            }
        });

        return rootView;
    }

    /**
     * Lets the host attach handlers to header views this fragment does not wire itself; it needs
     * onCreateView to have run.
     */
    public void setViewClickListener(int resId, View.OnClickListener l) {
        rootView.findViewById(resId).setOnClickListener(l);
    }

    public void initSelectViewMode() {
        allselectMode = true;
    }

    /**
     * Toggles only while a popup exists and is marked visible, so calls made with no overflow menu
     * open leave allselectMode unchanged.
     */
    public void changeSelectViewMode() {
        if (popup != null && popupVisible) {
            if (allselectMode) {
                allselectMode = false;
            } else {
                allselectMode = true;
            }
        }
    }

    /**
     * The visibility checks make repeated calls with the same flag no-ops, so the pop or hide
     * animation and the background change run only on a real transition.
     */
    public void showSearchIcon(boolean bShow) {
        View v = rootView.findViewById(R.id.btnSearch);
        if (bShow) {
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
                S3Util.scalePop(v);
                // With the search icon shown the header turns translucent white; with it hidden
                // the header returns to opaque white.
                rootView.findViewById(R.id.headFrame).setBackgroundColor(Color.parseColor("#e5ffffff"));
            }
        } else {
            if (v.getVisibility() != View.INVISIBLE) {
                v.setVisibility(View.INVISIBLE);
                S3Util.scaleHide(v);
                rootView.findViewById(R.id.headFrame).setBackgroundColor(Color.parseColor("#ffffffff"));
            }
        }
    }

    /**
     * Returns early when appName is null, which is the case until onCreateView has run.
     */
    public void setArtTitleText(final String text, boolean canGoBack) {
        if (text==null || appName==null)
            return;
        final TextView t = (TextView) rootView.findViewById(R.id.artTitleText2);
        // The text is swapped only when it differs, which avoids a pointless fade when the same
        // title is set again.
        if (!t.getText().toString().equals(text)) {
            S3Util.fadeOut(t, 100, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    t.setText(text);
                    // The app name is drawn bold and any other title normal, so the root title
                    // stands apart from drilled-in titles.
                    if (text.equals(appName))
                        t.setTypeface(null, Typeface.BOLD);
                    else
                        t.setTypeface(null, Typeface.NORMAL);
                    S3Util.fadeIn(t, 100, null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        View btnBack = rootView.findViewById(R.id.btnBack);
        View btnMenu = rootView.findViewById(R.id.btnMenu);
        // Back and menu buttons swap places, and each branch runs only when the back button's
        // visibility actually changes.
        if (canGoBack) {
            if (btnBack.getVisibility() != View.VISIBLE) {
                btnBack.setVisibility(View.VISIBLE);
                btnMenu.setVisibility(View.GONE);
                S3Util.scalePop(btnBack);
                S3Util.scaleHide(btnMenu);
            }
        } else {
            if (btnBack.getVisibility() == View.VISIBLE) {
                btnBack.setVisibility(View.GONE);
                btnMenu.setVisibility(View.VISIBLE);
                S3Util.scaleHide(btnBack);
                S3Util.scalePop(btnMenu);
            }
        }
    }

    public void showNoticeIndicator(boolean bShow) {
        // Guards against calls that arrive after the fragment has left its activity, when
        // getResources could fail.
        if (!isAdded() || isDetached())
            return;

        final View noticeHolder = rootView.findViewById(R.id.noticeHolder);
        if (bShow) {
            // Made visible before growing from 0 to notice_height over 200 ms, so the animation
            // has a laid-out view.
            noticeHolder.setVisibility(View.VISIBLE);
            int noticeHeight = (int)getResources().getDimension(R.dimen.notice_height);
            S3Util.animateHeight(noticeHolder, 0, noticeHeight, 200, null);
        }
        else {
            // Collapses first and sets GONE only in onAnimationEnd, so the strip stays on screen
            // while it shrinks.
            S3Util.animateHeight(noticeHolder, (int)getResources().getDimension(R.dimen.notice_height), 0, 200, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    noticeHolder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
        }
    }

    public void setNoticeText(String text) {
        txtOptimizing.setText(text);
    }

    /**
     * Besides updating the label, it stores whether hidden photos are in the selection; the next
     * overflow tap reads this to choose a menu.
     */
    public void setSelectedCount(int cnt, boolean isHiddenPhotosSelected) {
        txtSelectedCount.setText(String.format(getString(R.string.selected_count), cnt));
        this.isHiddenPhotosSelected = isHiddenPhotosSelected;
    }

    /**
     * Swaps the normal bar for the selection bar. It hides the search icon and brings in the
     * overflow button that opens the selection menu.
     */
    public void changeModeToSelect() {
        currentMode = Define.MODE_SELECT;
        actionbarNormal.setVisibility(View.GONE);
        actionbarMakeAddi.setVisibility(View.VISIBLE);
        S3Util.fadeIn(actionbarMakeAddi);
        S3Util.fadeOut(actionbarNormal);
        // The close button pops in only while the menu button is showing, as the two share a spot.
        if (rootView.findViewById(R.id.btnMenu).getVisibility() == View.VISIBLE) {
            S3Util.scaleHide(rootView.findViewById(R.id.btnMenu));
            S3Util.scalePop(rootView.findViewById(R.id.btnCloseMakeAddi));
        }
        S3Util.scaleHide(rootView.findViewById(R.id.btnSearch));
        S3Util.scalePop(rootView.findViewById(R.id.btnOverflowOfSelect));
    }

    /**
     * Reverses changeModeToSelect: it restores the normal bar and search icon and hides the
     * selection overflow button.
     */
    public void changeModeFromSelectToNormal() {
        currentMode = Define.MODE_NORMAL;
        actionbarNormal.setVisibility(View.VISIBLE);
        actionbarMakeAddi.setVisibility(View.GONE);
        S3Util.fadeOut(actionbarMakeAddi);
        S3Util.fadeIn(actionbarNormal);
        if (rootView.findViewById(R.id.btnMenu).getVisibility() == View.VISIBLE) {
            S3Util.scalePop(rootView.findViewById(R.id.btnMenu));
            S3Util.scaleHide(rootView.findViewById(R.id.btnCloseMakeAddi));
        }
        S3Util.scalePop(rootView.findViewById(R.id.btnSearch));
        S3Util.scaleHide(rootView.findViewById(R.id.btnOverflowOfSelect));
    }

    /**
     * Shows the search bar and tag list, tells the listener search opened, then loads tags through
     * initSearch.
     */
    void changeModeToSearch() {
        currentMode = Define.MODE_SEARCH;
        actionbarSearch.setVisibility(View.VISIBLE);
        actionbarNormal.setVisibility(View.GONE);
        S3Util.fadeOut(actionbarNormal);
        S3Util.fadeIn(actionbarSearch);
        rootView.findViewById(R.id.lstSearchTagsFrame).setVisibility(View.VISIBLE);
        S3Util.fadeIn(rootView.findViewById(R.id.lstSearchTagsFrame));
        if (onArtWallActionListener != null) onArtWallActionListener.onSearchOpened(true);
        initSearch();
    }

    void changeModeToNormalFromSearch() {
        currentMode = Define.MODE_NORMAL;
        // Clearing the text first fires afterTextChanged, which runs reorderTagList with an empty
        // string before the list is hidden.
        editTag.setText("");
        actionbarSearch.setVisibility(View.GONE);
        actionbarNormal.setVisibility(View.VISIBLE);
        S3Util.fadeIn(actionbarNormal);
        S3Util.fadeOut(actionbarSearch);
        rootView.findViewById(R.id.lstSearchTagsFrame).setVisibility(View.GONE);
        S3Util.fadeOut(rootView.findViewById(R.id.lstSearchTagsFrame));
        if (onArtWallActionListener != null) onArtWallActionListener.onSearchOpened(false);
        // Hides the soft keyboard the search field may have raised, as the field is no longer on
        // screen.
        S3Util.HideKeyboard(getActivity());
    }

    /**
     * Returns true only when it closed search; in any other mode it returns false, leaving the
     * back press to the host.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (currentMode == Define.MODE_SEARCH) {
            changeModeToNormalFromSearch();
            handled = true;
        }

        return handled;
    }


    // search
    ListView lstSearchTags;
    /**
     * The same list object is reused and handed to PhotoManager.getAllTags, because the adapter
     * reads allTags directly; notifyDataSetChanged then redraws the rows.
     */
    void initSearch() {
        if (allTags == null)
            allTags = new ArrayList<TagInfo>();

        PhotoManager.getInstance().getAllTags(allTags);
        arrayAdapterForTags.notifyDataSetChanged();
    }

    /**
     * Moves tags whose name contains the typed text to the front and gives them a highlighted
     * span. The contains test is case-sensitive. An empty string matches every tag, so the order
     * stays the same.
     */
    void reorderTagList(String editingTag) {
        if (this.allTags == null)
            return;

        ArrayList<TagInfo> filtered = new ArrayList<TagInfo>();
        ArrayList<String> searchTerms = new ArrayList<String>();
        searchTerms.add(editingTag);

        // Example: with allTags [dog, cat, catfish] and "cat" typed, filtered is [cat, catfish],
        // and both get red highlighted spans.
        for(TagInfo t : allTags) {
            if (t.getPureName().contains(editingTag)) {
                filtered.add(t);
                t.spannableName = S3Util.makeSpannableString(t.getPureName(), searchTerms, Color.RED, Color.WHITE);
            }
        }

        // matching tags move to the front of the list, keeping their order
        int insertIndex = 0;
        // Each match is removed, then reinserted at the next front slot, so [dog, cat, catfish]
        // becomes [cat, catfish, dog]; remove takes out the first entry equal to it.
        for(TagInfo ft : filtered) {
            allTags.remove(ft);
            allTags.add(insertIndex++, ft);
        }

        // Scrolls back to the top so the best matches are in view, but only when text has been
        // typed.
        if (!editingTag.equals(""))
            lstSearchTags.setSelection(0);

        arrayAdapterForTags.notifyDataSetChanged();
    }

    /**
     * The TagInfo comes from the row's view tag, set in getView. Analytics records the tag's kind;
     * user tags split into filter, shared or plain by their properties.
     */
    View.OnClickListener onTagItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TagInfo tag = (TagInfo) v.getTag();
            Map<String, String> dimensions = new HashMap<String, String>();
            // A type matching none of these cases leaves the map empty, though the Search event is
            // still tracked.
            switch (tag.type) {
                case TagInfo.TYPE_USER :
                    if (tag.hasProperty("filter")) {
                        dimensions.put("type", "Filter");
                    } else if(tag.hasProperty("shared")) {
                        dimensions.put("type", "Shared");
                    } else {
                        dimensions.put("type", "User");
                    }
                    break;

                case TagInfo.TYPE_LOCATION :
                    dimensions.put("type", "Location");
                    break;

                case TagInfo.TYPE_FOLDER :
                    dimensions.put("type", "Folder");
                    break;
            }

            ParseAnalytics.trackEventInBackground("Search", dimensions);

            // The listener receives the tag's pure name, not its highlighted span, and search
            // closes afterwards.
            if (onArtWallActionListener!=null)
                onArtWallActionListener.onOpenExploreTagBySearch(tag.getPureName());
            changeModeToNormalFromSearch();
        }
    };


    /**
     * Built with resource 0 and no backing array; getCount and getView read allTags from the
     * fragment, so the adapter's own item storage is never filled.
     */
    class ArrayAdapterForTags extends ArrayAdapter {
        public ArrayAdapterForTags(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // Reports zero rows until initSearch has created allTags.
            return allTags!=null ? allTags.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is given; a recycled row is rebound below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_search_tag, lstSearchTags, false);
            }

            final TagInfo tag = allTags.get(position);
            TextView txt = (TextView) convertView.findViewById(R.id.txt);
            // The highlighted span set by reorderTagList takes precedence; tags never matched show
            // their plain name.
            if (tag.spannableName!=null)
                txt.setText(tag.spannableName);
            else
                txt.setText(tag.getPureName());

            // The tag and click listener are set on each bind, so a recycled row always reports
            // the tag it now shows.
            convertView.setTag(tag);
            convertView.setOnClickListener(onTagItemClickListener);

            final ImageView icLeft = (ImageView)convertView.findViewById(R.id.icLeft);
            // User tags take their icon from the matched property, and all other types use the
            // icon for their type.
            tag.matchType(new TagInfo.OnMatchType() {
                @Override
                public Object onMatch(int type, int iconResId, int iconSelResId) {
                    if (type==TagInfo.TYPE_USER) {
                        tag.matchProperty(new TagInfo.OnMatchProperty() {
                            @Override
                            public Object onMatch(String property, int iconResId, int iconSelResId) {
                                icLeft.setImageResource(iconResId);
                                return null;
                            }
                        });
                    } else {
                        icLeft.setImageResource(iconResId);
                    }
                    return null;
                }
            });

            return convertView;
        }
    }
}
