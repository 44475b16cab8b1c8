/*
 * Shows the photos that match a chain of tag searches as a scrolling list: rows of one to four
 * thumbnails grouped by day under date headers, with a floating copy of the current date header
 * pinned near the top. A caller sets a base photo set with setDatabase and the tags with
 * setSearchTags. Each call to setSearchTags pushes the tags, the current base set and its title
 * onto three parallel history lists that onBackPressed pops. After the slide-in animation,
 * initialize asks PhotoManager for the matching photos into allPhotos and works out the common and
 * related tags. buildPhotoCluster groups the photos by day, setSearchResults turns the groups into
 * ListItem rows, and the adapter draws those rows after one or two fixed header rows. Selection
 * state lives in checkedItems together with each PhotoInfo's selected flag, and changes are
 * reported through OnExploreTagEventListener.
 */
package com.torvelia.photato.view.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.SearchCluster;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.ImageViewerFragment;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A stacked fragment whose result list is rebuilt in place by initialize each time the search
 * changes, rather than by opening a new fragment.
 */
public class ExploreTagFragment extends StackFragment {

	/**
	 * May stay null; every call through it is guarded, so the fragment also works without a host
	 * listener.
	 */
	OnExploreTagEventListener onExploreTagEventListener;

	public void setOnExploreTagEventListener(
			OnExploreTagEventListener onExploreTagEventListener) {
		this.onExploreTagEventListener = onExploreTagEventListener;
	}

	/**
	 * Callbacks to the host. In this class onTitleTextChange is always called with truncateAtEnd
	 * true, and onChangeBottomBarType only with 0.
	 */
	public interface OnExploreTagEventListener {
		void onTitleTextChange(String comment, boolean truncateAtEnd);

		void onChangeBottomBarType(int type);

		/**
		 * Receives the live checkedItems list, not a copy.
		 */
		void onSelectedItemCountChanged(ArrayList<PhotoInfo> item);

		void onChangeModeToSelectByLongClick();

		void onChangeModeToNormal();

		void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount);

	}

	/**
	 * The ListView that holds both the fixed header rows and the photo rows.
	 */
	ListView lst = null;
	/**
	 * Selected photos. Every path that adds or removes an entry also sets the photo's selected
	 * flag, so the two stay in step.
	 */
	ArrayList<PhotoInfo> checkedItems = new ArrayList<PhotoInfo>();
	/**
	 * Switched by changeMode. It decides whether clicks open the viewer or toggle selection, and
	 * whether headers show the add-tag button.
	 */
	int currentMode = Define.MODE_NORMAL;

	/**
	 * Optional second fixed row with related tags and a "show all" link. It is null when neither
	 * has anything to show, and its presence is what makes dummyHeaderCnt 2.
	 */
	ViewGroup viewRelatedTags;

	/**
	 * Pure tag names, without the full-name form that TagInfo.toPureName strips.
	 */
	ArrayList<String> searchTags;
	/**
	 * Filled by PhotoManager.narrowSearch; initialize then drops entries that are already common
	 * tags.
	 */
	ArrayList<PhotoManager.RelatedTagInfo> relatedTags;
	/**
	 * Full tag names shared across the result, shown in parentheses in the title after search tags
	 * and location tags are removed.
	 */
	ArrayList<String> commonTags;
	/**
	 * Current result in display order. Row views refer back to it by index for the image viewer.
	 */
	ArrayList<PhotoInfo> allPhotos;

	private ArrayAdapterSearchResultItem arrayAdapterSearchResultItem;
	/**
	 * Flattened rows: one header row per cluster, then its photo rows. Adapter position p maps to
	 * listData index p - dummyHeaderCnt.
	 */
	private ArrayList<ListItem> listData;

	int screenWidth;

	/**
	 * These values are both view types and indexes into layoutResIds, so their order must match
	 * that array.
	 */
	private final int LIST_TYPE_HEADER = 0, LIST_TYPE_DEFAULT = 1,
			LIST_TYPE_HHH = 2, LIST_TYPE_HHH2 = 3, LIST_TYPE_1H2V_OR_VVV = 4;
	private final int LIST_TYPE_1H1V_OR_VV_OR_HH = 5, LIST_TYPE_4 = 6,
			LIST_TYPE_3 = 7;
	/**
	 * Row layout per list type, indexed by ListItem.type.
	 */
	private final int layoutResIds[] = {
			R.layout.search_result_item_date_header,
			R.layout.search_result_item_view_default,
			R.layout.search_result_item_view_hhh,
			R.layout.search_result_item_view_hhh2,
			R.layout.search_result_item_view_1h2v_or_vvv,
			R.layout.search_result_item_view_1h1v_or_vv_or_hh,
			R.layout.search_result_item_view_4,
			R.layout.search_result_item_view_3, };
	/**
	 * Day clusters in allPhotos order, rebuilt on every initialize.
	 */
	ArrayList<SearchCluster> searchResults = null;
	/**
	 * Slot k of a row uses imgResIds[k] and txtTagCountIds[k]; setImage passes photoIndex 0 to 3
	 * as k.
	 */
	static int[] imgResIds = { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };
	static int[] txtTagCountIds = {R.id.tagCount1, R.id.tagCount2, R.id.tagCount3, R.id.tagCount4};

	View rootView;
	int screenHeight = 0;

	/**
	 * Blank spacer at adapter position 0 with the action bar's height, so the first real row
	 * starts below the bar.
	 */
	View emptyTopHeader;
	/**
	 * Floating date header placed by onScroll; it shows the cluster of the topmost visible row.
	 */
	View previewHeader;

	/**
	 * Count of fixed rows before listData: 1 for the spacer, 2 when viewRelatedTags is also shown.
	 */
	int dummyHeaderCnt = 1;

	/**
	 * Base set that searches narrow down. Null means "all photos"; setDatabase also stores null
	 * for an empty list.
	 */
	ArrayList<PhotoInfo> database = null;
	String databaseTitle = "";

	// Previous search states, restored one step at a time by onBackPressed
	ArrayList<ArrayList<String>> searchHistory = new ArrayList<ArrayList<String>>();
	/**
	 * Parallel to searchHistory and searchHistoryTitle: entry i of all three lists describes the
	 * same search step.
	 */
	ArrayList<ArrayList<PhotoInfo>> searchHistoryDatabase = new ArrayList<ArrayList<PhotoInfo>>();
	ArrayList<String> searchHistoryTitle = new ArrayList<String>();

	/**
	 * Copies the tags, then pushes a history entry that pairs them with a copy of the current
	 * database and title, so setDatabase must be called first for the entry to hold the right base
	 * set. With clearHistory true the history holds exactly this one entry afterwards, so
	 * onBackPressed will not pop past it.
	 */
	public void setSearchTags(ArrayList<String> searchTags, boolean clearHistory) {
		if (this.searchTags == null) {
			this.searchTags = new ArrayList<String>();
		}
		this.searchTags.clear();
		if (searchTags != null) {
			this.searchTags.addAll(searchTags);
		}

		if (clearHistory) {
			this.searchHistory.clear();
			this.searchHistoryDatabase.clear();
			this.searchHistoryTitle.clear();
		}
		// The entry gets its own list, so later changes to this.searchTags or to the caller's list
		// do not alter history.
		ArrayList<String> historyTags = new ArrayList<String>();
		if (searchTags != null)
			historyTags.addAll(searchTags);
		this.searchHistory.add(historyTags);
		ArrayList<PhotoInfo> historyDatabase = new ArrayList<PhotoInfo>();
		if (this.database != null) {
			historyDatabase.addAll(database);
		}
		this.searchHistoryDatabase.add(historyDatabase);
		this.searchHistoryTitle.add(this.databaseTitle);

	}

	/**
	 * Copies db into the fragment's own list instead of keeping the caller's reference. The title
	 * is stored even when the set is cleared.
	 */
	public void setDatabase(String title, ArrayList<PhotoInfo> db) {
		if (db == null || db.size() == 0) {
			this.database = null;
		}
		else {
			if (this.database == null) {
				this.database = new ArrayList<PhotoInfo>();
			}
			this.database.clear();
			this.database.addAll(db);
		}
		this.databaseTitle = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Before PhotoManager has scanned there is nothing to show, so the fragment closes itself
		// and returns no view.
		if (!PhotoManager.getInstance().isScanned()) {
			closeFragment(false, false);

			return null;
		}

		// Screen size drives the slide animations and every row height, which are fractions of
		// screenWidth.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		// 50 dp in pixels: the lowest top position the floating header is placed at while a row
		// scrolls under it.
		dp50 = S3Util.dp2px(getActivity(), 50.0f);

		rootView = inflater.inflate(R.layout.fragment_explore_by_date,
				container, false);

		emptyTopHeader = new View(getActivity());
		emptyTopHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.actionbar_height)) );
		previewHeader = rootView.findViewById(R.id.previewHeader);
		// Read by fillHeaderData; the "yyyy.M.d" value selects a separate month-name format.
		this.dateFormat = getString(R.string.date_format);

		lst = (ListView) rootView.findViewById(R.id.lst);

		arrayAdapterSearchResultItem = new ArrayAdapterSearchResultItem(
				getActivity());
		lst.setAdapter(arrayAdapterSearchResultItem);
		lst.setOnScrollListener(this.onScrollListener);

		if (onExploreTagEventListener != null) {
			onExploreTagEventListener.onChangeBottomBarType(0);
		}

		updateTitle();
		
		// Slides in from the right over 200 ms. initialize runs 50 ms after the slide ends, so
		// listData stays null and the list empty until then.
		TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
	    anim.setInterpolator(new DecelerateInterpolator());
	    anim.setDuration(200);
	    anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {

					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							initialize();
						}
					}, 50);
				}
			});
	    rootView.startAnimation(anim);


		return rootView;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Static marker of which screen is current, set again by onPopup.
		Define.CURRENT_POSITION = Define.POSITION_EXPLORE;
	}

	/**
	 * Picks the title in order of precedence. Search tags come first, joined with common tags'
	 * pure names in parentheses, e.g. tags [beach, dog] with a common tag whose pure name is sea
	 * gives "beach, dog (sea)". Next comes the database title when the database still has photos,
	 * otherwise "ALL".
	 */
	public void updateTitle() {
		if (onExploreTagEventListener != null) {
			String title = "";
			if (this.searchTags != null && this.searchTags.size() != 0) {
				title = TextUtils.join(", ", this.searchTags);
				if (this.commonTags != null && this.commonTags.size() > 0) {
					ArrayList<String> commonTagsPureName = new ArrayList<String>();
					for (String t : this.commonTags) {
						commonTagsPureName.add(TagInfo.toPureName(t));
					}
					String commonTagsTitle = TextUtils.join(", ", commonTagsPureName);
					if (!title.equals(""))
						title = title + " (" + commonTagsTitle + ")";
				}
				onExploreTagEventListener.onTitleTextChange(title, true);
			} else if (this.database != null && this.database.size() > 0) {
				title = this.databaseTitle;
				onExploreTagEventListener.onTitleTextChange(title, true);
			} else {
				title = "ALL";
				onExploreTagEventListener.onTitleTextChange(title, true);
			}

		}
	}

	/**
	 * Restores this screen's state when it is shown again: the position marker, bottom bar type 0
	 * only in normal mode, and a rebind so photo flags changed meanwhile are drawn.
	 */
	@Override
	public void onPopup() {
		Define.CURRENT_POSITION = Define.POSITION_EXPLORE;
		if (isAdded() && !isDetached()) {
			if (currentMode == Define.MODE_NORMAL) {
				if (onExploreTagEventListener != null)
					onExploreTagEventListener.onChangeBottomBarType(0);
			}
			if (arrayAdapterSearchResultItem != null)
				arrayAdapterSearchResultItem.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true when it handled the key. In select mode it only asks the listener to go back to
	 * normal mode. Otherwise, if history has more than one step, it drops the newest step and
	 * re-runs initialize with the one before. initialize also calls this when a result is empty,
	 * so empty steps are popped one by one until a non-empty one or the first step.
	 */
	@Override
	protected boolean onBackPressed() {
		boolean result = false;
		if (currentMode == Define.MODE_SELECT && onExploreTagEventListener != null) {
			onExploreTagEventListener.onChangeModeToNormal();
			result = true;
		}
		// 다 팝되고 중간에 있는 태그를 바로 선택하지 않는다면 ABL에 보여지는 태그에서 Photo가 0 장이 될 수
		// 있다. 그런경우 '닫기' 를 수행하도록한다.
		else if (searchHistory.size() > 1) {
			// Example: history [[beach], [beach, dog]] becomes [[beach]], and searchTags, database
			// and title are restored from the remaining top entries.
			this.searchTags.clear();
			this.searchHistory.remove(this.searchHistory.size() - 1);
			ArrayList<String> backedSearchTags = this.searchHistory.get(this.searchHistory.size() - 1);
			this.searchTags.addAll(backedSearchTags);
			
			this.searchHistoryDatabase.remove(this.searchHistoryDatabase.size() - 1);
			ArrayList<PhotoInfo> db = this.searchHistoryDatabase.get(this.searchHistoryDatabase.size() - 1);
			this.searchHistoryTitle.remove(this.searchHistoryTitle.size() - 1);
			String dbTitle = this.searchHistoryTitle.get(this.searchHistoryTitle.size() - 1);
			// setDatabase copies the history list, so the restored entry stays in history for
			// further back steps.
			this.setDatabase(dbTitle, db);
			this.initialize();
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}
	

	@Override
	public void onDestroyView() {
		// Clears per-photo flags on the current result before the view is torn down.
		if (allPhotos != null) {
			for (PhotoInfo p : allPhotos) {
				p.resetFlags();
			}
		}
		super.onDestroyView();
	}
	
	/**
	 * Set when the close animation starts so onScroll ignores scroll events from the departing
	 * list.
	 */
	boolean closed = false;
	@Override
	protected void onCloseAnimation() {
		
		this.closed = true;
		
		// Mirror of the opening slide: moves out to the right over 200 ms.
		TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
	    anim.setInterpolator(new DecelerateInterpolator());
	    anim.setDuration(200);
	    rootView.startAnimation(anim);
	}

	/**
	 * Removes in place; the index steps back after each removal so the element that shifts into
	 * slot i is checked too, e.g. removing two adjacent deleted photos at i = 2 checks index 2
	 * twice.
	 */
	private void removeDeletedOrHideUnhidedPhotosFromDatabase(ArrayList<PhotoInfo> db) {
		for (int i = 0; i < db.size(); i++) {
			if (db.get(i).isDeleted() || db.get(i).isHideUnhide()) {
				db.remove(i);
				i--;
			}
		}
	}
	/**
	 * Rebuilds everything shown from searchTags and database: the result photos, common and
	 * related tags, the related-tag header, clusters, rows and title. It may instead step back
	 * through history or close the fragment when the result is empty.
	 */
	public void initialize() {
		// Pruning the history snapshots as well keeps a back step from bringing removed photos
		// back. This happens only while the current database is non-null.
		if (this.database != null) {
			this.removeDeletedOrHideUnhidedPhotosFromDatabase(this.database);
			for (ArrayList<PhotoInfo> db : this.searchHistoryDatabase) {
				if (db != null) {
					this.removeDeletedOrHideUnhidedPhotosFromDatabase(db);
				}
			}
		}
		
		// Photos of the previous result have their flags reset before the list is emptied and
		// refilled.
		if (this.allPhotos == null) {
			this.allPhotos = new ArrayList<PhotoInfo>();
		}
		else {
			for (PhotoInfo p : this.allPhotos) {
				p.resetFlags();
			}
		}
		if (this.relatedTags == null) {
			this.relatedTags = new ArrayList<PhotoManager.RelatedTagInfo>();
		}
		this.relatedTags.clear();
		this.allPhotos.clear();
		if (this.searchTags == null) {
			this.searchTags = new ArrayList<String>();
		}
		// There are three ways to seed allPhotos. With no tags and no database it gets every
		// photo. With no tags and a database it gets the database, which is still passed to
		// narrowSearch with the empty tag list to fill relatedTags. With tags it starts from the
		// database when that has photos, otherwise from the empty list, and narrowSearch runs with the
		// tags.
		if (this.searchTags.size() == 0) {
			if (this.database == null) {
				// getAllPhotos fills allPhotos directly; relatedTags stays empty on this path, so
				// no related-tag row appears.
				PhotoManager.getInstance().getAllPhotos(allPhotos);
			} else {
				this.allPhotos.addAll(this.database);
				PhotoManager.getInstance().narrowSearch(this.searchTags,
						this.allPhotos, this.relatedTags);
			}
		} else {
			if (this.database != null && this.database.size() > 0) {
				this.allPhotos.addAll(this.database);
			}
			PhotoManager.getInstance().narrowSearch(this.searchTags, this.allPhotos,
					this.relatedTags);

		}

		// onBackPressed is called only for an empty result. When it cannot step back, the fragment
		// closes; when it did step back, that nested initialize already rebuilt the screen.
		if (this.allPhotos.size() == 0 && !onBackPressed()) {
			closeFragment(true, true);
		} else {
		
			// A "show all photos for" link for the newest tag is offered only after narrowing,
			// with two or more tags in a history deeper than one. It is hidden only when the
			// current result equals that tag's own photos, the same objects in the same order.
			// Example: [beach, dog] giving 5 photos while dog alone gives 8 shows the link for
			// dog.
			String showAllPhotoForTag = null;
			if (this.searchHistory.size() > 1 && this.searchTags.size() > 1) {
				String lastTag = this.searchTags.get(this.searchTags.size() - 1);
				ArrayList<String> lastTags = new ArrayList<String>();
				lastTags.add(lastTag);
				ArrayList<PhotoInfo> lastTagPhotos = new ArrayList<PhotoInfo>();
				PhotoManager.getInstance().narrowSearch(lastTags, lastTagPhotos);
				boolean isSame = true;
				if (this.allPhotos.size() == lastTagPhotos.size()) {
					int cnt = this.allPhotos.size();
					for (int i = 0; i < cnt; i++) {
						if (this.allPhotos.get(i) != lastTagPhotos.get(i)) {
							isSame = false;
							break;
						}
					}
					if (!isSame) {
						showAllPhotoForTag = lastTag;
					}
				}
				else {
					showAllPhotoForTag = lastTag;
				}
			}
			
			// commonTags is seeded from the first photo's user and auto tags and then passed to
			// every photo's deleteTagNotExistingInAllTag in turn. The first photo's location tags
			// are collected to be taken out again afterwards.
			if (this.commonTags == null) {
				this.commonTags = new ArrayList<String>();
			}
			ArrayList<String> locationTags = new ArrayList<String>();
			
			if (this.allPhotos.size() > 0) {
				PhotoInfo p = this.allPhotos.get(0);
				p.getUserTags(this.commonTags);
				p.getAutoTags(this.commonTags);
				p.getLocationTags(locationTags);
			}

			for (PhotoInfo p : this.allPhotos) {
				p.deleteTagNotExistingInAllTag(this.commonTags);
			}
			// Walks commonTags, removing those already searched for. k and cc are stepped back
			// together after a removal so no entry is skipped. For each common tag it also drops
			// the first related tag with the same full name, so a tag shown in the title is not
			// offered again as related.
			for (int k = 0, cc = this.commonTags.size(); k < cc; k++) {
				String ct = commonTags.get(k);
				// Search tags are pure names, common tags full names.
				if (this.searchTags.contains(TagInfo.toPureName(ct))) {
					commonTags.remove(k);
					k--;
					cc--;
				}
				
				for (int i = 0, rec = this.relatedTags.size(); i < rec; i++) {
					PhotoManager.RelatedTagInfo ri = this.relatedTags.get(i);
					
					if (ri.tag.getName().equals(ct)) {
						this.relatedTags.remove(i);
						break;
					} 
				}

			}
			// List.remove(Object) removes only the first equal entry for each location tag.
			for (String lt : locationTags) {
				commonTags.remove(lt);
			}
			this.initializeRelatedTags(showAllPhotoForTag);

			// Clusters must be built before setSearchResults, which turns each cluster into a
			// header row and photo rows.
			if (searchResults == null) {
				searchResults = new ArrayList<SearchCluster>();
			}
			searchResults.clear();

			for (PhotoInfo p : this.allPhotos) {
				this.buildPhotoCluster(p);
			}
			this.setSearchResults();

			if (arrayAdapterSearchResultItem != null) {
				arrayAdapterSearchResultItem.notifyDataSetChanged();
			}
			updateTitle();
		}

	}
	/**
	 * Builds or drops the optional related-tag row and sets dummyHeaderCnt to match. When the
	 * activity is gone, neither viewRelatedTags nor dummyHeaderCnt is changed, so both keep their
	 * previous values.
	 */
	void initializeRelatedTags(String showAllPhotoForTag) {
		if (this.relatedTags.size() <= 0 && showAllPhotoForTag == null) {
			this.viewRelatedTags = null;
			this.dummyHeaderCnt = 1;
		}
		else {
			Activity activity = getActivity();
			if (activity != null) {
				final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated against the ListView only for layout params, not attached; the adapter
				// returns it at position 1.
				this.viewRelatedTags = (ViewGroup)inflater.inflate(R.layout.tag_view_related_tags, this.lst, false);
				if (this.relatedTags.size() > 0) {
					this.viewRelatedTags.findViewById(R.id.relatedTagFrame).setVisibility(View.VISIBLE);
					// This local lst is the LinearLayout inside the header and hides the ListView
					// field of the same name inside this block.
					final LinearLayout lst = (LinearLayout)this.viewRelatedTags.findViewById(R.id.lst);
					
					for (final PhotoManager.RelatedTagInfo relatedTagInfo : this.relatedTags) {
						
						final View item = inflater.inflate(R.layout.tag_view_related_tags_item, lst, false);
						final RotateImageView img = (RotateImageView)item.findViewById(R.id.img);
						final TextView txtTag = (TextView)item.findViewById(R.id.txtTag);
						final ImageView icon = (ImageView)item.findViewById(R.id.ic);
						// Picks the icon by tag type: type 0 gets it from matchProperty, and every
						// other type uses the resource passed to onMatch directly.
						relatedTagInfo.tag.matchType(new TagInfo.OnMatchType() {
							
							@Override
							public Object onMatch(int type, int ic, int icResId) {
								if (type == 0) {
									relatedTagInfo.tag.matchProperty(new TagInfo.OnMatchProperty() {
										
										@Override
										public Object onMatch(String property, int ic, int icResId) {
											
											icon.setImageResource(icResId);
											return null;
										}
									});
								}
								else 
									icon.setImageResource(icResId);
								return null;
							}
						});
						relatedTagInfo.photo.setThumbnailTo(img, null, 1, true);
						txtTag.setText(relatedTagInfo.tag.getPureName());
						lst.addView(item);
						// The click handler reads the TagInfo back from the view's tag.
						item.setTag(relatedTagInfo.tag);
						
						item.setOnClickListener(this.onRelatedTagClickListener);
					}
				}
				else {
					this.viewRelatedTags.findViewById(R.id.relatedTagFrame).setVisibility(View.GONE);
				}
				if (showAllPhotoForTag != null) {
					View seeAllLastTagFrame = this.viewRelatedTags.findViewById(R.id.seeAllLastTagFrame);
					seeAllLastTagFrame.setVisibility(View.VISIBLE);
					TextView txtJumpTo = (TextView)this.viewRelatedTags.findViewById(R.id.txtJumpTo);
					txtJumpTo.setText("Show all photos for \"" + showAllPhotoForTag + "\"");
					// The tag name travels on the view to onSearchForSingleTagListener.
					seeAllLastTagFrame.setTag(showAllPhotoForTag);
					seeAllLastTagFrame.setOnClickListener(this.onSearchForSingleTagListener);
				}
				else { 
					this.viewRelatedTags.findViewById(R.id.seeAllLastTagFrame).setVisibility(View.GONE);
				}

				// Shifts every data row down one adapter position, as getCount, getItemViewType,
				// getView and onScroll all subtract dummyHeaderCnt.
				this.dummyHeaderCnt = 2;
			}
		}
		
	}
	/**
	 * Narrows further: e.g. searching [beach] and tapping dog gives [beach, dog] with the current
	 * beach result as the new base set. setDatabase comes before setSearchTags so the new history
	 * entry pairs these tags with that base.
	 */
	View.OnClickListener onRelatedTagClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			TagInfo newTag = (TagInfo)v.getTag();
			ArrayList<String> newSearchTags = new ArrayList<String>();
			newSearchTags.addAll(searchTags);
			newSearchTags.add(newTag.getPureName());
			setDatabase(null, allPhotos);
			setSearchTags(newSearchTags, false);
			initialize();
		}
	};
	/**
	 * Starts a fresh search on one tag over all photos. Clearing history makes this the only step,
	 * so back no longer returns to the earlier chain.
	 */
	View.OnClickListener onSearchForSingleTagListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			String tag = (String)v.getTag();
			ArrayList<String> tags = new ArrayList<String>();
			tags.add(tag);
			setDatabase(null, null);
			setSearchTags(tags, true);
			initialize();
		}
	};
	/**
	 * Read by setImage to choose the thumbnail call; updated by the scroll listener below.
	 */
	int lstScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			// setImage uses a different setThumbnailTo call while the list is not idle, so the
			// visible rows are rebound once scrolling stops.
			lstScrollState = scrollState;
			if (lstScrollState == SCROLL_STATE_IDLE) {
				arrayAdapterSearchResultItem.notifyDataSetChanged();
			}
		}

		// Positions the floating date header. Data rows are listed from child 0 of the visible
		// children, and the fixed rows are subtracted to index listData. Real header rows under
		// the floating copy are hidden, and the last hidden one is kept in previewHeader's tag to
		// be shown again later.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (closed) return;
			if (onExploreTagEventListener != null)
				onExploreTagEventListener.onScroll(view, firstVisibleItem,
						visibleItemCount, totalItemCount);

			// The floating header stays hidden until the list has rows.
			if (totalItemCount > 0) {
				previewHeader.setVisibility(View.VISIBLE);
			}
			if (lst.getChildCount() <= 0)
				return;

			if (listData == null || listData.size() == 0)
				return;

			// A fixed row is still on screen, so the first date header, which is always
			// listData[0] because every cluster starts with one, is child dummyHeaderCnt -
			// firstVisibleItem. Example: with 2 fixed rows and firstVisibleItem 1 it is child 1.
			if (firstVisibleItem < dummyHeaderCnt) {
				// firstVisibleItem이 더미 헤더 카운트 보다 적을때
				ListItem item = listData.get(0);
				if (item.type == LIST_TYPE_HEADER) {
					lst.getChildAt(dummyHeaderCnt - firstVisibleItem).setVisibility(View.INVISIBLE);
					
					previewHeader.setTag(view.getChildAt(dummyHeaderCnt - firstVisibleItem));
					
					
					int ht = lst.getChildAt(dummyHeaderCnt - firstVisibleItem).getTop();
					// The floating copy follows that real header downward but never sits above
					// dp50.
					if (ht < dp50) ht = dp50;
					
					fillHeaderData(previewHeader, item.parentCluster);
					S3Util.setViewMarginTop(previewHeader, ht, true);
				}

			} else {
				// 두번째 포지션 뷰가 기준 높이(dp50) 보다 위에 있을 경우 두번째 포지션을 기준으로 처리한다.
				int firstChildIndex = 0;
				// With only one child on screen this branch does nothing and the floating header
				// stays where it was.
				if (lst.getChildCount() > 1) {
					if (lst.getChildAt(1).getTop() < dp50) {
						firstVisibleItem++;
						firstChildIndex++;
					}

					int indexOfFirstVisibleItem = firstVisibleItem
							- dummyHeaderCnt;

					ListItem item = listData.get(indexOfFirstVisibleItem);
					// When the top row is itself a date header, that real row is hidden so only
					// the floating copy shows.
					if (item.type == LIST_TYPE_HEADER) {
						lst.getChildAt(firstChildIndex).setVisibility(
								View.INVISIBLE);

						previewHeader.setTag(view.getChildAt(firstChildIndex));

						int ht = lst.getChildAt(firstChildIndex).getTop();
						if (ht < dp50)
							ht = dp50;
						
						S3Util.setViewMarginTop(previewHeader, ht, true);
					} else {
						// A non-header row is at the top, so the header hidden earlier is made
						// visible again and forgotten.
						View v = (View) previewHeader.getTag();
						if (v != null) {
							v.setVisibility(View.VISIBLE);
							previewHeader.setTag(null);
						}
					}
					// The floating header always shows the date of the topmost row's cluster.
					fillHeaderData(previewHeader, item.parentCluster);
					int ht = dp50;
					// 다른 헤더가 연달아 있는 경우에는 헤더를 위로 붙이도록 처리한다
					// A next header below the last child on screen is not near enough to push.
					if (listData.size() > indexOfFirstVisibleItem + 1 && lst.getChildCount() > firstChildIndex + 1) {
						ListItem nextItem = listData.get(indexOfFirstVisibleItem + 1);
						if (nextItem.type == LIST_TYPE_HEADER) {
							if (lst.getChildAt(firstChildIndex + 1).getTop() < (dp50 + previewHeader.getHeight())) {
								ht = lst.getChildAt(firstChildIndex + 1).getTop() - previewHeader.getHeight();
							}
						}
					}
					
					S3Util.setViewMarginTop(previewHeader, ht, true);

				}
			}
		}

	};

	int dp50;
	/**
	 * Add-tag button on a date header in select mode. It selects every photo of the cluster that
	 * is not deleted or tag-updated. If that adds nothing new, because all were already checked,
	 * it instead deselects every photo of the cluster, so repeated taps toggle.
	 */
	View.OnClickListener onClusterAddTagClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			SearchCluster s = (SearchCluster) v.getTag();
			boolean addedAtLeastOne = false;
			for (PhotoInfo p : s.getPhotos()) {
				if (p.isDeleted() || p.isTagUpdated()) {
					continue;
				}
				p.setSelected(true);
				if (!checkedItems.contains(p)) {
					checkedItems.add(p);
					addedAtLeastOne = true;
				}
			}
			if (!addedAtLeastOne) {
				for (PhotoInfo p : s.getPhotos()) {
					p.setSelected(false);
					checkedItems.remove(p);
				}
			}

			if (onExploreTagEventListener != null) {
				onExploreTagEventListener
						.onSelectedItemCountChanged(checkedItems);
			}

			arrayAdapterSearchResultItem.notifyDataSetChanged();

		}
	};

	/**
	 * Photos arrive in allPhotos order and are compared only with the newest cluster: same day of
	 * year and same year joins it, otherwise a new cluster starts. Two same-day photos separated
	 * by another day therefore land in two clusters.
	 */
	private void buildPhotoCluster(PhotoInfo p) {
		int cnt = searchResults.size();

		Calendar pDate = p.getPhotoDate();
		if (pDate == null) {
			// A photo without a date is grouped as if taken now.
			pDate = Calendar.getInstance();
		}

		if (cnt > 0) {
			SearchCluster c = searchResults.get(searchResults.size() - 1);
			Calendar cDate = c.getFromDate();
			if (cDate == null)
				cDate = Calendar.getInstance();
			if (pDate.get(Calendar.DAY_OF_YEAR) == cDate
					.get(Calendar.DAY_OF_YEAR)
					&& pDate.get(Calendar.YEAR) == cDate.get(Calendar.YEAR)) {
				searchResults.get(searchResults.size() - 1).addItem(p);
				return;
			}
		}

		ArrayList<String> date = new ArrayList<String>();
		// The cluster is built with its first photo and a one-element list holding that date as a
		// millisecond string.
		date.add(String.valueOf(pDate.getTimeInMillis()));
		SearchCluster s = new SearchCluster(p, date);
		this.searchResults.add(s);
		this.searchResults.get(searchResults.size() - 1).addItem(p);
	}

	/**
	 * Rebinds visible rows without rebuilding clusters or rows.
	 */
	public void refresh() {
		if (arrayAdapterSearchResultItem != null)
			arrayAdapterSearchResultItem.notifyDataSetChanged();
	}

	/**
	 * Attached to each bound PhotoInfo by setImage, linking it to its row; this class only writes
	 * it.
	 */
	private class TagOfImageView {
		public ListItem listItem;
		public PhotoInfo photo;
	}

	/**
	 * Long press enters selection through the listener when in normal mode and then only ever adds
	 * a photo that was not yet selected. Returning true consumes the press, so no click follows
	 * it.
	 */
	View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			PhotoClickItemInfo photoClickItemInfo = (PhotoClickItemInfo) v
					.getTag();

			PhotoInfo photoInfo = photoClickItemInfo.photos
					.get(photoClickItemInfo.photoIndex);

			if (currentMode == Define.MODE_NORMAL) {
				if (onExploreTagEventListener != null)
					onExploreTagEventListener.onChangeModeToSelectByLongClick();
			}

			if (!photoInfo.isSelected()) {
				photoInfo.toggleSelected();
				ImageView chk = (ImageView) v.findViewById(R.id.img_chk);
				if (photoInfo.isSelected()) {
					chk.setImageResource(R.drawable.chk_sel);

					checkedItems.add(photoInfo);
				} else {
					chk.setImageResource(R.drawable.chk_nor);
					checkedItems.remove(photoInfo);
				}

				if (onExploreTagEventListener != null) {
					onExploreTagEventListener
							.onSelectedItemCountChanged(checkedItems);
				}

			}

			return true;
		}
	};

	/**
	 * Returns the live list; callers see later changes and can change it.
	 */
	public ArrayList<PhotoInfo> getCheckedItems() {
		return this.checkedItems;
	}

	/**
	 * ArrayAdapter used only for its plumbing: it holds no items of its own, and count, types and
	 * views come from listData and the fixed rows.
	 */
	public class ArrayAdapterSearchResultItem extends
			ArrayAdapter<PhotoInfo> {

		public ArrayAdapterSearchResultItem(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			// Example: 2 clusters with 3 photo rows each give 8 listData rows, so 9 positions with
			// only the spacer, 10 with the related-tag row.
			return listData == null ? 0 : listData.size() + dummyHeaderCnt;
		}

		/**
		 * The spacer and the related-tag row get negative types, which keeps these two fixed views
		 * out of view recycling. Data rows use their list type, 0 to 7.
		 */
		@Override
		public int getItemViewType(int position) {
			int result = 0;
			if (position == 0) {
				result = IGNORE_ITEM_VIEW_TYPE;
			} else if (position == 1 && viewRelatedTags != null) {
				result = -2;
			}
			else {
				int i = position - dummyHeaderCnt;
				ListItem item = listData.get(i);

				result = item.type;
			}
			return result;
		}

		@Override
		public int getViewTypeCount() {
			// Gives 9 or 10, which covers the data row types 0 to 7.
			return layoutResIds.length + dummyHeaderCnt;
		}

		/**
		 * A recycled convertView always has the layout of its view type, which equals item.type,
		 * so it is only rebound and never re-inflated. Heights are fractions of the screen width,
		 * e.g. with 1080 px a single horizontal photo row is 648 px high.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = null;

			if (listData == null) {
			} else if (position < 0) {
			} else if (position == 0) {
				result = emptyTopHeader;
			} else if (position == 1 && viewRelatedTags != null) {
				result = viewRelatedTags;
			}
			else {
				int i = position - dummyHeaderCnt;
				final ListItem item = listData.get(i);

				if (convertView == null) {
					Activity activity = getActivity();
					if (activity == null)
						return null;

					LayoutInflater inflater = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(layoutResIds[item.type],
							parent, false);

				}
				// onScroll may have hidden this view while it was a floating header's twin, so
				// every bind makes it visible again.
				convertView.setVisibility(View.VISIBLE);

				switch (item.type) {
				case LIST_TYPE_HEADER:
					fillHeaderData(convertView, item.parentCluster);
					break;
				case LIST_TYPE_DEFAULT:
					if (item.photos.get(0).isHorizontal()) {
						S3Util.setViewHeight(convertView, screenWidth * 6 / 10);
						fillImg1WithWeight(convertView, item, 6.0f);
					} else if (item.photos.get(0).isVertical()) {
						S3Util.setViewHeight(convertView, screenWidth * 7 / 10);
						fillImg1WithWeight(convertView, item, 3.0f);
					} else { // Square
						S3Util.setViewHeight(convertView, screenWidth * 1 / 2);
						fillImg1WithWeight(convertView, item, 3.0f);
					}
					break;
				// Both triple-horizontal types bind the same way with the layout's own weights;
				// only their layouts differ.
				case LIST_TYPE_HHH:
				case LIST_TYPE_HHH2:
					S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
					fillImg3(convertView, item);
					break;
				// The horizontal photo gets weight 6 against 3 and 3 in a third-width row. A row
				// with no horizontal photo, including one whose non-vertical photo is square, gets
				// equal weights in a half-width row.
				case LIST_TYPE_1H2V_OR_VVV:
					if (item.photos.get(0).isHorizontal()) {
						S3Util.setViewHeight(convertView, screenWidth / 3);
						fillImg3WithWeight(convertView, item, 6.0f, 3.0f,
								3.0f);
					} else if (item.photos.get(1).isHorizontal()) {
						S3Util.setViewHeight(convertView, screenWidth / 3);
						fillImg3WithWeight(convertView, item, 3.0f, 6.0f,
								3.0f);
					} else if (item.photos.get(2).isHorizontal()) {
						S3Util.setViewHeight(convertView, screenWidth / 3);
						fillImg3WithWeight(convertView, item, 3.0f, 3.0f,
								6.0f);
					} else {
						S3Util.setViewHeight(convertView, screenWidth / 2);
						fillImg3WithWeight(convertView, item, 4.0f, 4.0f,
								4.0f);
					}
					break;
				// Weights follow orientation, e.g. horizontal then vertical gives 4:2 at half the
				// screen width, and two verticals 3:3 at seven tenths.
				case LIST_TYPE_1H1V_OR_VV_OR_HH:
					if (item.photos.get(0).isHorizontal()
							&& item.photos.get(1).isHorizontal()) {
						S3Util.setViewHeight(convertView, screenWidth * 3 / 10);
						fillImg2WithWeight(convertView, item, 3.0f, 3.0f);
					} else if (item.photos.get(0).isHorizontal()
							&& item.photos.get(1).isVertical()) {
						S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
						fillImg2WithWeight(convertView, item, 4.0f, 2.0f);
					} else if (item.photos.get(0).isVertical()
							&& item.photos.get(1).isHorizontal()) {
						S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
						fillImg2WithWeight(convertView, item, 2.0f, 4.0f);
					} else if (item.photos.get(0).isVertical()
							&& item.photos.get(1).isVertical()) {
						S3Util.setViewHeight(convertView, screenWidth * 7 / 10);
						fillImg2WithWeight(convertView, item, 3.0f, 3.0f);
					} else { // Square
						S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
						fillImg2WithWeight(convertView, item, 3.0f, 3.0f);
					}
					break;
				// A short last row, e.g. 2 photos in a 4-slot row, leaves the missing slots hidden
				// by setImage.
				case LIST_TYPE_4:
					S3Util.setViewHeight(convertView, screenWidth / 4);
					fillImg4WithWeight(convertView, item, 1.0f, 1.0f,
							1.0f, 1.0f);
					break;
				case LIST_TYPE_3:
					S3Util.setViewHeight(convertView, screenWidth / 3);
					fillImg3WithWeight(convertView, item, 1.0f, 1.0f, 1.0f);
					break;
				}
				result = convertView;
			}
			return result;
		}
	}

	/**
	 * Flattens searchResults into rows. The two basic view types cut each cluster into fixed rows
	 * of 4 or 3. Otherwise rows are chosen by orientation: triples while 3 or more photos remain
	 * except when exactly 4 remain, then pairs, then a single. Example: V,V,H,H,H gives a 1H2V row
	 * for the first three and a pair for the rest; exactly 4 photos give two pairs.
	 */
	private void setSearchResults() {

		listData = new ArrayList<ListItem>();
		int viewType = SettingsFragment.getViewType(getActivity());
		boolean hToggle = false;

		for (SearchCluster s : searchResults) {
			ListItem item = new ListItem();
			item.type = LIST_TYPE_HEADER;
			item.parentCluster = s;
			listData.add(item);
			ArrayList<PhotoInfo> photos = s.getPhotos();
			int photosSize = photos.size();
			for (int i = 0; i < photosSize; i++) {
				if (viewType == Define.PREF_SETTINGS_VIEW_TYPE_BASIC_4) {
					item = new ListItem();
					item.type = LIST_TYPE_4;
					item.parentCluster = s;
					item.photos = new ArrayList<PhotoInfo>();

					for (int k = i, limit = Math.min(i + 4, photosSize); k < limit; k++) {
						item.photos.add(photos.get(k));
					}

					listData.add(item);
					// Together with the loop's own increment this advances past the 4 photos just
					// placed.
					i += 3;
				} else if (viewType == Define.PREF_SETTINGS_VIEW_TYPE_BASIC_3) {
					item = new ListItem();
					item.type = LIST_TYPE_3;
					item.parentCluster = s;
					item.photos = new ArrayList<PhotoInfo>();

					for (int k = i, limit = Math.min(i + 3, photosSize); k < limit; k++) {
						item.photos.add(photos.get(k));
					}
					listData.add(item);
					i += 2;
				} else {
					// With exactly 4 left, two pairs are used instead of a triple that would leave
					// a single photo.
					if (photosSize - i >= 3 && photosSize - i != 4) {
						// Count vertical and horizontal photos among the next three
						int horizontalCount = 0, verticalCount = 0;
						for (int k = i; k < i + 3; k++) {
							if (photos.get(k).isVertical()) {
								verticalCount++;
							} else {
								// Anything not vertical, square included, counts as horizontal
								// here.
								horizontalCount++;
							}
						}
						if (horizontalCount == 3) {
							item = new ListItem();
							// hToggle is not reset per cluster, so all-horizontal triples
							// alternate between the two layouts across the whole list, starting
							// with LIST_TYPE_HHH.
							if (!hToggle) {
								hToggle = true;
							} else {
								hToggle = false;
							}
							if (hToggle) {
								item.type = LIST_TYPE_HHH;
							} else {
								item.type = LIST_TYPE_HHH2;
							}
							item.parentCluster = s;
							item.photos = new ArrayList<PhotoInfo>();
							item.photos.add(photos.get(i));
							item.photos.add(photos.get(i + 1));
							item.photos.add(photos.get(i + 2));
							listData.add(item);
							i += 2;
							continue;
						} else if (verticalCount == 3 || (horizontalCount == 1 && verticalCount == 2)) {
							item = new ListItem();
							item.type = LIST_TYPE_1H2V_OR_VVV;
							item.parentCluster = s;
							item.photos = new ArrayList<PhotoInfo>();
							item.photos.add(photos.get(i));
							item.photos.add(photos.get(i + 1));
							item.photos.add(photos.get(i + 2));
							listData.add(item);
							i += 2;
							continue;
						}
					}

					if (photosSize - i >= 2) {
						item = new ListItem();
						item.type = LIST_TYPE_1H1V_OR_VV_OR_HH;
						item.parentCluster = s;
						item.photos = new ArrayList<PhotoInfo>();
						item.photos.add(photos.get(i));
						item.photos.add(photos.get(i + 1));
						listData.add(item);
						i += 1;
					} else {
						item = new ListItem();
						item.type = LIST_TYPE_DEFAULT;
						item.parentCluster = s;
						item.photos = new ArrayList<PhotoInfo>();
						item.photos.add(photos.get(i));
						listData.add(item);
					}

				}
			}
		}
	}

	/**
	 * Toggles between all and none. It counts photos that are not deleted or tag-updated and
	 * clears the selection when checkedItems has that many entries, otherwise selects exactly
	 * those photos. Example: 10 photos with 2 deleted give 8, so 8 checked means clear.
	 */
	public void selectAll() {
		int realAllPhotosCnt = 0;
		for (PhotoInfo p : allPhotos) {
			if (p.isDeleted() || p.isTagUpdated()) {
				continue;
			}
			else {
				realAllPhotosCnt++;
			}
		}
		
		if (this.checkedItems.size() == realAllPhotosCnt) {
			for (PhotoInfo p : checkedItems)
				p.setSelected(false);
			checkedItems.clear();
			arrayAdapterSearchResultItem.notifyDataSetChanged();

			if (onExploreTagEventListener != null) {
				onExploreTagEventListener
						.onSelectedItemCountChanged(checkedItems);
			}
		} else {
			checkedItems.clear();
			for (PhotoInfo p : allPhotos) {
				if (p.isDeleted() || p.isTagUpdated()) {
					continue;
				}
				p.setSelected(true);
				checkedItems.add(p);
			}
			arrayAdapterSearchResultItem.notifyDataSetChanged();

			if (onExploreTagEventListener != null) {
				onExploreTagEventListener
						.onSelectedItemCountChanged(checkedItems);
			}
		}
	}

	String dateFormat;

	/**
	 * Binds a header row or the floating header. The "yyyy.M.d" format is replaced by a US short
	 * month name, day, comma and year. Any other pattern goes to SimpleDateFormat in the default
	 * locale. A cluster without a date shows empty text.
	 */
	private void fillHeaderData(View v, SearchCluster parentCluster) {
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		Calendar fromDate = parentCluster.getFromDate();
		String strFromDate = "";
		if (fromDate == null) {
			txtDate.setText("");
		} else {
			if (this.dateFormat.equals("yyyy.M.d")) {
				String month = fromDate.getDisplayName(Calendar.MONTH,
						Calendar.SHORT, Locale.US);
				String day = Integer.toString(fromDate.get(Calendar.DAY_OF_MONTH));
				String year = Integer.toString(fromDate.get(Calendar.YEAR));
				strFromDate = month + " " + day + ", " + year;
				txtDate.setText(strFromDate);
			} else {
				SimpleDateFormat df = new SimpleDateFormat(this.dateFormat);
				strFromDate = df.format(fromDate.getTime());
				txtDate.setText(strFromDate);
			}

		}
		View btnAddTag = v.findViewById(R.id.btnAddTag);

		// Only in select mode does the header offer the add-tag button, carrying its cluster for
		// onClusterAddTagClickListener.
		if (currentMode == Define.MODE_SELECT) {
			btnAddTag.setVisibility(View.VISIBLE);
			btnAddTag.setTag(parentCluster);
			btnAddTag.setOnClickListener(this.onClusterAddTagClickListener);
		} else {
			btnAddTag.setVisibility(View.GONE);
		}

	}

	/**
	 * Normal mode opens the viewer 100 ms later, posted on the tapped view. Select mode toggles
	 * the photo and updates only this slot's check icon, without a full rebind.
	 */
	private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final PhotoClickItemInfo photoClickItemInfo = (PhotoClickItemInfo) v
					.getTag();
			PhotoInfo photoInfo = photoClickItemInfo.photos
					.get(photoClickItemInfo.photoIndex);
			if (currentMode == Define.MODE_NORMAL) {
				
				v.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						openImageViewer(photoClickItemInfo.photos,
								photoClickItemInfo.photoIndex, v);
					}
				}, 100);
				
			} else if (currentMode == Define.MODE_SELECT) {
				photoInfo.toggleSelected();
				ImageView chk = (ImageView) v.findViewById(R.id.img_chk);
				if (photoInfo.isSelected()) {
					chk.setImageResource(R.drawable.chk_sel);
					checkedItems.add(photoInfo);
				} else {
					chk.setImageResource(R.drawable.chk_nor);
					checkedItems.remove(photoInfo);
				}

				if (onExploreTagEventListener != null) {
					onExploreTagEventListener
							.onSelectedItemCountChanged(checkedItems);
				}
			}
		}
	};

	/**
	 * The activity's processActionPick gets the photo's MediaStore external content URI first. If
	 * it returns true nothing else happens, otherwise an ImageViewerFragment is pushed with the
	 * whole result list. This requires the host activity to be a MemoListActivity.
	 */
	private void openImageViewer(ArrayList<PhotoInfo> photos, int index,
			View firingView) {
		if (((MemoListActivity) getActivity()).processActionPick(MediaStore.Files.getContentUri("external", photos.get(index).getId()))) return;
		ImageViewerFragment imageViewerFragment = new ImageViewerFragment();

		imageViewerFragment.setCurrentImageIndex(photos, index, firingView);

		this.getFragmentStackActivity().addFragment(imageViewerFragment);

	}

	/**
	 * Both modes drop the whole selection and rebind; any other value only changes currentMode.
	 */
	public void changeMode(int mode) {
		currentMode = mode;
		if (mode == Define.MODE_NORMAL) {
			for (PhotoInfo photoInfo : checkedItems) {
				photoInfo.setSelected(false);
			}
			checkedItems.clear();
			arrayAdapterSearchResultItem.notifyDataSetChanged();
		} else if (mode == Define.MODE_SELECT) {
			for (PhotoInfo photoInfo : checkedItems) {
				photoInfo.setSelected(false);
			}
			checkedItems.clear();
			arrayAdapterSearchResultItem.notifyDataSetChanged();
		}
	}

	/**
	 * Points into the whole result, not the row, so the viewer can page through every photo.
	 */
	class PhotoClickItemInfo {
		ArrayList<PhotoInfo> photos;
		int photoIndex;
	}

	/**
	 * Binds one slot of a row. Every view state is reset first and then set from the photo,
	 * because recycled rows still carry the previous photo's state. A slot index beyond the row's
	 * photos is hidden; a weight of 0 or less keeps the layout's own weight.
	 */
	private void setImage(View v, ListItem item,
			int photoIndex, int imgColumnCnt, float weight,
			int res_layout_img_click, int res_select_overlay,
			int res_changed_item_textview) {
		RelativeLayout rv = (RelativeLayout) v
				.findViewById(imgResIds[photoIndex]);
		if (item.photos.size() <= photoIndex) {
			rv.setVisibility(View.GONE);
		} else {
			rv.setVisibility(View.VISIBLE);
			if (weight > 0)
				S3Util.setViewWeight(rv, weight);

			RotateImageView img = (RotateImageView) rv.getChildAt(0);
			TagOfImageView imageTag = new TagOfImageView();
			imageTag.listItem = item;
			imageTag.photo = item.photos.get(photoIndex);
			// A single-column idle row passes 4 to setThumbnailTo, other idle rows pass 1, and
			// scrolling rows pass false as the last argument; the idle rebind after scrolling
			// redraws with the idle calls.
			if (lstScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				if (imgColumnCnt == 1) {
					imageTag.photo.setThumbnailTo(img, null, 4, true);
				} else {
					imageTag.photo.setThumbnailTo(img, null, 1, true);
				}
			} else {
				imageTag.photo.setThumbnailTo(img, null, 1, false);
			}
			imageTag.photo.setTag(imageTag);
			
			PhotoInfo photoInfo = imageTag.photo;
			
			TextView txtTagCount = (TextView)v.findViewById(txtTagCountIds[photoIndex]);
			if (txtTagCount != null) {
				int userTagCount = photoInfo.getUserTagCount();
				if (userTagCount > 0) {
					txtTagCount.setVisibility(View.VISIBLE);
					txtTagCount.setText(Integer.toString(userTagCount));
				}
				else {
					txtTagCount.setVisibility(View.GONE);
				}
			}

			PhotoClickItemInfo photoClickItemInfo = new PhotoClickItemInfo();
			photoClickItemInfo.photos = allPhotos;
			// The index is found by a linear search of allPhotos on every bind.
			photoClickItemInfo.photoIndex = allPhotos.indexOf(photoInfo);
			
			// The second child of the slot is shown for any media type other than image.
			if (imageTag.photo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
				View vv = rv.getChildAt(1);
				if (vv != null) vv.setVisibility(View.GONE);
			}
			else {
				View vv = rv.getChildAt(1);
				if (vv != null) vv.setVisibility(View.VISIBLE);
			}
			View clickView = v.findViewById(res_layout_img_click);
			ImageView imgChk = (ImageView) clickView.findViewById(R.id.img_chk);
			// Default 초기화
			v.findViewById(res_select_overlay).setVisibility(View.GONE);
			imgChk.setVisibility(View.GONE);
			
			// Transparent background, both here as a reset and again in select mode.
			clickView.setBackgroundColor(Color.parseColor("#00000000"));

				v.findViewById(res_changed_item_textview).setVisibility(
						View.GONE);
				clickView.setOnClickListener(null);
				clickView.setOnLongClickListener(null);

				// Tag-updated or deleted photos show a label and keep null listeners, so they can
				// be neither opened nor selected.
				if (photoInfo.isTagUpdated()) {
					v.findViewById(res_changed_item_textview).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(res_changed_item_textview))
							.setText(getResources()
									.getString(R.string.updated_tag));
				} else if (photoInfo.isDeleted()) {
					v.findViewById(res_changed_item_textview).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(res_changed_item_textview))
							.setText(getResources()
									.getString(R.string.deleted));
				} else {
					
					clickView.setTag(photoClickItemInfo);
					clickView
							.setOnClickListener(this.onPhotoClickListener);
					clickView.setOnLongClickListener(onItemLongClickListener);

					// In select mode every active slot shows the overlay and a check icon matching
					// its selected flag.
					if (currentMode == Define.MODE_SELECT) {

						v.findViewById(res_select_overlay).setVisibility(
								View.VISIBLE);
						imgChk.setVisibility(View.VISIBLE);

						clickView.setBackgroundColor(Color
								.parseColor("#00000000"));
						
						if (photoInfo.isSelected()) {
							imgChk.setImageResource(R.drawable.chk_sel);
						} else {
							imgChk.setImageResource(R.drawable.chk_nor);
						}

					}

				}
		}
	}

	/**
	 * Passes weight -1 so the layout's own weights apply.
	 */
	private void fillImg3(View v, ListItem item) {
		int columnCnt = 3;
		setImage(v, item, 0, columnCnt, -1, R.id.layout2_img1_click,
				R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, columnCnt, -1, R.id.layout2_img2_click,
				R.id.selectOverlay2, R.id.changedItemTv2);
		setImage(v, item, 2, columnCnt, -1, R.id.layout2_img3_click,
				R.id.selectOverlay3, R.id.changedItemTv3);
	}

	/**
	 * Single photo row; column count 1 selects the larger idle thumbnail call in setImage.
	 */
	private void fillImg1WithWeight(View v, ListItem item, float w1) {
		int columnCnt = 1;
		setImage(v, item, 0, columnCnt, w1, R.id.layout2_img1_click,
				R.id.selectOverlay1, R.id.changedItemTv1);

	}

	private void fillImg2WithWeight(View v, ListItem item, float w1, float w2) {
		int columnCnt = 2;
		setImage(v, item, 0, columnCnt, w1, R.id.layout2_img1_click,
				R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, columnCnt, w2, R.id.layout2_img2_click,
				R.id.selectOverlay2, R.id.changedItemTv2);
	}

	private void fillImg3WithWeight(View v, ListItem item, float w1, float w2,
			float w3) {
		int columnCnt = 3;
		setImage(v, item, 0, columnCnt, w1, R.id.layout2_img1_click,
				R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, columnCnt, w2, R.id.layout2_img2_click,
				R.id.selectOverlay2, R.id.changedItemTv2);
		setImage(v, item, 2, columnCnt, w3, R.id.layout2_img3_click,
				R.id.selectOverlay3, R.id.changedItemTv3);
	}

	/**
	 * Used for the fixed four-per-row view type with equal weights.
	 */
	private void fillImg4WithWeight(View v, ListItem item, float w1, float w2,
			float w3, float w4) {
		int columnCnt = 4;
		setImage(v, item, 0, columnCnt, w1, R.id.layout2_img1_click,
				R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, columnCnt, w2, R.id.layout2_img2_click,
				R.id.selectOverlay2, R.id.changedItemTv2);
		setImage(v, item, 2, columnCnt, w3, R.id.layout2_img3_click,
				R.id.selectOverlay3, R.id.changedItemTv3);
		setImage(v, item, 3, columnCnt, w4, R.id.layout2_img4_click,
				R.id.selectOverlay4, R.id.changedItemTv4);
	}


	/**
	 * One list row: a date header with photos left null, or up to four photos of one cluster drawn
	 * with the layout of type.
	 */
	private class ListItem {
		public int type;
		public SearchCluster parentCluster;
		public ArrayList<PhotoInfo> photos;
	}
}
