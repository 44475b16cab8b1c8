/*
 * Main photo-list screen, built on a stack of fragments: onResume starts the thumbnail disk-cache
 * thread and calls refreshPhotoList, and onPause clears that thread again. refreshPhotoList loads
 * known photos, rescans the media store in an AsyncTask, then queues thumbnail caching and
 * recommendation building; each of these paths ends in notifyPhotoListUpdated on the UI thread. A
 * normal/select mode, held in currentMode and switched only through changeMode, drives the art
 * wall and bottom bar. The selection actions (select all, move, hide, unhide, delete, share, tag)
 * read the checked items from whichever viewer fragment is on top of the stack, run the slow part
 * off the UI thread behind a progress dialog, and return to normal mode. When started with a pick
 * or get-content intent, processActionPick hands the chosen uri back as the activity result.
 */
package com.torvelia.photato;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.FragmentStackActivity;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.app.StackFragment.OnCloseListener;
import com.torvelia.libs.crashreport.CrashReport;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.photo.PhotoUtil.ImageData;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailDiskCacheThread;
import com.torvelia.libs.ui.image.ThumbnailDiskCacheThread.OnProgressChangeListener;
import com.torvelia.libs.ui.image.ThumbnailDiskCacheThread.ThumbnailBackgroundCacheWork;
import com.torvelia.libs.ui.image.ThumbnailHelper;
import com.torvelia.photato.db.PhotoListInfo;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.PhotoManager.MoveFileEventHandler;
import com.torvelia.photato.db.PhotoManager.ScanCompleteListener;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.HideInformation;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.recommend.RecommendManager;
import com.torvelia.photato.recommend.RecommendManager.OnRecommendBuilt;
import com.torvelia.photato.view.EditTagFragment2;
import com.torvelia.photato.view.EditTagFragment2.OnEditListener;
import com.torvelia.photato.view.FolderToTagFragment;
import com.torvelia.photato.view.cover.TagViewFragment2;
import com.torvelia.photato.view.custom.CoachFragment;
import com.torvelia.photato.view.drawer.MenuFragment;
import com.torvelia.photato.view.segment.ArtWallFragment;
import com.torvelia.photato.view.segment.ArtWallFragment.OnArtWallActionListener;
import com.torvelia.photato.view.segment.BottomBarFragment;
import com.torvelia.photato.view.segment.BottomBarFragment.OnBottomBarFragment;
import com.torvelia.photato.view.share.ShareBeforeFragment;
import com.torvelia.photato.view.share.ShareToServerFragment;
import com.torvelia.photato.view.viewer.AllViewFragment;
import com.torvelia.photato.view.viewer.ExploreByDateFragment;
import com.torvelia.photato.view.viewer.ExploreTagFragment;
import com.torvelia.photato.view.viewer.FolderViewFragment;
import com.torvelia.photato.view.viewer.GalleryFragment;
import com.torvelia.photato.view.viewer.SelectMoveFolderFragment;

import java.util.ArrayList;

public class MemoListActivity extends FragmentStackActivity {
	private static final String PREF_NAME = "pref_photato_memolist_activity";
	/**
	 * Width of the default display in pixels, read once in onCreate.
	 */
	int screenWidth;
	
	/**
	 * Localized strings loaded once in onCreate. The progress texts are formatted with two
	 * integers (done, total), and toastDeleteFailedCount with one failure count.
	 */
	String notiMoveCompleted;
	String notiMoveProgressText;
	String notiHideProgressText;
	String notiUnhideProgressText;
	String notiDeleteProgressText;
	String toastDeleteFailedCount;
	
	/**
	 * artWallFragment and bottomBarFragment come from the layout, and tagViewFragment2 is created
	 * in onCreate. Most callbacks use them without null checks, so they rely on onCreate having
	 * run.
	 */
	ArtWallFragment artWallFragment;
	BottomBarFragment bottomBarFragment;
	TagViewFragment2 tagViewFragment2;
	
	/**
	 * Bottom bar view type saved when select mode starts; changeMode(MODE_NORMAL) puts it back.
	 */
	int prevBottomBarViewType;
	/**
	 * Either MODE_NORMAL or MODE_SELECT; only changeMode writes it.
	 */
	int currentMode = MODE_NORMAL;
	/**
	 * Set by onCreate or onNewIntent for ACTION_PICK / ACTION_GET_CONTENT intents; while true,
	 * processActionPick returns the picked uri and finishes instead of opening it.
	 */
	boolean isActionPick = false;
	
	/**
	 * Counts scan completions for the life of this activity object and is never reset, so the
	 * limit on forced rescans holds across resumes.
	 */
	int scanCompleteCount = 0;
	/**
	 * Mirrors whether the notice indicator is shown, so repeated calls with the same value do
	 * nothing.
	 */
	boolean noticeShown = false;
	/**
	 * Volatile because the delete worker thread writes it and runnables on the UI thread read it
	 * for the progress text.
	 */
	volatile int deletingFileCount = 0;
	
	@Override
	protected void onResume() {
		// Paired with ThumbnailDiskCacheThread.clearInstance in onPause, so every resume starts
		// the cache thread before refreshPhotoList queues work on it.
		ThumbnailDiskCacheThread.getInstance().start();
		
		refreshPhotoList();

		// The Handler is built on the UI thread, so the crash report is sent there one second
		// after resume, after the list refresh has started.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				CrashReport.sendCrashReportIfExist(MemoListActivity.this);
			}
		}, 1000);
		
		super.onResume();
	}

	/**
	 * First-launch folder setup. The preference flag is set to 1 before the fragment is added, so
	 * FolderToTagFragment opens only while the stored value is still 0. runOnUiThread lets the
	 * method be called from any thread.
	 */
	void openFolderToTagFragmentIfNeeded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (S3Util.getPreference(MemoListActivity.this, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 0) == 0) {
					S3Util.setPreference(MemoListActivity.this, Define.PREF_NAME, Define.PREF_INITIAL_MANAGE_FOLDER, 1);
					FolderToTagFragment f = new FolderToTagFragment();
					f.setFirstLaunch(true);
					addFragment(f);
				}
			}
		});
	}
	
	/**
	 * Refreshes the photo list in two phases. With no known photos or videos, a blocking loading
	 * dialog is shown; otherwise the list already known is shown at once. An AsyncTask then
	 * rescans the media store and refreshes the UI as results arrive.
	 */
	private void refreshPhotoList() {
		final PhotoManager pm = PhotoManager.getInstance();
		boolean isFirst = pm.getPhotoAndVideoCount() <= 0;
		if(isFirst) {
			S3Util.ShowProgressDialog(this, R.layout.progressdialog, getString(R.string.noti_loading), true);
		} else {
			notifyPhotoListUpdated();
		}
		new AsyncTask<Void, Void, Void>() {

			// Set and read only on the worker thread in doInBackground; changed is read again in
			// onPostExecute.
			ArrayList<ImageData> contentResolverPhotos;
			boolean changed = false;
			
			@Override
			protected void onPreExecute() {
				changed = false;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// First run: initialize PhotoManager from its store. If that already yields items,
				// the list is shown and the loading dialog closed early, while the slower
				// media-store scan below continues.
				if (PhotoManager.getInstance().getPhotoAndVideoCount() <= 0) {
					PhotoManager.getInstance().initialize();
					if (PhotoManager.getInstance().getPhotoAndVideoCount() > 0){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notifyPhotoListUpdated();
								S3Util.ShowProgressDialog(MemoListActivity.this, -1, "", false);
							}
						});
					}
				}
				
				// The media-store cursor is turned into ImageData entries. scanPhotoList compares
				// them with the known list and returns whether anything changed.
				Cursor cursor = PhotoUtil.getContentResolverPhotos(MemoListActivity.this.getApplicationContext());
				contentResolverPhotos = PhotoUtil.getContentResolverPhotos(cursor);
				changed = PhotoManager.getInstance().scanPhotoList(contentResolverPhotos, new ScanCompleteListener() {
					@Override
					public void onScanned() {
						// Wrapped in runOnUiThread so the fragment refresh runs on the UI thread
						// whatever thread the scanner calls back on.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								notifyPhotoListUpdated();
							}
						});
					}
					
					@Override
					public void onScanComplete(int scannedCnt) {
						scanCompleteCount++;
						// A completed scan that covered at least a third of the known photos and
						// videos triggers a forced rescan, with integer division. For example, 300
						// items and 100 scanned gives 300 / 3 = 100 <= 100, so it rescans; 10
						// items gives 10 / 3 = 3. scanCompleteCount goes up on every completion, so at
						// most two forced rescans happen while it is 1 or 2.
						if(PhotoManager.getInstance().getPhotoAndVideoCount() / 3 <= scannedCnt && scanCompleteCount <= 2) {
							runOnUiThread(new Runnable() {
								public void run() {
									// The force flag is cleared again in onPostExecute, which also
									// refreshes the list whenever the flag is set.
									PhotoManager.getInstance().setForceScan(true);
									refreshPhotoList();
								};
							});
						} else {
							// No forced rescan: refresh once with the scan results and start
							// building recommendations, which refresh the list again when done.
							runOnUiThread(new Runnable() {
								public void run() {
									notifyPhotoListUpdated();
									startRecommend();
								};
							});
						}
					}
				});
				
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// Runs on the UI thread after doInBackground. It refreshes only if the scan
				// reported a change or a forced rescan is pending, then clears the force flag.
				if(changed || PhotoManager.getInstance().isForceScan()) {
					PhotoManager.getInstance().setForceScan(false);
					notifyPhotoListUpdated();
				}
				
				// Thumbnail caching starts only after the scan, so getAllPhotos sees the updated
				// list.
				startBackgroundCache();
				
				// The call with false matches the one with true made when the list was empty.
				S3Util.ShowProgressDialog(MemoListActivity.this, -1, "", false);
				
				// Called last, so the first-launch FolderToTagFragment is added after the list and
				// dialog are settled.
				openFolderToTagFragmentIfNeeded();
			}
		}.execute();
	}

	/**
	 * Shows or hides the notice bar by moving viewFragmentHolder. The margin is changed first and
	 * the view animated from its old spot. With a notice height of 40 px, showing sets the top
	 * margin to 40 and slides from -40 to 0. Hiding sets it to 0 and slides from +40 to 0. Both
	 * take 200 ms with deceleration.
	 */
	void showNoticeIndicator(boolean show) {
		// Checked before posting, so a second identical request does no work.
		if(show == noticeShown) return;
		noticeShown = show;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				artWallFragment.showNoticeIndicator(show);
				
				View viewFragmentHolder = findViewById(R.id.viewFragmentHolder);
				int noticeHeight = (int) getResources().getDimension(R.dimen.notice_height);
				
				if(show) {
					TranslateAnimation anim = new TranslateAnimation(0, 0, -noticeHeight, 0);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setDuration(200);
					S3Util.setViewMarginTop(viewFragmentHolder, noticeHeight, true);
					viewFragmentHolder.startAnimation(anim);
					
				} else {
					TranslateAnimation anim = new TranslateAnimation(0, 0, noticeHeight, 0);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setDuration(200);
					S3Util.setViewMarginTop(viewFragmentHolder, 0, true);
					viewFragmentHolder.startAnimation(anim);
				}
			}
		});
	}
	
	/**
	 * Builds recommendations in RecommendManager and refreshes the list on the UI thread when they
	 * are ready.
	 */
	private void startRecommend() {
		RecommendManager.startRecommend(new OnRecommendBuilt() {
			@Override
			public void onRecommendBuilt() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyPhotoListUpdated();
					}
				});
			}
		});
	}
	
	/**
	 * Queues disk-cache thumbnail jobs, but only while the cache thread has no pending work, so a
	 * resume during caching does not queue the same photos twice. The work is collected on a plain
	 * background thread because it walks every photo.
	 */
	private void startBackgroundCache() {
		if(ThumbnailDiskCacheThread.getInstance().getThumbnailBackgroundCacheWorkCount() <= 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final ArrayList<PhotoInfo> allPhotos = new ArrayList<PhotoInfo>();
					PhotoManager.getInstance().getAllPhotos(allPhotos);
					final int allPhotoCnt = allPhotos.size();
					
					Context applicationContext = getApplicationContext();
					ArrayList<ThumbnailBackgroundCacheWork> works = new ArrayList<ThumbnailDiskCacheThread.ThumbnailBackgroundCacheWork>();
					for(PhotoInfo p : allPhotos) {
						// Only photos whose thumbnail is not yet cached get a job, so an
						// up-to-date cache queues none.
						if(ThumbnailHelper.cacheNeeded(p.getId())) {
							ThumbnailBackgroundCacheWork work = new ThumbnailBackgroundCacheWork(applicationContext, p.getId(), p.getMediaType(), p.getPath());
							works.add(work);
						}
					}
					
					if(works.size() > 0) {
						// Only batches of more than 50 jobs show the notice bar with progress.
						// Smaller batches run without it.
						if(works.size() > 50) {
							showNoticeIndicator(true);
							ThumbnailDiskCacheThread.getInstance().setOnProgressChangeListener(new OnProgressChangeListener() {
								@Override
								public void onProgressChanged(final int remainJob) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												// remainJob reaching 0 hides the notice bar and
												// clears its text.
												if(remainJob == 0) {
													showNoticeIndicator(false);
													artWallFragment.setNoticeText("");
												} else {
													// Percent done relative to all photos. For example,
													// allPhotoCnt 200 and remainJob 50 gives (200 - 50)
													// * 100 = 15000, cast to float, / 200 = 75.0.
													float percent = (float)( (allPhotoCnt - remainJob) * 100) / allPhotoCnt;
													String msg = String.format(getString(R.string.optimizing_msg), percent);
													artWallFragment.setNoticeText(msg);
												}
											} catch(Exception e) {
											}
										}
									});
								}
							});
						}
						
						// Jobs are added after the progress listener is set, so the listener is in
						// place before the first job.
						for(ThumbnailBackgroundCacheWork w : works) {
							ThumbnailDiskCacheThread.getInstance().addJob(w);
						}
					}
					
					// Logs the number of queued jobs, including zero.
					Log.e("ThumbnailBackgroundJob", "Added : " + Integer.toString(works.size()));
				}
			}).start();
		}
	}
	
	/**
	 * Handles intents delivered to the running activity. A pick or get-content intent switches on
	 * pick mode; any other intent leaves isActionPick as it was.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if(intent != null && intent.getAction() != null ) {
			if(intent.getAction().equals(Intent.ACTION_PICK) || intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
				isActionPick = true;
			}
		}
	}
	
	/**
	 * Setup order: analytics, pick-mode check, screen size, strings, fragment holder, database,
	 * then the bottom bar, art wall and tag view listeners. The rate prompt comes last, once the
	 * views exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memolist);
		
		((PhotatoApplication)getApplication()).sendTrackerData("Activity-MemoList");
		
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		
		Intent intent = getIntent();
		if(intent != null && intent.getAction() != null ) {
			if(intent.getAction().equals(Intent.ACTION_PICK) || intent.getAction().equals(Intent.ACTION_GET_CONTENT)) {
				isActionPick = true;
			}
		}
		
		// 스크린 크기 얻음
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		
		notiMoveCompleted = getString(R.string.noti_move_completed);
		notiMoveProgressText = getString(R.string.noti_move_progress_text);
		notiHideProgressText = getString(R.string.noti_hide_progress_text);
		notiUnhideProgressText = getString(R.string.noti_unhide_progress_text);
		notiDeleteProgressText = getString(R.string.noti_delete_progress_text);
		toastDeleteFailedCount = getString(R.string.toast_delete_failed_count);
		
		
		// The stack fragment container is registered and emptied before any stack fragment is
		// added.
		setFragmentHolder(R.id.fragmentHolder);
		FrameLayout fragmentHolder = (FrameLayout) findViewById(R.id.fragmentHolder);
		fragmentHolder.removeAllViews();
		
		//db.connect
		if(SingletonDTO.getInstance().getMySQLHelper() == null) {
			SingletonDTO.getInstance().connectDB(getApplicationContext());
		}
		
		// BottomBar Fragment
		bottomBarFragment = (BottomBarFragment) getFragmentManager().findFragmentById(R.id.fragmentBottomBar);
		bottomBarFragment.setOnBottomBarFragment(new OnBottomBarFragment() {
			@Override
			public void onShowCoach(View coachTargetView, String message, int bg) {
				showCoach(coachTargetView, message, bg);
			}
		});
		// Three listeners for the bottom bar. The first enters select mode when in normal mode and
		// adds tags when already selecting. The second opens MainActivity. The third shares with
		// jumpToPhotatoShare set to true.
		bottomBarFragment.setEventListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(currentMode == MODE_NORMAL) {
					// The type is saved before switching to VIEW_TYPE_NEXT. changeMode then sees
					// NEXT, which is not a camera type, and keeps this saved value, which is
					// restored later on return to normal.
					prevBottomBarViewType = bottomBarFragment.getViewType();
					bottomBarFragment.setViewType(BottomBarFragment.VIEW_TYPE_NEXT);
					changeMode(MODE_SELECT);
				} else {
					//----add tag
					addTag();
				}
			}
		}, 
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MemoListActivity.this, MainActivity.class));
			}
		}, 
		new View.OnClickListener() {
			public void onClick(View v) {
				share(true);
			}
		});
		
		// Art Wall
		artWallFragment = (ArtWallFragment) getFragmentManager().findFragmentById(R.id.artWallFragment);
		artWallFragment.setViewClickListener(R.id.btnCloseMakeAddi, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMode(MODE_NORMAL);
			}
		});
		artWallFragment.setViewClickListener(R.id.btnMenu, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The menu button works as a toggle: if a MenuFragment is on top it is closed;
				// otherwise a new one is opened and the search icon is hidden until it closes.
				if(closeDrawerMenu() == false) {
					MenuFragment menuFragment = new MenuFragment();
					menuFragment.setOnCloseListener(new OnCloseListener() {
						@Override
						public void onCloseFragment() {
							artWallFragment.showSearchIcon(true);
						}
					});
					addFragment(menuFragment);
					
					artWallFragment.showSearchIcon(false);
				}
			}
		});
		artWallFragment.setViewClickListener(R.id.btnBack, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops only above the base fragment, so the tag view added in onCreate stays on
				// the stack.
				if (getFragmentCount() > 1) {
					popFragment();
				}
			}
		});
		artWallFragment.setOnArtWallActionListener(new OnArtWallActionListener() {
			@Override
			public void onChangeModeToSelect() {
				changeMode(MODE_SELECT);
			}
			@Override
			public void onSelectAll() {
				selectAll();
			}
			@Override
			public void onMove() {
				move();
			}
			@Override
			public void onDelete() {
				delete();
			}
			@Override
			public void onShare() {
				share(false);
			}
			@Override
			public void onCamera() {
				startActivity(new Intent(MemoListActivity.this, MainActivity.class));
			}
			@Override
			public void onUnhide() {
				unhide();
			}
			@Override
			public void onOpenExploreTagBySearch(String tag) {
				if(tagViewFragment2 != null)
					tagViewFragment2.openTagDetail(new PhotoListInfo(tag));
			}
			@Override
			public void onSearchOpened(boolean opened) {
				// An open search hides the whole bottom bar. Closing it reapplies the current view
				// type so the bar shows again.
				if (opened) {
					bottomBarFragment.hideAll();
				} else {
					bottomBarFragment.setViewType(bottomBarFragment.getViewType());
				}
			}
		});
		artWallFragment.setArtTitleText(getString(R.string.app_name), false);
		
		// The explore listeners are passed to the tag view so the viewer fragments it opens in
		// viewFragmentHolder report scrolling, mode and selection changes back to this activity.
		tagViewFragment2 = new TagViewFragment2();
		tagViewFragment2.setOnTagViewEventListener(onTagViewEventListener);
		tagViewFragment2.setExploreOptions(R.id.viewFragmentHolder, 
				onExploreTagEventListener, 
				onGalleryEventListener,
				onFolderViewEventListener, 
				onAllViewFragmentEventListener
				);
		addFragment(tagViewFragment2, R.id.viewFragmentHolder);
		
		//추천(평가 요청)
		recommendRate();
	}

	/**
	 * Opens the hidden photos as a recommend-type list, titled with the hidden photos string, in
	 * the tag view's detail screen. Nothing opens if tagViewFragment2 is null.
	 */
	public void openHiddenPhotos() {
	  	PhotoListInfo pi = new PhotoListInfo(PhotoListInfo.TYPE_RECOMMEND);
	  	pi.recommendType = PhotoListInfo.RECOMMEND_TYPE_PHOTOS;
	  	pi.title = getString(R.string.hidden_photos_title);
	  	
	  	ArrayList<PhotoInfo> hiddenPhotos = new ArrayList<PhotoInfo>();
	  	PhotoManager.getInstance().getHiddenPhotos(hiddenPhotos);
	  	pi.photos.addAll(hiddenPhotos);
	  	
	  	if(tagViewFragment2 != null) {
			tagViewFragment2.openTagDetail(pi);
		}
	}

	public void openGallery() {
		if(tagViewFragment2 != null) {
			tagViewFragment2.openTagDetail(null);//gallery
		}
	}
	
	/**
	 * Counts launches in a preference on every onCreate. With RATE_MESSAGE_SHOW_LAUNCH_COUNT equal
	 * to N, the prompt is considered on launches N, 2N, 3N and so on. It shows only for Play Store
	 * installs that have not yet been marked rated.
	 */
	private void recommendRate() {
        int launchCount = S3Util.getPreference(this, Define.PREF_NAME, Define.PREF_APP_LAUNCH_COUNT, 0);
        launchCount++;
        S3Util.setPreference(this, Define.PREF_NAME, Define.PREF_APP_LAUNCH_COUNT, launchCount);
        
        if(launchCount % Define.RATE_MESSAGE_SHOW_LAUNCH_COUNT == 0) { 
        	String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            if (installerPackage != null && installerPackage.equals("com.android.vending")) {
        	    if(S3Util.getPreference(this, Define.PREF_NAME, Define.PREF_APP_RATED, 0) == 0) {
	    		    new AlertDialog.Builder(this)
	    			  .setTitle(R.string.noti_recommend_app_rate_title)
		    	      .setMessage(R.string.noti_recommend_app_rate)
	    	          .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
	    	             public void onClick(DialogInterface dialog, int which) { 
	    	            	 // Yes and Never both store rated = 1, so the prompt never returns.
	    	            	 // Later stores nothing, so it may show again on the next matching
	    	            	 // launch.
	    	            	 S3Util.setPreference(MemoListActivity.this, Define.PREF_NAME, Define.PREF_APP_RATED, 1);
	    	            	 
	    	            	 startActivity(new Intent(Intent.ACTION_VIEW, 
		    		                Uri.parse("market://details?id=com.torvelia.photato")));
	    	             }
	    	          })
	    	          .setNeutralButton(R.string.LATER, null)
	    	          .setNegativeButton(R.string.NEVER, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int which) { 
		            	 	S3Util.setPreference(MemoListActivity.this, Define.PREF_NAME, Define.PREF_APP_RATED, 1);
		                 }
		              })
	            	.show();
        	    }
            
            }
        }
    }
	
	/**
	 * Returns true when the activity was started to pick content. The uri is then returned as the
	 * result, with its content-resolver MIME type and as the EXTRA_STREAM and EXTRA_UID extras,
	 * and the activity finishes, so callers must not open the item. Returns false outside pick
	 * mode.
	 */
	public boolean processActionPick(final Uri uri) {
		if(isActionPick) {
			Intent ret = new Intent();
	        ret.setDataAndType(uri, getContentResolver().getType(uri));
	        ret.putExtra(Intent.EXTRA_STREAM, uri);
	        ret.putExtra(Intent.EXTRA_UID, uri);
			
			setResult(RESULT_OK, ret);
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only if a MenuFragment was on top and was closed.
	 */
	boolean closeDrawerMenu() {
		StackFragment topFragment = getTopFragment();
		if(topFragment instanceof MenuFragment) {
			((MenuFragment)topFragment).closeFragment(true, true);
			return true;
		}
		return false;
	}

	/**
	 * Forwards select-all to the viewer on top of the stack; any other top fragment is ignored.
	 */
	void selectAll() {
		StackFragment topFragment = getTopFragment();
		if(topFragment instanceof GalleryFragment) {
			GalleryFragment gf = (GalleryFragment)topFragment;
			gf.selectAll();
		} else if(topFragment instanceof ExploreByDateFragment) {
			ExploreByDateFragment gf = (ExploreByDateFragment)topFragment;
			gf.selectAll();
		} else if(topFragment instanceof FolderViewFragment) {
			FolderViewFragment gf = (FolderViewFragment)topFragment;
			gf.selectAll();
		} else if(topFragment instanceof ExploreTagFragment) {
			ExploreTagFragment gf = (ExploreTagFragment)topFragment;
			gf.selectAll();
		}
	}
	
	/**
	 * Move works only when a GalleryFragment is on top. It opens a folder picker, moves the
	 * checked photos to the chosen folder behind a progress dialog, then leaves select mode and
	 * refreshes. With no checked photos it leaves select mode and shows a toast.
	 */
	void move() {
		StackFragment topFragment = getTopFragment();
		if(topFragment instanceof GalleryFragment) {
			GalleryFragment gf = (GalleryFragment)topFragment;
			final ArrayList<PhotoInfo> selectedPhotos = gf.getCheckedItems();
			if (selectedPhotos.size() > 0) {
				SelectMoveFolderFragment selectMoveFolderFragment = new SelectMoveFolderFragment();
				selectMoveFolderFragment
						.setOnSelectMoveFolderFragmentEventListener(new SelectMoveFolderFragment.OnSelectMoveFolderFragmentEventListener() {
							@Override
							public void onFolderSelected(String folderName) {
								// The dialog starts at zero done, e.g. 0 of 12 for twelve selected
								// photos.
								S3Util.ShowProgressDialog(MemoListActivity.this, R.layout.progressdialog, String.format(notiMoveProgressText, 0, selectedPhotos.size()), true);
								PhotoManager.getInstance().moveFiles(getApplicationContext(), selectedPhotos, 0, 0, folderName, new MoveFileEventHandler() {
									@Override
									public void onMoveProgressChange(final int moved, final int total) {
										// Progress callbacks are posted to the UI thread before
										// they touch the dialog.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												S3Util.UpdateProgressMsg(String.format(notiMoveProgressText, moved, total));
											}
										});
									}

									@Override
									public void onMoveCompleted(int moved, int total) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												changeMode(MODE_NORMAL);
												S3Util.ShowProgressDialog(MemoListActivity.this, -1, "", false);
												Toast.makeText(MemoListActivity.this, notiMoveCompleted, Toast.LENGTH_SHORT).show();
												notifyPhotoListUpdated();
											}
										});
									}
								});
							}
							@Override
							public void onCancelled() {
								changeMode(MODE_NORMAL);
							}
						});
				
				addFragment(selectMoveFolderFragment);
			}else{
				changeMode(MODE_NORMAL);
				Toast.makeText(this, getString(R.string.no_photo_selected), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Unhides only the selected photos that are hidden; others are skipped. Returns false with
	 * nothing started when none are hidden. Otherwise it returns true while the move runs on. The
	 * caller's handler, which may be null, is told of progress and completion on the UI thread
	 * before this activity's own updates.
	 */
	public boolean unhide(final ArrayList<PhotoInfo> selectedPhotos, final MoveFileEventHandler moveFileEventHandler) {
		boolean started = false;
		
		final ArrayList<PhotoInfo> unhideTargetList = new ArrayList<PhotoInfo>();
		for(PhotoInfo p : selectedPhotos) {
			if(p.isHidden())
				unhideTargetList.add(p);
		}
		
		if (unhideTargetList.size() != 0) {
			S3Util.ShowProgressDialog(MemoListActivity.this, R.layout.progressdialog, String.format(notiUnhideProgressText, 0, unhideTargetList.size()), true);
			PhotoManager.getInstance().unhideFiles(getApplicationContext(), unhideTargetList, 0, 0, new MoveFileEventHandler() {
				@Override
				public void onMoveProgressChange(final int moved, final int total) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(moveFileEventHandler != null ) {
								moveFileEventHandler.onMoveProgressChange(moved, total);
							}
							
							S3Util.UpdateProgressMsg(String.format(notiUnhideProgressText, moved, total));
						}
					});
				}

				@Override
				public void onMoveCompleted(final int moved, final int total) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(moveFileEventHandler != null) {
								moveFileEventHandler.onMoveCompleted(moved, total);
							}
							
							changeMode(MODE_NORMAL);
							// PhotoManager is reloaded before the refresh so the restored photos
							// appear in their new place.
							PhotoManager.getInstance().initialize();
							S3Util.ShowProgressDialog(MemoListActivity.this, -1, "", false);
							notifyPhotoListUpdated();
						}
					});
				}
			});
			
			started = true;
		}
		
		return started;
	}
	
	/**
	 * Hides only the selected photos that are not already hidden, moving them into a folder under
	 * the app's external files directory. Returns false with nothing started when none qualify,
	 * else true. The caller's handler, which may be null, gets progress and completion on the UI
	 * thread.
	 */
	public boolean hide(final ArrayList<PhotoInfo> selectedPhotos, final MoveFileEventHandler moveFileEventHandler) {
		boolean started = false;

		final ArrayList<PhotoInfo> hideTargetList = new ArrayList<PhotoInfo>();
		for(PhotoInfo p : selectedPhotos) {
			if(!p.isHidden())
				hideTargetList.add(p);
		}
		
		if (hideTargetList.size() != 0) {
			// Each folder name is saved before the move, in the same order as hideTargetList, so
			// the completion step can pair them by index.
			final ArrayList<String> originalPaths = new ArrayList<String>();
			for(PhotoInfo p : hideTargetList) {
				originalPaths.add(p.getFolderName());
			}
			
			String hideFolder = getExternalFilesDir(null).getAbsolutePath();
			// Ensures one separator before HIDDEN_FOLDER_NAME: a directory path without a trailing
			// slash gets one added, and one that ends in a slash is used as is.
			if(hideFolder.endsWith("/") == false) {
				hideFolder += "/";
			}
			hideFolder += Define.HIDDEN_FOLDER_NAME;
			
			S3Util.ShowProgressDialog(MemoListActivity.this, R.layout.progressdialog, String.format(notiHideProgressText, 0, hideTargetList.size()), true);
			PhotoManager.getInstance().hideFiles(getApplicationContext(), hideTargetList, 0, 0, hideFolder, new MoveFileEventHandler() {
				@Override
				public void onMoveProgressChange(final int moved, final int total) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (moveFileEventHandler != null) {
								moveFileEventHandler.onMoveProgressChange(moved, total);
							}
							
							S3Util.UpdateProgressMsg(String.format(notiHideProgressText, moved, total));
						}
					});
					
				}

				@Override
				public void onMoveCompleted(final int moved, final int total) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Pairs each photo's getPath() at completion with the folder name
							// saved before the move, by list index, and stores the pairs before
							// PhotoManager is reloaded.
							ArrayList<HideInformation> hideInformations = new ArrayList<HideInformation>();
							int index = 0;
							for (PhotoInfo p : hideTargetList) {
								hideInformations.add(new HideInformation(p.getPath(), originalPaths.get(index)));
								index++;
							}
							HideInformation.addEntries(SingletonDTO.getInstance().getMySQLHelper(), hideInformations);

							PhotoManager.getInstance().initialize();

							if (moveFileEventHandler != null) {
								moveFileEventHandler.onMoveCompleted(moved, total);
							}
							changeMode(MODE_NORMAL);
							S3Util.ShowProgressDialog(MemoListActivity.this, -1, "", false);
							notifyPhotoListUpdated();
						}
					});
				}
			});
			
			started = true;
		}
		
		return started;
	}
	
	/**
	 * Callback for delete(list, handler), called on the UI thread after the whole batch has been
	 * tried.
	 */
	public interface OnDeleteEventHandler {
		public void onDeleteCompleted();
	}
	
	/**
	 * Asks for confirmation, then deletes the photos one by one in an AsyncTask behind a progress
	 * dialog. Null or empty input shows nothing and never calls the handler. Cancel closes the
	 * dialog and also skips the handler.
	 */
	public void delete(final ArrayList<PhotoInfo> selectedPhotos, final OnDeleteEventHandler handler) {
		if (selectedPhotos != null && selectedPhotos.size() > 0) {
			new AlertDialog.Builder(MemoListActivity.this)
				.setMessage(R.string.deleteGuideMessage_select)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						S3Util.ShowProgressDialog(MemoListActivity.this, R.layout.progressdialog, String.format(notiDeleteProgressText, 0, selectedPhotos.size()), true);
						
						new AsyncTask<Void, Void, Void>() {
							int deleteFailedCount = 0;
							@Override
							protected Void doInBackground(Void... params) {
								PhotoManager pm = PhotoManager.getInstance();
								deletingFileCount = 0;
								deleteFailedCount = 0;
								for (PhotoInfo p : selectedPhotos) {
									// Increased before the post, so the text shows the 1-based
									// position, e.g. 3 of 5 for the third photo. The runnable
									// reads the field when it runs, so it may show a later count.
									deletingFileCount++;
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											S3Util.UpdateProgressMsg(String.format(notiDeleteProgressText, deletingFileCount, selectedPhotos.size()));
										}
									});
									
									// A failed delete is counted and the loop goes on with the
									// rest.
									if (pm.deletePhoto(p) == false) {
										deleteFailedCount++;
									}
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void aVoid) {
								if (deleteFailedCount > 0) {
									Toast.makeText(MemoListActivity.this, String.format(toastDeleteFailedCount, deleteFailedCount), Toast.LENGTH_LONG).show();
								}
								
								// Tag and photo/video counts are recalculated once after the whole
								// batch instead of after each photo.
								PhotoManager.getInstance().updateTagsAndPhotoVideoCounts();
								
								S3Util.ShowProgressDialog(MemoListActivity.this, -1, "", false);
								
								if(handler != null) {
									handler.onDeleteCompleted();
								}
								
								super.onPostExecute(aVoid);
							}
						}.execute();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		}
	}
	
	/**
	 * Unhides the checked photos of the top viewer fragment. With none checked it shows a toast.
	 * With any other fragment on top it only leaves select mode.
	 */
	private void unhide() {
		StackFragment topFragment = getTopFragment();
		if (topFragment instanceof GalleryFragment 
				|| topFragment instanceof ExploreByDateFragment
				|| topFragment instanceof ExploreTagFragment
				|| topFragment instanceof FolderViewFragment
				) {
			ArrayList<PhotoInfo> selectedPhotos;
			if(topFragment instanceof GalleryFragment) {
				GalleryFragment gf = (GalleryFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreByDateFragment) {
				ExploreByDateFragment gf = (ExploreByDateFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else {
				FolderViewFragment gf = (FolderViewFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			}

			if(selectedPhotos.size() > 0) {
				unhide(selectedPhotos, null);
			} else {
				changeMode(MODE_NORMAL);
				Toast.makeText(this, getString(R.string.no_photo_selected), Toast.LENGTH_SHORT).show();
			}
		} else {
			changeMode(MODE_NORMAL);
		}
	}
	
	/**
	 * Deletes the checked photos of the top viewer fragment after confirmation, then leaves select
	 * mode and refreshes. With none checked it leaves select mode and shows a toast.
	 */
	void delete() {
		StackFragment topFragment = getTopFragment();
		if (topFragment instanceof GalleryFragment 
				|| topFragment instanceof ExploreByDateFragment
				|| topFragment instanceof ExploreTagFragment
				|| topFragment instanceof FolderViewFragment
				) {
			ArrayList<PhotoInfo> selectedPhotos;
			if(topFragment instanceof GalleryFragment) {
				GalleryFragment gf = (GalleryFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreByDateFragment) {
				ExploreByDateFragment gf = (ExploreByDateFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else {
				FolderViewFragment gf = (FolderViewFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			}

			if(selectedPhotos.size() > 0) {
				delete(selectedPhotos, new OnDeleteEventHandler() {
					@Override
					public void onDeleteCompleted() {
						changeMode(MODE_NORMAL);
						notifyPhotoListUpdated();
					}
				});
			} else {
				changeMode(MODE_NORMAL);
				Toast.makeText(this, getString(R.string.no_photo_selected), Toast.LENGTH_SHORT).show();
			}
		} else {
			changeMode(MODE_NORMAL);
		}
	}
	
	/**
	 * Opens ShareBeforeFragment for the checked photos of the top viewer fragment.
	 * jumpToPhotatoShare is true from the bottom bar and false from the art wall. With nothing
	 * checked only a toast shows and select mode stays on. A non-viewer fragment on top does
	 * nothing.
	 */
	void share(boolean jumpToPhotatoShare) {
		StackFragment topFragment = getTopFragment();
		if (topFragment instanceof GalleryFragment 
				|| topFragment instanceof ExploreByDateFragment
				|| topFragment instanceof ExploreTagFragment
				|| topFragment instanceof FolderViewFragment
				) {
			ArrayList<PhotoInfo> selectedPhotos;
			if(topFragment instanceof GalleryFragment) {
				GalleryFragment gf = (GalleryFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreByDateFragment) {
				ExploreByDateFragment gf = (ExploreByDateFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else {
				FolderViewFragment gf = (FolderViewFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			}
			
			if (selectedPhotos.size() > 0) {
				final ShareBeforeFragment shareBeforeFragment = new ShareBeforeFragment();
				
				shareBeforeFragment.setShareTargetPhotos(selectedPhotos);
				shareBeforeFragment.setJumpToShareOnPhotato(jumpToPhotatoShare);
				// Select mode is left only when the share succeeded, so a cancelled share keeps
				// the selection.
				shareBeforeFragment.setOnCloseListener(new OnCloseListener() {
					@Override
					public void onCloseFragment() {
						// 성공적으로 공유되었을 경우 선택모드를 해제한다.
						if (shareBeforeFragment.isShareSucceeded()) {
							changeMode(MODE_NORMAL);
						}
					}
				});
				
				addFragment(shareBeforeFragment);
			}else{
				Toast.makeText(this, getString(R.string.no_photo_selected), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Opens the tag editor for the given photos with the caller's listener. Null or empty input
	 * does nothing.
	 */
	public void addTag(final ArrayList<PhotoInfo> selectedPhotos, final OnEditListener onEditListener) {
		if (selectedPhotos != null && selectedPhotos.size() > 0) {
			EditTagFragment2 editTagFragment = new EditTagFragment2();
			editTagFragment.setPhotos(selectedPhotos);
			editTagFragment.setOnEditListener(onEditListener);
			
			addFragment(editTagFragment);
		}
	}
	
	/**
	 * Adds tags to the checked photos of the top viewer fragment. Finishing the edit leaves select
	 * mode and refreshes; cancelling keeps the selection. With nothing checked a toast shows and
	 * the mode stays.
	 */
	void addTag() {
		StackFragment topFragment = getTopFragment();
		if (topFragment instanceof GalleryFragment 
				|| topFragment instanceof ExploreByDateFragment 
				|| topFragment instanceof ExploreTagFragment 
				|| topFragment instanceof FolderViewFragment
				) {
			
			ArrayList<PhotoInfo> selectedPhotos;
			if(topFragment instanceof GalleryFragment) {
				GalleryFragment gf = (GalleryFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreByDateFragment) {
				ExploreByDateFragment gf = (ExploreByDateFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			} else {
				FolderViewFragment gf = (FolderViewFragment)topFragment;
				selectedPhotos = gf.getCheckedItems();
			}
			
	
			if (selectedPhotos.size() > 0) {
				addTag(selectedPhotos, new OnEditListener() {
					@Override
					public void onEditFinished() {
						changeMode(MODE_NORMAL);
						notifyPhotoListUpdated();
					}
					@Override
					public void onCanceled() {
						
					}
				});
			} else {
				Toast.makeText(this, getString(R.string.no_photo_selected), Toast.LENGTH_SHORT).show();
			}
		} else {
			changeMode(MODE_NORMAL);
		}
	}
	
	public void setArtWallTitleText(String text, boolean canGoBack) {
		artWallFragment.setArtTitleText(text, canGoBack);
	}
	
	/**
	 * Re-initializes the tag view and, if on top, the FolderToTagFragment. Background callers
	 * always post it with runOnUiThread because it touches fragments.
	 */
	public void notifyPhotoListUpdated() {
		if(tagViewFragment2 != null) {
			tagViewFragment2.initialize();
		}
		
		StackFragment topFragment = getTopFragment();
		if(topFragment instanceof FolderToTagFragment) {
			((FolderToTagFragment)topFragment).initialize();
		}
	}
	
	void showCoach(View coachTargetView, String message, int bg) {
		CoachFragment f = new CoachFragment();
		f.setCoachInfo(coachTargetView, message, bg);
		addFragment(f);
	}
	
	@Override
	protected void onPause() {
		// Paired with the start in onResume; hiding the notice bar also resets noticeShown.
		ThumbnailDiskCacheThread.clearInstance();
		
		showNoticeIndicator(false);
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back is handled in order. The tag editor handles its own back. Share fragments are closed.
	 * Otherwise select mode is left first, then the art wall gets the event. If the art wall does
	 * not take it, the activity finishes with one fragment left or pops with more.
	 */
	@Override
	public void onBackPressed() {
		StackFragment topFragment = getTopFragment();
		if(topFragment instanceof EditTagFragment2) {
			((EditTagFragment2)topFragment).onBackPressed();
		} else if(topFragment instanceof ShareBeforeFragment 
				|| topFragment instanceof ShareToServerFragment) {
			topFragment.closeFragment(true, true);
		} else {
			if (changeMode(MODE_NORMAL) == false) {
				if(artWallFragment.onBackPressed() == false) {
					if(getFragmentCount() == 1) {
						finish();
					} else {
						super.onBackPressed();
					}
				}
			}
		}
	}
	
	// 선택모드 관련
	private static final int MODE_NORMAL = 0;
	private static final int MODE_SELECT = 1;
	/**
	 * Switches between normal and select mode. It returns true only when currentMode actually
	 * changed, which onBackPressed uses to decide whether back was used. The art wall's select
	 * view is reset on every call. When the mode differs, the top viewer is switched. Under
	 * SelectMoveFolderFragment, the GalleryFragment beneath it is switched instead.
	 */
	private boolean changeMode(int mode) {
		boolean modeChanged = false;
		
		if(artWallFragment != null)
			artWallFragment.initSelectViewMode();
		
		if(currentMode != mode) {
			StackFragment topFragment = getTopFragment();
			if(topFragment instanceof GalleryFragment) {
				GalleryFragment gf = (GalleryFragment)topFragment;
				gf.changeMode(mode);
			} else if(topFragment instanceof ExploreByDateFragment) {
				ExploreByDateFragment gf = (ExploreByDateFragment)topFragment;
				gf.changeMode(mode);
			} else if(topFragment instanceof FolderViewFragment) {
				FolderViewFragment gf = (FolderViewFragment)topFragment;
				gf.changeMode(mode);
			} else if(topFragment instanceof SelectMoveFolderFragment) {
				StackFragment secondFragment = getSecondFragment();
				if(secondFragment instanceof GalleryFragment) {
					GalleryFragment gf = (GalleryFragment)secondFragment;
					gf.changeMode(mode);
				}
			} else if(topFragment instanceof ExploreTagFragment) {
				ExploreTagFragment gf = (ExploreTagFragment)topFragment;
				gf.changeMode(mode);
			}
			
			
			// Returning to normal always restores the saved bottom bar type, even if currentMode
			// was not MODE_SELECT.
			if (mode == MODE_NORMAL) {
				bottomBarFragment.setViewType(prevBottomBarViewType);

				if(currentMode == MODE_SELECT) {
					currentMode = mode;
					artWallFragment.changeModeFromSelectToNormal();
					modeChanged = true;
				}
			} else if (mode == MODE_SELECT) {
				int curBottomViewType = bottomBarFragment.getViewType();
				// Only camera-type bars are saved and replaced with the tag/share bar. For
				// example, a long click with VIEW_TYPE_CAMERA saves CAMERA and shows TAGSHARE, and
				// changeMode(MODE_NORMAL) later restores CAMERA.
				if (curBottomViewType == BottomBarFragment.VIEW_TYPE_CAMERA || curBottomViewType == BottomBarFragment.VIEW_TYPE_TAGCAMERA) {
					prevBottomBarViewType = curBottomViewType;
					bottomBarFragment.setViewType(BottomBarFragment.VIEW_TYPE_TAGSHARE);
				}

				if(currentMode == MODE_NORMAL) {
					currentMode = mode;
					// The selected count starts at 0 before the art wall enters select mode.
					artWallFragment.setSelectedCount(0, false);
					artWallFragment.changeModeToSelect();
					modeChanged = true;
				}
			}
		}
		
		return modeChanged;
	}
	
	//EXPLORE TAG
	ExploreTagFragment.OnExploreTagEventListener onExploreTagEventListener = new ExploreTagFragment.OnExploreTagEventListener() {
		@Override
		public void onScroll(AbsListView lst, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			bottomBarFragment.onScroll(lst, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		@Override
		public void onChangeBottomBarType(int type) {
			bottomBarFragment.setViewType(type);
		}

		@Override
		public void onChangeModeToSelectByLongClick() {
			changeMode(MemoListActivity.MODE_SELECT);
		}
		
		@Override
		public void onChangeModeToNormal() {
			changeMode(MemoListActivity.MODE_NORMAL);
		}
		
		@Override
		public void onSelectedItemCountChanged(ArrayList<PhotoInfo> selectedPhotos) {
			// Only the first selected photo is checked: if it has PROPERTY_HIDDEN, the art wall
			// gets true with the count, else false.
			if (selectedPhotos.size() > 0 && selectedPhotos.get(0).hasProperty(TagInfo.PROPERTY_HIDDEN)) {
				artWallFragment.setSelectedCount(selectedPhotos.size(), true);
			} else {
				artWallFragment.setSelectedCount(selectedPhotos.size(), false);
			}
		}
		
		@Override
		public void onTitleTextChange(String titleText, boolean arrowButtonVisible) {
			artWallFragment.setArtTitleText(titleText, arrowButtonVisible);
		}
	};
	
	//GALLERY FRAGMENT
	GalleryFragment.OnGalleryEventListener onGalleryEventListener = new GalleryFragment.OnGalleryEventListener() {
		@Override
		public void onScroll(AbsListView lst, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			bottomBarFragment.onScroll(lst, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		@Override
		public void onChangeBottomBarType(int type) {
			bottomBarFragment.setViewType(type);
		}
		@Override
		public void onChangeModeToSelectByLongClick() {
			changeMode(MemoListActivity.MODE_SELECT);
		}
		@Override
		public void onSelectedItemCountChanged(int selectedCount) {
			artWallFragment.setSelectedCount(selectedCount, false);
		}
		@Override
		public void onTitleTextChanged(String title, boolean arrowButtonVisible) {
			artWallFragment.setArtTitleText(title, arrowButtonVisible);
		}
	};
	
	//FOLDER VIEW FRAGMENT
	FolderViewFragment.OnFolderViewEventListener onFolderViewEventListener = new FolderViewFragment.OnFolderViewEventListener() {
		@Override
		public void onScroll(AbsListView lst, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			bottomBarFragment.onScroll(lst, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		@Override
		public void onChangeBottomBarType(int type) {
			bottomBarFragment.setViewType(type);
		}
		@Override
		public void onChangeModeToSelectByLongClick() {
			changeMode(MemoListActivity.MODE_SELECT);
		}
		@Override
		public void onSelectedItemCountChanged(int selectedCount) {
			artWallFragment.setSelectedCount(selectedCount, false);
		}
	};
	
	//TAG VIEW
	TagViewFragment2.OnTagViewEventListener onTagViewEventListener = new TagViewFragment2.OnTagViewEventListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			bottomBarFragment.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		@Override
		public void onChangeBottomBarType(int type) {
			bottomBarFragment.setViewType(type);
		}
	};
	
	/**
	 * AllViewFragment can leave select mode, get the bottom bar's add-tag button (e.g. to place a
	 * coach mark), and show coach marks through showCoach.
	 */
	AllViewFragment.OnAllViewFragmentEventListener onAllViewFragmentEventListener = new AllViewFragment.OnAllViewFragmentEventListener() {
		@Override
		public void onChangeModeToNormal() {
			changeMode(MemoListActivity.MODE_NORMAL);
		}
		@Override
		public View getAddTagButton() {
			return bottomBarFragment.getAddTagButton();
		}
		@Override
		public void onShowCoach(View coachTargetView, String message, int bg) {
			showCoach(coachTargetView, message, bg);
		}
	};
}
