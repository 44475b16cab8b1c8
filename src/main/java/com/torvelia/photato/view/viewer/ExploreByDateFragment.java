/*
 * Shows the photo library as a scrolling list grouped by calendar day. initialize loads the
 * photos, splits them into runs of same-day photos (SearchCluster) and flattens each run into a
 * header row followed by rows of one, two or three photos picked by orientation. The adapter
 * inflates one layout per row type and sets row heights from the screen width. A scroll listener
 * keeps a floating copy of the current day header near the top and pushes it up as the next header
 * arrives. Selection mode keeps checkedItems in step with each photo's selected flag and reports
 * counts through OnExploreByDateScrollListener.
 */
package com.torvelia.photato.view.viewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.Define;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.SearchCluster;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.ImageViewerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

public class ExploreByDateFragment extends StackFragment {

	/**
	 * Host callbacks; every call through this field is guarded by a null check, so the fragment
	 * works without a host listener.
	 */
	OnExploreByDateScrollListener onExploreByDateScrollListener;
	ListView lst = null;
	/**
	 * Photos currently selected, kept equal to the set of photos whose selected flag this fragment
	 * has set. Photo clicks, long clicks, selectAll, the header button and changeMode all update
	 * it.
	 */
	ArrayList<PhotoInfo> checkedItems = new ArrayList<PhotoInfo>();
	// 0: normal mode, 1: selection mode
	int currentMode = Define.MODE_NORMAL;
	/**
	 * Row types. Each value is also the index of its layout in layoutResIds, because getView
	 * inflates layoutResIds[item.type], so the values and that array must stay in the same order.
	 */
	private final int LIST_TYPE_HEADER = 0;
	private final int LIST_TYPE_DEFAULT = 1;
	private final int LIST_TYPE_HHH = 2;
	private final int LIST_TYPE_HHH2 = 3;
	private final int LIST_TYPE_1H2V_OR_VVV = 4;
	private final int LIST_TYPE_1H1V_OR_VV_OR_HH = 5;
	private final int[] layoutResIds = {R.layout.search_result_item_date_header, R.layout.search_result_item_view_default, R.layout.search_result_item_view_hhh, R.layout.search_result_item_view_hhh2, R.layout.search_result_item_view_1h2v_or_vvv, R.layout.search_result_item_view_1h1v_or_vv_or_hh};
	/**
	 * Day clusters in the order they first appear in allPhotos.
	 */
	ArrayList<SearchCluster> searchResults = null;
	/**
	 * Flattened rows. Adapter position p shows listData[p - 1], because position 0 is the spacer.
	 */
	private ArrayList<ListItem> listData;
	private ArrayAdapterSearchResultItem listAdapter;
	/**
	 * Row heights are computed as fractions of this width.
	 */
	int screenWidth;
	int screenHeight = 0;
	View rootView;
	View emptyTopHeader;
	View previewHeader;
	/**
	 * Set by the close animation so onScroll stops moving views that are fading out.
	 */
	boolean closed = false;
	/**
	 * Last scroll state. setImage uses it to pick a thumbnail kind, and a return to idle redraws
	 * every row.
	 */
	int lstScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Every photo shown. Click targets store an index into this list, so the viewer pages through
	 * all photos, not just one day.
	 */
	ArrayList<PhotoInfo> allPhotos;
	/**
	 * Optional source filled by setDatabase. When it is null, initialize loads every photo from
	 * PhotoManager.
	 */
	ArrayList<PhotoInfo> database;
	/**
	 * 50 dp in pixels: the smallest top margin the floating header is given.
	 */
	int dp50;

	public void setOnExploreByDateScrollListener(OnExploreByDateScrollListener onExploreByDateScrollListener) {
		this.onExploreByDateScrollListener = onExploreByDateScrollListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Before the photo scan is finished there is nothing to group, so the fragment closes
		// itself and creates no view.
		if (!PhotoManager.getInstance().isScanned()) {
			closeFragment(false, false);
			return null;
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

		dp50 = S3Util.dp2px(getActivity(), 50);

		rootView = inflater.inflate(R.layout.fragment_explore_by_date, container, false);

		// Spacer row as tall as the action bar, returned for adapter position 0 so the first real
		// row starts below the bar.
		emptyTopHeader = new View(getActivity());
		emptyTopHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.actionbar_height)));

		previewHeader = rootView.findViewById(R.id.previewHeader);

		lst = (ListView) rootView.findViewById(R.id.lst);

		listAdapter = new ArrayAdapterSearchResultItem(getActivity());
		lst.setAdapter(listAdapter);
		lst.setOnScrollListener(onScrollListener);

		if (onExploreByDateScrollListener != null) {
			onExploreByDateScrollListener.onChangeBottomBarType(0);
		}

		// Data is loaded only after the fade-in ends plus 50 ms. Until then listData is null and
		// the adapter reports zero rows.
		S3Util.fadeIn(rootView, 200, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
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

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		return rootView;
	}

	@Override
	public void onPopup() {
		// Runs when this fragment is shown again on the stack: it redraws rows and restores bottom
		// bar type 0.
		if (!isAdded() || isDetached()) {
			return;
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		if (onExploreByDateScrollListener != null) {
			onExploreByDateScrollListener.onChangeBottomBarType(0);
		}
	}

	@Override
	protected boolean onBackPressed() {
		// In select mode, Back asks the host to return to normal mode and is consumed. Otherwise
		// it falls through to the default handling.
		if (currentMode == Define.MODE_SELECT && onExploreByDateScrollListener != null) {
			onExploreByDateScrollListener.onChangeModeToNormal();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		// Each loaded photo gets resetFlags before the view goes away, as initialize does before
		// reloading.
		if (allPhotos != null) {
			for (PhotoInfo p : allPhotos) {
				p.resetFlags();
			}
		}
		super.onDestroyView();
	}

	@Override
	protected void onCloseAnimation() {
		// Setting closed first keeps onScroll from repositioning the header during the fade-out.
		closed = true;
		S3Util.fadeOut(rootView);
	}

	/**
	 * Copies the elements into this fragment's own list, so later changes to the caller's list do
	 * not reach initialize.
	 */
	public void setDatabase(ArrayList<PhotoInfo> photos) {
		if (database == null) {
			database = new ArrayList<PhotoInfo>();
		}
		database.clear();
		database.addAll(photos);
	}

	/**
	 * Rebuilds everything in a fixed order: reset the old photos, load, cluster, flatten into
	 * listData, then redraw. Selection in checkedItems is not cleared here.
	 */
	public void initialize() {
		if (allPhotos == null) {
			allPhotos = new ArrayList<PhotoInfo>();
		} else {
			for (PhotoInfo p : allPhotos) {
				p.resetFlags();
			}
		}

		allPhotos.clear();

		if (database == null) {
			PhotoManager.getInstance().getAllPhotos(allPhotos);
		} else {
			allPhotos.addAll(database);
		}

		if (searchResults == null) {
			searchResults = new ArrayList<SearchCluster>();
		}
		searchResults.clear();

		// Clustering looks only at the last cluster, so the result depends on allPhotos order.
		// Same-day photos that are not next to each other end up in separate clusters.
		for (PhotoInfo p : allPhotos) {
			buildPhotoCluster(p);
		}

		setSearchResults();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adds p to the last cluster when it falls on the same day as that cluster's start date;
	 * otherwise it opens a new cluster. For example, photos on day 100, 100 and 101 of one year
	 * give two clusters of sizes 2 and 1. A missing date on either side counts as the current
	 * time.
	 */
	private void buildPhotoCluster(PhotoInfo p) {
		int cnt = searchResults.size();
		Calendar pDate = p.getPhotoDate();
		if (pDate == null) {
			pDate = Calendar.getInstance();
		}
		if (cnt > 0) {
			SearchCluster c = searchResults.get(searchResults.size() - 1);
			Calendar cDate = c.getFromDate();
			if (cDate == null) {
				cDate = Calendar.getInstance();
			}
			// Both day of year and year are compared; day of year alone would merge the same date
			// from different years.
			if (pDate.get(Calendar.DAY_OF_YEAR) == cDate.get(Calendar.DAY_OF_YEAR) && pDate.get(Calendar.YEAR) == cDate.get(Calendar.YEAR)) {
				searchResults.get(searchResults.size() - 1).addItem(p);
				return;
			}
		}

		// A new cluster is built from p and a one-element list holding p's date in milliseconds as
		// a string.
		ArrayList<String> date = new ArrayList<String>();
		date.add(String.valueOf(pDate.getTimeInMillis()));
		SearchCluster s = new SearchCluster(p, date);
		searchResults.add(s);

		searchResults.get(searchResults.size() - 1).addItem(p);
	}

	public void refresh() {
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	public ArrayList<PhotoInfo> getCheckedItems() {
		return checkedItems;
	}

	/**
	 * Fills each cluster greedily from the front. With r photos left, a triple is tried when r >=
	 * 3 and r != 4; otherwise a pair is used when r >= 2, else a single. Skipping triples at r ==
	 * 4 means four photos become two pairs instead of a triple plus a lone photo. For example,
	 * seven non-vertical photos give a triple (r=7), a pair (r=4) and a pair (r=2).
	 */
	private void setSearchResults() {
		listData = new ArrayList<ListItem>();
		// Flips on every all-horizontal triple across the whole list, not per cluster, so such
		// rows alternate between the HHH and HHH2 layouts.
		boolean hToggle = false;
		for (SearchCluster s : searchResults) {

			ListItem item = new ListItem();
			item.type = LIST_TYPE_HEADER;
			item.parentCluster = s;
			listData.add(item);

			ArrayList<PhotoInfo> photos = s.getPhotos();

			for (int i = 0; i < photos.size(); i++) {
				// The triple test needs at least three photos left and never exactly four.
				if (photos.size() - i >= 3 && photos.size() - i != 4) {
					int horizontalCount = 0;
					int verticalCount = 0;
					// Only isVertical() is checked, so a photo that is not vertical counts toward
					// horizontalCount even if isHorizontal() is also false. Two horizontal plus one
					// vertical match neither triple type and fall through to a pair.
					for (int k = i; k < i + 3; k++) {
						if (photos.get(k).isVertical()) {
							verticalCount++;
						} else {
							horizontalCount++;
						}
					}

					if (horizontalCount == 3) {
						ListItem item1 = new ListItem();
						if (!hToggle) {
							hToggle = true;
						} else {
							hToggle = false;
						}
						if (hToggle) {
							item1.type = LIST_TYPE_HHH;
						} else {
							item1.type = LIST_TYPE_HHH2;
						}
						item1.parentCluster = s;
						item1.photos = new ArrayList<PhotoInfo>();
						item1.photos.add(photos.get(i));
						item1.photos.add(photos.get(i + 1));
						item1.photos.add(photos.get(i + 2));
						listData.add(item1);
						// Together with the loop's i++ this consumes the three photos just placed.
						i = i + 2;
						continue;
					} else if (verticalCount == 3 || (horizontalCount == 1 && verticalCount == 2)) {
						ListItem item1 = new ListItem();
						item1.type = LIST_TYPE_1H2V_OR_VVV;
						item1.parentCluster = s;
						item1.photos = new ArrayList<PhotoInfo>();
						item1.photos.add(photos.get(i));
						item1.photos.add(photos.get(i + 1));
						item1.photos.add(photos.get(i + 2));
						listData.add(item1);
						i = i + 2;
						continue;
					}
				}

				if (photos.size() - i >= 2) {
					ListItem item1 = new ListItem();
					item1.type = LIST_TYPE_1H1V_OR_VV_OR_HH;
					item1.parentCluster = s;
					item1.photos = new ArrayList<PhotoInfo>();
					item1.photos.add(photos.get(i));
					item1.photos.add(photos.get(i + 1));
					listData.add(item1);
					// Together with the loop's i++ this consumes the two photos just placed.
					i++;
					continue;
				} else {
					ListItem item1 = new ListItem();
					item1.type = LIST_TYPE_DEFAULT;
					item1.parentCluster = s;
					item1.photos = new ArrayList<PhotoInfo>();
					item1.photos.add(photos.get(i));
					listData.add(item1);
					continue;
				}
			}

		}

	}

	/**
	 * Acts as a toggle. Only photos that are neither deleted nor tag-updated count. If the number
	 * selected equals that count, everything is cleared; otherwise every countable photo is
	 * selected. For example, 10 photos with 2 deleted give 8; with 8 checked, a press clears them
	 * all, and with 5 checked, a press selects all 8. Only sizes are compared.
	 */
	public void selectAll() {
		int realAllPhotosCnt = 0;
		for (PhotoInfo p : allPhotos) {
			if (p.isDeleted() || p.isTagUpdated()) {
				continue;
			}
			realAllPhotosCnt++;
		}

		if (checkedItems.size() == realAllPhotosCnt) {
			for (PhotoInfo p : checkedItems) {
				p.setSelected(false);
			}
			checkedItems.clear();
			listAdapter.notifyDataSetChanged();
			if (onExploreByDateScrollListener != null) {
				onExploreByDateScrollListener.onSelectedItemCountChanged(checkedItems.size());
			}
		} else {
			// The list is cleared before refilling so that photos already checked are not added
			// twice.
			checkedItems.clear();
			for (PhotoInfo p : allPhotos) {
				if (p.isDeleted() || p.isTagUpdated()) {
					continue;
				}
				p.setSelected(true);
				checkedItems.add(p);
			}
			listAdapter.notifyDataSetChanged();
			if (onExploreByDateScrollListener != null) {
				onExploreByDateScrollListener.onSelectedItemCountChanged(checkedItems.size());
			}
		}
	}

	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// On idle, every row is redrawn so that setImage can load larger thumbnails than the
			// ones used while scrolling.
			lstScrollState = scrollState;
			if (lstScrollState == SCROLL_STATE_IDLE) {
				listAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (closed) {
				return;
			}

			if (onExploreByDateScrollListener != null && visibleItemCount > 0) {
				onExploreByDateScrollListener.onScroll(lst, firstVisibleItem, visibleItemCount, totalItemCount);
			}

			// The floating header stays hidden until the list has at least one row.
			if (totalItemCount > 0) {
				previewHeader.setVisibility(View.VISIBLE);
			}

			if (lst.getChildCount() <= 0) {
				return;
			}

			if (listData == null || listData.size() == 0) {
				return;
			}
			// On the first screen, child 0 is the spacer and child 1 is the first header row,
			// since listData always starts with a header. That row is hidden and the floating copy
			// is placed at its top, but never above dp50. For example, a top of 120 px gives a
			// margin of 120, and a top of 30 gives dp50.
			if (firstVisibleItem <= 0) {
				// first screen
				ListItem item = listData.get(0);
				if (item.type == LIST_TYPE_HEADER) {

					lst.getChildAt(1).setVisibility(View.INVISIBLE);
					// The hidden row is remembered so that it can be made visible again once it
					// scrolls away.
					previewHeader.setTag(view.getChildAt(1));
					int ht = lst.getChildAt(1).getTop();
					if (ht < dp50) {
						ht = dp50;
					}

					fillHeaderData(previewHeader, item.parentCluster);
					S3Util.setViewMarginTop(previewHeader, ht, true);
				}
			} else {
				// firstVisibleItem is an adapter position, and the decrement turns it into a
				// listData index. When child 1's top is already above dp50, child 0 is treated as
				// scrolled under the header and child 1 is used instead. For example, with
				// firstVisibleItem 5 and child 1 at top 30 (< dp50), listData[5] and child 1 are
				// used; otherwise listData[4] and child 0.
				int firstChildIndex = 0;
				if (lst.getChildCount() > 1) {
					if (lst.getChildAt(1).getTop() < dp50) {
						firstVisibleItem++;
						firstChildIndex++;
					}
					firstVisibleItem--;
					ListItem item = listData.get(firstVisibleItem);

					// If the row at the header line is itself a header, it is hidden and the
					// floating copy takes its place. If not, any header row hidden earlier is
					// shown again.
					if (item.type == LIST_TYPE_HEADER) {
						lst.getChildAt(firstChildIndex).setVisibility(View.INVISIBLE);
						previewHeader.setTag(view.getChildAt(firstChildIndex));
						int ht = lst.getChildAt(firstChildIndex).getTop();
						if (ht < dp50) {
							ht = dp50;
						}
						S3Util.setViewMarginTop(previewHeader, ht, true);
					} else {
						View v = (View) previewHeader.getTag();
						if (v != null) {
							v.setVisibility(View.VISIBLE);
							previewHeader.setTag(null);
						}
					}
					// The floating header always shows the date of the cluster that owns the row
					// at the header line.
					fillHeaderData(previewHeader, item.parentCluster);

					// Push-up: when the next row is a header whose top is within dp50 plus the
					// floating header's height, the margin becomes nextTop - height so the two
					// touch. For example, with dp50 = 150, a height of 120 and a next top of 200
					// (< 270), the margin is 80.
					int ht = dp50;
					// A next header below the last child on screen is not near enough to push.
					if (listData.size() > firstVisibleItem + 1 && lst.getChildCount() > firstChildIndex + 1) {
						ListItem nextItem = listData.get(firstVisibleItem + 1);
						if (nextItem.type == LIST_TYPE_HEADER) {
							if ((lst.getChildAt(firstChildIndex + 1).getTop() < (dp50 + previewHeader.getHeight()))) {
								ht = lst.getChildAt(firstChildIndex + 1).getTop() - previewHeader.getHeight();
							}
						}
					}
					S3Util.setViewMarginTop(previewHeader, ht, true);
				}

			}
		}
	};

	/**
	 * One list row. photos is left null for header rows, which only use parentCluster.
	 */
	private class ListItem {
		public SearchCluster parentCluster;
		public int type;
		public ArrayList<PhotoInfo> photos;
	}

	/**
	 * Used for both real header rows and the floating previewHeader. When the date_format resource
	 * equals "yyyy.M.d", the date is written as the short English month name, the day, a comma and
	 * the year. Any other resource value is used as a SimpleDateFormat pattern. The add-tag button
	 * appears only in select mode and carries its cluster as the view tag.
	 */
	private void fillHeaderData(View v, SearchCluster parentCluster) {
		TextView txtDate = (TextView) v.findViewById(R.id.txtDate);
		Calendar fromDate = parentCluster.getFromDate();
		if (fromDate == null) {
			txtDate.setText("");
		} else {
			String dateFormat = getString(R.string.date_format);
			if (dateFormat.equals("yyyy.M.d")) {
				String month = fromDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				String day = Integer.toString(fromDate.get(Calendar.DAY_OF_MONTH));
				String year = Integer.toString(fromDate.get(Calendar.YEAR));
				String strFromDate = month + " " + day + ", " + year;
				txtDate.setText(strFromDate);
			} else {
				SimpleDateFormat df = new SimpleDateFormat(dateFormat);
				String strFromDate = df.format(fromDate.getTime());
				txtDate.setText(strFromDate);
			}
		}

		View btnAddTag = v.findViewById(R.id.btnAddTag);
		if (currentMode == Define.MODE_SELECT) {
			btnAddTag.setVisibility(View.VISIBLE);
			btnAddTag.setTag(parentCluster);
			btnAddTag.setOnClickListener(onClusterAddTagClickListener);
		} else {
			btnAddTag.setVisibility(View.GONE);
		}
	}

	/**
	 * Selects every photo in the cluster that is neither deleted nor tag-updated. If none was
	 * newly added, a second press clears the selected flag of every photo in the cluster and
	 * removes each one from checkedItems.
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
			// everything was already selected: toggle the whole cluster off
			if (!addedAtLeastOne) {
				for (PhotoInfo p : s.getPhotos()) {
					p.setSelected(false);
					checkedItems.remove(p);
				}
			}
			if (onExploreByDateScrollListener != null) {
				onExploreByDateScrollListener.onSelectedItemCountChanged(checkedItems.size());
			}
			listAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * The base ArrayAdapter holds no items; count, types and views all come from listData.
	 */
	public class ArrayAdapterSearchResultItem extends ArrayAdapter<PhotoInfo> {

		public ArrayAdapterSearchResultItem(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			// One extra position for the spacer row; zero before initialize has run.
			return listData == null ? 0 : listData.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				// Position 0 is the action-bar-height spacer. It has the adapter's ignore view
				// type, so the single emptyTopHeader instance is never recycled into a photo row.
				return IGNORE_ITEM_VIEW_TYPE;
			} else {
				ListItem item = listData.get(position - 1);
				return item.type;
			}
		}

		@Override
		public int getViewTypeCount() {
			// One slot per row layout plus one.
			return layoutResIds.length + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions outside the spacer plus listData, and calls made before data is loaded,
			// produce no view.
			if (listData == null) {
				return null;
			} else if (position < 0) {
				return null;
			} else if (position >= listData.size() + 1) {
				return null;
			} else if (position == 0) {
				return emptyTopHeader;
			}

			ListItem item = listData.get(position - 1);

			// ListView only recycles a view of the same view type, so a reused convertView already
			// has the layout layoutResIds[item.type].
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(layoutResIds[item.type], parent, false);
			}

			// onScroll may have made a recycled header row invisible, so every bound row starts
			// visible again.
			convertView.setVisibility(View.VISIBLE);

			switch (item.type) {
			case LIST_TYPE_HEADER:
				fillHeaderData(convertView, item.parentCluster);
				break;
			// Heights scale with screenWidth. With a width of 1080, a horizontal single is 648
			// tall with weight 6, a vertical one is 756 with weight 3, and any other photo is 540.
			case LIST_TYPE_DEFAULT:
				if (item.photos.get(0).isHorizontal()) {
					S3Util.setViewHeight(convertView, screenWidth * 6 / 10);
					fillImg1WithWeight(convertView, item, 6);
				} else if (item.photos.get(0).isVertical()) {
					S3Util.setViewHeight(convertView, screenWidth * 7 / 10);
					fillImg1WithWeight(convertView, item, 3);
				} else {
					S3Util.setViewHeight(convertView, screenWidth * 1 / 2);
					fillImg1WithWeight(convertView, item, 3);
				}
				break;
			case LIST_TYPE_HHH:
			case LIST_TYPE_HHH2:
				S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
				fillImg3(convertView, item);
				break;
			// In a 1H2V row, the horizontal photo gets weight 6 and the others 3, and the row is a
			// third of the width (360 of 1080). Three vertical photos share 4/4/4 in a row half as
			// tall as the screen is wide.
			case LIST_TYPE_1H2V_OR_VVV:
				if (item.photos.get(0).isHorizontal()) {
					S3Util.setViewHeight(convertView, screenWidth / 3);
					fillImg3WithWeight(convertView, item, 6, 3, 3);
				} else if (item.photos.get(1).isHorizontal()) {
					S3Util.setViewHeight(convertView, screenWidth / 3);
					fillImg3WithWeight(convertView, item, 3, 6, 3);
				} else if (item.photos.get(2).isHorizontal()) {
					S3Util.setViewHeight(convertView, screenWidth / 3);
					fillImg3WithWeight(convertView, item, 3, 3, 6);
				} else {
					S3Util.setViewHeight(convertView, screenWidth / 2);
					fillImg3WithWeight(convertView, item, 4, 4, 4);
				}
				break;
			// Two horizontal photos give a row of 324 at width 1080. A mixed pair gets 4 to the
			// horizontal photo and 2 to the vertical one, in a row 540 tall.
			case LIST_TYPE_1H1V_OR_VV_OR_HH:
				if (item.photos.get(0).isHorizontal() && item.photos.get(1).isHorizontal()) {
					S3Util.setViewHeight(convertView, screenWidth * 3 / 10);
					fillImg2WithWeight(convertView, item, 3, 3);
				} else if (item.photos.get(0).isHorizontal() && item.photos.get(1).isVertical()) {
					S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
					fillImg2WithWeight(convertView, item, 4, 2);
				} else if (item.photos.get(0).isVertical() && item.photos.get(1).isHorizontal()) {
					S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
					fillImg2WithWeight(convertView, item, 2, 4);
				} else if (item.photos.get(0).isVertical() && item.photos.get(1).isVertical()) {
					S3Util.setViewHeight(convertView, screenWidth * 7 / 10);
					fillImg2WithWeight(convertView, item, 3, 3);
				} else {
					S3Util.setViewHeight(convertView, screenWidth * 5 / 10);
					fillImg2WithWeight(convertView, item, 3, 3);
				}
				break;
			}
			return convertView;
		}
	}

	/**
	 * Attached to each PhotoInfo in setImage, linking the photo to the row it was last bound in.
	 */
	private class TagOfImageView {
		public PhotoInfo photo;
		public ListItem listItem;
	}

	/**
	 * Callbacks to the host. In the code shown, onChangeBottomBarType is only called with 0.
	 */
	public interface OnExploreByDateScrollListener {
		public void onScroll(ListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount);

		public void onChangeModeToNormal();

		public void onChangeModeToSelectByLongClick();

		public void onChangeBottomBarType(int type);

		public void onSelectedItemCountChanged(int selectedCnt);
	}

	/**
	 * Cell containers, indexed by photoIndex in setImage.
	 */
	int[] imgResIds = { R.id.img1, R.id.img2, R.id.img3, R.id.img4 };

	/**
	 * Click target data: photos is allPhotos and photoIndex is the photo's position in it.
	 */
	class PhotoClickItemInfo {
		int photoIndex;
		ArrayList<PhotoInfo> photos;
	}

	/**
	 * A weight of -1 leaves the layout's own weights unchanged, since setImage applies only
	 * positive weights.
	 */
	private void fillImg3(View v, ListItem item) {
		setImage(v, item, 0, -1, R.id.layout2_img1_click, R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, -1, R.id.layout2_img2_click, R.id.selectOverlay2, R.id.changedItemTv2);
		setImage(v, item, 2, -1, R.id.layout2_img3_click, R.id.selectOverlay3, R.id.changedItemTv3);
	}

	private void fillImg1WithWeight(View v, ListItem item, float w1) {
		setImage(v, item, 0, w1, R.id.layout2_img1_click, R.id.selectOverlay1, R.id.changedItemTv1);
	}

	private void fillImg2WithWeight(View v, ListItem item, float w1, float w2) {
		setImage(v, item, 0, w1, R.id.layout2_img1_click, R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, w2, R.id.layout2_img2_click, R.id.selectOverlay2, R.id.changedItemTv2);
	}

	private void fillImg3WithWeight(View v, ListItem item, float w1, float w2, float w3) {
		setImage(v, item, 0, w1, R.id.layout2_img1_click, R.id.selectOverlay1, R.id.changedItemTv1);
		setImage(v, item, 1, w2, R.id.layout2_img2_click, R.id.selectOverlay2, R.id.changedItemTv2);
		setImage(v, item, 2, w3, R.id.layout2_img3_click, R.id.selectOverlay3, R.id.changedItemTv3);
	}

	/**
	 * Binds one cell: thumbnail, media overlay, weight, then click state. Because rows are
	 * recycled, every overlay and listener is reset before being set up again from the photo's
	 * state.
	 */
	private void setImage(View v, ListItem item, int photoIndex, float weight, final int res_layout_img_click, final int res_select_overlay, final int res_changed_item_textview) {
		RelativeLayout rv = (RelativeLayout) v.findViewById(imgResIds[photoIndex]);
		RotateImageView img = (RotateImageView) rv.getChildAt(0);

		TagOfImageView imageTag = new TagOfImageView();
		imageTag.listItem = item;
		imageTag.photo = item.photos.get(photoIndex);
		// thumbnail kind 4 for large cells, 1 for small cells or while scrolling
		if (lstScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Large cells (wider than half the screen) get thumbnail kind 4 and others get kind 1.
			// A freshly inflated cell still has width 0, so it gets kind 1 until it is bound
			// again.
			if (img.getWidth() > screenWidth / 2) {
				imageTag.photo.setThumbnailTo(img, null, 4, true);
			} else {
				imageTag.photo.setThumbnailTo(img, null, 1, true);
			}
		} else {
			imageTag.photo.setThumbnailTo(img, null, 1, false);
		}
		imageTag.photo.setTag(imageTag);
		final PhotoInfo photoInfo = imageTag.photo;

		// an image hides the second child overlay
		if (imageTag.photo.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			View vv = rv.getChildAt(1);
			if (vv != null) {
				vv.setVisibility(View.GONE);
			}
		} else {
			View vv = rv.getChildAt(1);
			if (vv != null) {
				vv.setVisibility(View.VISIBLE);
			}
		}

		// Only positive weights are applied; fillImg3 passes -1.
		if (weight > 0) {
			S3Util.setViewWeight(rv, weight);
		}

		final PhotoClickItemInfo photoClickItemInfo = new PhotoClickItemInfo();
		photoClickItemInfo.photos = allPhotos;
		// The index is found with an equality search through allPhotos, once for each cell bound.
		photoClickItemInfo.photoIndex = allPhotos.indexOf(photoInfo);

		final View clickView = v.findViewById(res_layout_img_click);
		final ImageView imgChk = (ImageView) clickView.findViewById(R.id.img_chk);

		// Each cell starts from the plain state, with no overlay, no check box, no label and no
		// listeners.
		v.findViewById(res_select_overlay).setVisibility(View.GONE);
		imgChk.setVisibility(View.GONE);
		clickView.setBackgroundColor(Color.parseColor("#00000000"));
		v.findViewById(res_changed_item_textview).setVisibility(View.GONE);
		clickView.setOnClickListener(null);
		clickView.setOnLongClickListener(null);

		// Tag-updated and deleted photos show a label and get no click handlers, so they can be
		// neither opened nor selected. This matches the filter in selectAll and the header button.
		if (photoInfo.isTagUpdated()) {
			v.findViewById(res_changed_item_textview).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(res_changed_item_textview)).setText(getResources().getString(R.string.updated_tag));
		} else if (photoInfo.isDeleted()) {
			v.findViewById(res_changed_item_textview).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(res_changed_item_textview)).setText(getResources().getString(R.string.deleted));
		} else {
			clickView.setTag(photoClickItemInfo);
			clickView.setOnClickListener(onPhotoClickListener);
			clickView.setOnLongClickListener(onItemLongClickListener);

			if (currentMode == Define.MODE_SELECT) {
				v.findViewById(res_select_overlay).setVisibility(View.VISIBLE);
				imgChk.setVisibility(View.VISIBLE);
				clickView.setBackgroundColor(Color.parseColor("#00000000"));
				if (photoInfo.isSelected()) {
					imgChk.setImageResource(R.drawable.chk_sel);
				} else {
					imgChk.setImageResource(R.drawable.chk_nor);
				}
			}
		}
	}

	/**
	 * In normal mode a tap opens the viewer after 100 ms. In select mode it toggles the photo,
	 * updates the check box in place without a full redraw, and updates checkedItems and the
	 * host's count.
	 */
	private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final PhotoClickItemInfo photoClickItemInfo = (PhotoClickItemInfo) v.getTag();
			PhotoInfo p = photoClickItemInfo.photos.get(photoClickItemInfo.photoIndex);
			if (currentMode == Define.MODE_NORMAL) {
				v.postDelayed(new Runnable() {

					@Override
					public void run() {
						openImageViewer(photoClickItemInfo.photos, photoClickItemInfo.photoIndex, v);
					}
				}, 100);
			} else if (currentMode == Define.MODE_SELECT) {
				p.toggleSelected();
				ImageView chk = (ImageView) v.findViewById(R.id.img_chk);
				if (p.isSelected()) {
					chk.setImageResource(R.drawable.chk_sel);
					checkedItems.add(p);
				} else {
					chk.setImageResource(R.drawable.chk_nor);
					checkedItems.remove(p);
				}
				if (onExploreByDateScrollListener != null) {
					onExploreByDateScrollListener.onSelectedItemCountChanged(checkedItems.size());
				}
			}
		}
	};

	/**
	 * In normal mode a long click first asks the host to switch to select mode. It then selects
	 * the pressed photo if it is not already selected; a long click on a selected photo leaves it
	 * selected. The event is always consumed.
	 */
	private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			PhotoClickItemInfo photoClickItemInfo = (PhotoClickItemInfo) v.getTag();
			PhotoInfo p = photoClickItemInfo.photos.get(photoClickItemInfo.photoIndex);
			if (currentMode == Define.MODE_NORMAL) {
				if (onExploreByDateScrollListener != null) {
					onExploreByDateScrollListener.onChangeModeToSelectByLongClick();
				}
			}

			if (!p.isSelected()) {
				p.toggleSelected();
				ImageView chk = (ImageView) v.findViewById(R.id.img_chk);
				if (p.isSelected()) {
					chk.setImageResource(R.drawable.chk_sel);
					checkedItems.add(p);
				} else {
					chk.setImageResource(R.drawable.chk_nor);
					checkedItems.remove(p);
				}
				if (onExploreByDateScrollListener != null) {
					onExploreByDateScrollListener.onSelectedItemCountChanged(checkedItems.size());
				}
			}
			return true;
		}
	};

	/**
	 * Pushes a viewer onto the fragment stack, starting at index in photos and given the tapped
	 * view.
	 */
	private void openImageViewer(ArrayList<PhotoInfo> photos, int index, View firingView) {
		ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
		imageViewerFragment.setCurrentImageIndex(photos, index, firingView);
		getFragmentStackActivity().addFragment(imageViewerFragment);
	}

	/**
	 * Both known modes clear the current selection and redraw so that check boxes and header
	 * buttons match the new mode. Any other value is only stored.
	 */
	public void changeMode(int mode) {
		currentMode = mode;
		if (mode == Define.MODE_NORMAL) {
			for (PhotoInfo photoInfo : checkedItems) {
				photoInfo.setSelected(false);
			}
			checkedItems.clear();
			listAdapter.notifyDataSetChanged();
		} else if (mode == Define.MODE_SELECT) {
			for (PhotoInfo photoInfo : checkedItems) {
				photoInfo.setSelected(false);
			}
			checkedItems.clear();
			listAdapter.notifyDataSetChanged();
		}
	}
}
