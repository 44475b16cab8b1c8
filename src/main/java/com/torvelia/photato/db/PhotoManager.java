/*
 * Keeps one shared in-memory catalogue of media entries loaded from the database, split into
 * visible `photos` and `hiddenPhotos`, plus the list of managed folders kept in preferences.
 * createInstance must run before getInstance returns anything but null, and initialize must run
 * before most other methods, because they iterate `photos` and `managedFolders` directly.
 * scanPhotoList reconciles the stored entries with a media list, writes the differences, reloads
 * both lists, and may hand EXIF filling to a background thread that saves in batches of 100. Tag,
 * folder and search queries read `photos`. Move, hide and unhide chain one AsyncTask per file,
 * each started from the previous file's callback, and finish by refreshing auto tags and calling
 * the handler.
 */
package com.torvelia.photato.db;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torvelia.libs.file.MediaFileFunctions;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.Define;
import com.torvelia.photato.R;
import com.torvelia.photato.db.tables.HideInformation;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PhotoManager
{
	/**
	 * Set by initialize only when it loads at least one entry, and always set by scanPhotoList.
	 */
	private boolean 					isScanned	= false;
	/**
	 * Only stored and returned by this class; nothing here reads it to change behaviour.
	 */
	private boolean						forceScan	= false;
	private Context 					context;
	/**
	 * Visible entries in photo-date order as loaded; null until initialize or scanPhotoList runs.
	 * The recent-photo cut-off and getFirstPhoto rely on this order.
	 */
	private ArrayList<PhotoInfo> 		photos 		= null;
	/**
	 * Entries whose isHidden() is true, moved out of `photos` by distinguishHiddenFiles and kept
	 * in the same relative order.
	 */
	private ArrayList<PhotoInfo> 		hiddenPhotos = null;
	/**
	 * Null until initialize; getManagedFolders checks for null, but updateManagedFolders and
	 * updateTagsAndPhotoVideoCounts use it directly.
	 */
	private ArrayList<String> 			managedFolders;
	private static PhotoManager 		instance 	= null;
	/**
	 * At most one EXIF worker is tracked; starting a new one interrupts the previous one.
	 */
	private Thread 						noExifFillThread = null;
	
	private PhotoManager(Context applicationContext)
	{
		this.context = applicationContext;
	}
	
	/**
	 * Only the first call creates the instance, so later calls keep the first context and ignore
	 * theirs.
	 */
	public static void createInstance(Context applicationContext)
	{
		if (instance == null)
			instance = new PhotoManager(applicationContext);
	}
	
	/**
	 * Returns null until createInstance has been called.
	 */
	public static PhotoManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Loads folders and entries and splits off hidden ones. It must run before
	 * updateManagedFolders, which clears the list created here.
	 */
	public void initialize()
	{
		managedFolders = new ArrayList<String>();
		String joinedFolders = S3Util.getPreference(context, Define.PREF_NAME, Define.PREF_MANAGED_FOLDERS, "");
		// Splitting on runs of CR/LF reverses the "\n" join in updateManagedFolders and drops
		// blank lines between entries. An empty preference still yields one empty-string entry,
		// because split returns the whole input when nothing matches.
		String[] folders = joinedFolders.split("[\\r\\n]+");
		for (String s : folders)
		{
			managedFolders.add(s);
		}
		photos = PhotoInfo.getAllPhotosByPhotoDate(SingletonDTO.getInstance().getMySQLHelper(), context);
		// Hidden entries are split off before auto tags are applied, so
		// updateTagsAndPhotoVideoCounts only touches visible entries.
		distinguishHiddenFiles();
		updateTagsAndPhotoVideoCounts();
		
		// An empty database leaves isScanned false.
		if (photos.size() > 0)
			isScanned = true;
	}
	
	/**
	 * Filters `photos` in place, so it has to run after each reload from the database. It is
	 * synchronized with the other methods that mutate or walk `photos`.
	 */
	private synchronized void distinguishHiddenFiles()
	{
		if (hiddenPhotos == null)
			hiddenPhotos = new ArrayList<PhotoInfo>();
		
		hiddenPhotos.clear();
		int cnt = photos.size();
		for (int i = 0; i < cnt; i++)
		{
			PhotoInfo p = photos.get(i);
			if (p.isHidden())
			{
				hiddenPhotos.add(p);
				// After a removal the next element shifts into slot i, so i and cnt are stepped
				// back to examine it. For example, with [A, H1, H2, D] removing H1 at i=1 puts H2
				// at 1, and i returns to 1 on the next pass.
				photos.remove(i);
				i--;
				cnt--;
			}
		}
	}
	
	/**
	 * Persists the new folder set in the same newline-joined form initialize reads, then copies it
	 * into the held list rather than keeping the caller's list.
	 */
	public void updateManagedFolders(ArrayList<String> managedFolders)
	{
		String joinedFolders = TextUtils.join("\n", managedFolders);
		S3Util.setPreference(context, Define.PREF_NAME, Define.PREF_MANAGED_FOLDERS, joinedFolders);
		this.managedFolders.clear();
		this.managedFolders.addAll(managedFolders);
		// Auto tags are recomputed from the new folder set.
		updateTagsAndPhotoVideoCounts();
	}
	
	/**
	 * Copies into the caller's list, which stays empty before initialize has created the held
	 * list.
	 */
	public void getManagedFolders(ArrayList<String> managedFolders)
	{
		managedFolders.clear();
		if (this.managedFolders != null)
			managedFolders.addAll(this.managedFolders);
	}
	
	public boolean isScanned()
	{
		return isScanned;
	}
	
	public boolean isForceScan()
	{
		return forceScan;
	}
	
	public void setForceScan(boolean forceScan)
	{
		this.forceScan = forceScan;
	}
	
	/**
	 * Merges the stored entries, loaded in file-date order, with the media list, assuming both
	 * follow the order comparePhoto uses. photoIndex is a cursor into the stored list. For each
	 * media item, a match advances the cursor, c > 0 inserts a new entry before the cursor, and c
	 * < 0 drops stored entries until the item is reached. Example: stored [A, C, D] against media
	 * [A, B, D]. A matches. B against C gives c > 0, so B is inserted and the cursor moves to C. D
	 * against C gives c < 0, so C is dropped, D then matches, and the result is saves [B] and
	 * deletes [C].
	 */
	public boolean scanPhotoList(ArrayList<PhotoUtil.ImageData> contentResolverPhoto, final ScanCompleteListener scanCompleteListener)
	{
		ArrayList<PhotoInfo> scanTargetPhotos = PhotoInfo.getAllPhotosByFileDate(SingletonDTO.getInstance().getMySQLHelper(), context);
		int photoIndex = 0;

		S3MySQLHelper sqlHelper = SingletonDTO.getInstance().getMySQLHelper();
		ArrayList<PhotoInfo> saveTargets = new ArrayList<PhotoInfo>();
		ArrayList<PhotoInfo> deleteTargets = new ArrayList<PhotoInfo>();
		int count = contentResolverPhoto.size();
		for (int i = 0; i < count; i++)
		{
			PhotoUtil.ImageData imageData = contentResolverPhoto.get(i);
			
			// Once the cursor passes the end of the stored list, every remaining media item is new
			// and goes to the else branch below.
			if (photoIndex < scanTargetPhotos.size())
			{
				PhotoInfo p = scanTargetPhotos.get(photoIndex);
				int c = p.comparePhoto(imageData.imgId);
				if (c == 0)
				{
					photoIndex++;
				}
				else if (c > 0)
				{
					p = new PhotoInfo(sqlHelper, context, imageData.imgId, imageData.path, 
							imageData.modifiedDate, imageData.mediaType, imageData.imgWidth, imageData.imgHeight);
					saveTargets.add(p);
					scanTargetPhotos.add(photoIndex, p);
					photoIndex++;
				}
				else
				{
					// Stored entries that sort before the current item are absent from the media
					// list. Hidden ones are stepped over rather than deleted, so they survive the
					// scan.
					while (c < 0)
					{
						if (p.isHidden() == false)
						{
							deleteTargets.add(p);
							scanTargetPhotos.remove(photoIndex);
						}
						else
						{
							photoIndex++;
						}
							
						// When the stored list runs out, c is forced to 1 so the current item is
						// added as new below.
						if (photoIndex >= scanTargetPhotos.size())
						{
							c = 1;
							break;
						}
						else
						{
							p = scanTargetPhotos.get(photoIndex);
							c = p.comparePhoto(imageData.imgId);
						}
					}
					if (c == 0)
					{
						photoIndex++;
					}
					else if (c > 0)
					{
						PhotoInfo p1 = new PhotoInfo(sqlHelper, context, imageData.imgId, imageData.path, 
								imageData.modifiedDate, imageData.mediaType, imageData.imgWidth, imageData.imgHeight);
						saveTargets.add(p1);
						scanTargetPhotos.add(photoIndex, p1);
						photoIndex++;
					}
				}
			}
			else
			{
				PhotoInfo p = new PhotoInfo(sqlHelper, context, imageData.imgId, imageData.path, 
						imageData.modifiedDate, imageData.mediaType, imageData.imgWidth, imageData.imgHeight);
				saveTargets.add(p);
				scanTargetPhotos.add(p);
				photoIndex++;
			}
		}
		// Stored entries past the last scanned item are not on the device either.
		while (photoIndex < scanTargetPhotos.size())
		{
			PhotoInfo p = scanTargetPhotos.get(photoIndex);
			// As in the main loop, hidden entries stay even though the media list does not contain
			// them.
			if (p.isHidden() == false)
			{
				deleteTargets.add(p);
				scanTargetPhotos.remove(photoIndex);
			}
			else
			{
				photoIndex++;
			}
		}
		
		// carry tags and location over from a deleted entry with the same file name
		for (PhotoInfo sp : saveTargets)
		{
			// Matching is by file name only, so a file that reappears under a new media id with an
			// unchanged name keeps its tags and location. If several deleted entries share that
			// name, each one migrates into the new entry in turn.
			for (PhotoInfo dp : deleteTargets)
			{
				if (dp.getFileName().equals(sp.getFileName()))
					sp.migrateTagAndLocation(dp);
			}
		}
		
		// Collected from the merged list, so it includes new entries not yet saved and the hidden
		// entries that were kept.
		ArrayList<PhotoInfo> noExifPhotos = new ArrayList<PhotoInfo>();
		for (PhotoInfo p : scanTargetPhotos)
		{
			if (!p._isExifFilled())
				noExifPhotos.add(p);
		}
		
		// Up to 100 entries are filled synchronously. New entries among them get their EXIF data
		// before saveTargets is written below. Above 100, the entries are saved without EXIF data
		// and filled later by the worker.
		if (noExifPhotos.size() <= 100)
		{
			for (PhotoInfo p : noExifPhotos)
				PhotoInfo._fillExifInfo(context, p);
			
			PhotoInfo.saveMultiple(noExifPhotos, sqlHelper);
		}
		
		
		// Deletes are written before saves.
		PhotoInfo.deleteMultiple(deleteTargets, sqlHelper);
		PhotoInfo.saveMultiple(saveTargets, sqlHelper);
		
		// The list is reloaded rather than reusing scanTargetPhotos, because that list is in
		// file-date order and still holds hidden entries. The split and the auto tags are then
		// redone on the fresh objects.
		photos = PhotoInfo.getAllPhotosByPhotoDate(SingletonDTO.getInstance().getMySQLHelper(), context);
		distinguishHiddenFiles();
		isScanned = true;
		updateTagsAndPhotoVideoCounts();
		
		// With the worker path, the listener hears from the worker thread. Otherwise
		// onScanComplete(0) is called here on the caller's thread, even when up to 100 entries
		// were just filled.
		if (noExifPhotos.size() > 100)
			startScanExifInfo(noExifPhotos, scanCompleteListener);
		else if (scanCompleteListener != null)
			scanCompleteListener.onScanComplete(0);
		
		// True only when entries were added or removed; EXIF fills alone do not count as a change.
		if (deleteTargets.size() > 0 || saveTargets.size() > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Counts visible entries only; hidden ones are excluded.
	 */
	public int getPhotoAndVideoCount()
	{
		return photos == null ? 0 : photos.size();
	}
	
	/**
	 * Fills EXIF data on a new thread and saves every 100 fills. An interrupt only takes effect at
	 * the Thread.sleep(1) below, which throws InterruptedException once the flag is set. The
	 * previous worker therefore stops at its next photo and saves its partial batch.
	 */
	private void startScanExifInfo(final ArrayList<PhotoInfo> noExifPhotos, final ScanCompleteListener scanCompleteListener)
	{
		if (noExifPhotos.size() > 0)
		{
			if (noExifFillThread != null)
				noExifFillThread.interrupt();
			
			noExifFillThread = new Thread(new Runnable()
			{
				public void run()
				{
					ArrayList<PhotoInfo> filledSegment = new ArrayList<PhotoInfo>();
					int filledCnt = 0;
					try
					{
						for (PhotoInfo p : noExifPhotos)
						{
							// This sleep is the only point where the loop can see an interrupt,
							// and it also yields between photos.
							Thread.sleep(1);
							
							// Re-checked because the synchronous path or an earlier worker may
							// already have filled this entry.
							if (!p._isExifFilled())
							{
								PhotoInfo._fillExifInfo(context, p);
								
								filledCnt++;
								filledSegment.add(p);
							}
							
							
							// Saves each completed batch of 100, refreshes auto tags and reports
							// progress. For example, 250 fills save at 100 and 200, and the last
							// 50 are saved after the loop.
							if (filledCnt % 100 == 0)
							{
								PhotoInfo.saveMultiple(filledSegment, SingletonDTO.getInstance().getMySQLHelper());
								updateTagsAndPhotoVideoCounts();
								if (scanCompleteListener != null)
									scanCompleteListener.onScanned();
								filledSegment.clear();
							}
						}
					
						
						// Writes whatever is left after the last full batch, then reports the
						// total number of fills.
						PhotoInfo.saveMultiple(filledSegment, SingletonDTO.getInstance().getMySQLHelper());
						updateTagsAndPhotoVideoCounts();
						
						if (scanCompleteListener != null)
							scanCompleteListener.onScanComplete(filledCnt);
					}
					catch (InterruptedException e)
					{
						// On interrupt, the partial batch is kept and tags are refreshed, but
						// onScanComplete is never called.
						PhotoInfo.saveMultiple(filledSegment, SingletonDTO.getInstance().getMySQLHelper());
						updateTagsAndPhotoVideoCounts();
					}
				}
			});
			
			noExifFillThread.start();
		}
	}
	
	/**
	 * onScanned comes from the worker after each batch. onScanComplete comes either from
	 * scanPhotoList's thread with 0, or from the worker with the number of entries it filled.
	 */
	public interface ScanCompleteListener
	{
		void onScanned();
		void onScanComplete(int filledCount);
	}
	
	/**
	 * Returns the first entry in photo-date order, or null when the list is empty or not yet
	 * loaded.
	 */
	public PhotoInfo getFirstPhoto()
	{
		return photos != null && photos.size() > 0 ? photos.get(0) : null;
	}
	
	/**
	 * Despite its name, only reapplies auto tags to each visible entry using the current managed
	 * folders; no counts are computed here. Fails if called before `photos` is loaded.
	 */
	public synchronized void updateTagsAndPhotoVideoCounts()
	{
		for (PhotoInfo p : photos)
			PhotoInfo.updateAutoTags(p, managedFolders);
	}
	
	/**
	 * Prepends to match the newest-first order; only the in-memory list is changed here.
	 */
	public synchronized void newPhotoTaken(PhotoInfo p)
	{
		photos.add(0, p);
		
		
	}
	
	/**
	 * Appends, without clearing, the entries dated within about 90 days of now. The window is 3600
	 * × 1000 × 24 × 30 × 3 = 7,776,000,000 ms. The long literals matter: 30 days alone is
	 * 2,592,000,000 ms, more than int can hold.
	 */
	public void getRecentPhotosIn3Month(ArrayList<PhotoInfo> recentPhotos)
	{
		if (photos != null)
		{
			Calendar c = Calendar.getInstance();
			long pctime;
			long threshold = c.getTimeInMillis();
			long threeMonths = 3600L * 1000L * 24L * 30L * 3L;
			threshold -= threeMonths;
			
			for (PhotoInfo p : photos)
			{
				Calendar pc = p.getPhotoDate();
				if (pc != null)
				{
					pctime = pc.getTimeInMillis();
					// The loop stops at the first dated entry older than the threshold, which is
					// correct only because `photos` is ordered newest first. Undated entries are
					// skipped without stopping the loop.
					if (pctime >= threshold)
						recentPhotos.add(p);
					else
						break;
				}
			}
		}
	}
	
	
	/**
	 * Clears the map, then groups visible entries by folder name; each group keeps the photo-date
	 * order of `photos`.
	 */
	public void getFolderList(HashMap<String, ArrayList<PhotoInfo>> folderList)
	{
		if (folderList != null && photos != null)
		{
			folderList.clear();
			for (PhotoInfo p : photos)
			{
				ArrayList<PhotoInfo> storage = folderList.get(p.getFolderName());
				if (storage == null)
				{
					storage = new ArrayList<PhotoInfo>();
					folderList.put(p.getFolderName(), storage);
				}
				
				storage.add(p);
			}
		}
	}
	
	/**
	 * Builds one group per label, drawn from four sources: user tags without properties, the video
	 * auto tag, representative names of managed folders, and the main exposure location. All
	 * groups share one map keyed by label, so equal strings from different sources share the group
	 * and type of whichever came first.
	 */
	public void getTagAndPhotos(HashMap<String, PhotoListInfo> tagList)
	{
		if (tagList != null && photos != null)
		{
			tagList.clear();
			ArrayList<String> tags = new ArrayList<String>();
			
			
			for (PhotoInfo p : photos)
			{
				// The list is reused for every photo, so it is cleared before this photo's user
				// tags are read.
				tags.clear();
				p.getUserTags(tags);
				for (String t : tags)
				{
					if (TagInfo.getPropertyCount(t) <= 0)
					{
						PhotoListInfo photoListInfo = tagList.get(t);
						if (photoListInfo == null)
						{
							photoListInfo = new PhotoListInfo(PhotoListInfo.TYPE_USER);
							photoListInfo.tags.add(t);
							tagList.put(t, photoListInfo);
						}
						
						// The size check runs before the inner loop, so the five-tag cap is soft:
						// a group holding four related tags can gain several more from one photo.
						// Related tags come from the photo's full user-tag list, including tags
						// with properties.
						if (photoListInfo.relatedTags.size() < 5)
						{
							for (String t2 : tags)
							{
								if (!t.equals(t2))
								{
									if (photoListInfo.relatedTags.contains(t2) == false)
									{
										photoListInfo.relatedTags.add(t2);
										photoListInfo.pureRelatedTags.add(TagInfo.toPureName(t2));
									}
								}
							}
						}
						
						photoListInfo.photos.add(p);
						if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
							photoListInfo.photoCnt++;
						else if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
							photoListInfo.videoCnt++;
					}
				}
				
				// This group's related tags also come from `tags`, which still holds this photo's
				// user tags from the loop above.
				if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
				{
					String t = Define.AUTO_TAG_VIDEO;
					PhotoListInfo photoListInfo = tagList.get(t);
					if (photoListInfo == null)
					{
						photoListInfo = new PhotoListInfo(PhotoListInfo.TYPE_VIDEO);
						photoListInfo.tags.add(t);
						tagList.put(t, photoListInfo);
					}
					
					if (photoListInfo.relatedTags.size() < 5)
					{
						for (String t2 : tags)
						{
							if (!t.equals(t2))
							{
								if (photoListInfo.relatedTags.contains(t2) == false)
								{
									photoListInfo.relatedTags.add(t2);
									photoListInfo.pureRelatedTags.add(TagInfo.toPureName(t2));
								}
							}
						}
					}
					
					photoListInfo.photos.add(p);
					if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
						photoListInfo.photoCnt++;
					else if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
						photoListInfo.videoCnt++;
				}
				

				// Managed folders are grouped under PhotoInfo.getRepresentativeFolderName, so
				// folders that map to the same name form one group.
				if (p.isFolderNameManaged())
				{
					String t = PhotoInfo.getRepresentativeFolderName(p.getFolderName());
					PhotoListInfo photoListInfo = tagList.get(t);
					if (photoListInfo == null)
					{
						photoListInfo = new PhotoListInfo(PhotoListInfo.TYPE_FOLDER);
						photoListInfo.tags.add(t);
						tagList.put(t, photoListInfo);
					}
					
					if (photoListInfo.relatedTags.size() < 5)
					{
						for (String t2 : tags)
						{
							if (!t.equals(t2))
							{
								if (photoListInfo.relatedTags.contains(t2) == false)
								{
									photoListInfo.relatedTags.add(t2);
									photoListInfo.pureRelatedTags.add(TagInfo.toPureName(t2));
								}
							}
						}
					}
					
					photoListInfo.photos.add(p);
					
					if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
						photoListInfo.photoCnt++;
					else if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
						photoListInfo.videoCnt++;
				}
				
				if (p.getMainExposureLocation() != null)
				{
					String t = p.getMainExposureLocation();
					PhotoListInfo photoListInfo = tagList.get(t);
					if (photoListInfo == null)
					{
						photoListInfo = new PhotoListInfo(PhotoListInfo.TYPE_LOCATION);
						photoListInfo.tags.add(t);
						tagList.put(t, photoListInfo);
					}
					
					if (photoListInfo.relatedTags.size() < 5)
					{
						for (String t2 : tags)
						{
							if (!t.equals(t2))
							{
								if (photoListInfo.relatedTags.contains(t2) == false)
								{
									photoListInfo.relatedTags.add(t2);
									photoListInfo.pureRelatedTags.add(TagInfo.toPureName(t2));
								}
							}
						}
					}
					
					photoListInfo.photos.add(p);
					if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
						photoListInfo.photoCnt++;
					else if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
						photoListInfo.videoCnt++;
				}
			}
			
		}
	}
	
	/**
	 * Emits user tags, then folder tags, then location tags for levels 0 to 3. Each block is
	 * sorted in String natural order, which is case-sensitive. Only folder names are deduplicated
	 * here.
	 */
	public void getAllTags(ArrayList<TagInfo> tags)
	{
		ArrayList<String> userTags = new ArrayList<String>();
		ArrayList<String> folderTags = new ArrayList<String>();
		ArrayList<String> locationTags0 = new ArrayList<String>();
		ArrayList<String> locationTags1 = new ArrayList<String>();
		ArrayList<String> locationTags2 = new ArrayList<String>();
		ArrayList<String> locationTags3 = new ArrayList<String>();
		
		tags.clear();
		
		for (PhotoInfo p : photos)
		{
			p.getUserTags(userTags);
			p.getLocationTags(locationTags0, 0);
			p.getLocationTags(locationTags1, 1);
			p.getLocationTags(locationTags2, 2);
			p.getLocationTags(locationTags3, 3);
			
			if (p.isFolderNameManaged())
			{
				String fn = PhotoInfo.getRepresentativeFolderName(p.getFolderName());
				if (folderTags.contains(fn) == false)
					folderTags.add(fn);
			}
		}
		
		Collections.sort(userTags);
		Collections.sort(folderTags);
		Collections.sort(locationTags0);
		Collections.sort(locationTags1);
		Collections.sort(locationTags2);
		Collections.sort(locationTags3);
		
		for (String t : userTags)
			tags.add(new TagInfo(t, TagInfo.TYPE_USER));
		for (String t : folderTags)
			tags.add(new TagInfo(t, TagInfo.TYPE_FOLDER));
		for (String t : locationTags0)
			tags.add(new TagInfo(t, TagInfo.TYPE_LOCATION));
		for (String t : locationTags1)
			tags.add(new TagInfo(t, TagInfo.TYPE_LOCATION));
		for (String t : locationTags2)
			tags.add(new TagInfo(t, TagInfo.TYPE_LOCATION));
		for (String t : locationTags3)
			tags.add(new TagInfo(t, TagInfo.TYPE_LOCATION));
	}
	
	
	/**
	 * Keeps user tags without properties, and tags with properties only when they carry
	 * PROPERTY_SELFIE. The result is sorted alphabetically.
	 */
	public void getUserTagsForTagRecommend(ArrayList<TagInfo> tags)
	{
		ArrayList<String> userTags = new ArrayList<String>();
		tags.clear();
		
		for (PhotoInfo p : photos)
			p.getUserTags(userTags);
		
		for (int i = 0; i < userTags.size(); i++)
		{
			if (TagInfo.getPropertyCount(userTags.get(i)) > 0)
			{
				if (!TagInfo.hasProperty(userTags.get(i), TagInfo.PROPERTY_SELFIE))
				{
					// Stepping i back re-examines the element shifted into slot i after the
					// removal.
					userTags.remove(i);
					i--;
				}
				
			}
		}
		
		Collections.sort(userTags);
		for (String t : userTags)
			tags.add(new TagInfo(t, TagInfo.TYPE_USER));
	}
	
	/**
	 * Returns true when the file does not exist. When File.delete succeeds, the matching
	 * MediaStore row is removed and the outcome of that delete is not checked. When File.delete
	 * fails, the result comes from the content-provider fallback.
	 */
	public static boolean deleteMedia(Context context, String path)
	{
		boolean deleted = true;
		File f = new File(path);
		if (f.exists())
		{
			if (f.delete())
				context.getContentResolver().delete(
						MediaStore.Files.getContentUri("external"),
						MediaStore.Files.FileColumns.DATA + "=?",
						new String[]{path});
			else
				deleted = MediaFileFunctions.deleteViaContentProvider(context, path);
		}
		
		return deleted;
	}
	
	/**
	 * The database entry and the list entry are dropped only when the file removal reports
	 * success. Only `photos` is searched, so an entry held in hiddenPhotos stays there.
	 */
	public synchronized boolean deletePhoto(PhotoInfo photoInfo)
	{
		if (deleteMedia(context, photoInfo.getPath()))
		{
			photoInfo.delete();
			photos.remove(photoInfo);
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * For a copy that succeeded, exactly one of these is called, once the work for that file is
	 * finished.
	 */
	interface SingleFileMoveEventHandler
	{
		void onMoveCompleted();
		void onMoveFailed();
	}
	
	/**
	 * Copies the file, then asks the media scanner to index the copy. It returns true as soon as
	 * the scan is requested, and the outcome arrives later through h on the scanner's callback
	 * thread. It returns false when the copy fails, in which case h is never called.
	 */
	private boolean moveSingleFile(final Context context, final PhotoInfo p, String targetPath, final SingleFileMoveEventHandler h)
	{
		final String movedFilePath = S3File.copyFile(p.getPath(), targetPath);
		if (movedFilePath != null)
		{
			MediaScannerConnection.scanFile(context, new String[]{movedFilePath}, null, new MediaScannerConnection.OnScanCompletedListener()
			{
				public void onScanCompleted(String path, Uri uri)
				{
					if (path.equals(movedFilePath))
					{
						// check MediaStore again.
						PhotoUtil.ImageData imageData = PhotoUtil.getContentResolverPhoto(context, movedFilePath);
						// If MediaStore has no record of the copy, the copy is deleted. If the
						// original cannot be deleted, the copy is deleted as well. Either way,
						// exactly one file remains.
						if (imageData == null)
						{
							deleteMedia(context, movedFilePath);
							h.onMoveFailed();
						}
						else if (!deleteMedia(context, p.getPath()))
						{
							deleteMedia(context, movedFilePath);
							h.onMoveFailed();
						}
						else
						{
							p.removeHideTags();
							// Runs while p still carries its old id and path; only afterwards is p
							// rebuilt with the media id, path and modified date of the copy, and
							// then saved.
							p._deleteJustInDBAndThumbnail();
							p._setId(imageData.imgId);
							p._setPath(movedFilePath);
							p._setFileModifiedDate(imageData.modifiedDate);
							p.setHideUnhide();
							p._cacheToPhotoMap();

							ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
							photos.add(p);
							PhotoInfo.saveMultiple(photos, SingletonDTO.getInstance().getMySQLHelper());

							h.onMoveCompleted();
						}
					}
					else
					{
						h.onMoveFailed();
					}
				}
			});

			return true;
		}
		
		return false;
	}
	
	/**
	 * onMoveProgressChange receives a 1-based index from a background thread. onMoveCompleted runs
	 * on whichever thread ends the chain: the caller's thread for an empty list, a task thread, or
	 * the media scanner's callback thread.
	 */
	public interface MoveFileEventHandler
	{
		void onMoveCompleted(int movedCount, int total);
		void onMoveProgressChange(int index, int total);
	}

	/**
	 * Moves photos[index..] one at a time, starting from index 0 and movedCount 0. Each step runs
	 * in a new AsyncTask and starts the next step from its callback, or directly when the copy
	 * fails. For example, three photos where the second copy fails report progress 1/3, 2/3 and
	 * 3/3, then onMoveCompleted(2, 3).
	 */
	public void moveFiles(final Context context, final ArrayList<PhotoInfo> photos, final int index, final int movedCount, final String targetPath, final MoveFileEventHandler h)
	{
		if (photos.size() <= index)
		{
			// Entries are updated in place by moveSingleFile, so only the auto tags are
			// recomputed, once, after every path has changed.
			updateTagsAndPhotoVideoCounts();
			if (h != null)
				h.onMoveCompleted(movedCount, photos.size());
		}
		else
		{
			AsyncTask<Void, Void, Void> task;

			task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					PhotoInfo moveTarget = photos.get(index);

					if (h != null)
						h.onMoveProgressChange(index + 1, photos.size());

					boolean ret = moveSingleFile(context, moveTarget, targetPath, new SingleFileMoveEventHandler()
					{
						public void onMoveCompleted()
						{
							moveFiles(context, photos, index + 1, movedCount + 1, targetPath, h);
						}

						public void onMoveFailed()
						{
							moveFiles(context, photos, index + 1, movedCount, targetPath, h);
						}
					});

					if (ret == false)
						moveFiles(context, photos, index + 1, movedCount, targetPath, h);

					return null;
				}
			};

			task.execute();
		}
	}
	
	
	
	/**
	 * Moves each photo back to the full path recorded in its HideInformation entry, which is
	 * looked up by its current path. Photos without an entry are skipped and not counted. The
	 * entry is deleted only after a successful move.
	 */
	public void unhideFiles(final Context context, final ArrayList<PhotoInfo> photos, final int index, final int movedCount, final MoveFileEventHandler h)
	{
		if (photos.size() <= index)
		{
			updateTagsAndPhotoVideoCounts();
			if (h != null)
				h.onMoveCompleted(movedCount, photos.size());
		}
		else
		{
			AsyncTask<Void, Void, Void> task;
			
			task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					final PhotoInfo moveTarget = photos.get(index);
					
					if (h != null)
						h.onMoveProgressChange(index + 1, photos.size());

					final HideInformation hi = HideInformation.getEntry(SingletonDTO.getInstance().getMySQLHelper(), moveTarget.getPath());

					if (hi == null)
					{
						unhideFiles(context, photos, index + 1, movedCount, h);
					}
					else
					{
						boolean ret = moveSingleFile(context, moveTarget, hi.getOriginalFullPath(), new SingleFileMoveEventHandler()
						{
							public void onMoveCompleted()
							{
								hi.delete(SingletonDTO.getInstance().getMySQLHelper());
								unhideFiles(context, photos, index + 1, movedCount + 1, h);
							}

							public void onMoveFailed()
							{
								unhideFiles(context, photos, index + 1, movedCount, h);
							}
						});

						// The copy to the recorded path failed, so h was not called and the chain
						// must be continued here.
						if (ret == false)
						{
							// fall back to the default picture folder
							String targetFolder = context.getString(R.string.folder_picture);
							targetFolder = S3File.getDirectory(targetFolder);
							targetFolder += File.separator;
							
							ret = moveSingleFile(context, moveTarget, targetFolder, new SingleFileMoveEventHandler()
							{
								public void onMoveCompleted()
								{
									hi.delete(SingletonDTO.getInstance().getMySQLHelper());
									unhideFiles(context, photos, index + 1, movedCount + 1, h);
								}

								public void onMoveFailed()
								{
									unhideFiles(context, photos, index + 1, movedCount, h);
								}
							});
							
							// Both copies failed, so the photo is skipped without being counted.
							if (ret == false)
								unhideFiles(context, photos, index + 1, movedCount, h);
						}
					}

					return null;
				}
			};

			task.execute();
		}
	}
	
	
	
	/**
	 * Unlike moveSingleFile, there is no media scan. Returns true after h has been called, and
	 * false when the copy failed and h is not called.
	 */
	private boolean hideSingleFile(final Context context, final PhotoInfo p, String targetPath, final SingleFileMoveEventHandler h)
	{
		// The media id is kept; only the path changes, and no new MediaStore record is requested.
		// h runs synchronously, so the next hideFiles step is started from inside the current
		// task.
		final String movedFilePath = S3File.copyFile(p.getPath(), targetPath);
		if (movedFilePath != null)
		{
			// If the original cannot be removed, the copy is deleted so the file exists only at
			// its visible location.
			if (!deleteMedia(context, p.getPath()))
			{
				deleteMedia(context, movedFilePath);
				h.onMoveFailed();
				return true;
			}
			else
			{
				p._setPath(movedFilePath);
				
				p.setHideUnhide();
				p._cacheToPhotoMap();
				
				ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
				photos.add(p);
				PhotoInfo.saveMultiple(photos, SingletonDTO.getInstance().getMySQLHelper());
				h.onMoveCompleted();
				return true;
			}
		}
		else
		{
			// On a failed copy, the hide tags are removed from p, but p is not saved here.
			p.removeHideTags();
		}
		
		return false;
	}

	/**
	 * Same chaining as moveFiles, but hideSingleFile reports each step synchronously. Entries are
	 * not moved from `photos` to hiddenPhotos here; that split is redone only by initialize and
	 * scanPhotoList.
	 */
	public void hideFiles(final Context context, final ArrayList<PhotoInfo> photos, final int index, final int movedCount, final String targetPath, final MoveFileEventHandler h)
	{
		if (photos.size() <= index)
		{
			updateTagsAndPhotoVideoCounts();
			if (h != null)
				h.onMoveCompleted(movedCount, photos.size());
		}
		else
		{
			AsyncTask<Void, Void, Void> task;

			task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					PhotoInfo moveTarget = photos.get(index);

					if (h != null)
						h.onMoveProgressChange(index + 1, photos.size());

					boolean ret = hideSingleFile(context, moveTarget, targetPath, new SingleFileMoveEventHandler()
					{
						public void onMoveCompleted()
						{
							hideFiles(context, photos, index + 1, movedCount + 1, targetPath, h);
						}

						public void onMoveFailed()
						{
							hideFiles(context, photos, index + 1, movedCount, targetPath, h);
						}
					});

					if (ret == false)
						hideFiles(context, photos, index + 1, movedCount, targetPath, h);

					return null;
				}
			};

			task.execute();
		}
	}



	/**
	 * With no keywords, every entry carrying at least one tag is clustered; otherwise only entries
	 * for which hasTags is true. When `photos` is null, the result is the builder's output with
	 * nothing added.
	 */
	public ArrayList<SearchCluster> search(ArrayList<String> searchKeywords)
	{
		SearchClusterBuilder builder = new SearchClusterBuilder();
		
		if (photos == null)
		{
			return builder.getClusters();
		}
		else
		{
			for (PhotoInfo p : photos)
			{
				if (searchKeywords.size() == 0)
				{
					if (p.getTagLength() != 0)
						builder.addPhoto(p, searchKeywords);
				}
				else if (p.hasTags(searchKeywords))
				{
					builder.addPhoto(p, searchKeywords);
				}
			}
		}
		
		return builder.getClusters();
	}
	
	/**
	 * Unlike search, an empty keyword list returns an empty list.
	 */
	public ArrayList<PhotoInfo> searchPhotos(ArrayList<String> searchKeywords)
	{
		ArrayList<PhotoInfo> ps = new ArrayList<PhotoInfo>();
		
		if (searchKeywords.size() != 0 && photos != null)
		{
			for (PhotoInfo p : photos)
			{
				if (p.hasTags(searchKeywords))
					ps.add(p);
			}
		}
		
		return ps;
	}
	
	/**
	 * When both inputs are empty, nothing changes. When keywords are given and outPhotos is empty,
	 * all visible entries are searched; otherwise the previous result is refined. Because of this,
	 * a refinement that left outPhotos empty starts the next call over from all photos.
	 */
	public void narrowSearch(ArrayList<String> searchKeywords, ArrayList<PhotoInfo> outPhotos)
	{
		if (!(searchKeywords.size() == 0 && outPhotos.size() == 0))
		{
			ArrayList<PhotoInfo> searchTargetPhotos;
			if (searchKeywords.size() != 0 && outPhotos.size() == 0)
			{
				searchTargetPhotos = photos;
				if (photos == null)
					return;
			}
			else
			{
				searchTargetPhotos = new ArrayList<PhotoInfo>();
				searchTargetPhotos.addAll(outPhotos);
				outPhotos.clear();
			}
			
			
			for (PhotoInfo p : searchTargetPhotos)
			{
				if (p.hasTags(searchKeywords))
					outPhotos.add(p);
			}
		}
	}
	
	/**
	 * Same narrowing as the two-argument overload, but also gathers the other tags of each match
	 * and returns them in relatedTags, with one representative photo per tag.
	 */
	public void narrowSearch(ArrayList<String> searchKeywords, ArrayList<PhotoInfo> outPhotos, ArrayList<RelatedTagInfo> relatedTags)
	{
		if (!(searchKeywords.size() == 0 && outPhotos.size() == 0))
		{
			ArrayList<PhotoInfo> searchTargetPhotos;
			if (searchKeywords.size() != 0 && outPhotos.size() == 0)
			{
				searchTargetPhotos = photos;
				if (photos == null)
					return;
			}
			else
			{
				searchTargetPhotos = new ArrayList<PhotoInfo>();
				searchTargetPhotos.addAll(outPhotos);
				outPhotos.clear();
			}
			
			relatedTags.clear();
			HashMap<String, ArrayList<PhotoInfo>> relatedPhotos = new HashMap<String, ArrayList<PhotoInfo>>();
			HashMap<String, TagInfo> tagToTagInfo = new HashMap<String, TagInfo>();
			ArrayList<TagInfo> relatedTagStrings = new ArrayList<TagInfo>();
			
			ArrayList<String> locs0 = new ArrayList<String>();
			ArrayList<String> locs1 = new ArrayList<String>();
			ArrayList<String> locs2 = new ArrayList<String>();
			ArrayList<String> locs3 = new ArrayList<String>();
			
			int maxSearchLocationLevel = -1;
			
			for (PhotoInfo p : searchTargetPhotos)
			{
				relatedTagStrings.clear();
				if (p.hasTagsAndGetOtherTags(searchKeywords, relatedTagStrings))
				{
					outPhotos.add(p);
					for (TagInfo rt : relatedTagStrings)
					{
						TagInfo tagInfo = tagToTagInfo.get(rt.getPureName());
						// Keyed by pure name. The first variant seen is kept unless a later one is
						// TYPE_USER and the kept one is not. For example, "Paris" seen first as a
						// location and then as a user tag ends up as the user tag.
						if (tagInfo == null || (tagInfo.type != TagInfo.TYPE_USER && rt.type == TagInfo.TYPE_USER))
						{
							tagToTagInfo.remove(rt.getPureName());
							tagToTagInfo.put(rt.getPureName(), rt);
						}
						ArrayList<PhotoInfo> relatedPhotoList = relatedPhotos.get(rt.getPureName());
						if (relatedPhotoList == null)
						{
							relatedPhotoList = new ArrayList<PhotoInfo>();
							relatedPhotos.put(rt.getPureName(), relatedPhotoList);
						}
						relatedPhotoList.add(p);
					}
					
					// The highest level across matched entries decides which location levels
					// survive below; it stays -1 when no entry reports a level.
					int curLocationLevel = p.getSearchLocationLevelAndLocations(searchKeywords, locs0, locs1, locs2, locs3);
					if (curLocationLevel > maxSearchLocationLevel)
						maxSearchLocationLevel = curLocationLevel;
				}
			}
			
			// drop location tags that don't fit the searched location level
			switch(maxSearchLocationLevel)
			{
				// Levels kept per case: -1 keeps level 0; 0 keeps levels 0 and 1; 1 keeps levels 0
				// to 2; 2 keeps levels 1 to 3; 3 keeps levels 2 and 3.
				case -1 :
					for (String s : locs1)
						relatedPhotos.remove(s);
					for (String s : locs2)
						relatedPhotos.remove(s);
					for (String s : locs3)
						relatedPhotos.remove(s);
					break;
				
				case 3 :
					for (String s : locs0)
						relatedPhotos.remove(s);
					for (String s : locs1)
						relatedPhotos.remove(s);
					break;
					
				case 2 :
					for (String s : locs0)
						relatedPhotos.remove(s);
					break;
					
				case 1 :
					for (String s : locs3)
						relatedPhotos.remove(s);
					break;
					
				case 0 :
					for (String s : locs2)
						relatedPhotos.remove(s);
					for (String s : locs3)
						relatedPhotos.remove(s);
					break;
			}
			// remove tags whose photo lists are the same
			
			ArrayList<String> tags = new ArrayList<String>(Arrays.asList(relatedPhotos.keySet().toArray(new String[relatedPhotos.size()])));
			// Each photo list was built in the iteration order of searchTargetPhotos, so comparing
			// lists element by element detects the same set of photos. Of two tags with identical
			// lists, the one later in HashMap key order is removed, and that order is unspecified.
			// Stepping k back re-examines the key shifted into slot k.
			for (int i = 0; i < tags.size(); i++)
			{
				for (int k = i + 1; k < tags.size(); k++)
				{
					ArrayList<PhotoInfo> pl1 = relatedPhotos.get(tags.get(i));
					ArrayList<PhotoInfo> pl2 = relatedPhotos.get(tags.get(k));
					if (pl1 != null && pl2 != null)
					{
						if (pl1.size() == pl2.size())
						{
							boolean isSame = true;
							
							for (int c = 0; c < pl1.size(); c++)
							{
								if (pl1.get(c).equals(pl2.get(c)) == false)
								{
									isSame = false;
									break;
								}
							}
							if (isSame)
							{
								relatedPhotos.remove(tags.get(k));
								tags.remove(k);
								k--;
								
							}
						}
					}
				}
			}
			
			// Iterates over a copy of the keys. The first photo in each list, the earliest in
			// search order, becomes the representative. Tags with PROPERTY_FILTER are left out.
			for (String t : new ArrayList<String>(Arrays.asList(relatedPhotos.keySet().toArray(new String[relatedPhotos.size()]))))
			{
				ArrayList<PhotoInfo> photos = relatedPhotos.get(t);
				if (photos != null && photos.size() != 0)
				{
					TagInfo tagInfo = tagToTagInfo.get(t);
					if (tagInfo != null && tagInfo.hasProperty(TagInfo.PROPERTY_FILTER) == false)
						relatedTags.add(new RelatedTagInfo(tagInfo, photos.get(0)));
				}
			}
			
			Collections.sort(relatedTags, new Comparator<RelatedTagInfo>()
			{
				public int compare(RelatedTagInfo lhs, RelatedTagInfo rhs)
				{
					Calendar c1 = lhs.photo.getPhotoDate();
					Calendar c2 = rhs.photo.getPhotoDate();
					// Newest representative photo first. A photo without a date counts as the
					// newest, as the grids place it under the current time.
					if (c1 == null || c2 == null)
						return (c1 == null ? -1 : 0) + (c2 == null ? 1 : 0);
					// The arguments are reversed so that later dates sort first.
					return c2.compareTo(c1);
				}
			});
		}
	}
	
	/**
	 * Pairs a related tag with the first photo found for it; the sort in narrowSearch reads that
	 * photo's date.
	 */
	public static class RelatedTagInfo
	{
		public TagInfo tag;
		public PhotoInfo photo;
		
		public RelatedTagInfo(TagInfo tag, PhotoInfo photo)
		{
			this.tag = tag;
			this.photo = photo;
		}
	}
	
	/**
	 * Copies the visible entries. The caller's list is left untouched, not cleared, when nothing
	 * is loaded.
	 */
	public void getAllPhotos(ArrayList<PhotoInfo> to)
	{
		if (to != null && photos != null)
		{
			to.clear();
			to.addAll(photos);
		}
	}
	
	/**
	 * Copies the hidden entries, and likewise leaves `to` untouched before the first split.
	 */
	public void getHiddenPhotos(ArrayList<PhotoInfo> to)
	{
		if (to != null && hiddenPhotos != null)
		{
			to.clear();
			to.addAll(hiddenPhotos);
		}
	}
	
	public int getHiddenPhotoCount()
	{
		return hiddenPhotos == null ? 0 : hiddenPhotos.size();
	}
}
