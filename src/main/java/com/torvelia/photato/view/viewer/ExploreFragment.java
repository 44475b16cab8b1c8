/*
 * Shows photo search results as a sectioned ListView, with one section per SearchCluster returned
 * by PhotoManager.search. setSearchResults flattens the clusters into listData: a header row for
 * each cluster, followed by rows packing one, two or three photos by orientation. The adapter puts
 * a 150dp spacer view at list position 0, so listData index = position - 1 everywhere. While
 * scrolling, the floating previewHeader acts as a sticky header: it shows the cluster at the top,
 * hides the real header row it covers, and is pushed up by the next header. initialize and search
 * need onCreateView to have built the views and the adapter first.
 */
package com.torvelia.photato.view.viewer;

import android.content.Context;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailLoader;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.SearchCluster;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.EditTagFragment2;
import com.torvelia.photato.view.ImageViewerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ExploreFragment extends StackFragment {

    private ListView lst;
    PhotoManager pm;
    /**
     * Flattened rows for the adapter. Entry k is shown at list position k + 1, because position 0
     * is emptyTopHeader.
     */
    private ArrayList<ListItem> listData;
    private ArrayAdapterSearchResultItem arrayAdapterSearchResultItem;

    private View emptyTopHeader;
    /**
     * Overlay that stays near the top of the list. Its tag holds the real header row it is
     * currently covering, so that row can be made visible again later.
     */
    private View previewHeader;
    /**
     * 50dp in pixels. It is the lowest top margin the sticky header takes, and the line used to
     * decide which row counts as the top row.
     */
    int dp50;

    private View rootView;

    private int screenWidth = 0;
    int screenHeight = 0;

    /**
     * Each type value is both an index into layoutResIds and the adapter view type. The two must
     * stay in the same order, and every value must stay below getViewTypeCount.
     */
    private final int LIST_TYPE_HEADER = 0;
    private final int LIST_TYPE_DEFAULT = 1;
    private final int LIST_TYPE_HHH = 2;
    private final int LIST_TYPE_HHH2 = 3;
    private final int LIST_TYPE_1H2V_OR_VVV = 4;
    private final int LIST_TYPE_1H1V_OR_VV_OR_HH = 5;

    private final int[] layoutResIds = new int[] {
            R.layout.search_result_item_header,
            R.layout.search_result_item_view_default,
            R.layout.search_result_item_view_hhh,
            R.layout.search_result_item_view_hhh2,
            R.layout.search_result_item_view_1h2v_or_vvv,
            R.layout.search_result_item_view_1h1v_or_vv_or_hh
    };

    /**
     * Read by setImage so thumbnails are only fully loaded when the list is idle.
     */
    int lstScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // thumbnails are loaded lazily only while the list is idle
            lstScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The scroll event is forwarded before any early return, so outside listeners see
            // every event, even with no rows.
            if (onExploreScrollListener != null) {
                onExploreScrollListener.onScroll(lst, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            if (lst.getChildCount() <= 0) {
                return;
            }

            if (listData == null) {
                return;
            }

            if (listData.size() == 0) {
                return;
            }

            // Index of the on-screen child that matches the row under the dp50 line. It becomes 1
            // when child 0 has scrolled above that line.
            int firstChildIndex = 0;
            if (firstVisibleItem <= 0) {
                // The spacer at position 0 is still on screen. listData[0] is always a header,
                // because every cluster begins with one, and child 1 is that header row. The
                // overlay covers it at its own top, but never higher than dp50.
                ListItem li = listData.get(0);
                if (li.type == LIST_TYPE_HEADER) {
                    lst.getChildAt(0+1).setVisibility(View.INVISIBLE);
                    previewHeader.setTag(view.getChildAt(0+1));
                    int ht = lst.getChildAt(0+1).getTop();
                    if (ht < dp50) {
                        ht = dp50;
                    }
                    S3Util.setViewMarginTop(previewHeader, ht, true);
                    fillHeaderData(previewHeader, li.parentCluster);
                }
                return;
            } else {
                if (lst.getChildCount() <= 1) {
                    return;
                }
                // Child 1 starts above dp50, so child 0 lies entirely under the overlay. The next
                // row is treated as the top row instead.
                if (lst.getChildAt(1).getTop() < dp50) {
                    firstVisibleItem++;
                    firstChildIndex++;
                }
            }

            // Turns the list position into a listData index. Position 0 is the spacer.
            int indexOfFirstVisibleItem = firstVisibleItem - 1;
            ListItem li = listData.get(indexOfFirstVisibleItem);

            // The top row is a section header. It is hidden so the overlay stands in for it
            // without showing twice.
            if (li.type == LIST_TYPE_HEADER) {
                lst.getChildAt(firstChildIndex).setVisibility(View.INVISIBLE);
                previewHeader.setTag(view.getChildAt(firstChildIndex));
                int ht = lst.getChildAt(firstChildIndex).getTop();
                if (ht < dp50) {
                    ht = dp50;
                }
                S3Util.setViewMarginTop(previewHeader, ht, true);
            } else {
                // The top row is a photo row, so any header row hidden earlier is shown again and
                // forgotten.
                View v = (View)previewHeader.getTag();
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    previewHeader.setTag(null);
                }
            }
            // Every row stores its cluster, so the overlay always shows the section that owns the
            // top row.
            fillHeaderData(previewHeader, li.parentCluster);

            int ht = dp50;
            // A next header below the last child on screen is not near enough to push.
            if (listData.size() > indexOfFirstVisibleItem + 1 && lst.getChildCount() > firstChildIndex + 1) {
                ListItem nextItem = listData.get(indexOfFirstVisibleItem + 1);
                if (nextItem.type == LIST_TYPE_HEADER) {
                    // Push-up step. With dp50 = 150px, an overlay height of 180 and the next
                    // header's top at 250, 250 < 330, so the margin becomes 250 - 180 = 70 and the
                    // overlay slides up just ahead of the next header.
                    if (lst.getChildAt(firstChildIndex + 1).getTop() < dp50 + previewHeader.getHeight()) {
                        ht = lst.getChildAt(firstChildIndex + 1).getTop() - previewHeader.getHeight();
                    }
                }
            }
            S3Util.setViewMarginTop(previewHeader, ht, true);
        }
    };

    OnExploreScrollListener onExploreScrollListener;
    public void setOnExploreScrollListener(OnExploreScrollListener onExploreScrollListener) {
        this.onExploreScrollListener = onExploreScrollListener;
    }

    @Override
    public void onDestroyView() {
        // listData becomes null, and getCount, getView and onScroll all treat null as empty. It is
        // still null when neither initialize nor search ran.
        if (listData != null)
            listData.clear();
        listData = null;
        super.onDestroyView();
    }

    /**
     * Replaces listData. Each cluster gets one header row, and its photos are then packed greedily
     * left to right: three at a time when allowed and the orientations fit, otherwise two, and a
     * lone last photo gets a single row.
     */
    private void setSearchResults(ArrayList<SearchCluster> searchResults) {
        listData = new ArrayList<>();

        // Carried across all clusters, so consecutive all-horizontal triples switch between the
        // HHH and HHH2 layouts throughout the whole list.
        boolean hToggle = false;

        for (SearchCluster s : searchResults) {
            ListItem li;

            li = new ListItem();
            li.type = LIST_TYPE_HEADER;
            li.parentCluster = s;
            listData.add(li);

            ArrayList<PhotoInfo> photos = s.getPhotos();
            for (int i = 0; i < photos.size(); i++) {
                boolean isPossibleAdd3 = false;

                // Exactly four remaining photos are never taken as a triple, so they become two
                // pairs instead of a triple plus a single. For example, 7 photos become a triple
                // followed by two pairs.
                if (photos.size() - i >= 3) {
                    if (photos.size()-i == 4) {
                        isPossibleAdd3 = false;
                    } else {
                        isPossibleAdd3 = true;
                    }
                }

                if (isPossibleAdd3) {
                    int horizontalCount, verticalCount;
                    horizontalCount = verticalCount = 0;
                    for (int k = i; k < i + 3; k++) {
                        PhotoInfo photo = photos.get(k);
                        if (photo.isVertical()) verticalCount++;
                        else horizontalCount++;
                    }
                    // Any photo not reporting vertical is counted as horizontal here.
                    if (horizontalCount == 3) {
                        li = new ListItem();
                        if (hToggle == false) {
                            hToggle = true;
                        } else {
                            hToggle = false;
                        }
                        if (hToggle) {
                            li.type = LIST_TYPE_HHH;
                        } else {
                            li.type = LIST_TYPE_HHH2;
                        }
                        li.parentCluster = s;
                        li.photos = new ArrayList<>();
                        li.photos.add(photos.get(i));
                        li.photos.add(photos.get(i + 1));
                        li.photos.add(photos.get(i + 2));
                        listData.add(li);
                        // Together with the loop's i++, this advances past all three photos used.
                        i += 2;
                    } else if (verticalCount == 3 || ((horizontalCount == 1) && (verticalCount == 2))) {
                        li = new ListItem();
                        li.type = LIST_TYPE_1H2V_OR_VVV;
                        li.parentCluster = s;
                        li.photos = new ArrayList<>();
                        li.photos.add(photos.get(i));
                        li.photos.add(photos.get(i + 1));
                        li.photos.add(photos.get(i + 2));
                        listData.add(li);
                        i += 2;
                    } else {
                        // Two horizontal and one vertical never form a triple. Those photos fall
                        // through to the pair path, so the next triple attempt starts one photo
                        // later. For H H V H H this gives pairs (0,1) and (2,3), then a single.
                        isPossibleAdd3 = false;
                    }
                }

                if (!isPossibleAdd3) {
                    boolean isPossibleAdd2 = false;

                    if (photos.size() - i >= 2) {
                        isPossibleAdd2 = true;
                    }

                    if (isPossibleAdd2) {
                        li = new ListItem();
                        li.type = LIST_TYPE_1H1V_OR_VV_OR_HH;
                        li.parentCluster = s;
                        li.photos = new ArrayList<>();
                        li.photos.add(photos.get(i));
                        li.photos.add(photos.get(i + 1));
                        listData.add(li);
                        i += 1;
                    } else {
                        // Only reached when exactly one photo remains in the cluster.
                        li = new ListItem();
                        li.type = LIST_TYPE_DEFAULT;
                        li.parentCluster = s;
                        li.photos = new ArrayList<>();
                        li.photos.add(photos.get(i));
                        listData.add(li);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before the photo scan has finished, the fragment closes itself and creates no view, so
        // none of the view fields are set.
        if (!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        pm = PhotoManager.getInstance();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        dp50 = S3Util.dp2px(getActivity(), 50);

        rootView = inflater.inflate(R.layout.fragment_explorer, container, false);

        // Blank spacer at list position 0. It is 150dp tall, which leaves room above the first
        // section.
        emptyTopHeader = new View(getActivity());
        emptyTopHeader.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                S3Util.dp2px(getActivity(), 150)));

        previewHeader = rootView.findViewById(R.id.previewHeader);

        lst = (ListView) rootView.findViewById(R.id.lst);

        arrayAdapterSearchResultItem = new ArrayAdapterSearchResultItem(getActivity());
        lst.setAdapter(arrayAdapterSearchResultItem);

        lst.setOnScrollListener(onScrollListener);

        return rootView;
    }

    String lastSearchKeyword;

    /**
     * With useLastSearch, the remembered keyword is searched again when it is non-empty. Otherwise
     * the memory is cleared and every cluster is searched with no keywords.
     */
    public void initialize(boolean useLastSearch) {
        ArrayList<String> keywords = new ArrayList<>();
        if (useLastSearch) {
            if (lastSearchKeyword != null) {
                if (!lastSearchKeyword.equals("")) {
                    keywords.add(lastSearchKeyword);
                }
            }
        } else {
            lastSearchKeyword = null;
        }
        setSearchResults(pm.search(keywords));
        // When a keyword search finds nothing, it falls back to an unfiltered search. That
        // recursive call has no keywords, so it recurses at most once and also clears
        // lastSearchKeyword.
        if (listData.size() == 0) {
            if (keywords.size() > 0) {
                initialize(false);  //search again without keywords
                return;
            }
            View noResultNotice = rootView.findViewById(R.id.notiNoAddi);
            noResultNotice.setVisibility(View.VISIBLE);

            // The overlay moves to the very top while the no-results notice is shown.
            S3Util.setViewMarginTop(previewHeader, 0, true);
        } else {
            View noResultNotice = rootView.findViewById(R.id.notiNoAddi);
            noResultNotice.setVisibility(View.GONE);
        }
        arrayAdapterSearchResultItem.notifyDataSetChanged();
    }

    /**
     * A null or empty keyword searches with no keywords and leaves lastSearchKeyword unchanged.
     * Unlike initialize, an empty result is not retried.
     */
    public void search(String keyword) {
        ArrayList<String> keywords = new ArrayList<>();
        if (keyword != null) {
            if (!keyword.equals("")) {
                lastSearchKeyword = keyword;
                keywords.add(keyword);
            }
        }
        setSearchResults(pm.search(keywords));
        if (listData.size() == 0) {
            View noResultNotice = rootView.findViewById(R.id.notiNoAddi);
            noResultNotice.setVisibility(View.VISIBLE);

            S3Util.setViewMarginTop(previewHeader, 0, true);
        } else {
            View noResultNotice = rootView.findViewById(R.id.notiNoAddi);
            noResultNotice.setVisibility(View.GONE);
        }
        arrayAdapterSearchResultItem.notifyDataSetChanged();
        // New results always start scrolled to the top, with the spacer visible.
        lst.setSelection(0);
    }

    public ListView getList() {
        return lst;
    }

    /**
     * Container ids for the photo slots in a row layout. setImage uses gridIndex to index this
     * array.
     */
    int[] imgResIds = new int[] {R.id.img1, R.id.img2, R.id.img3, R.id.img4};

    @Override
    protected void onCloseAnimation() {
    }

    @Override
    protected boolean onBackPressed() {
        // Back is always consumed here and closes this fragment.
        closeFragment(true, true);
        return true;
    }

    /**
     * One list row. type selects both the layout and the view type. photos is null for header
     * rows, and parentCluster is set on every row.
     */
    private class ListItem {
        public int type;
        public ArrayList<PhotoInfo> photos;
        public SearchCluster parentCluster;
    }

    /**
     * Links a shown photo back to its row, so a tap can find the whole cluster.
     */
    private class TagOfImageView {
        public ListItem listItem;
        public PhotoInfo photo;
    }

    public class ArrayAdapterSearchResultItem extends ArrayAdapter<PhotoInfo> {

        public ArrayAdapterSearchResultItem(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            // One extra position is counted for the spacer at position 0. A null listData, as
            // after onDestroyView, gives an empty list.
            return listData == null ? 0 : listData.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The ignore view type means the shared emptyTopHeader is never
            // recycled as a convertView for another row.
            if (position == 0) return IGNORE_ITEM_VIEW_TYPE;
            // Row types 0 to 5 come straight from the ListItem.
            ListItem li = listData.get(position-1);
            return li.type;
        }

        @Override
        public int getViewTypeCount() {
            // Six row layouts plus one for the spacer, so 7.
            return layoutResIds.length + 1; //1 is for empty top header
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (listData == null) {
                return null;
            }
            if (position < 0) {
                return null;
            }
            if (position >= listData.size()+1) {
                return null;
            }
            if (position == 0) {
                return emptyTopHeader;
            }

            ListItem li = listData.get(position-1);

            // The ListView only hands back views of the same view type, so a recycled view already
            // has the layout for li.type.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(layoutResIds[li.type], parent, false);
            }

            // A recycled header row may have been hidden by onScroll while it was under the
            // overlay. This makes it visible again.
            convertView.setVisibility(View.VISIBLE);

            switch (li.type) {
                case LIST_TYPE_HEADER:
                    fillHeaderData(convertView, li.parentCluster);
                    break;
                case LIST_TYPE_DEFAULT:
                    // Row height follows the screen width. With a 1080px width, a horizontal
                    // single is 648px tall, a vertical one 756px, and any other 540px. The integer
                    // 6/2 gives weight 3.
                    if (li.photos.get(0).isHorizontal()) {
                        S3Util.setViewHeight(convertView, screenWidth*6/10);
                        fillImg1WithWeight(convertView, li, 6);
                    } else if (li.photos.get(0).isVertical()) {
                        S3Util.setViewHeight(convertView, screenWidth*7/10);
                        fillImg1WithWeight(convertView, li, 6/2);
                    } else {
                        S3Util.setViewHeight(convertView, screenWidth*1/2);
                        fillImg1WithWeight(convertView, li, 6/2);
                    }
                    break;
                case LIST_TYPE_1H1V_OR_VV_OR_HH:
                    // In mixed pairs the horizontal photo gets weight 4 against 2, so it takes two
                    // thirds of the width.
                    if (li.photos.get(0).isHorizontal() && li.photos.get(1).isHorizontal()) {
                        S3Util.setViewHeight(convertView, screenWidth * 3/10);
                        fillImg2WithWeight(convertView, li, 3, 3);
                    } else if (li.photos.get(0).isHorizontal() && li.photos.get(1).isVertical()) {
                        S3Util.setViewHeight(convertView, screenWidth * 5/10);
                        fillImg2WithWeight(convertView, li, 4, 2);
                    } else if (li.photos.get(0).isVertical() && li.photos.get(1).isHorizontal()) {
                        S3Util.setViewHeight(convertView, screenWidth * 5/10);
                        fillImg2WithWeight(convertView, li, 2, 4);
                    } else if (li.photos.get(0).isVertical() && li.photos.get(1).isVertical()) {
                        S3Util.setViewHeight(convertView, screenWidth * 7/10);
                        fillImg2WithWeight(convertView, li, 3, 3);
                    } else {
                        S3Util.setViewHeight(convertView, screenWidth * 5/10);
                        fillImg2WithWeight(convertView, li, 3, 3);
                    }
                    break;
                case LIST_TYPE_HHH:
                case LIST_TYPE_HHH2:
                    // Both horizontal-triple layouts share one height and keep the weights defined
                    // in their layouts.
                    S3Util.setViewHeight(convertView, screenWidth*5/10);
                    fillImg3(convertView, li);
                    break;
                case LIST_TYPE_1H2V_OR_VVV:
                    // The first photo reporting horizontal gets double weight (6 against 3 and 3)
                    // in a row one third of the screen width tall. When none reports horizontal,
                    // three equal slots fill a half-width-tall row.
                    if (li.photos.get(0).isHorizontal()) {
                        S3Util.setViewHeight(convertView, screenWidth/3);
                        fillImg3WithWeight(convertView, li, 6, 3, 3);
                    } else if (li.photos.get(1).isHorizontal()) {
                        S3Util.setViewHeight(convertView, screenWidth/3);
                        fillImg3WithWeight(convertView, li, 3, 6, 3);
                    } else if (li.photos.get(2).isHorizontal()) {
                        S3Util.setViewHeight(convertView, screenWidth/3);
                        fillImg3WithWeight(convertView, li, 3, 3, 6);
                    } else {
                        S3Util.setViewHeight(convertView, screenWidth/2);
                        fillImg3WithWeight(convertView, li, 4, 4, 4);
                    }
                    break;
            }
            return convertView;
        }
    }

    /**
     * Fills a header view, either a list row or previewHeader, with the cluster's tag title, photo
     * count and date range, and binds its edit button to the cluster.
     */
    private void fillHeaderData(View v, SearchCluster parentCluster) {
        TextView txtTags = (TextView)v.findViewById(R.id.txtTags);
        txtTags.setText(parentCluster.getTagTitle());

        TextView txtPicCount = (TextView)v.findViewById(R.id.txtPicCount);
        // Exactly one photo uses the singular string. Every other count, 0 included, uses the
        // plural.
        if (parentCluster.getPhotos().size() == 1) {
            txtPicCount.setText(Integer.toString(parentCluster.getPhotos().size()) + getString(R.string.pic));
        } else {
            txtPicCount.setText(Integer.toString(parentCluster.getPhotos().size()) + getString(R.string.pics));
        }

        TextView txtDate = (TextView)v.findViewById(R.id.txtDates);

        Calendar fromDate = parentCluster.getFromDate();
        Calendar toDate = parentCluster.getToDate();

        if (fromDate == null) {
            txtDate.setText("");
        } else {
            String dateFormat = getString(R.string.date_format);

            // When the localized pattern is exactly "yyyy.M.d", the text is instead built as an
            // English "Mon d, yyyy", using Locale.US short month names.
            if (dateFormat.equals("yyyy.M.d")) {
                String mon = fromDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
                String date = Integer.toString(fromDate.get(Calendar.DAY_OF_MONTH));
                String year = Integer.toString(fromDate.get(Calendar.YEAR));
                String strFromDate = mon + " " + date + ", " + year;

                String mon2 = toDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
                String date2 = Integer.toString(toDate.get(Calendar.DAY_OF_MONTH));
                String year2 = Integer.toString(toDate.get(Calendar.YEAR));
                String strToDate = mon2 + " " + date2 + ", " + year2;

                if (strFromDate.equals(strToDate)) {
                    txtDate.setText(strFromDate);

                } else {
                    // Shared parts of the end date are dropped. In the same month only the end day
                    // follows the dash, and in the same year the end keeps its month and day but
                    // drops the year.
                    if (fromDate.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) {
                        if (fromDate.get(Calendar.MONTH) == toDate.get(Calendar.MONTH)) {
                            strToDate = date2;
                        } else {
                            strToDate = mon2 + " " + date2;
                        }
                    }
                    txtDate.setText(strFromDate + " - " + strToDate);
                }

            } else {
                // Other locales use the resource pattern, shortened to date_format_d or
                // date_format_m for ranges within one month or one year.
                SimpleDateFormat df = new SimpleDateFormat(dateFormat);

                String strFromDate = df.format(fromDate.getTime());
                String strToDate = df.format(toDate.getTime());

                if (strFromDate.equals(strToDate)) {
                    txtDate.setText(strFromDate);

                } else {
                    if (fromDate.get(Calendar.YEAR) == toDate.get(Calendar.YEAR)) {
                        if (fromDate.get(Calendar.MONTH) == toDate.get(Calendar.MONTH)) {
                            SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.date_format_d));
                            strToDate = df2.format(toDate.getTime());
                        } else {
                            SimpleDateFormat df2 = new SimpleDateFormat(getString(R.string.date_format_m));
                            strToDate = df2.format(toDate.getTime());
                        }
                    }
                    txtDate.setText(strFromDate + " - " + strToDate);
                }
            }
        }

        View btnEditCluster = v.findViewById(R.id.btnEdit);
        // The cluster is stored on the button, because one click listener serves every header,
        // including the reused overlay.
        btnEditCluster.setTag(parentCluster);
        btnEditCluster.setOnClickListener(onClusterEditClickListener);
    }

    private View.OnClickListener onClusterEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the tag editor on every photo of the tapped header's cluster.
            SearchCluster s = (SearchCluster) v.getTag();
            EditTagFragment2 editTagFragment = new EditTagFragment2();
            editTagFragment.setPhotos(s.getPhotos());
            getFragmentStackActivity().addFragment(editTagFragment);
        }
    };

    /**
     * Binds photo gridIndex of the row into its slot. Child 0 of the slot is the image, and an
     * optional child 1 is an overlay.
     */
    private void setImage(View v, ListItem li, int gridIndex, float weight) {
        RelativeLayout rv = (RelativeLayout)v.findViewById(imgResIds[gridIndex]);
        RotateImageView img = (RotateImageView)rv.getChildAt(0);
        TagOfImageView imageTag = new TagOfImageView();
        imageTag.listItem = li;
        imageTag.photo = li.photos.get(gridIndex);
        // The final argument is true only while the list is idle.
        imageTag.photo.setThumbnailTo(img, null, 1, lstScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The photo keeps only its latest binding. The click handler later reads this object back
        // through the thumbnail loader.
        imageTag.photo.setTag(imageTag);

        // The overlay child is hidden for images and shown for any other media type.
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

        // A weight of 0 or less keeps the weight set in the layout XML.
        if (weight > 0) {
            S3Util.setViewWeight(rv, weight);
        }
        img.setOnClickListener(onPhotoClickListener);

    }

    /**
     * -1 skips weight changes, so the HHH and HHH2 layouts keep their own slot widths.
     */
    private void fillImg3(View v, ListItem li) {
        setImage(v, li, 0, -1);
        setImage(v, li, 1, -1);
        setImage(v, li, 2, -1);

    }

    private void fillImg1WithWeight(View v, ListItem li, float w1) {
        setImage(v, li, 0, w1);
    }
    private void fillImg2WithWeight(View v, ListItem li, float w1, float w2) {
        setImage(v, li, 0, w1);
        setImage(v, li, 1, w2);
    }
    private void fillImg3WithWeight(View v, ListItem li, float w1, float w2, float w3) {
        setImage(v, li, 0, w1);
        setImage(v, li, 1, w2);
        setImage(v, li, 2, w3);
    }

    private View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {

            // open the viewer after a short delay
            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Depends on the image view's tag being the thumbnail setter task, whose
                    // loader instance returns the TagOfImageView that setImage stored on the
                    // photo.
                    TagOfImageView imageTag = (TagOfImageView) ((ThumbnailLoader.ThumbnailSetterTask)view.getTag()).getLoaderInstance().getTag();

                    ArrayList<PhotoInfo> photos = imageTag.listItem.parentCluster.getPhotos();
                    // The index is taken in the whole cluster, not the row, so the viewer starts
                    // at the tapped photo and can reach every photo of the section.
                    int indexOfPhoto = photos.indexOf(imageTag.photo);

                    ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
                    imageViewerFragment.setCurrentImageIndex(photos, indexOfPhoto, view);

                    getFragmentStackActivity().addFragment(imageViewerFragment);
                }
            }, 100);

        }
    };

    /**
     * Receives every scroll event of the result list, with the same positions the ListView
     * reports, the spacer row included.
     */
    public interface OnExploreScrollListener {
        public void onScroll(ListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }


}
