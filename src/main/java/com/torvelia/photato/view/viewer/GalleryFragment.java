/*
 * Shows photos as a date-grouped grid in a ListView, loading either the list given to setDatabase
 * or every photo from PhotoManager. initialize groups photos that arrive one after another with
 * the same calendar date into a header cluster followed by rows of up to four photos, and the
 * adapter binds each cluster as one list item after an extra top item that can show two tabs. In
 * normal mode a tap opens ImageViewerFragment; in select mode taps, long clicks and the per-day
 * button change checkedItems and report the count through OnGalleryEventListener. While scrolling,
 * updatePreviewHeader keeps a floating copy of the current day's header at the 50 dp line. The
 * setters must run before onCreateView, and the list holds only its top item until the fade-in
 * ends and initialize runs 50 ms later.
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
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailLoader;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.ImageViewerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A StackFragment; onPopup and onCloseAnimation override hooks of that base class, and this class
 * only reacts to them.
 */
public class GalleryFragment extends StackFragment {
    View rootView;
    ListView lst=null;
    int screenWidth, meanWidth,layoutMeanWidth,dp1,dp50;
    /**
     * Photos currently listed, in load order; click tags store an index into this list found with
     * indexOf, so it is rebuilt only in initialize.
     */
    ArrayList<PhotoInfo> allPhotos;
    /**
     * Optional caller-supplied photos; while null, initialize asks PhotoManager for all photos
     * instead.
     */
    ArrayList<PhotoInfo> database;
    /**
     * Selected photos in the order they were picked; each entry is the same object as in
     * allPhotos, and its isSelected flag is kept in step with membership here.
     */
    ArrayList<PhotoInfo> checkedItems=new ArrayList<PhotoInfo>();
    ArrayAdapterMemoItem arrayAdapterMemoItem=null;
    OnGalleryEventListener onGalleryEventListener;
    /**
     * Kinds of PhotoCluster: a date header line, or a row of up to four thumbnails.
     */
    private final int CLUSTER_TYPE_HEADER = 1;
    private final int CLUSTER_TYPE_PHOTO = 2;
    int currentMode = Define.MODE_NORMAL; // 0: 보기모드, 1: 선택모드
    /**
     * Set once the closing fade starts, so scroll callbacks stop touching the listener and the
     * preview header.
     */
    boolean closed = false;
    String title;

    /**
     * Read each time list item 0 is bound, so a later change needs a refresh before it shows.
     */
    boolean showTab=false;
    boolean isInTimeline=true;
    Define.OnTabEventListener onTabEventListener;
    /**
     * Both tab colors stay opaque black until onCreateView reads them from resources.
     */
    int colorTabOn=0xff000000;
    int colorTabOff=0xff000000;

    /**
     * The listener may be null; the tab click handlers check it before calling.
     */
    public void setShowTab(boolean show, Define.OnTabEventListener tabListener, boolean isInTimeline){
        onTabEventListener=tabListener;
        showTab=show;
        this.isInTimeline=isInTimeline; // 처음 기본탭이 어느탭인가.
    }

    public void setOnGalleryEventListener(OnGalleryEventListener onGalleryEventListener) {
        this.onGalleryEventListener = onGalleryEventListener;
    }

    /**
     * The title is replaced even when photos is null; a null list keeps the earlier database, and
     * a first call with null leaves it null so all photos are loaded. Elements are copied into
     * this fragment's own list, and the change shows only after the next initialize.
     */
    public void setDatabase(ArrayList<PhotoInfo> photos, String title){
        this.title=title;
        if(photos!=null) {
            if(database==null)
                database=new ArrayList<PhotoInfo>();
            database.clear();
            database.addAll(photos);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a finished scan there is nothing to list, so the fragment closes itself and
        // returns no view.
        if(!PhotoManager.getInstance().isScanned()){
            closeFragment(false, false);
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Pixel sizes for 1 dp and 50 dp; dp50 is the line under which the floating date header
        // sits.
        dp1= S3Util.dp2px(getActivity(), 1.0F);
        dp50= S3Util.dp2px(getActivity(), 50.0F);
        colorTabOn=getResources().getColor(R.color.tab_on);
        colorTabOff=getResources().getColor(R.color.tab_off);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // Each thumbnail cell is a quarter of the screen width, e.g. 1080 px wide gives 270 px
        // cells.
        layoutMeanWidth = screenWidth / 4;
        meanWidth = screenWidth / 4;

        // fillDateHeader and fillPreviewHeader compare against this string, so it must be set
        // before any row is bound.
        dateFormat = getString(R.string.date_format);
        previewHeader=rootView.findViewById(R.id.previewHeader);

        lst = (ListView)rootView.findViewById(R.id.lst);
        lst.setOnScrollListener(onScrollListener);
        // The adapter is created empty; its item count comes from photoClusters, not from
        // ArrayAdapter's own list.
        arrayAdapterMemoItem = new ArrayAdapterMemoItem(getActivity(), R.layout.item_image_list);
        lst.setAdapter(arrayAdapterMemoItem); // 리스트 어댑터와 연결
        // Only sent when both a listener and a title exist; bar type 0 is the same value onPopup
        // sends in normal mode.
        if(onGalleryEventListener!=null && title!=null) {
            onGalleryEventListener.onTitleTextChanged(title, true);
            onGalleryEventListener.onChangeBottomBarType(0);
        }

        // initialize waits for the fade-in to finish plus 50 ms, so the list shows only its top
        // item during the animation.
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
    public void onResume() {
        super.onResume();
        // onPopup sets the same position when this fragment comes back.
        Define.CURRENT_POSITION = Define.POSITION_GALLERY;
    }

    @Override
    protected void onCloseAnimation() {
        // Raising the flag before the fade-out keeps onScroll from repositioning the preview
        // header while the view leaves.
        closed = true;
        S3Util.fadeOut(rootView);
    }
    @Override
    public void onDestroyView() {
        // Each loaded photo gets resetFlags before the view goes away, the same step initialize
        // takes before reloading.
        if(allPhotos!=null) {
            for (PhotoInfo p : allPhotos) {
                p.resetFlags();
            }
        }
        super.onDestroyView();
    }


    public void refresh() {
        // Re-binds visible rows only; clusters are not rebuilt, so new or removed photos need
        // initialize.
        if(arrayAdapterMemoItem!=null) arrayAdapterMemoItem.notifyDataSetChanged();
    }
    /**
     * Rebuilds the list from scratch: resets flags on the old photos, reloads, regroups into
     * clusters, then re-binds. Grouping depends on load order, so photos of one day must arrive
     * next to each other to share one header.
     */
    public void initialize() {
        if(allPhotos==null){
            allPhotos = new ArrayList<PhotoInfo>();
        }else{
            for(PhotoInfo p : allPhotos){
                p.resetFlags();
            }

        }

        // Cleared after the reset loop, so old photos get resetFlags before they are dropped.
        allPhotos.clear();

        if(database==null)
            PhotoManager.getInstance().getAllPhotos(allPhotos); // 전체 사진을 가져온다
        else
            allPhotos.addAll(database);

        // Clusters are appended one photo at a time, so the old ones must go first.
        photoClusters.clear();
        for (PhotoInfo p : allPhotos) {
            buildPhotoCluster(p);
        }
        if (arrayAdapterMemoItem != null) arrayAdapterMemoItem.notifyDataSetChanged();
        if(onGalleryEventListener!=null && title!=null)
        onGalleryEventListener.onTitleTextChanged(title, true);
    }

        /**
         * Works as a toggle. If the checked count equals the number of non-deleted photos that
         * have no updated tag, everything is cleared. Otherwise all those photos are checked
         * again.
         */
        public void selectAll() {
        // Needs allPhotos, so it only works after initialize. E.g. 10 photos with one deleted and
        // one tag-updated give 8; 8 checked items clear the selection, any other count selects
        // those 8.
        int realAllPhotosCnt=0;
        for(PhotoInfo p:allPhotos){
            if(!p.isDeleted() && !p.isTagUpdated()) realAllPhotosCnt++;
        }
        if (checkedItems.size() == realAllPhotosCnt) {
            // all deselect
            for(PhotoInfo p : checkedItems){
                p.setSelected(false);
            }
            checkedItems.clear();
            arrayAdapterMemoItem.notifyDataSetChanged();
            if(onGalleryEventListener!=null) onGalleryEventListener.onSelectedItemCountChanged(checkedItems.size());
        } else {
            // all select
            checkedItems.clear();
            for(PhotoInfo p : allPhotos){
                if(!p.isDeleted() && !p.isTagUpdated()) {
                    p.setSelected(true);
                    checkedItems.add(p);
                }
            }
            arrayAdapterMemoItem.notifyDataSetChanged();
            if(onGalleryEventListener!=null) onGalleryEventListener.onSelectedItemCountChanged(checkedItems.size());
        }

    }

    @Override
    public void onPopup() {
        // Restores the title and bottom bar only in normal mode, leaving whatever the select mode
        // set; the adapter may still be null if the view was never created.
        Define.CURRENT_POSITION = Define.POSITION_GALLERY;
        // Skips all UI work when the fragment has no attached activity.
        if(!isAdded() || isDetached()) return;
        if (currentMode == Define.MODE_NORMAL) {
            if (onGalleryEventListener != null) {
                onGalleryEventListener.onTitleTextChanged(title, true);
                onGalleryEventListener.onChangeBottomBarType(0);
            }
        }
        if(arrayAdapterMemoItem!=null)
            arrayAdapterMemoItem.notifyDataSetChanged();
    }

    /**
     * Returns the live list this fragment keeps changing, not a copy.
     */
    public ArrayList<PhotoInfo> getCheckedItems() {
        return checkedItems;
    }

    /**
     * Set as the tag of each thumbnail's click view, so the click handlers can find the photo and
     * pass the whole list to the viewer.
     */
    class PhotoClickItemInfo {
        ArrayList<PhotoInfo> photos;
        int photoIndex;
    }

    /**
     * Flat list behind the adapter: list position p shows cluster p-1.
     */
    ArrayList<PhotoCluster> photoClusters = new ArrayList<PhotoCluster>();

    /**
     * A header cluster holds every photo of its day and is its own parentCluster; a row cluster
     * holds up to four photos and points to its day's header.
     */
    class PhotoCluster {
        int type;
        Calendar photoDate;
        ArrayList<PhotoInfo> photos;
        PhotoCluster parentCluster;
    }

    /**
     * Appends photo p to photoClusters. After the first call the last cluster is always a row, so
     * p either joins the current day or starts a new header. E.g. six photos of one day give a
     * header with 6 photos, a row with 4 and a row with 2.
     */
    private void buildPhotoCluster(PhotoInfo p) {
        int cnt = photoClusters.size();
        PhotoCluster c;
        Calendar pDate = p.getPhotoDate();
        // A photo without a date is grouped under the current moment.
        if(pDate==null) pDate=Calendar.getInstance();

        if (cnt > 0) {
            c = photoClusters.get(photoClusters.size() - 1);
            Calendar cDate = c.photoDate;
            if(cDate==null) cDate=Calendar.getInstance();


            // Same day of year and same year means the same calendar date.
            if (pDate.get(Calendar.DAY_OF_YEAR) == (cDate.get(Calendar.DAY_OF_YEAR)))  {
                if (pDate.get(Calendar.YEAR) == (cDate.get(Calendar.YEAR))) {
                    // The header collects every photo of the day, which the per-day select button
                    // later walks.
                    c.parentCluster.photos.add(p);
                    // Rows hold at most four photos, matching the four frames in fillPhotoRow.
                    if (c.photos.size() < 4) {
                        c.photos.add(p);
                    } else {
                        PhotoCluster newRow = new PhotoCluster();
                        newRow.type = CLUSTER_TYPE_PHOTO;
                        newRow.photoDate = pDate;
                        newRow.parentCluster=c.parentCluster;
                        newRow.photos = new ArrayList<PhotoInfo>();
                        newRow.photos.add(p);
                        photoClusters.add(newRow);
                    }
                    return;
                }
            }
        }
        // A new date, or the very first photo: start a header whose parentCluster is itself.
        c = new PhotoCluster();
        c.type = CLUSTER_TYPE_HEADER;
        c.parentCluster=c;
        c.photoDate = pDate;
        c.photos = new ArrayList<PhotoInfo>();
        c.photos.add(p);
        photoClusters.add(c);

        // The header is followed at once by a row with the same photo, so each photo sits in its
        // header list and in one row.
        PhotoCluster newRow = new PhotoCluster();
        newRow.type = CLUSTER_TYPE_PHOTO;
        newRow.parentCluster=c;
        newRow.photoDate = pDate;
        newRow.photos = new ArrayList<PhotoInfo>();
        newRow.photos.add(p);
        photoClusters.add(newRow);
    }

    /**
     * Callbacks to the host; every call site here checks the listener for null first.
     */
    public interface OnGalleryEventListener {
        public void onTitleTextChanged(String text, boolean animate);

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount);

        public void onChangeBottomBarType(int barType);

        void onChangeModeToSelectByLongClick();

        void onSelectedItemCountChanged(int size);
    }

    /**
     * Last scroll state; thumbnail binding passes whether it is idle to setThumbnailTo.
     */
    int lstScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            lstScrollState = scrollState;
            // Once scrolling stops, visible rows are bound again so setThumbnailTo gets the idle
            // flag as true.
            if (lstScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                arrayAdapterMemoItem.notifyDataSetChanged();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Ignored after onCloseAnimation so the fading view is not rearranged.
            if(closed)
                return;
            if(onGalleryEventListener!=null) onGalleryEventListener.onScroll(lst, firstVisibleItem, visibleItemCount, totalItemCount);
            // Called on every scroll step to move and relabel the floating date header.
            updatePreviewHeader(view, firstVisibleItem, totalItemCount);
        }
    };

    class ArrayAdapterMemoItem extends ArrayAdapter<PhotoInfo> {
        int layoutResourceId;

        public ArrayAdapterMemoItem(Context context, int resource) {
            super(context, resource);
            layoutResourceId = resource;
        }

        @Override
        public int getCount() {
            // One extra item for the top row holding the tabs.
            return photoClusters.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Negative positions produce no view.
            if (position < 0) {
                return null;
            }

            View v = convertView;
            // A single layout serves all item kinds; layout0, layout1 and layout2 are toggled per
            // kind, so each branch must set all three.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater
                        .inflate(R.layout.item_image_list, parent, false);
            }
            // A recycled view may come back hidden, since updatePreviewHeader makes date headers
            // invisible.
            v.setVisibility(View.VISIBLE);

            // Position 0 is the fragment's top row with the optional timeline and folder tabs.
            if (position == 0) {
                v.findViewById(R.id.layout0).setVisibility(View.VISIBLE);
                v.findViewById(R.id.layout1).setVisibility(View.GONE);
                v.findViewById(R.id.layout2).setVisibility(View.GONE);
                if(showTab) {
                    v.findViewById(R.id.tab).setVisibility(View.VISIBLE);
                    // Listeners are set on every bind, replacing whatever a recycled view held.
                    v.findViewById(R.id.tabTimeline).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onTabEventListener!=null)
                                onTabEventListener.onTabClickTimeline();
                        }
                    });
                    v.findViewById(R.id.tabFolder).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(onTabEventListener!=null)
                                onTabEventListener.onTabClickFolder();
                        }
                    });
                    // The selected tab gets colorTabOn and the other colorTabOff, chosen by
                    // isInTimeline.
                    TextView t=(TextView) v.findViewById(R.id.tabTimeline);
                    if(isInTimeline)
                        t.setTextColor(colorTabOn);
                    else
                        t.setTextColor(colorTabOff);

                    t=(TextView) v.findViewById(R.id.tabFolder);
                    if(isInTimeline)
                        t.setTextColor(colorTabOff);
                    else
                        t.setTextColor(colorTabOn);
                }else{
                    v.findViewById(R.id.tab).setVisibility(View.GONE);
                }
                return v;
            }

            // Shifts past the top row, e.g. position 3 shows cluster 2.
            int clusterIndex = position - 1;
            if (clusterIndex < 0 || clusterIndex >= photoClusters.size()) return null;

            PhotoCluster c = photoClusters.get(clusterIndex);

            // Clusters of any other type yield no view.
            if (c.type == CLUSTER_TYPE_HEADER) {
                // header
                fillDateHeader(c, v);
            } else if (c.type == CLUSTER_TYPE_PHOTO) {
                // photo
                fillPhotoRow(c, v);
            } else {
                return null;
            }
            return v;
        }
    }

    /**
     * Both listed modes drop the whole selection and re-bind; any other mode value only updates
     * the field. Needs the adapter, so call it after onCreateView.
     */
    public void changeMode(int mode) {
        currentMode = mode;
        if (mode == Define.MODE_NORMAL) {
            // 엡응 뷰 상태되면 선택한것들 전부 초기화
            for (PhotoInfo photoInfo : checkedItems) {
                photoInfo.setSelected(false);
            }
            checkedItems.clear();
            arrayAdapterMemoItem.notifyDataSetChanged();
        } else if (mode == Define.MODE_SELECT) {
            // 선택모드로 들어가도 선택한것들 전부 초기화
            for (PhotoInfo photoInfo : checkedItems) {
                photoInfo.setSelected(false);
            }
            checkedItems.clear();
            arrayAdapterMemoItem.notifyDataSetChanged();
        }
    }

    /**
     * Binds slot index of row c into one of the four frames, using the resource ids of that frame.
     * Every visual state is set or reset on each call because list views are recycled.
     */
    private void fillSubView(PhotoCluster c, int index, View convertView,
                             int res_layout_frame, int res_layout_img, final int res_layout_img_click,
                             int res_layout_tag_count,int res_layout_video, int res_select_overlay,int res_changed_item_textview) {
        // Slots past the row's last photo are hidden with their image cleared, e.g. a row of 2
        // hides frames 3 and 4.
        if (index >= c.photos.size()) {
            ((RotateImageView) convertView.findViewById(res_layout_img))
                    .setImageBitmap(null, 0);
            convertView.findViewById(res_layout_frame).setVisibility(
                    View.GONE);
            convertView.findViewById(res_select_overlay).setVisibility(
                    View.GONE);
            return;
        }

        convertView.findViewById(res_layout_frame).setVisibility(
                View.VISIBLE);

        final PhotoInfo photoInfo = c.photos.get(index);
        PhotoClickItemInfo photoClickItemInfo = new PhotoClickItemInfo();
        photoClickItemInfo.photos = allPhotos;
        // indexOf gives -1 when the photo is not in allPhotos; the long-click handler checks this
        // range.
        photoClickItemInfo.photoIndex = allPhotos.indexOf(photoInfo);
        RotateImageView img = (RotateImageView) convertView
                .findViewById(res_layout_img);

        final TextView txtTagCount = (TextView) convertView.findViewById(res_layout_tag_count);
        // The count badge shows only for photos with user tags.
        if(photoInfo.getUserTagCount()>0){
            // is tag exists
            txtTagCount.setText(Integer.toString(photoInfo.getUserTagCount()));
            // When setThumbnailTo reports a different image than the view showed, the badge stays
            // hidden until the load callback shows it, so it never sits on a stale picture. The
            // last argument says whether the list is idle.
            final boolean isSameImage = photoInfo.setThumbnailTo(img,new ThumbnailLoader.OnImageLoadedListener() {
                @Override
                public void onImageLoaded(RotateImageView view) {
                    txtTagCount.setVisibility(View.VISIBLE);
                }
            }, 1, lstScrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            if(!isSameImage)
                txtTagCount.setVisibility(View.GONE);
        }else {
            // if tag is not exist.
            convertView.findViewById(res_layout_tag_count).setVisibility(View.GONE);
            photoInfo.setThumbnailTo(img, null, 1, lstScrollState== AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }

        // An image hides the video badge. Any other media type shows it.
        if(photoInfo.getMediaType()== MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            convertView.findViewById(res_layout_video).setVisibility(View.GONE);
        }else{
            convertView.findViewById(res_layout_video).setVisibility(View.VISIBLE);
        }

        View clickView = convertView.findViewById(res_layout_img_click);
        ImageView imgChk = (ImageView) clickView.findViewById(R.id.img_chk);
        // Overlay, checkmark, background and status text are reset before the checks below turn on
        // what applies.
        convertView.findViewById(res_select_overlay).setVisibility(View.GONE);
        imgChk.setVisibility(View.GONE);
        clickView.setBackgroundColor(Color.parseColor("#00000000")); // transparent
        convertView.findViewById(res_changed_item_textview).setVisibility(View.GONE);

        // Listeners are cleared first so a deleted photo in a recycled view keeps no click
        // handling.
        clickView.setOnClickListener(null);
        clickView.setOnLongClickListener(null);

        // Deleted photos only show the deleted label and get no click listeners.
        if(photoInfo.isDeleted()){
            convertView.findViewById(res_changed_item_textview).setVisibility(View.VISIBLE);
            ((TextView)convertView.findViewById(res_changed_item_textview)).setText(
              getResources().getString(R.string.deleted)
            );
        }else{
            // A tag-updated photo shows its label but stays clickable.
            if(photoInfo.isTagUpdated()){
                convertView.findViewById(res_changed_item_textview).setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(res_changed_item_textview)).setText(
                        getResources().getString(R.string.updated_tag)
                );
            }
            clickView.setVisibility(View.VISIBLE);
            // The click handlers read this tag to find the photo and its index.
            clickView.setTag(photoClickItemInfo);
            clickView.setOnClickListener(onItemClickListener);
            clickView.setOnLongClickListener(onItemLongClickListener);

            // Select mode shows the overlay and a checkmark matching isSelected.
            if (currentMode == Define.MODE_SELECT) {
            /* 선택모드 */
                convertView.findViewById(res_select_overlay).setVisibility(View.VISIBLE);
                imgChk.setVisibility(View.VISIBLE);
                clickView.setBackgroundColor(Color.parseColor("#00000000")); // transparent
                if (photoInfo.isSelected()) {
                    imgChk.setImageResource(R.drawable.chk_sel);
                } else {
                    imgChk.setImageResource(R.drawable.chk_nor);
                }
            }
        }
    }

    /**
     * Date pattern string from resources; the value "yyyy.M.d" triggers the English month-name
     * layout.
     */
    String dateFormat;

    /**
     * Handles a tap on a thumbnail using the PhotoClickItemInfo tag set in fillSubView.
     */
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            final PhotoClickItemInfo photoClickItemInfo = (PhotoClickItemInfo)v.getTag();
            final PhotoInfo photoInfo = photoClickItemInfo.photos.get(photoClickItemInfo.photoIndex);

            if(photoInfo.isDeleted()){
                // 이미 삭제된 아이템.
            }else {
                // Opens the viewer 100 ms after the tap rather than at once.
                if (currentMode == Define.MODE_NORMAL) {
             /* 보기모드 */
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openImageViewer(photoClickItemInfo.photos, photoClickItemInfo.photoIndex, v);
                            }
                        }, 100);
                } else if (currentMode == Define.MODE_SELECT) {
            /* 선택모드 */
                    photoInfo.toggleSelected();
                    ImageView imgChk = (ImageView) v.findViewById(R.id.img_chk);
                    if (photoInfo.isSelected()) {
                        imgChk.setImageResource(R.drawable.chk_sel);
                        checkedItems.add(photoInfo);
                    } else {
                        imgChk.setImageResource(R.drawable.chk_nor);
                        checkedItems.remove(photoInfo);
                    }
                    if(onGalleryEventListener!=null) onGalleryEventListener.onSelectedItemCountChanged(checkedItems.size());
                }
            }
        }
    };

    /**
     * Long press on a thumbnail: asks the host to enter select mode if needed, then selects the
     * photo if it was not selected.
     */
    View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final PhotoClickItemInfo photoClickItemInfo = (PhotoClickItemInfo) v.getTag();
            if (photoClickItemInfo == null)
                return true;

            // Guards against the -1 index that indexOf returns for a photo no longer in the list.
            if(photoClickItemInfo.photoIndex<0 || photoClickItemInfo.photoIndex>=photoClickItemInfo.photos.size())
                return true;

            final PhotoInfo photoInfo = photoClickItemInfo.photos.get(photoClickItemInfo.photoIndex);

            if(photoInfo.isDeleted()){
                // 이미 삭제된 아이템.
            }else {

                // Only the host changes the mode; this handler just signals it.
                if (currentMode == Define.MODE_NORMAL) {
             /* 보기모드 */
                    if(onGalleryEventListener!=null) onGalleryEventListener.onChangeModeToSelectByLongClick();
                }

                // 기존 선택상태가 아니면 바로 선택상태로 바꾸고 선택모드로 변경한다.
                if (!photoInfo.isSelected()) {
                    // An already selected photo stays selected, so a long press never deselects.
                    photoInfo.toggleSelected();
                    ImageView imgChk = (ImageView) v.findViewById(R.id.img_chk);
                    if (photoInfo.isSelected()) {
                        imgChk.setImageResource(R.drawable.chk_sel);
                        checkedItems.add(photoInfo);
                    } else {
                        imgChk.setImageResource(R.drawable.chk_nor);
                        checkedItems.remove(photoInfo);
                    }
                    if(onGalleryEventListener!=null) onGalleryEventListener.onSelectedItemCountChanged(checkedItems.size());
                }
            }

            // Returns true so the press is consumed.
            return true;
        }
    };

    /**
     * Per-day select button; its tag is the day's header cluster, whose photos list covers the
     * whole day.
     */
    View.OnClickListener onClusterAddTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PhotoCluster c = (PhotoCluster) v.getTag();
            boolean addedAtLeastOne = false;
            for (PhotoInfo p : c.photos) {

                // Deleted photos are never added.
                if(p.isDeleted()) continue;

                p.setSelected(true);
                if(!checkedItems.contains(p)) {
                    checkedItems.add(p);
                    addedAtLeastOne = true;
                }
            }

            // If nothing new was added, the whole day was already checked, so the button clears
            // it. E.g. 3 photos all checked: first loop adds none, second removes all 3.
            if (!addedAtLeastOne) {
                // 모두 추가할게 없는 경우라면, 전부 선택 해제한다.
                for (PhotoInfo p : c.photos) {
                    p.setSelected(false);
                    checkedItems.remove(p);
                }
            }

            if(onGalleryEventListener!=null) onGalleryEventListener.onSelectedItemCountChanged(checkedItems.size());
            arrayAdapterMemoItem.notifyDataSetChanged();
        }
    };
    /**
     * Binds a date header: shows layout1, writes the date and shows the per-day select button in
     * select mode.
     */
    private void fillDateHeader(PhotoCluster c, View convertView) {
        convertView.findViewById(R.id.layout0).setVisibility(View.GONE);
        convertView.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.layout2).setVisibility(View.GONE);

        TextView txt = (TextView) convertView.findViewById(R.id.txtDate);
        // This pattern is replaced by an English short month name, the day and the year, e.g.
        // month, space, 5, comma, year.
        if (dateFormat.equals("yyyy.M.d")) {
            String month = c.photoDate.getDisplayName(Calendar.MONTH,
                    Calendar.SHORT, Locale.US);
            String day = Integer.toString(c.photoDate
                    .get(Calendar.DAY_OF_MONTH));
            String year = Integer.toString(c.photoDate.get(Calendar.YEAR));
            String strDate = month + " " + day + ", " + year;
            txt.setText(strDate);
        } else {
            // Any other pattern is applied with SimpleDateFormat in the default locale.
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            String txtFormattedDate = df.format(c.photoDate.getTime());
            txt.setText(txtFormattedDate);
        }

        View btnAddTag = convertView.findViewById(R.id.btnAddTag);
        if(currentMode==Define.MODE_SELECT) {
            btnAddTag.setVisibility(View.VISIBLE);
            // The cluster tag is what onClusterAddTagClickListener reads.
            btnAddTag.setTag(c);
            btnAddTag.setOnClickListener(onClusterAddTagClickListener);
        }else{
            btnAddTag.setVisibility(View.GONE);
        }
    }
    /**
     * Binds a row: sizes four square-height frames, then fills each from the cluster's photos.
     */
    private void fillPhotoRow(PhotoCluster c, View convertView) {
        convertView.findViewById(R.id.layout0).setVisibility(View.GONE);
        convertView.findViewById(R.id.layout1).setVisibility(View.GONE);
        convertView.findViewById(R.id.layout2).setVisibility(View.VISIBLE);

        // The first three frames are 1 dp narrower than a cell, e.g. 270 px cells at 3 px per dp
        // give widths 267, 267, 267 and 270, all 270 high.
        S3Util.setViewWidthHeight(
                convertView.findViewById(R.id.layout2_frame1), layoutMeanWidth - dp1, layoutMeanWidth);
        S3Util.setViewWidthHeight(
                convertView.findViewById(R.id.layout2_frame2), layoutMeanWidth - dp1, layoutMeanWidth);
        S3Util.setViewWidthHeight(
                convertView.findViewById(R.id.layout2_frame3), layoutMeanWidth - dp1, layoutMeanWidth);
        S3Util.setViewWidthHeight(
                convertView.findViewById(R.id.layout2_frame4), layoutMeanWidth, layoutMeanWidth);

        fillSubView(c, 0, convertView, R.id.layout2_frame1, R.id.layout2_img1,
                R.id.layout2_img1_click,R.id.tagCount1,R.id.icVideo1,R.id.selectOverlay1,R.id.changedItemTv1);
        fillSubView(c, 1, convertView, R.id.layout2_frame2, R.id.layout2_img2,
                R.id.layout2_img2_click,R.id.tagCount2,R.id.icVideo2,R.id.selectOverlay2,R.id.changedItemTv2);
        fillSubView(c, 2, convertView, R.id.layout2_frame3, R.id.layout2_img3,
                R.id.layout2_img3_click,R.id.tagCount3,R.id.icVideo3,R.id.selectOverlay3,R.id.changedItemTv3);
        fillSubView(c, 3, convertView, R.id.layout2_frame4, R.id.layout2_img4,
                R.id.layout2_img4_click,R.id.tagCount4,R.id.icVideo4,R.id.selectOverlay4,R.id.changedItemTv4);
    }

    /**
     * Floating copy of the current day's header; its tag holds the real header view hidden under
     * it, so that view can be shown again.
     */
    View previewHeader;
    /**
     * Keeps the floating header at the 50 dp line, labelled with the day of the item crossing that
     * line, and lets the next day's header push it up. Real header views under it are made
     * invisible to avoid showing the date twice.
     */
    private void updatePreviewHeader(AbsListView view,int firstVisibleItem, int totalItemCount){
        // Needs at least one item besides the top row.
        if(totalItemCount>1) {
            // With the top row visible, the first cluster is a header whenever clusters exist.
            if (firstVisibleItem <= 0) {
                // 첫번째 아이템은 탭이 포함된 프래그먼트 헤더이다.
                PhotoCluster item = photoClusters.get(0);
                if(item.type==CLUSTER_TYPE_HEADER){
                    // 날짜 헤더
                    lst.getChildAt(1).setVisibility(View.INVISIBLE);
                    previewHeader.setTag(view.getChildAt(1));
                    int ht=lst.getChildAt(1).getTop();
                    // Never above the 50 dp line, e.g. a header top of 20 px with dp50 of 150 px
                    // gives 150.
                    if(ht<dp50) ht=dp50;
                    S3Util.setViewMarginTop(previewHeader,ht, true);
                    fillPreviewHeader(previewHeader,item.parentCluster);
                }
            } else if (firstVisibleItem > 0) {
                // Children 1 to 9 whose top is above the 50 dp line each move the focus one item
                // down, ending on the last child that starts above the line. E.g. first visible 5
                // with children 1 and 2 above gives position 7, child 2 and cluster 6.
                int firstChildIndex=0;
                if(lst.getChildCount()>1) {
                    //date 표시 괘선
                    for(int i=1; i<10 ; i++){
                        if (lst.getChildCount() > i)
                            if (lst.getChildAt(i).getTop() < dp50) {
                                firstVisibleItem++;
                                firstChildIndex++;
                            }
                    }

                    // Position to cluster index, as in getView.
                    int indexOfFirstVisibleItem=firstVisibleItem-1;
                    if(indexOfFirstVisibleItem<photoClusters.size()) {
                        PhotoCluster item = photoClusters.get(indexOfFirstVisibleItem);
                        // A header crossing the line is hidden and its view stored as the tag; the
                        // call further down sets the margin again.
                        if (item.type == CLUSTER_TYPE_HEADER) {
                            // 날짜 헤더
                            lst.getChildAt(firstChildIndex).setVisibility(View.INVISIBLE);
                            previewHeader.setTag(view.getChildAt(firstChildIndex));
                            int ht = lst.getChildAt(firstChildIndex).getTop();
                            if (ht < dp50) ht = dp50;
                            S3Util.setViewMarginTop(previewHeader, ht, true);
                        } else {
                            // For a row, the header hidden earlier becomes visible again and the
                            // tag is cleared.
                            View v = (View) previewHeader.getTag();
                            if (v != null) {
                                v.setVisibility(View.VISIBLE);
                                previewHeader.setTag(null);
                            }
                        }
                        // Rows show their day through parentCluster, so the label matches any item
                        // of that day.
                        fillPreviewHeader(previewHeader, item.parentCluster);

                        int ht = dp50;
                        if (photoClusters.size() > indexOfFirstVisibleItem + 1) {
                            PhotoCluster nextItem = photoClusters.get(indexOfFirstVisibleItem + 1);
                            if (nextItem.type == CLUSTER_TYPE_HEADER) {
                                // When the next day's header comes within one preview height of
                                // the line, the preview moves up with it. E.g. dp50 150 px,
                                // preview 120 px, next top 200 px: 200 < 270, so margin 80.
                                if (lst.getChildAt(firstChildIndex + 1).getTop() < dp50 + previewHeader.getHeight()) {
                                    ht = lst.getChildAt(firstChildIndex + 1).getTop() - previewHeader.getHeight();
                                }
                            }
                        }
                        S3Util.setViewMarginTop(previewHeader, ht, true);
                    }
                }
            }
        }
    }
    /**
     * Writes the date and select button of the floating header for cluster c.
     */
    private void fillPreviewHeader(View v, PhotoCluster c) {
        // Scroll callbacks can run after detach, when getResources and rootView are not usable.
        if(!isAdded() || isDetached()) return;
        View btnAddTag = v.findViewById(R.id.btnPreviewSelectAll);
        // With no cluster only the button visibility changes and its tag stays as before.
        if(c==null){
            if(currentMode==Define.MODE_SELECT) {
                btnAddTag.setVisibility(View.VISIBLE);
                btnAddTag.setOnClickListener(onClusterAddTagClickListener);
            }else{
                btnAddTag.setVisibility(View.GONE);
            }
        }else {
            // The date text is looked up in rootView, not in v.
            TextView txt = (TextView) rootView.findViewById(R.id.previewTxtDate);
            if (dateFormat.equals("yyyy.M.d")) {
                String month = c.photoDate.getDisplayName(Calendar.MONTH,
                        Calendar.SHORT, Locale.US);
                String day = Integer.toString(c.photoDate
                        .get(Calendar.DAY_OF_MONTH));
                String year = Integer.toString(c.photoDate.get(Calendar.YEAR));
                String strDate = month + " " + day + ", " + year;
                txt.setText(strDate);
            } else {
                SimpleDateFormat df = new SimpleDateFormat(dateFormat);
                String txtFormattedDate = df.format(c.photoDate.getTime());
                txt.setText(txtFormattedDate);
            }
            // The button tag becomes this day's header, so the select handler acts on the day
            // shown.
            btnAddTag.setTag(c);
            if (currentMode == Define.MODE_SELECT) {
                btnAddTag.setVisibility(View.VISIBLE);
                btnAddTag.setOnClickListener(onClusterAddTagClickListener);
            } else {
                btnAddTag.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens photo index of photos, unless the activity handles it as a pick result.
     */
    private void openImageViewer(ArrayList<PhotoInfo> photos, int index, View firingView) {
        PhotoInfo info = photos.get(index);
        // Builds the external-volume content URI for the photo id; when processActionPick returns
        // true the viewer is not opened. The host activity must be a MemoListActivity.
        if (((MemoListActivity) getActivity()).processActionPick(MediaStore.Files.getContentUri("external", info.getId()))) return;
        ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
        // The viewer gets the whole list, the index and the tapped view.
        imageViewerFragment.setCurrentImageIndex(photos, index, firingView);
        getFragmentStackActivity().addFragment(imageViewerFragment);
    }

}
