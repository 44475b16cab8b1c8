/*
 * Shows the phone's photo folders as a three-column grid, with a Camera folder first and three
 * blank header cells on top. Each cell shows the folder's first photo, its name and its photo
 * count. onCreateView sets up the grid and tabs and fades the view in; only when the fade ends
 * does initialize() load folders from PhotoManager and rebuild the parallel lists the adapter
 * reads. A tap opens the folder in a gallery, or in select mode toggles the folder. Selection
 * state lives both in checkedItems and in the selected flag of each folder's first PhotoInfo, and
 * every selection path updates both.
 */
package com.torvelia.photato.view.viewer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FolderViewFragment extends StackFragment { 
	/**
	 * One grid entry: the folder key and its photo list, where photos is null for the three blank
	 * header entries.
	 */
	private class FolderItem {
	    public String key;
	    public ArrayList<PhotoInfo> photos;
	    public FolderItem(String key, ArrayList<PhotoInfo> photos) { 
	    	this.key = key;
	    	this.photos = photos;
	    }
	}
	
	/**
	 * Callbacks to the hosting screen for bottom bar changes, switching into select mode,
	 * selection counts and grid scrolling.
	 */
	public interface OnFolderViewEventListener {
		public void onChangeBottomBarType(int type);
		public void onChangeModeToSelectByLongClick();
		public void onSelectedItemCountChanged(int count);
		public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount);
	}
    
	GridView lst = null;	
	ArrayAdapterFolderItem arrayAdapterFolderItem = null; 
	
	/**
	 * Folder keys in display order, kept the same length as folderItemList; the adapter takes its
	 * count from this list but reads cells from folderItemList.
	 */
	ArrayList<String> folderNames = new ArrayList<String>();
	/**
	 * Entries the adapter draws, indexed by grid position, so index 0 to 2 are the blank headers.
	 */
	ArrayList<FolderItem> folderItemList = new ArrayList<FolderItem>();
	
	/**
	 * Folder key to photos, refilled from PhotoManager on every initialize(); the adapter treats
	 * element 0 of each list as the folder's cover photo.
	 */
	HashMap<String, ArrayList<PhotoInfo>> folderList;
	
	ArrayList<FolderItem> checkedItems = new ArrayList<FolderItem>(); // 체크된 데이타.
	
	int screenWidth;
	/**
	 * Pixels in one dp, used to turn the fixed cell insets below into pixels.
	 */
	int dp1;	
	int layoutMeanWidth; // 이게 분모가 되어야하는데, 한줄 띄우고 하는 작업을 위해서, 이렇게 쓰고 layout까지 있다.
	int meanWidth;
	
	View rootView;
	boolean showTab;
	
	Define.OnTabEventListener onTabEventListener;
	/**
	 * Gallery returned by the tab listener on a folder tap; initialize() refreshes it while
	 * galleryOpened is true.
	 */
	GalleryFragment openedGalleryFragment;
	/**
	 * True from a folder tap until onPopup(); while true, grid scroll events are not forwarded and
	 * initialize() also reloads the gallery.
	 */
	boolean galleryOpened = false;
	/**
	 * Key of the last opened folder, used to find its refreshed photo list after a reload.
	 */
	String openedFolderName = "";

	// 0: 일반 모드, 1: 선택 모드
	int currentMode = Define.MODE_NORMAL;
	OnFolderViewEventListener onFolderViewEventListener;

	/**
	 * Must be called before onCreateView, since showTab is only read there when the tab bar is
	 * built.
	 */
	public void setShowTab(boolean show, Define.OnTabEventListener onTabEventListener) {
		this.onTabEventListener = onTabEventListener;
		showTab = show;
	}
	
	public void setOnFolderViewEventListener(
			OnFolderViewEventListener onFolderViewEventListener) {
		this.onFolderViewEventListener = onFolderViewEventListener;
	}
	
	protected void onCloseAnimation() {
		S3Util.fadeOut(rootView);
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	// Without a finished photo scan there is nothing to list, so the fragment closes itself
    	// and builds no view.
    	if (PhotoManager.getInstance().isScanned() == false) {
    		closeFragment(false, false);
    		return null;
    	}

        rootView = inflater.inflate(R.layout.fragment_folder_view, container, false);
        
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		
		dp1 = S3Util.dp2px(getActivity(), 1);
		
		// Each of the three columns gets a third of the screen width, e.g. 1080 px wide gives 360
		// px per cell before insets.
		layoutMeanWidth = screenWidth/3;
		meanWidth = screenWidth/3;
		arrayAdapterFolderItem = new ArrayAdapterFolderItem(getActivity(), R.layout.item_grid_folder);
        
        // gridview prepare
        lst = (GridView) rootView.findViewById(R.id.lst);
        
        lst.setAdapter(arrayAdapterFolderItem);
        
        // 갤러리 오픈이 되어있지 않고, 리스너만 있으면 설정해준다.
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {	
        	@Override
        	public void onScrollStateChanged(AbsListView view, int scrollState) { }
			// Only reports scrolls when the grid is in front and has visible rows, and any
			// reported scroll turns off the art wall animation flag.
			public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) { 
				if (galleryOpened == false) {
					if (onFolderViewEventListener != null) {
						if (visibleItemCount > 0) {
							onFolderViewEventListener.onScroll(view, firstVisibleItem,	visibleItemCount, totalItemCount); 
							shouldAnimateArtWall = false;
						}
					}
				}
			}
        });        
        
        // With tabs shown, Folder is highlighted as the active tab and Timeline as inactive, and
        // each tab forwards its click to the tab listener.
        if (showTab) {
            rootView.findViewById(R.id.tab).setVisibility(View.VISIBLE);
        	rootView.findViewById(R.id.tabTimeline).setOnClickListener(new View.OnClickListener() {					
    			@Override
    			public void onClick(View v) {
    				if (onTabEventListener != null) onTabEventListener.onTabClickTimeline();
    			}				
    		});
    		rootView.findViewById(R.id.tabFolder).setOnClickListener(new View.OnClickListener() {					
    			@Override
    			public void onClick(View v) { 
    				if (onTabEventListener != null) onTabEventListener.onTabClickFolder();
    			}
    		});

    		TextView tabTimeline = (TextView) rootView.findViewById(R.id.tabTimeline);
    		tabTimeline.setTextColor(getResources().getColor(R.color.tab_off));
    		TextView tabFolder = (TextView) rootView.findViewById(R.id.tabFolder); 
    		tabFolder.setTextColor(getResources().getColor(R.color.tab_on));
    		
        } else {
            rootView.findViewById(R.id.tab).setVisibility(View.GONE);
        }
        
        // Type 0 is the same bottom bar type onPopup() restores in normal mode.
        if (onFolderViewEventListener != null) onFolderViewEventListener.onChangeBottomBarType(0);
        
		MemoListActivity activity = (MemoListActivity) (getFragmentStackActivity());
		activity.setArtWallTitleText(getString(R.string.folderview), true);		
		
		// Data is loaded only after the 200 ms fade finishes, so the grid starts empty and fills
		// in once initialize() runs.
		S3Util.fadeIn(rootView, 200, new Animation.AnimationListener() {					
			public void onAnimationStart(Animation animation) { }					
			public void onAnimationRepeat(Animation animation) { }
			public void onAnimationEnd(Animation animation) { initialize(); }
		});
		
        return rootView;
    }
	
	
	/**
	 * Reset to true in onPopup() and cleared by the first forwarded scroll.
	 */
	boolean shouldAnimateArtWall = true;
	@Override public void onResume() { Define.CURRENT_POSITION = Define.POSITION_FOLDER; super.onResume(); }
	
	/**
	 * Runs when this fragment is back on top; it marks the gallery closed and redraws the grid so
	 * selection or deletion changes made meanwhile show up.
	 */
	public void onPopup() {
		Define.CURRENT_POSITION = Define.POSITION_FOLDER;
		// Only the global position is set when the fragment is no longer attached, because the
		// adapter and activity calls below need it attached.
		if (!isAdded() || isDetached()) return;

		galleryOpened = false;
		shouldAnimateArtWall = true;
		arrayAdapterFolderItem.notifyDataSetChanged();
		if (currentMode == Define.MODE_NORMAL) if (onFolderViewEventListener != null) onFolderViewEventListener.onChangeBottomBarType(0);
        
		MemoListActivity activity = (MemoListActivity) (getFragmentStackActivity());
		activity.setArtWallTitleText(getString(R.string.folderview), true);
		super.onPopup();
	}
	
	/**
	 * Rebuilds both display lists from folderList with a fixed layout. Three blank entries come
	 * first, then the first folder found whose short name is "Camera", then the other keys in
	 * ascending order. For example, keys b, Camera and a give "", "", "", Camera, a, b. A null
	 * folderList leaves the lists as they were.
	 */
	void setFolderNames() {
        if (folderList != null) {     
        	folderNames.clear();
        	folderItemList.clear();
        	String cameraKey = null;
        	
        	// hashmap 에서 꺼집어내온다. 
            Iterator<Map.Entry<String, ArrayList<PhotoInfo>> > it = folderList.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next(); 
                String key = entry.getKey().toString();

                // camera 폴더는 따로 빼두었다가 정렬 후 맨 앞에 넣는다.
                if (cameraKey == null && PhotoInfo.getRepresentativeFolderName(key).equals("Camera")) {
                	cameraKey = key;
                } else {
                    folderNames.add(key);
                    folderItemList.add(new FolderItem(key, folderList.get(key)));
                }
            }
            
            // 정렬을 해서 집어넣는다.
            Collections.sort(folderNames);
            // Sorting by the same key order as folderNames keeps both lists aligned index for
            // index.
            Collections.sort(folderItemList, new FolderItemKeyComparator());
            
            if (cameraKey != null) { // 위에 camera를 넣는다.
                folderNames.add(0, cameraKey);
                folderItemList.add(0, new FolderItem(cameraKey, folderList.get(cameraKey)));
            }
            
            folderNames.add(0, ""); // 제일상단 dummy text를 여러줄 넣는다.
            folderNames.add(0, "");
            folderNames.add(0, "");

            // Null photo lists mark these header entries, and selectAll() and getView rely on that
            // to skip them.
            folderItemList.add(0, new FolderItem("", null));
            folderItemList.add(0, new FolderItem("", null));
            folderItemList.add(0, new FolderItem("", null));            
        }
	}
	
    /**
     * Reloads all folders from the database and redraws the grid. If a gallery is open it is
     * refreshed at once. Two seconds later it is given the reloaded photos of its folder, and the
     * gallery is left as is if that folder no longer exists.
     */
    public void initialize() { 
    	// The map is reused and cleared, because PhotoManager fills the map passed to it.
    	if (folderList == null) folderList = new HashMap<String, ArrayList<PhotoInfo>>();        
        folderList.clear();
        
		// 항상 데이타 베이스에서 데이타를 가져와서 구성한다.
        PhotoManager.getInstance().getFolderList(folderList);         
        setFolderNames();
        
        if (arrayAdapterFolderItem != null) arrayAdapterFolderItem.notifyDataSetChanged();
        if (galleryOpened) {
        	openedGalleryFragment.refresh();
        	
        	// 열려있는 갤러리의 데이타를 2초 뒤에 다시 설정한다.
        	new Handler().postDelayed(new Runnable() { public void run() {
	        	// Checked again because the gallery may have been closed during the two second
	        	// delay.
	        	if (galleryOpened) {
	        		ArrayList<PhotoInfo> openedFolderPhotos = folderList.get(openedFolderName);
	        		if (openedFolderPhotos != null) {
	            		openedGalleryFragment.setDatabase(openedFolderPhotos, null);
	            		openedGalleryFragment.initialize();	
	        		}
	        	}
        	} }, 2000); /* 2초뒤 처리 */
        }
	}
    
	/**
	 * Orders entries by plain String comparison of their keys, matching Collections.sort on
	 * folderNames.
	 */
	static class FolderItemKeyComparator implements Comparator<FolderItem> {
	    public int compare(FolderItem one, FolderItem other) {
	    	return one.key.compareTo(other.key);
	    }
	}   
	
	/**
	 * Switching modes always drops the current selection. Going to normal mode clears the selected
	 * flag and resets the flags of every photo in each checked folder. Going to select mode clears
	 * only each cover photo's flag. Other mode values only update currentMode.
	 */
	public void changeMode(int mode) {
		currentMode = mode;
		if (mode == Define.MODE_NORMAL) {
			for (FolderItem f : checkedItems) {
				for (PhotoInfo p : f.photos) {
					p.setSelected(false);
					p.resetFlags();
				}
        	}
        	checkedItems.clear();
    		arrayAdapterFolderItem.notifyDataSetChanged();
		} else if (mode == Define.MODE_SELECT) {
			for (FolderItem f : checkedItems) {
				PhotoInfo photoInfo = f.photos.get(0);
				photoInfo.setSelected(false);
        	}
        	checkedItems.clear();
    		arrayAdapterFolderItem.notifyDataSetChanged();
		}
	}

	/**
	 * Expands each checked folder into all of its photos, so two checked folders of 3 and 5 photos
	 * give a list of 8.
	 */
	public ArrayList<PhotoInfo> getCheckedItems() {
		ArrayList<PhotoInfo> selectedItems = new ArrayList<PhotoInfo>();
    	for (FolderItem f : checkedItems) {
    		selectedItems.addAll(f.photos);
    	}
    	return selectedItems;
	}

	/**
	 * Works as a toggle. It counts folders whose cover photo is neither deleted nor tag updated.
	 * If every one of them is already checked, it unchecks all; otherwise it checks all of them.
	 * For example, with 5 selectable folders, 5 checked clears the selection and 3 checked selects
	 * all 5.
	 */
	public void selectAll() {
		int selectableFolderCnt = 0;
		for (FolderItem f : folderItemList) {
			if (f.photos == null) continue; // 상단 dummy 항목
			PhotoInfo p = f.photos.get(0);
			if (p.isDeleted() || p.isTagUpdated()) continue;
			selectableFolderCnt++;
		}
		
        // Compares only counts, so this relies on checkedItems holding only selectable folders.
        if (checkedItems.size() == selectableFolderCnt) {
        	for (FolderItem f : checkedItems) {
        		PhotoInfo photoInfo = f.photos.get(0);
				photoInfo.setSelected(false);
        	}
        	checkedItems.clear();
    		
    		arrayAdapterFolderItem.notifyDataSetChanged();
    		if (onFolderViewEventListener != null) onFolderViewEventListener.onSelectedItemCountChanged(checkedItems.size());
        } else { 
        	// 각 폴더의 대표 사진에 체크를 해준다.
        	checkedItems.clear();
        	// Marks the cover photo of each selectable folder, because that is the flag setImage()
        	// reads to draw the check mark.
        	for (FolderItem f : folderItemList) {
        		if (f.photos == null) continue; // 상단 dummy 항목
    			PhotoInfo p = f.photos.get(0);
    			if (p.isDeleted() || p.isTagUpdated()) continue;
        		p.setSelected(true);
        		checkedItems.add(f);
        	}
    		
    		arrayAdapterFolderItem.notifyDataSetChanged();
    		if (onFolderViewEventListener != null) onFolderViewEventListener.onSelectedItemCountChanged(checkedItems.size());
        }
	}
	
	/**
	 * Handles a tap on a folder cell, using the FolderItem that setImage() stored as the view tag.
	 */
	private View.OnClickListener onPhotoClickListener = new View.OnClickListener() { public void onClick(View v) {
    	FolderItem folderItem = (FolderItem) v.getTag();
    	PhotoInfo photoInfo = folderItem.photos.get(0);
    	
    	// In normal mode a tap opens the folder's photos in a gallery titled with the folder's
    	// short name.
    	if (currentMode == Define.MODE_NORMAL) {
    		String folderName = folderItem.key; 
    		openedFolderName = folderName;
    		ArrayList<PhotoInfo> photosInFolder = folderItem.photos;  
    		if (onTabEventListener != null) openedGalleryFragment = onTabEventListener.onOpenGalleryInFolder(photosInFolder, PhotoInfo.getRepresentativeFolderName(folderName)); 
    		galleryOpened = true;
    	} else if (currentMode == Define.MODE_SELECT) {
			// In select mode the cover photo's flag is toggled, and the check icon and
			// checkedItems follow the new state, so the count reported matches the list.
			photoInfo.toggleSelected();		
			ImageView chk = (ImageView) (v.findViewById(R.id.img_chk));
			if (photoInfo.isSelected()) {
				chk.setImageResource(R.drawable.chk_sel);
				checkedItems.add(folderItem);
			} else {
				chk.setImageResource(R.drawable.chk_nor);
				checkedItems.remove(folderItem);
			}
			
    		if (onFolderViewEventListener != null) onFolderViewEventListener.onSelectedItemCountChanged(checkedItems.size());
    	}
	}};
	
	/**
	 * A long press asks the host to enter select mode if the grid is in normal mode, then checks
	 * the folder if it is not already checked. It never unchecks a folder.
	 */
	View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
	    	FolderItem folderItem = (FolderItem) v.getTag();
	    	PhotoInfo photoInfo = folderItem.photos.get(0);

	    	if (currentMode == Define.MODE_NORMAL) {
	    		if (onFolderViewEventListener != null) onFolderViewEventListener.onChangeModeToSelectByLongClick();
	    	}
	    	
	    	// normal모드이면, select고, select이면 무시
	    	if (!photoInfo.isSelected()) {
				photoInfo.toggleSelected();		
				ImageView chk = (ImageView) (v.findViewById(R.id.img_chk));
				if (photoInfo.isSelected()) {
					chk.setImageResource(R.drawable.chk_sel);
					checkedItems.add(folderItem);
				} else {
					chk.setImageResource(R.drawable.chk_nor);
					checkedItems.remove(folderItem);
				}
				
	    		if (onFolderViewEventListener != null) onFolderViewEventListener.onSelectedItemCountChanged(checkedItems.size());
	    	}
	    	
	    	// Returning true consumes the long press, so no ordinary click is also delivered.
	    	return true;
		}
	};
	
	
	/**
	 * Sets up the click and selection state of a cell, resetting overlay, check icon, label and
	 * listeners first because cells are recycled. A folder whose cover photo is deleted shows the
	 * deleted label and gets no click handlers; otherwise the cell is tagged and clickable, and in
	 * select mode it shows the overlay and a check icon that matches the cover photo's flag.
	 */
	private void setImage(View v, FolderItem folderItem, int res_layout_img_click, int res_select_overlay, int res_changed_item_textview) { 
		PhotoInfo p = folderItem.photos.get(0);
		View clickView = v.findViewById(res_layout_img_click);
		ImageView imgChk = (ImageView) clickView.findViewById(R.id.img_chk);

		v.findViewById(res_select_overlay).setVisibility(View.GONE);		
		imgChk.setVisibility(View.GONE);
		clickView.setBackgroundColor(Color.parseColor("#00000000"));
		
    	v.findViewById(res_changed_item_textview).setVisibility(View.GONE);
    	v.setOnClickListener(null);
    	v.setOnLongClickListener(null);
		if (p.isDeleted()) {
        	v.findViewById(res_changed_item_textview).setVisibility(View.VISIBLE);
        	((TextView)(v.findViewById(res_changed_item_textview))).setText(getResources().getString(R.string.deleted));
		} else {
			v.setTag(folderItem); // 나중에 클릭할 때, 민감한 요소들을 넘김.					
			v.setOnClickListener(onPhotoClickListener);
			v.setOnLongClickListener(onItemLongClickListener);

    		if (currentMode == Define.MODE_SELECT) { 
    			v.findViewById(res_select_overlay).setVisibility(View.VISIBLE);    			    		
        		imgChk.setVisibility(View.VISIBLE); 
    			clickView.setBackgroundColor(Color.parseColor("#00000000"));
    			
    			if (p.isSelected()) {
    				imgChk.setImageResource(R.drawable.chk_sel);
    			} else {
    				imgChk.setImageResource(R.drawable.chk_nor);
    			}
    		}		
		}     					
 	}
		
	
	/**
	 * Grid adapter that keeps no items of its own; it reads folderNames for the count and
	 * folderItemList and folderList for each cell.
	 */
	class ArrayAdapterFolderItem extends ArrayAdapter {
		private int layoutResourceId; 
		public ArrayAdapterFolderItem(Context context, int resource) {
			super(context, resource);
			layoutResourceId = resource;
		}
			
		public int getCount() {
	        return folderNames.size() == 0 ? 0 : folderNames.size();
		}
		
		/**
		 * The first photo in a folder's list serves as its cover; these lookups assume the key
		 * exists in folderList.
		 */
		private PhotoInfo getLatestPhoto(String key) { return folderList.get(key).get(0); }
		private int getPhotoCount(String key) { return folderList.get(key).size(); }
		public View getView(final int position, View convertView, ViewGroup parent) {			
	        if (position < 0) return null;
	        if (convertView == null) {
	             LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             convertView = inflater.inflate(R.layout.item_grid_folder, parent, false);
	        }
	        	
	        // Positions 0 to 2 are the blank header entries, which have no photos. They show only
	        // the dummy header view, without the click handlers a recycled folder cell had.
	        if (position == 0 || position == 1 || position == 2) { convertView.findViewById(R.id.dummyHeader).setVisibility(View.VISIBLE); convertView.findViewById(R.id.mainItem).setVisibility(View.GONE); convertView.setOnClickListener(null); convertView.setOnLongClickListener(null); } 
	        else { 
	        	if (position < 0) return null;	 	        	        
	        	convertView.findViewById(R.id.dummyHeader).setVisibility(View.GONE);
	        	convertView.findViewById(R.id.mainItem).setVisibility(View.VISIBLE);		        	
	        	FrameLayout fl = (FrameLayout)convertView;
	        	// Positions map straight to folderItemList indexes, and positions 3 and up are
	        	// real folders.
	        	FolderItem folderItem = folderItemList.get(position);	        	
	        	String key = folderItem.key;
	        	
	        	int photoCount = getPhotoCount(key); 
	        	
	        	View imageContainer = fl.findViewById(R.id.imgContainer);
	        	// A single-photo folder has no stacked background, so its image is 7 dp narrower
	        	// and the check mark sits 7 dp from the edge rather than 14. With 360 px cells and
	        	// 3 px per dp, one photo gives 315 x 279 px, and more photos give 336 x 279 px.
	        	if (photoCount == 1) { 
	    		    fl.findViewById(R.id.multibackground).setVisibility(View.GONE);
	     	        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(layoutMeanWidth - dp1*8 - dp1*7, layoutMeanWidth - dp1*27));
	     		    S3Util.setViewMarginRight(fl.findViewById(R.id.img_chk), S3Util.dp2px(getActivity(), 7), true);
	        	} else {
	    		    fl.findViewById(R.id.multibackground).setVisibility(View.VISIBLE);
	    		    imageContainer.setLayoutParams(new LinearLayout.LayoutParams(layoutMeanWidth - dp1*8, layoutMeanWidth - dp1*27)); 
	    		    S3Util.setViewMarginRight(fl.findViewById(R.id.img_chk), S3Util.dp2px(getActivity(), 14), true);
	        	}

		        PhotoInfo folderImage = getLatestPhoto(key);
	        	((TextView)convertView.findViewById(R.id.txtTitleFolder)).setText(PhotoInfo.getRepresentativeFolderName(key));	 	
		        
         		RotateImageView img = (RotateImageView) (convertView.findViewById(R.id.img));     			
	  		    // The cover photo's thumbnail is drawn into the cell's image view.
	  		    folderImage.setThumbnailTo(img, null, 1, true);
	        	((TextView)convertView.findViewById(R.id.txtImageCount)).setText(Integer.toString(photoCount));

	  		    // Click handling and check state come last, after the cell's size and contents are
	  		    // set.
	  		    setImage(convertView, folderItem, R.id.layout2_img1_click, R.id.selectOverlay1, R.id.changedItemTv1);
		        return convertView;
	        }
	        
	        return convertView; 
		}
	}	
}
