/*
 * Shows tag suggestions in a list whose rows hold one or two tags. resetRecentTags loads tags from
 * PhotoManager, taking all tags or user tags depending on useUserTags, then calls
 * updateRecentTagSet. That method moves tags matching search terms to the front and groups them
 * into rows in recentTagSet. The adapter builds each row from recentTagSet, searchingTags and
 * allTagAdded, which adds a leading ALL row. Tag clicks and the start of a touch scroll go to the
 * listener. resetRecentTags, updateRecentTagSet and setAllTagAdded notify the adapter created in
 * onCreateView, so the view must exist first.
 */
package com.torvelia.photato.view.segment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;

import java.util.ArrayList;

public class MultiLineTagRecommendFragment extends Fragment {

	View rootView;
	private ListView				lstTagCloud;
	private ArrayAdapterTagCloud	arrayAdapterTagCloud;

	/**
	 * Flat tag list, reused across reloads and reordered in place by updateRecentTagSet.
	 */
	private ArrayList<TagInfo> recentTags;
	/**
	 * Rows built from recentTags, each an array of one or two tag names; stays null until the
	 * first non-empty build.
	 */
	private ArrayList<String[]> recentTagSet;
	/**
	 * The fragment's own copy of the last search terms, passed to every row's text.
	 */
	private ArrayList<String> searchingTags;
	private boolean useUserTags = false;
    private boolean allTagAdded = false;

	/**
	 * Switching source reloads at once, and because the reload passes null it also clears the
	 * search terms.
	 */
	public void setUseUserTags(boolean b) {
		useUserTags = b;
		resetRecentTags();
	}

	public void setOnMultiLineTagRecommendEventListener(OnMultiLineTagRecommendEventListener onMultiLineTagRecommendEventListener) {
		this.onMultiLineTagRecommendEventListener = onMultiLineTagRecommendEventListener;
	}

	OnMultiLineTagRecommendEventListener onMultiLineTagRecommendEventListener;

	public interface OnMultiLineTagRecommendEventListener {
		public void onTagClick(String tag);
		public void onScrollStarted();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_multiline_tag_recommend, container, false);

		lstTagCloud = (ListView) rootView.findViewById(R.id.lstTagCloud);
		lstTagCloud.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Reports only the start of a finger drag, not flings or idle.
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					if( onMultiLineTagRecommendEventListener!=null )
						onMultiLineTagRecommendEventListener.onScrollStarted();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// The adapter holds no items of its own; getCount and getView read this fragment's fields.
		arrayAdapterTagCloud = new ArrayAdapterTagCloud(getActivity());
		lstTagCloud.setAdapter(arrayAdapterTagCloud);

		resetRecentTags();
		return rootView;
	}

    public void setAllTagAdded(boolean allTagAdd) {
        allTagAdded = allTagAdd;
        arrayAdapterTagCloud.notifyDataSetChanged();
    }

    public void resetRecentTags() {

		PhotoManager pm = PhotoManager.getInstance();
		if (recentTags==null)
			recentTags = new ArrayList<TagInfo>();
		recentTags.clear();

		if (!useUserTags)
			pm.getAllTags(recentTags);
		else
			pm.getUserTagsForTagRecommend(recentTags);
        // Null clears the search terms, so a reload starts unfiltered and unhighlighted.
        updateRecentTagSet(null);
    }

    public boolean isNoRecentTags() {
        return recentTags.size() == 0;
    }

	/**
	 * Moves tags matching the search to the front and groups tags into rows
	 */
	public void updateRecentTagSet(ArrayList<String> searchingTags) {

		if (this.searchingTags == null)
			this.searchingTags = new ArrayList<String>();
        this.searchingTags.clear();
		if (searchingTags != null)
			this.searchingTags.addAll(searchingTags);

        // With no tags the rows are cleared, or left null if never built; getCount handles both.
        if( recentTags.size() == 0 ) {
            if( recentTagSet!= null ) {
                recentTagSet.clear();
            }
            arrayAdapterTagCloud.notifyDataSetChanged();
        }
        else {
            // reorder
            if (searchingTags != null && searchingTags.size() > 0) {
                // A single empty term is skipped because every name contains the empty string,
                // which would reorder the whole list.
                if( searchingTags.size() != 1 || !searchingTags.get(0).equals("")) {
                    TagInfo rt;
                    // Each match is removed at i and inserted at 0, which shifts earlier tags
                    // right by one, so index i then holds an already checked tag and nothing is
                    // skipped. Later matches end up first: with [a, b, c] where a and c match, the
                    // result is [c, a, b].
                    for (int i = 0; i < recentTags.size(); i++) {
                        rt = recentTags.get(i);
                        for (String st : searchingTags) {
                            if (rt.getPureName().contains(st)) {
                                recentTags.remove(i);
                                recentTags.add(0, rt);
                                break;
                            }
                        }
                    }
                }
            }

            // divide
            recentTagSet = new ArrayList<String[]>();

            for (int i = 0; i < recentTags.size(); i++) {
                if (i < recentTags.size() - 1) {
                    TagInfo current = recentTags.get(i);
                    TagInfo next = recentTags.get(i + 1);
                    // Two tags share a row only if their name lengths sum to at most 1, e.g.
                    // lengths 1 and 0; lengths 1 and 1 give two single rows. Pairing consumes the
                    // next tag through the extra i++.
                    if (current.getPureName().length() + next.getPureName().length() <= 1) {
                        recentTagSet.add(new String[]{current.getPureName(), next.getPureName()});
                        i++;
                    } else {
                        recentTagSet.add(new String[]{current.getPureName()});
                    }
                } else {
                    // The last tag has no partner, so it always gets a row of its own.
                    TagInfo current = recentTags.get(i);
                    recentTagSet.add(new String[]{current.getPureName()});
                }
            }
            arrayAdapterTagCloud.notifyDataSetChanged();
        }
	}

	/**
	 * Show recent tags in a cloud
	 */
	public class ArrayAdapterTagCloud extends ArrayAdapter<String> {


		public ArrayAdapterTagCloud(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
            // The ALL row adds one to the count, and with no rows built it is the only row.
            if( recentTagSet == null )
                return allTagAdded ? 1 : 0;
            else {
                return allTagAdded ? recentTagSet.size() + 1 : recentTagSet.size();
            }
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {

			// getActivity and getResources below need the fragment attached, so no row is built
			// otherwise.
			if (index < 0 || !isAdded() || isDetached()) {
				return null;
			}

            // Recycled rows may have been the ALL row or a pair, so each branch resets txt1's
            // background, colour and tag and sets txt2's visibility.
            if( convertView == null ) {
                convertView = ((LayoutInflater) getActivity().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.tag_cloud_item, parent, false);
            }

            TextView txt = (TextView) convertView.findViewById(R.id.txt1);
            if( allTagAdded ) {
                if( index == 0 ) {
                    txt.setText("ALL");
                    txt.setBackgroundResource(R.drawable.tag_rec_style_navy);
                    txt.setTextColor(getResources().getColor(R.color.text_2));
                    // A null view tag makes the click report onTagClick(null) for the ALL row.
                    txt.setTag(null);
                    txt.setOnClickListener(onRecentTagClickListener);

                    txt = (TextView) convertView.findViewById(R.id.txt2);
                    txt.setVisibility(View.GONE);
                    return convertView;
                }
                else
                    index--;
            }

            String[] tags = recentTagSet.get(index);
            txt.setBackgroundResource(R.drawable.tag_rec_style);
            txt.setTextColor(getResources().getColor(R.color.text_main));

            txt.setText(S3Util.makeSpannableString(tags[0], searchingTags, -770942, Color.WHITE));
            txt.setTag(tags[0]);
            txt.setOnClickListener(onRecentTagClickListener);

            if (tags.length > 1) {
                txt = (TextView) convertView.findViewById(R.id.txt2);
                txt.setVisibility(View.VISIBLE);

                txt.setText(S3Util.makeSpannableString(tags[1], searchingTags, -770942, Color.WHITE));
                txt.setTag(tags[1]);
                txt.setOnClickListener(onRecentTagClickListener);
            } else {
                txt = (TextView) convertView.findViewById(R.id.txt2);
                txt.setVisibility(View.GONE);
            }

			return convertView;
		}

	}

	/**
	 * Reads the tag name stored on the clicked view: tags[0] or tags[1] for tag rows, null for
	 * ALL.
	 */
	OnClickListener onRecentTagClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			String tag = (String)view.getTag();
			if (onMultiLineTagRecommendEventListener!=null)
				onMultiLineTagRecommendEventListener.onTagClick(tag);
		}
	};
}
