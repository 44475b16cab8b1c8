/*
 * Builds a scrolling list of tag rows for the photo library, each showing a horizontally sliding
 * strip of cover photos, a title, related tags and a type icon. After the 300 ms fade-in ends,
 * initialize() loads tags and photos into tagList, removes hidden tags, merges tags with identical
 * photo sets, adds recommendation rows, sorts by date, puts a recent-photos row on top and picks
 * each row's cover. The adapter reads tagList and the ordered tags list. Row taps, overflow taps
 * and slides then drive openTagDetail, CoverSettingsFragment and the stored cover settings. The
 * tagDetailOpened, openedExploreTagFragment and openedAllViewFragment fields carry the open detail
 * view across these calls, and onPopup clears them.
 */
package com.torvelia.photato.view.cover;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.FragmentStackActivity;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.SlidingViewLayout;
import com.torvelia.photato.Define;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoListInfo;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.recommend.RecommendManager;
import com.torvelia.photato.view.custom.TagImageView;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;
import com.torvelia.photato.view.segment.BottomBarFragment;
import com.torvelia.photato.view.viewer.AllViewFragment;
import com.torvelia.photato.view.viewer.ExploreTagFragment;
import com.torvelia.photato.view.viewer.FolderViewFragment;
import com.torvelia.photato.view.viewer.GalleryFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TagViewFragment2 extends StackFragment {
	
	/**
	 * Lets the host switch the bottom bar and follow list scrolling; both calls are skipped while
	 * no listener is set.
	 */
	public interface OnTagViewEventListener {
		void onChangeBottomBarType(int barType);
		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}
	public void setOnTagViewEventListener(OnTagViewEventListener l) { onTagViewEventListener = l; }
	
	OnTagViewEventListener onTagViewEventListener;
	
	/**
	 * Maps each row title to its photo list. The title may be a tag, a merged "a, b" name or a
	 * recommendation string.
	 */
	HashMap<String, PhotoListInfo> tagList = new HashMap<String, PhotoListInfo>();
	/**
	 * Row order for the adapter: row position p shows tags.get(p - 1), since row 0 is the empty
	 * header.
	 */
	ArrayList<String> tags; //tagList에 있는 모든 태그를 정렬해놓는다.
	/**
	 * Keeps a random cover index per title across initialize() calls, so a random cover stays the
	 * same photo on rebuilds.
	 */
	HashMap<String, Integer> cachedTagToRepresentativePhotoIndex = new HashMap<String, Integer>();
	
	ArrayAdapterTagItem arrayAdapterTagItem;
	View rootView;
	ListView lst;
	int screenWidth;
	int itemHeight;
	int dp1;
	View emptyTopHeader;
	
	/**
	 * Holder argument given to addFragment for every detail view opened here; it stays 0 until
	 * setExploreOptions is called.
	 */
	int exploreOptionHolder = 0; //들어갈 자리를 지정해야 함.
	ExploreTagFragment.OnExploreTagEventListener exploreOptionEventListener = null; //Explore
	GalleryFragment.OnGalleryEventListener galleryEventListener = null;
	FolderViewFragment.OnFolderViewEventListener folderViewEventListener = null;
	AllViewFragment.OnAllViewFragmentEventListener allViewFragmentEventListener = null;
	
	/**
	 * Stores the holder and the listeners handed to each detail fragment that openTagDetail
	 * creates. It must run before a row is tapped, or those fragments get null listeners.
	 */
	public void setExploreOptions(int _holder, ExploreTagFragment.OnExploreTagEventListener _exploreOptionEventListener,
			GalleryFragment.OnGalleryEventListener _galleryEventListener,
			FolderViewFragment.OnFolderViewEventListener _folderViewEventListener,
			AllViewFragment.OnAllViewFragmentEventListener _allViewFragmentEventListener
		) {
		exploreOptionHolder = _holder;
		exploreOptionEventListener = _exploreOptionEventListener;
		galleryEventListener = _galleryEventListener;
		folderViewEventListener = _folderViewEventListener;
		allViewFragmentEventListener = _allViewFragmentEventListener;
	}
	
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        // Each row is a wide strip 2.4 times narrower than the screen, e.g. 1080 px wide gives 450
        // px rows.
        itemHeight = (int)(screenWidth / 2.4f);
        dp1 = S3Util.dp2px(getActivity(), 1.0f);

        rootView = inflater.inflate(R.layout.fragment_tag_view, container, false);

        //empty header
        emptyTopHeader = new View(getActivity());
        emptyTopHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        		(int)getResources().getDimension(R.dimen.actionbar_height)));
        
        //lst
        lst = (ListView)rootView.findViewById(R.id.lst);
        arrayAdapterTagItem = new ArrayAdapterTagItem(getActivity());
        lst.setAdapter(arrayAdapterTagItem);
        lst.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				//calc parallex effect
				if(onTagViewEventListener != null) {
					onTagViewEventListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				
				// The children include the header view, which has no sliding view and is skipped.
				// Each photo in a visible row gets the row's current top, plus the 1 dp unit, to
				// move its image as the list scrolls.
				for(int i = 0; i < visibleItemCount; i++) {
					View v = lst.getChildAt(i);
					SlidingViewLayout sv = (SlidingViewLayout)v.findViewById(R.id.slidingView);
					if(sv != null) {
						for(int k = 0; k < sv.getChildCount(); k++) {
							TagImageView img = (TagImageView)sv.getChildAt(k);
							if(img != null) {
								img.refresh(dp1, v.getTop());
							}
						}
					}
				}
			}
		});

        //refresh
        if(onTagViewEventListener != null) {
        	onTagViewEventListener.onChangeBottomBarType(BottomBarFragment.VIEW_TYPE_CAMERA);
        }
        
        // The tag data loads only after the fade-in ends. Until then tagList is empty and the
        // adapter shows just the header.
        S3Util.fadeIn(rootView, 300, new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				initialize();
			}
		});
        return rootView;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Marks the tag view as the current screen each time the fragment resumes.
    	Define.CURRENT_POSITION = Define.POSITION_TAG;
    }
    
    /**
     * Rebuilds tagList and tags from the photo database and settings, then redraws the list. Any
     * open detail view is refreshed now and initialized again 2 seconds later.
     */
    public void initialize() {
    	ArrayList<String> hiddenTags = SettingsFragment.getHiddenTagsInMainView(getActivity());
    	PhotoManager.getInstance().getTagAndPhotos(tagList);
    	// Copies the keys into a list. Their order follows the HashMap until the sort below.
    	tags = new ArrayList<String>(Arrays.asList(tagList.keySet().toArray(new String[tagList.size()])));
    	
    	// Hidden tags are removed first so they never take part in a merge.
    	for(String t : hiddenTags) {
    		if(tags.contains(t)) {
    			tags.remove(t);
    			tagList.remove(t);
    		}
    	}
    	
    	mergeSameTagSet(); //합칠건 합치기..
    	//hiddentag는 필터링의 0순위 대상이므로 지운다.. (0순위 대상은 recommend로 추가되는 등의 행위 (selfie, ... ) 같은 것임
    	
    	//추천태그를 만든다.
    	RecommendManager.RecommendInfo recommendInfo = RecommendManager.getCurRecommendInfo();
    	// The current recommendation and the selfie set are each added as a recommend row, unless
    	// the title is already a key.
    	_addRecommendInfoToList(recommendInfo);
    	
    	ArrayList<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
    	PhotoManager.getInstance().getAllPhotos(allPhotos);
    	recommendInfo = RecommendManager.findSelfie(allPhotos);
    	_addRecommendInfoToList(recommendInfo);
    	
    	// A second pass removes recommend rows whose title was also chosen as hidden.
    	for(String t : hiddenTags) {
    		if(tags.contains(t)) {
    			tags.remove(t);
    			tagList.remove(t);
    		}
    	}
    	
    	//sort by each created date (newer is up)
    	Collections.sort(tags, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				PhotoListInfo lhsInfo = tagList.get(lhs);
				PhotoListInfo rhsInfo = tagList.get(rhs);
				
				// Orders by the date of each list's first photo, newest first. Every list must
				// have at least one photo. A photo without a date counts as the newest.
				Calendar c1 = lhsInfo.photos.get(0).getPhotoDate();
				Calendar c2 = rhsInfo.photos.get(0).getPhotoDate();
				if(c1 == null || c2 == null) {
					// With one date missing this gives -1 or +1, putting the undated list first.
					// With both missing it gives -1 + 1 = 0.
					return (c1 == null ? -1 : 0) + (c2 == null ? 1 : 0);
				}
				
				return c2.compareTo(c1);
			}
		});
    	//insert recent photos
    	ArrayList<PhotoInfo> recentPhotos = new ArrayList<PhotoInfo>();
    	// The recent-photos row is added after sorting and at index 0, so it always stays on top;
    	// its first photo is its cover.
    	PhotoManager.getInstance().getRecentPhotosIn3Month(recentPhotos);
    	if(recentPhotos.size() > 0 && getActivity() != null) {
    		String recentPhotosTitle = getString(R.string.recommend_recent_photos);
			tags.add(0, recentPhotosTitle);
			PhotoListInfo pi = new PhotoListInfo(PhotoListInfo.TYPE_RECOMMEND);
			pi.recommendType = PhotoListInfo.RECOMMEND_TYPE_PHOTOS;
			pi.title = recentPhotosTitle;
			
			pi.photos.addAll(recentPhotos);
			pi.representativePhoto = recentPhotos.get(0);
			tagList.put(recentPhotosTitle, pi);
    	}
    	for(String t : tags) {
    		PhotoListInfo pi = tagList.get(t);
    		// Rows that already have a cover keep it. Otherwise the stored tag-cover setting
    		// decides: a random marker, the recent marker (first photo), or a saved photo path.
    		if(pi.representativePhoto == null) {
    			String tagCoverType = SettingsFragment.getTagCover(getActivity(), t);
    			if(tagCoverType.equals("__TAG_COVER_RANDOM__")) {
    				pickRepresentativePhotoRandom(pi, t);
    			} else if(tagCoverType.equals("__TAG_COVER_RECENT__")) {
    				pi.representativePhoto = pi.photos.get(0);
    			} else {
    				for(PhotoInfo p : pi.photos) { //find photo by path (to detect removed file)
    					if(p.getPath().equals(tagCoverType)) {
    						pi.representativePhoto = p;
    						break;
    					}
    				}
    				// When the saved path matches no photo of the list, a random cover is picked
    				// and the random marker is saved for the tag.
    				if(pi.representativePhoto == null) {
    					pickRepresentativePhotoRandom(pi, t);
    					SettingsFragment.setTagCover(getActivity(), new SettingsFragment.TagCoverInfo(t, "__TAG_COVER_RANDOM__"));
    				}
    			}
    		}
    	}
    	
    	arrayAdapterTagItem.notifyDataSetChanged();
    	
    	// The open detail view may show photos or tags that just changed, so it gets refreshed
    	// now.
    	if(tagDetailOpened) {
    		if(openedExploreTagFragment != null) {
    			openedExploreTagFragment.refresh();
    		}
    		if(openedAllViewFragment != null) {
    			openedAllViewFragment.refresh();
    		}
    		
    		//re-initialize the opened detail views after 2 seconds
    		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked again because the detail view may have closed during the 2 second
					// wait.
					if(tagDetailOpened) {
						if(openedExploreTagFragment != null) {
							openedExploreTagFragment.initialize();
						}
						if(openedAllViewFragment != null) {
							openedAllViewFragment.initialize();
						}
					}
				}
    		}, 2000);
    	}
    }
    
    //must be located after tags, tagList init.
    private void pickRepresentativePhotoRandom(PhotoListInfo pi, String t) {
    	// Needs at least one photo, since Random.nextInt rejects a bound of zero. A cached index
    	// is reduced modulo the current count, e.g. cached 7 with 5 photos gives 2, which is then
    	// stored back.
    	Integer cachedPhotoIndex = cachedTagToRepresentativePhotoIndex.get(t);
    	if(cachedPhotoIndex == null) {
    		int cnt = pi.photos.size();
    		Random random = new Random();
    		int index = random.nextInt(cnt);
    		cachedTagToRepresentativePhotoIndex.put(t, index);
    		pi.representativePhoto = pi.photos.get(index);
    	} else {
    		int cnt = pi.photos.size();
    		int index = cachedPhotoIndex % cnt;
    		cachedTagToRepresentativePhotoIndex.put(t, index);
    		pi.representativePhoto = pi.photos.get(index);
    	}
    }

    //merge tags that hold the same photo set into one entry ("a, b")
    private void mergeSameTagSet() {
    	// Compares each pair of rows once. After a merge, the name at i becomes "a, b" and the row
    	// at k is removed. With ["a","b","c"] where a and b match, tags becomes ["a, b","c"]. The
    	// k-- makes k point to the row that moved into that slot, so it is checked next against
    	// the merged row.
    	for(int i = 0; i < tags.size(); i++) {
    		for(int k = i + 1; k < tags.size(); k++) {
    			if(!tags.get(i).equals(tags.get(k))) {
    				PhotoListInfo pl1 = tagList.get(tags.get(i));
    				PhotoListInfo pl2 = tagList.get(tags.get(k));
    				// The first list survives: it drops the merged tag from its related tags and
    				// adds it to its own tags, so a detail search covers both names.
    				if(pl1 != null && pl2 != null && pl1.isSame(pl2)) {
    					tagList.remove(tags.get(k));
    					tagList.remove(tags.get(i));
    					pl1.relatedTags.remove(tags.get(k));
    					pl1.pureRelatedTags.remove(TagInfo.toPureName(tags.get(k)));
    					pl1.tags.add(tags.get(k));
    					String newName = tags.get(i) + ", " + tags.get(k);
    					tags.remove(i);
    					tags.add(i, newName);
    					tags.remove(k);
    					tagList.put(newName, pl1);
    					k--;
    				}
    			}
    		}
    	}
    }

    /**
     * Does nothing when there is no recommendation, the fragment has no activity, or the title is
     * already a key, so that entry keeps its row.
     */
    private void _addRecommendInfoToList(RecommendManager.RecommendInfo recommendInfo) {
    	if(recommendInfo != null) {
    		Activity activity = getActivity();
    		if(activity != null) {
    			// The title comes from the recommendation's string resource. No cover is set here;
    			// initialize's cover pass picks one.
    			String recommendTitle = getString(recommendInfo.resName);
    			if(tagList.containsKey(recommendTitle)) {
    				return;
    			}
    			tags.add(recommendTitle);
    			PhotoListInfo pi = new PhotoListInfo(PhotoListInfo.TYPE_RECOMMEND);
    			pi.recommendType = PhotoListInfo.RECOMMEND_TYPE_PHOTOS;
    			pi.title = recommendTitle;
    			pi.photos.addAll(recommendInfo.photos);
    			// A non-empty subtitle is shown as the row's related-tag text.
    			if(recommendInfo.subtitle != null && !recommendInfo.subtitle.equals("")) {
    				pi.relatedTags.add(recommendInfo.subtitle);
    				pi.pureRelatedTags.add(recommendInfo.subtitle);
    			}
    			tagList.put(recommendTitle, pi);
    		}
    	}
    }
    
    
    @Override
    public void onPopup() {
    	Define.CURRENT_POSITION = Define.POSITION_TAG;
    	tagDetailOpened = false;
    	openedExploreTagFragment = null;
    	openedAllViewFragment = null;
    	
    	MemoListActivity activity = (MemoListActivity)getFragmentStackActivity();
    	if(activity != null) {
    		activity.setArtWallTitleText(getString(R.string.app_name), false);
    	}
    	arrayAdapterTagItem.notifyDataSetChanged();
    	if(onTagViewEventListener != null) {
    		onTagViewEventListener.onChangeBottomBarType(BottomBarFragment.VIEW_TYPE_CAMERA);
        }
    }
    
    /**
     * Set by openTagDetail and cleared by onPopup; while true, a tap on a tag row reuses or adds
     * an explore view instead of starting fresh.
     */
    boolean tagDetailOpened = false;
    ExploreTagFragment openedExploreTagFragment = null;
    AllViewFragment openedAllViewFragment = null;
    
    /**
     * Row 0 is the blank header and each later row renders one title from tags. The count is zero
     * while the database has no photo at all.
     */
    class ArrayAdapterTagItem extends ArrayAdapter {
		public ArrayAdapterTagItem(Context context) {
			super(context, 0);
		}
		@Override
		public int getCount() {
    		// One more than the number of entries, for the header row.
    		return (PhotoManager.getInstance().getFirstPhoto() == null) ? 0 : tagList.size() + 1;
    	}
		//여기서 0은 비어있는 header 1은 실질적인 view item을 표시하기 위한 용도..
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Type 0 is the header and type 1 a tag row, so a recycled tag row is never given to
			// the header position.
			return (position == 0) ? 0 : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
	        Activity activity = getActivity();
	        if(activity == null) {
	        	// Returns no view while the fragment is detached from its activity.
	        	return null;
	        }
	        if(position == 0) {
	        	return emptyTopHeader;
	        }
	        
	        if (convertView == null) {
	            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.item_tag_view2, parent, false);
	        }
	        
	        // The last tag row is taller by one action bar height with a matching bottom margin,
	        // so its content sits above that space at the list's end.
	        if(position - 1 == tags.size() - 1) {	
	        	S3Util.setViewMarginBottom(convertView.findViewById(R.id.contentFrame), (int)getResources().getDimension(R.dimen.actionbar_height), false);
	        	S3Util.setViewHeight(convertView, (int)(itemHeight + getResources().getDimension(R.dimen.actionbar_height)));
	        } else {
	        	S3Util.setViewMarginBottom(convertView.findViewById(R.id.contentFrame), 0, false);
	        	S3Util.setViewHeight(convertView, itemHeight);
	        }
	        
	        final String tagName = tags.get(position - 1);
	        final PhotoListInfo photoListInfo = tagList.get(tagName);
	        
	        //overflow button
	        final View btnOverflow = convertView.findViewById(R.id.btnOverflow);
	        // The first tag row has no overflow menu. After initialize it holds the recent-photos
	        // row when recent photos exist.
	        if(position == 1) {
	        	btnOverflow.setVisibility(View.GONE);
	        } else {
	        	btnOverflow.setVisibility(View.VISIBLE);
	        	// The button carries the title so the shared click listener can find the row's
	        	// entry.
	        	btnOverflow.setTag(tagName);
	        	btnOverflow.setOnClickListener(onOverflowClickListener);
	        }
	        
	        makeSlidingViewLayout(tagName, photoListInfo, convertView, position - 1, activity);
	        
	        TextView txt = (TextView)convertView.findViewById(R.id.txtTag);
	        txt.setText(tagName);
	        
	        TextView txtInfo = (TextView)convertView.findViewById(R.id.txtInfo);
	        
	        if(photoListInfo.relatedTags.size() == 0) {
	        	convertView.findViewById(R.id.dash).setVisibility(View.GONE);
	        	txtInfo.setVisibility(View.GONE);
	        	txtInfo.setText("");
	        } else {
	        	convertView.findViewById(R.id.dash).setVisibility(View.VISIBLE);
	        	txtInfo.setVisibility(View.VISIBLE);
	        	// Related tags are joined with commas, e.g. six names show as "a, b, c, d, ...".
	        	String append = "";
	        	// Names the first four and marks the rest with an ellipsis; the stored list stays
	        	// whole, so each rebind shows the same.
	        	int shownCount = photoListInfo.pureRelatedTags.size();
	        	if(shownCount > 4) {
	        		shownCount = 4;
	        		append = ", ...";
	        	}
	        	String relatedTags = TextUtils.join(", ", photoListInfo.pureRelatedTags.subList(0, shownCount));
	        	relatedTags += append;
	        	txtInfo.setText(relatedTags);
	        }
	        
	        ImageView icTagType = (ImageView)convertView.findViewById(R.id.icTagType);
	        if(photoListInfo.type == PhotoListInfo.TYPE_USER) {
	        	icTagType.setImageResource(R.drawable.ic_tag_type_user);
	        } else if(photoListInfo.type == PhotoListInfo.TYPE_LOCATION) {
	        	icTagType.setImageResource(R.drawable.ic_tag_type_location);
	        } else if(photoListInfo.type == PhotoListInfo.TYPE_FOLDER) {
	        	icTagType.setImageResource(R.drawable.ic_tag_type_folder);
	        } else if(photoListInfo.type == PhotoListInfo.TYPE_VIDEO) {
	        	icTagType.setImageResource(R.drawable.ic_tag_type_video);
	        } else if(photoListInfo.type == PhotoListInfo.TYPE_RECOMMEND) {
	        	icTagType.setImageResource(R.drawable.ic_tag_type_recommend);
	        }
	
	        convertView.findViewById(R.id.overlay1).setVisibility(View.GONE);
	        convertView.findViewById(R.id.overlay2).setVisibility(View.VISIBLE);
	
	        return convertView;
		}
		
		/**
		 * Reuses at most three children of the strip and fills them with the photos just before,
		 * at and after the cover, wrapping at both ends. For example, with 5 photos and the cover
		 * at index 0 it shows photos 4, 0, 1. The middle child is selected when there are at least
		 * two photos. The first tag row cannot slide.
		 */
		private void makeSlidingViewLayout(String tagName, PhotoListInfo photoListInfo, View convertView, int position, Activity activity) {
			//slide image
	        SlidingViewLayout sv = (SlidingViewLayout)convertView.findViewById(R.id.slidingView);
	        
	        //remove view from sv
	        int maxRemainableViewCnt = Math.min(3, photoListInfo.photos.size());
	        // Extra children from a recycled row with more photos are removed from the end.
	        while(sv.getChildCount() > maxRemainableViewCnt) {
	        	sv.removeViewAt(maxRemainableViewCnt);
	        }
	        
	        // Starting one step before the cover puts the cover second. A cover not found gives
	        // -1, so the strip starts at the last photo.
	        int idxStart = photoListInfo.photos.indexOf(photoListInfo.representativePhoto);
	        if(idxStart >= 0) {
	        	idxStart--;
	        }
	        for(int i = 0; i < Math.min(3, photoListInfo.photos.size()); i++) {
	        	if(idxStart < 0) {
	        		idxStart = photoListInfo.photos.size() - 1;
	        	}
	        	if(idxStart >= photoListInfo.photos.size()) {
	        		idxStart = 0;
	        	}
	        	
	        	TagImageView img;
	        	if(sv.getChildAt(i) == null) {
	        		img = new TagImageView(activity);
	        		img.setScaleFactor(1.0f);
	        		sv.addView(img);
	        	} else {
	        		img = (TagImageView)sv.getChildAt(i);
	        		img.setScaleFactor(1.0f);
	        	}
	        	S3Util.setViewWidthHeight(img, -1, -1);
	        	PhotoInfo targetPhoto = photoListInfo.photos.get(idxStart);
	        	img.setTag(targetPhoto);
	        	// The image's tag holds its PhotoInfo so slide events can tell which photo is
	        	// shown.
	        	targetPhoto.setThumbnailTo(img, null, 4, true);
	        	idxStart++;
	        }
	        // Child 1 is selected when the row has more than one photo, else child 0.
	        if(photoListInfo.photos.size() > 1) {
	        	sv.setItemWidth(screenWidth, 1);
	        } else {
	        	sv.setItemWidth(screenWidth, 0);
	        }
	        sv.setSlidable(position != 0);
	        
	        sv.setTag(tagName);
	        sv.setSlidingViewEventListener(slidingViewEventListener);
	        sv.setOnClickListener(onItemClickListener);
		}
	}
    
    View.OnClickListener onItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	    	// The title comes from the sliding view's tag. A title with no entry opens the
	    	// all-photos view, and the open is logged to Parse analytics with type "All".
	    	String tagName = (String)v.getTag();
	    	PhotoListInfo photoListInfo = tagList.get(tagName);
	    	if(photoListInfo == null) {
	    		Map<String, String> dimensions = new HashMap<String, String>();
	    		dimensions.put("type", "All");
	    		ParseAnalytics.trackEventInBackground("TagViewItemOpen", dimensions);
	    		
	    		openTagDetail(null);
	    	} else {
	    		openTagDetail(photoListInfo);
	    		Map<String, String> dimensions = new HashMap<String, String>();
	    		// Logs the row's type name with the open event; unlisted types are reported as
	    		// "unknown".
	    		switch(photoListInfo.type) {
	    		case PhotoListInfo.TYPE_USER:
	    			dimensions.put("type", "User");
	    			break;
	    		case PhotoListInfo.TYPE_LOCATION:
	    			dimensions.put("type", "Location");
	    			break;
	    		case PhotoListInfo.TYPE_FOLDER:
	    			dimensions.put("type", "Folder");
	    			break;
	    		case PhotoListInfo.TYPE_VIDEO:
	    			dimensions.put("type", "Video");
	    			break;
	    		case PhotoListInfo.TYPE_RECOMMEND:
	    			dimensions.put("type", "Recommend");
	    			break;
    			default:
    				dimensions.put("type", "unknown");
    				break;
	    		}
	    		ParseAnalytics.trackEventInBackground("TagViewItemOpen", dimensions);
	    	}
		}
	};
	
	/**
	 * When the user slides a strip to a child, that photo becomes the row's cover and is saved as
	 * the tag cover: the recent marker when it is the list's first photo, otherwise its path.
	 */
	SlidingViewLayout.SlidingViewEventListener slidingViewEventListener = new SlidingViewLayout.SlidingViewEventListener() {
		@Override
		public void onViewChanged(SlidingViewLayout v, int index) {
			String tagName = (String)v.getTag();
			PhotoListInfo photoListInfo = tagList.get(tagName);
			
			//set idx photo
			TagImageView img = (TagImageView)v.getChildAt(index);
			if(img != null) {
				PhotoInfo currentPhoto = (PhotoInfo)img.getTag();
				photoListInfo.representativePhoto = currentPhoto;
				
				//cache selected photo
				if(photoListInfo.photos.indexOf(currentPhoto) == 0) {
					SettingsFragment.setTagCover(getActivity(), new SettingsFragment.TagCoverInfo(tagName, "__TAG_COVER_RECENT__"));
				} else {
					SettingsFragment.setTagCover(getActivity(), new SettingsFragment.TagCoverInfo(tagName, currentPhoto.getPath()));
				}
				
				// Grows the strip by one photo at the edge reached, until it holds every photo.
				// Example with 5 photos and children showing photos 4, 0, 1: sliding to child 0
				// (photo 4) inserts photo 3 at the front. The children become 3, 4, 0, 1, and the
				// index moves to 1 so the same photo stays selected. Sliding to a middle child
				// adds nothing.
				if(v.getChildCount() < photoListInfo.photos.size()) {
					int i = index;
					int photoIndex = -1;
					TagImageView newimg = null;
					if(i == 0) {
						photoIndex = photoListInfo.photos.indexOf(currentPhoto) - 1;
						if(photoIndex < 0) {
							photoIndex = photoListInfo.photos.size() - 1;
						}
						newimg = new TagImageView(getActivity());
						newimg.setScaleFactor(1.0f);
						v.addView(newimg, 0);
						index = i + 1;
					} else if(i == v.getChildCount() - 1) {
						photoIndex = photoListInfo.photos.indexOf(currentPhoto) + 1;
						if(photoIndex >= photoListInfo.photos.size()) {
							photoIndex = 0;
						}
						newimg = new TagImageView(getActivity());
						newimg.setScaleFactor(1.0f);
						v.addView(newimg);
					}
					if(photoIndex >= 0) {
						S3Util.setViewWidthHeight(newimg, -1, -1);
						PhotoInfo targetPhoto = photoListInfo.photos.get(photoIndex);
						newimg.setTag(targetPhoto);
						targetPhoto.setThumbnailTo(newimg, null, 4, true);
						// Selects the given child again after the insert, so the view does not
						// jump.
						v.setItemWidth(screenWidth, index);
					}
				}
			}
		}
	};
	
	View.OnClickListener onOverflowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the cover settings for the tapped row with its tags and current cover. When it
			// closes, initialize() reruns so the list picks up any new cover or hidden tag.
			String tagName = (String)v.getTag();
			PhotoListInfo photoListInfo = tagList.get(tagName);
			
			CoverSettingsFragment f = new CoverSettingsFragment();
			f.setCoverTitle(tagName, photoListInfo.tags, photoListInfo.representativePhoto);
			f.setOnCloseListener(new OnCloseListener() {
				@Override
				public void onCloseFragment() {
					initialize();
				}
			});
			getFragmentStackActivity().addFragment(f);
		}
	};
	
    //null opens the all-photos view; nothing happens if a detail view is already open
    public void openTagDetail(PhotoListInfo photoListInfo) {
    	// Nothing happens when the fragment has no stack activity.
    	FragmentStackActivity activity = getFragmentStackActivity();
    	if(activity != null) {
    		if(tagDetailOpened && photoListInfo != null) {
    			if(openedExploreTagFragment != null) {
    				// Recommend photo rows have no tag to search, so their own photo list and
    				// title are passed as the data set with no search tags; other rows search by
    				// their tags.
    				if(photoListInfo.type == PhotoListInfo.TYPE_RECOMMEND && photoListInfo.recommendType == PhotoListInfo.RECOMMEND_TYPE_PHOTOS) {
    					openedExploreTagFragment.setDatabase(photoListInfo.title, photoListInfo.photos);
    					openedExploreTagFragment.setSearchTags(null, true);
    				} else {
	    				openedExploreTagFragment.setSearchTags(photoListInfo.tags, true);
    				}
    				openedExploreTagFragment.updateTitle();
    				openedExploreTagFragment.initialize();
    			} else {
    				// The open detail is the all-photos view, so a new explore view is added in
    				// the same holder.
    				openedExploreTagFragment = new ExploreTagFragment();
    				if(photoListInfo.type == PhotoListInfo.TYPE_RECOMMEND && photoListInfo.recommendType == PhotoListInfo.RECOMMEND_TYPE_PHOTOS) {
    					openedExploreTagFragment.setDatabase(photoListInfo.title, photoListInfo.photos);
    					openedExploreTagFragment.setSearchTags(null, true);
    				} else {
    					openedExploreTagFragment.setSearchTags(photoListInfo.tags, true);
    				}
    				openedExploreTagFragment.setOnExploreTagEventListener(exploreOptionEventListener);
    				activity.addFragment(openedExploreTagFragment, exploreOptionHolder);
    			}
    		} else if(tagDetailOpened && photoListInfo == null) {
    			
    		} else {
    			// Nothing is open: a null list opens the all-photos view with the gallery and
    			// folder listeners, any other list a new explore view.
    			tagDetailOpened = true;
    			if(photoListInfo == null) {
    				openedAllViewFragment = new AllViewFragment();
    				openedAllViewFragment.setExploreOptions(galleryEventListener, folderViewEventListener);
    				openedAllViewFragment.setOnAllViewFragmentEventListener(allViewFragmentEventListener);
    				activity.addFragment(openedAllViewFragment, exploreOptionHolder);
    			} else {
	    			openedExploreTagFragment = new ExploreTagFragment();
	    			
	    			if(photoListInfo.type == PhotoListInfo.TYPE_RECOMMEND && photoListInfo.recommendType == PhotoListInfo.RECOMMEND_TYPE_PHOTOS) {
	    				openedExploreTagFragment.setDatabase(photoListInfo.title, photoListInfo.photos);
	    				openedExploreTagFragment.setSearchTags(null, true);
					} else {
						openedExploreTagFragment.setSearchTags(photoListInfo.tags, true);
					}
	    			
	    			openedExploreTagFragment.setOnExploreTagEventListener(exploreOptionEventListener);
		    		activity.addFragment(openedExploreTagFragment, exploreOptionHolder);
    			}
    		}
    	}
    }
}
