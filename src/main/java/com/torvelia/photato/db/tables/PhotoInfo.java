/*
 * Represents one media item, image or video, and maps it to a row of a SQLite table that holds its
 * path, modified time, media type, capture time, size, orientation, newline-joined user tags,
 * address text and coordinates. A static map keyed by media id caches instances, so rows loaded
 * through fillFromCursor refresh the same objects already handed out. EXIF data is read lazily by
 * _fillExifInfo while orientation is still -1, and updateAutoTags derives in-memory auto tags
 * (video marker, address levels, managed folder name) that are never stored. Tag edits change the
 * in-memory list, rebuild the joined string and its length, then write the tags column in a
 * transaction.
 */
package com.torvelia.photato.db.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.image.ThumbnailHelper;
import com.torvelia.libs.ui.image.ThumbnailLoader;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.Define;
import com.torvelia.photato.db.S3MySQLHelper;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.dto.SingletonDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 
 * It also provides functionality of ThumbnailLoader therefore user of this
 * class can load thumbnail easily.
 * 
 */

public class PhotoInfo extends ThumbnailLoader {

	/**
	 * Per-instance helper used by updateOrientation, updateImageSize and the delete methods;
	 * updateOrientation casts it to S3MySQLHelper, so it must be one when that method runs.
	 */
	private SQLiteOpenHelper db;

	private static final String TABLE_NAME = "PhotoInfo";

	// below fields are internal fields.
	// so does not need to be stored in database.

	// indicate that this object is deleted from database.
	// use this flag when execute UI callback.
	private boolean isDeleted = false;

	// indicate that this object's tags is updated.
	// use this flag when execute UI callback.
	private boolean isTagUpdated = false;

	// indicate that this object is hide or unhide from the view. only update view.
	private boolean isHideUnhide = false;

	// use in SelectMode. means that this photoInfo object was selected by user
	// previously.
	private boolean isSelected = false;

	/**
	 * fillFromCursor reads columns by position from "select *", so the table's column order (id 0
	 * through lng 11) must match the order declared in createTable26 and appended by upgrade.
	 */
	private static final String FIELD_ID = "id";
	private static final String FIELD_PATH = "path";
	private static final String FIELD_MDATE = "mdate";
	private static final String FIELD_MEDIATYPE = "mediatype";
	private static final String FIELD_PHOTODATE = "photodate";
	private static final String FIELD_WIDTH = "width";
	private static final String FIELD_HEIGHT = "height";
	private static final String FIELD_ORIENTATION = "orientation";
	private static final String FIELD_TAGS = "tags";

	private static final String FIELD_LOCATION = "location";
	private static final String FIELD_LAT = "lat";
	private static final String FIELD_LNG = "lng";

	private String tags; // tag that has real data.
						// the format is joined user tags with '\n'.

	private ArrayList<String> userTags;
	/**
	 * Entries are only ever added in this class, never cleared, so tags from an earlier address or
	 * folder stay until the object is discarded.
	 */
	private ArrayList<String> autoTags;

	/**
	 * Always set to tags.length() whenever tags is rebuilt, including the newline separators;
	 * hasSameTags and hasSameTagsAndAutoTags compare it as a quick pre-check.
	 */
	private int tagLength;

	/**
	 * Seconds since the epoch; every conversion to a Calendar multiplies by 1000.
	 */
	private long fileModifiedDate; // used when photodate is null.

	private int imgWidth;
	private int imgHeight;

	private int orientation; // 0, 90, 180, 270. -1 until exif is read.

	/**
	 * Stored in the photodate column as milliseconds, where 0 means no date and reads back as
	 * null.
	 */
	private Calendar photoDate; // date that photo was taken

	/**
	 * Shared by all instances and keyed by media id; fillFromCursor reuses an entry, so transient
	 * state such as flags, selection and auto tags survives a reload of the table.
	 */
	private static HashMap<Long, PhotoInfo> photoMap = new HashMap<Long, PhotoInfo>();

	private ArrayList<String> locationTags;
	private String folderName;

	/**
	 * Set only by updateAutoTags; when true, the tag listing methods add the last folder segment
	 * as a folder tag.
	 */
	boolean isFolderNameManaged; // if this value is true, autoTag includes folderName.
	/**
	 * Second line of the newline-separated address, set by updateAutoTags only when the address
	 * has at least two lines; otherwise the previous value is kept.
	 */
	String mainExposureLocation = null;
	public String getMainExposureLocation() {
		return mainExposureLocation;
	}

	/**
	 * Reads EXIF first while orientation is still -1 so the thumbnail is rotated correctly; the
	 * null context makes _fillExifInfo skip the GPS and address lookup.
	 */
	public boolean setThumbnailTo(
			RotateImageView ivImage,
			OnImageLoadedListener listener,
			int targetThumbWidth,
			boolean getPhotoPathWithoutThumbnail) {
		if (orientation == -1) {
			_fillExifInfo(null, this);
		}

		return super.setThumbnailTo(ivImage, orientation, targetThumbWidth, listener, getPhotoPathWithoutThumbnail);
	} // all of things related changing thumbnail and orientation should call this!!

	/**
	 * path must be assigned before the folder name is derived, because _getFolderName reads it.
	 */
	public void _setPath(String pPath) {
		path = pPath;
		folderName = _getFolderName();

	}

	/**
	 * Needs folderName to be set through _setPath. Example: path "/sdcard/.private/a.jpg" gives
	 * folder "/sdcard/.private", whose last segment ".private" starts with a dot, so the item is
	 * hidden.
	 */
	public boolean isHidden() {
		String repFolderName = getRepresentativeFolderName(folderName);
		return repFolderName.startsWith(".");
	}

	/**
	 * Expects a decimal count of seconds; a bad string throws NumberFormatException here, unlike
	 * the public constructor, which falls back to the current time.
	 */
	public void _setFileModifiedDate(String pFileModifiedDate) {
		fileModifiedDate = Long.parseLong(pFileModifiedDate);
	}

	/**
	 * Makes this instance the cached one for its media id, replacing any older object for that id.
	 */
	public void _cacheToPhotoMap() {
		photoMap.remove(mediaId);
		photoMap.put(mediaId, this);
	}

	/**
	 * Used only by fillFromCursor; the -1 id, null path and zero values are placeholders that the
	 * cursor row overwrites right after.
	 */
	private PhotoInfo(SQLiteOpenHelper pDb, Context applicationContext) {
		super(applicationContext, -1, null, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);

		db = pDb;

		tags = "";
		userTags = new ArrayList<String>();
		tagLength = 0;

		fileModifiedDate = 0;
		imgWidth = 0;
		imgHeight = 0;
		orientation = 0;
		photoDate = null;
		autoTags = new ArrayList<String>();
		locationTags = new ArrayList<String>();
		folderName = null; // updated in _setPath

		location = null;
		lat = 0;
		lng = 0;

	}

	/**
	 * Builds an item from media store values: the capture date defaults to the file time, and
	 * orientation -1 marks EXIF as not yet read. The new object then replaces any cached instance
	 * for the same id.
	 */
	public PhotoInfo(SQLiteOpenHelper pDb, Context applicationContext, long pMediaId, String pPath,
			String pFileModifiedDate, int pMediaType, int pImgWidth, int pImgHeight) {
		super(applicationContext, pMediaId, pPath, pMediaType);

		db = pDb;

		_setPath(pPath);

		autoTags = new ArrayList<String>();
		locationTags = new ArrayList<String>();

		tags = "";
		userTags = new ArrayList<String>();
		tagLength = 0;
		// A null or non-numeric string falls back to the current time, divided by 1000 to keep the
		// field in seconds.
		try {
			fileModifiedDate = Long.parseLong(pFileModifiedDate);
		} catch (Exception e) {
			fileModifiedDate = Calendar.getInstance().getTimeInMillis() / 1000;
		}

		imgWidth = pImgWidth;
		imgHeight = pImgHeight;

		// default photoDate is based on fileModifiedDate.
		// it can be changed by _fillExifInfo.

		Calendar c = Calendar.getInstance();
		// Seconds to milliseconds, e.g. 1500000000 becomes 1500000000000.
		c.setTimeInMillis(fileModifiedDate * 1000);
		photoDate = c;

		orientation = -1;

		// filling exifInfo is very expensive.
		// so do not fill exifInfo in here.

		location = null;
		lat = 0;
		lng = 0;

		PhotoInfo p = photoMap.get(pMediaId);
		if (p != null) {
			photoMap.remove(pMediaId);
		}

		photoMap.put(pMediaId, this);
	}

	/**
	 * Column positions follow the table order from id to lng. Only stored columns are overwritten,
	 * so autoTags, locationTags and the UI flags of a reused object are left as they were.
	 */
	private static PhotoInfo fillFromCursor(Cursor cursor, SQLiteOpenHelper pDb, Context applicationContext) {
		long key = cursor.getLong(0);
		PhotoInfo p = photoMap.get(key);
		if (p == null) {
			p = new PhotoInfo(pDb, applicationContext);
			photoMap.put(key, p);
		}
		p.mediaId = key;

		p._setPath(cursor.getString(1));
		p.fileModifiedDate = cursor.getLong(2);
		p.mediaType = cursor.getInt(3);

		// Zero is what saveMultiple writes for a missing capture date, so it maps back to null
		// here.
		long pt = cursor.getLong(4);
		if (pt == 0) {
			p.photoDate = null;
		} else {
			p.photoDate = Calendar.getInstance();
			p.photoDate.setTimeInMillis(pt);
		}

		p.imgWidth = (int) cursor.getLong(5);
		p.imgHeight = (int) cursor.getLong(6);
		p.orientation = (int) cursor.getLong(7);
		p.tags = cursor.getString(8);

		// May be null, since saveMultiple binds SQL NULL when no address was looked up.
		p.location = cursor.getString(9);

		p.lat = cursor.getFloat(10);
		p.lng = cursor.getFloat(11);

		// user tags are stored joined with line breaks.
		synchronized (p.userTags) {
			p.userTags.clear();
			if (p.tags == null || p.tags.equals("")) {
				p.tagLength = 0;
			} else {
				// Splitting on runs of CR/LF skips empty lines between tags, e.g. "a\n\nb" gives
				// ["a", "b"]; tagLength keeps the raw length including separators.
				String[] arrTags = p.tags.split("[\\r\\n]+");

				for (String t : arrTags) {
					p.userTags.add(t);
				}

				p.tagLength = p.tags.length();
			}
		}

		return p;
	}

	public static boolean isVideo(PhotoInfo p) {
		return p.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	}

	// check whether or not auto tags is directly providable by Photo data.
	public static void updateAutoTags(PhotoInfo pPhotoInfo, ArrayList<String> managedFolders) {

		// The video marker is added at most once, however often this runs.
		if (pPhotoInfo.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			if (!pPhotoInfo.autoTags.contains(Define.AUTO_TAG_VIDEO))
				pPhotoInfo.autoTags.add(Define.AUTO_TAG_VIDEO);
		}

		// location is more related to tag list.
		if (pPhotoInfo.location != null && !pPhotoInfo.location.equals("")) {
			// The address holds one level per line; index 1 is taken as the main exposure
			// location.
			String[] locTags = pPhotoInfo.location.split("[\\r\\n]+");

			// 실제 Exposure 된 장소를 계산한다.
			// 무조건 2번째 레벨...
			if (locTags.length > 1) {
				pPhotoInfo.mainExposureLocation = locTags[1];
			}

			// locationTags is rebuilt from scratch on each call, while autoTags only gains entries
			// it does not already contain.
			synchronized (pPhotoInfo.locationTags) {
				pPhotoInfo.locationTags.clear();
				for (String t : locTags) {
					if (!pPhotoInfo.autoTags.contains(t)) {
						pPhotoInfo.autoTags.add(t);
					}
					pPhotoInfo.locationTags.add(t);
				}
			}

		}

		// The managed list is matched against the full folder path, but the tag added is its last
		// segment, e.g. "/sdcard/DCIM/Camera" adds "Camera".
		if (managedFolders != null && managedFolders.contains(pPhotoInfo.folderName)) {
			pPhotoInfo.isFolderNameManaged = true;
			String fn = getRepresentativeFolderName(pPhotoInfo.folderName);
			if (!pPhotoInfo.autoTags.contains(fn)) {
				pPhotoInfo.autoTags.add(fn);
			}
		} else {
			pPhotoInfo.isFolderNameManaged = false;
		}
		
	}

	/**
	 * A position of exactly (0, 0) is treated as unknown and returns null.
	 */
	public float[] getLatLng() {
		if (lat == 0 && lng == 0) {
			return null;
		}
		float latLng[] = new float[2];
		latLng[0] = lat;
		latLng[1] = lng;
		return latLng;
	}

	public boolean isFolderNameManaged() {
		return isFolderNameManaged;
	}

	/**
	 * Reads orientation and capture time from the file's EXIF. Only with a non-null context are
	 * GPS, the address text and the location tags filled; with a null context, lat, lng and
	 * location keep their previous values.
	 */
	public static void _fillExifInfo(Context applicationContext, PhotoInfo p) {

		try {
			ExifInterface exif = new ExifInterface(p.path);
			if (exif == null) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(p.fileModifiedDate * 1000);
				p.photoDate = c;

				p.orientation = 0;
				p.location = "";

			} else {
				p.orientation = PhotoUtil.getPhotoOrientation(exif);

				// sometimes exif does not have photoTime.
				p.photoDate = PhotoUtil.getPhotoTime(exif);
				// Address lookup needs a Context, so callers that pass null get orientation and
				// date only.
				if (applicationContext != null) {
					float[] latlng = PhotoUtil.getPhotoGPS(exif);
					if (latlng == null) {
						p.location = "";
					} else {
						p.lat = latlng[0];
						p.lng = latlng[1];
						p.location = PhotoUtil.getSimpleAddress(applicationContext, p.lat, p.lng);
					}
					if (p.location == null || p.location.equals("")) {

					} else {
						String[] locTags = p.location.split("[\\r\\n]+");

						synchronized (p.locationTags) {
							p.locationTags.clear();
							for (String t : locTags) {
								if (!p.autoTags.contains(t)) {
									p.autoTags.add(t);
								}
								p.locationTags.add(t);
							}
						}
					}
				}

				// Capture time falls back to the file's modified time when EXIF has none.
				if (p.photoDate == null) {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(p.fileModifiedDate * 1000);
					p.photoDate = c;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(p.fileModifiedDate * 1000);
			p.photoDate = c;
		}

	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean b) {
		isSelected = b;
	}

	public void toggleSelected() {
		isSelected = !isSelected;
	}

	public Calendar getPhotoDate() {
		return photoDate;
	}

	/**
	 * Returns the sign of pMediaId minus this id, e.g. id 5 compared with 7 gives 1, and with 3
	 * gives -1.
	 */
	public int comparePhoto(long pMediaId) {
		if (pMediaId == mediaId) {
			return 0;
		} else if (pMediaId > mediaId) {
			return 1;
		} else {
			return -1;
		}
	}

	public String getFileName() {
		File f = new File(path);
		return f.getName();
	}

	public String getFolderName() {
		return folderName;
	}

	/**
	 * Returns the last path segment, e.g. "/sdcard/DCIM" gives "DCIM"; trailing empty segments are
	 * dropped by split, so "a/b/" gives "b".
	 */
	public static String getRepresentativeFolderName(String pFolderName) {
		String[] paths = pFolderName.split("/");
		return paths.length > 0 ? paths[paths.length - 1] : "";
	}

	/**
	 * Returns "" when the path has no slash or only a leading one, e.g. "/a.jpg" gives "" and
	 * "/sdcard/a.jpg" gives "/sdcard".
	 */
	private String _getFolderName() {
		int li = path.lastIndexOf("/");
		return li > 0 ? path.substring(0, li) : "";
	}

	public boolean isTagUpdated() {
		return isTagUpdated;
	}

	public void setTagUpdated() {
		isTagUpdated = true;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setHideUnhide() {
		isHideUnhide = true;
	}

	/**
	 * Clears only the hide and tag-update flags; isDeleted and isSelected are kept.
	 */
	public void resetFlags() {
		isHideUnhide = false;
		isTagUpdated = false;
	}

	public boolean isHideUnhide() {
		return isHideUnhide;
	}

	/**
	 * Lazy EXIF read without a context, so only orientation and date are filled here.
	 */
	public int getOrientation() {
		if (orientation == -1) {
			_fillExifInfo(null, this);
		}

		return orientation;
	}

	/**
	 * location becomes non-null only through a context-bearing EXIF read or a stored row, so a
	 * read done without a context does not count as filled.
	 */
	public boolean _isExifFilled() {
		return orientation != -1 && location != null;
	}

	/**
	 * Adds user tags missing from both lists; related keeps growing across calls, so it can gather
	 * tags from many photos.
	 */
	public void getRelatedUserTags(ArrayList<String> base, ArrayList<String> related) {
		synchronized (userTags) {
			for (String t : userTags) {
				if (!base.contains(t) && !related.contains(t)) {
					related.add(t);
				}
			}
		}
	}

	/**
	 * Adds user tags first, then the folder tag if managed, then a single condensed location tag.
	 */
	public void getAllTagsWithSimpleLocation(ArrayList<TagInfo> tags) {

		ArrayList<String> curTags = new ArrayList<String>();
		curTags.clear();
		getUserTags(curTags);
		for (String t : curTags) {
			tags.add(new TagInfo(t, TagInfo.TYPE_USER));
		}
		
		if (isFolderNameManaged()) {
			tags.add(new TagInfo(getRepresentativeFolderName(folderName), TagInfo.TYPE_FOLDER));
		}
		
		curTags.clear();
		getLocationTags(curTags);
		// With only one or two address levels the condensed tag is an empty string, and it is
		// still added.
		if (curTags.size() > 0) {
			String locTag = getSimpleLocationTag(curTags);
			tags.add(new TagInfo(locTag, TagInfo.TYPE_LOCATION));
		}

	}

	/**
	 * Uses levels 2 and 3 only, e.g. ["A","B","C","D"] gives "D, C", ["A","B","C"] gives "C", and
	 * shorter lists give "".
	 */
	public static String getSimpleLocationTag(ArrayList<String> locTags) {

		String locTag = "";
		if (locTags.size() > 3) {
			locTag = locTags.get(3) + ", " + locTags.get(2);
		} else if (locTags.size() > 2) {
			locTag = locTags.get(2);
		}
		return locTag;

	}

	/**
	 * Array form of the same rule, used where the address has just been split from text.
	 */
	public static String getSimpleLocationTag(String[] locTags) {
		String locTag = "";
		if (locTags.length > 3) {
			locTag = locTags[3] + ", " + locTags[2];
		} else if (locTags.length > 2) {
			locTag = locTags[2];
		}

		return locTag;

	}

	public void getUserTagInfos(ArrayList<TagInfo> tags) {
		synchronized (userTags) {
			for (String t : userTags) {
				tags.add(new TagInfo(t, TagInfo.TYPE_USER));
			}
		}
	}

	public void getUserTags(ArrayList<String> tags) {
		synchronized (userTags) {
			for (String t : userTags) {
				if (!tags.contains(t)) {
					tags.add(t);
				}
			}
		}
	}

	public void getLocationTags(ArrayList<String> tags) {
		synchronized (locationTags) {
			for (String t : locationTags) {
				if (!tags.contains(t)) {
					tags.add(t);
				}
			}
		}
	}

	/**
	 * Adds the entry at the given level only if it exists and is not already in the list; a level
	 * past the end adds nothing.
	 */
	public void getLocationTags(ArrayList<String> tags, int level) {
		synchronized (locationTags) {
			if (locationTags.size() > level && !tags.contains(locationTags.get(level))) {
				tags.add(locationTags.get(level));
			}
		}
	}

	public void getAutoTags(ArrayList<String> tags) {
		for (String t : autoTags) {
			if (!tags.contains(t)) {
				tags.add(t);
			}
		}
	}

	/**
	 * True as soon as any user tag carries the property, as decided by TagInfo.hasProperty.
	 */
	public boolean hasProperty(String property) {
		synchronized (userTags) {
			for (String t : userTags) {
				if (TagInfo.hasProperty(t, property)) {
					return true;
				}
			}
		}
		return false;
	}

	public int getUserTagCount() {
		return userTags.size();
	}

	/**
	 * Trims each tag and rebuilds the joined string and its length, but nothing is written to the
	 * database; a later saveMultiple stores it.
	 */
	public void updateTagsWithoutWriteToDB(ArrayList<String> tags) {

		synchronized (userTags) {
			userTags.clear();
			for (String t : tags) {
				userTags.add(t.trim());
			}
		}

		this.tags = TextUtils.join("\n", userTags);

		tagLength = this.tags.length();

	}

	/**
	 * Copies user tags, address and coordinates only; autoTags and locationTags change only when
	 * updateAutoTags or _fillExifInfo runs.
	 */
	public void migrateTagAndLocation(PhotoInfo p) { // does not update database
		synchronized (userTags) {
			userTags.clear();
			userTags.addAll(p.userTags);
		}

		tags = TextUtils.join("\n", userTags);
		tagLength = tags.length();

		location = p.location;
		lat = p.lat;
		lng = p.lng;
	}

	/**
	 * Writes through the singleton helper rather than the instance field.
	 */
	public void addSingleTag(String tag) {
		ArrayList<PhotoInfo> ps = new ArrayList<PhotoInfo>();
		ps.add(this);
		ArrayList<String> tags = new ArrayList<String>();
		tags.add(tag);
		addTags(ps, tags, SingletonDTO.getInstance().getMySQLHelper());
	}

	/**
	 * Does nothing for an empty tag list. Tags already present are skipped, and isTagUpdated is
	 * set only when something new was added, but every photo in the list is still written by
	 * updateTagMultiple.
	 */
	public static void addTags(ArrayList<PhotoInfo> ps, ArrayList<String> tags, S3MySQLHelper mySQLHelper) {
		if (tags.size() > 0) {

			for (PhotoInfo p : ps) {

				synchronized (p.userTags) {
					boolean tagAdded = false;
					for (String t : tags) {
						if (!p.userTags.contains(t)) {
							p.userTags.add(t);
							tagAdded = true;
						}
					}

					p.tags = TextUtils.join("\n", p.userTags);
					p.tagLength = p.tags.length();
					
					if (tagAdded) {
						p.isTagUpdated = true;
					}
					
				}

			}
			updateTagMultiple(ps, mySQLHelper);
		}
	}

	/**
	 * Collects tags with the hidden property under the lock, then removes them; removeTag writes
	 * nothing when none were found.
	 */
	public void removeHideTags() {
		ArrayList<String> removeTarget = new ArrayList<String>();

		synchronized (userTags) {
			for (int i = 0; i < userTags.size(); i++) {
				if (TagInfo.hasProperty(userTags.get(i), TagInfo.PROPERTY_HIDDEN)) {
					removeTarget.add(userTags.get(i));
				}
			}
		}

		ArrayList<PhotoInfo> ps = new ArrayList<PhotoInfo>();
		ps.add(this);
		removeTag(ps, removeTarget, SingletonDTO.getInstance().getMySQLHelper());
	}

	/**
	 * ArrayList.remove drops only the first matching entry for each tag. isTagUpdated is set only
	 * when something was removed, yet all rows are rewritten.
	 */
	public static void removeTag(ArrayList<PhotoInfo> ps, ArrayList<String> tags, S3MySQLHelper mySQLHelper) {
		if (tags.size() > 0) {

			for (PhotoInfo p : ps) {
				synchronized (p.userTags) {
					boolean tagRemoved = false;
					for (String t : tags) {
						if (p.userTags.contains(t)) {
							p.userTags.remove(t);
							tagRemoved = true;
						}
					}

					p.tags = TextUtils.join("\n", p.userTags);
					p.tagLength = p.tags.length();

					if (tagRemoved) {
						p.isTagUpdated = true;
					}
				}
			}

			updateTagMultiple(ps, mySQLHelper);
		}
	}

	public int getTagLength() {
		return tagLength;
	}

	/**
	 * A rotation of ±90 or ±270 swaps what width and height mean, e.g. 4000x3000 at orientation 90
	 * counts as vertical; square images are neither vertical nor horizontal.
	 */
	public boolean isVertical() {
		return orientation == 90 || orientation == 270 || orientation == -90 || orientation == -270 ? (imgHeight < imgWidth)
				: (imgHeight > imgWidth);
	}

	public boolean isHorizontal() {
		return orientation == 90 || orientation == 270 || orientation == -90 || orientation == -270 ? (imgWidth < imgHeight)
				: (imgWidth > imgHeight);
	}

	public boolean isRotated() {
		return orientation == 90 || orientation == 270 || orientation == -90 || orientation == -270;
	}

	/**
	 * Newline-joined address levels; null means not looked up, and "" means looked up with no
	 * result. lat and lng of 0 mean unknown.
	 */
	private String location; 
	private float lat;
	private float lng;

	/**
	 * Schema without the address columns; createTable26 adds location, lat and lng at the end, the
	 * same order that upgrade appends them.
	 */
	public static void createTable24(SQLiteDatabase db) {
		String createStatement = "create table " + TABLE_NAME + " (" + 
				FIELD_ID + " integer primary key," + 
				FIELD_PATH + " varchar(255)," + 
				FIELD_MDATE + " long," + 
				FIELD_MEDIATYPE + " int," + 
				FIELD_PHOTODATE + " long," + 
				FIELD_WIDTH + " long," + 
				FIELD_HEIGHT + " long," + 
				FIELD_ORIENTATION + " long," + 
				FIELD_TAGS + " text " + 
				")";
		db.execSQL(createStatement);
		db.execSQL("create index mdatepath on " + TABLE_NAME + "(" + FIELD_MDATE + "," + FIELD_PATH + ")");
		db.execSQL("create index photodate on " + TABLE_NAME + "(" + FIELD_PHOTODATE + ")");
	}

	/**
	 * Current schema; indexes on modified time with path, and on photo date, back the sorted
	 * queries.
	 */
	public static void createTable26(SQLiteDatabase db) {
		String createStatement = "create table " + TABLE_NAME + " (" + 
				FIELD_ID + " integer primary key," + 
				FIELD_PATH + " varchar(255)," + 
				FIELD_MDATE + " long," + 
				FIELD_MEDIATYPE + " int," + 
				FIELD_PHOTODATE + " long," + 
				FIELD_WIDTH + " long," + 
				FIELD_HEIGHT + " long," + 
				FIELD_ORIENTATION + " long," + 
				FIELD_TAGS + " text," + FIELD_LOCATION + " text," + 
				FIELD_LAT + " float," + 
				FIELD_LNG + " float" + 
				")";
		db.execSQL(createStatement);
		db.execSQL("create index mdatepath on " + TABLE_NAME + "(" + FIELD_MDATE + "," + FIELD_PATH + ")");
		db.execSQL("create index photodate on " + TABLE_NAME + "(" + FIELD_PHOTODATE + ")");
	}

	/**
	 * Only version 24 is migrated; any other old version leaves the table unchanged.
	 */
	public static void upgrade(SQLiteDatabase db, int pOldVersion, int pNewVersion) {

		if (pOldVersion == 24) {
			String upgradeStatement = "ALTER TABLE " + TABLE_NAME + " ADD " + FIELD_LOCATION + " text";
			db.execSQL(upgradeStatement);

			upgradeStatement = "ALTER TABLE " + TABLE_NAME + " ADD " + FIELD_LAT + " float";
			db.execSQL(upgradeStatement);

			upgradeStatement = "ALTER TABLE " + TABLE_NAME + " ADD " + FIELD_LNG + " float";
			db.execSQL(upgradeStatement);

		}

	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_NAME);
	}

	/**
	 * Deletes each row by id in one transaction, removing the cached thumbnail and setting
	 * isDeleted as it goes.
	 */
	public static void deleteMultiple(ArrayList<PhotoInfo> ps, S3MySQLHelper mySQLHelper) {
		if (ps.size() == 0)
			return;

		SQLiteDatabase db = mySQLHelper.getWritableDatabase();
		String sqlDelete = "delete from " + TABLE_NAME + " where " + FIELD_ID + "=?";

		db.beginTransaction();

		SQLiteStatement stmtDel = db.compileStatement(sqlDelete);
		for (PhotoInfo p : ps) {
			stmtDel.bindLong(1, p.mediaId);
			stmtDel.execute();
			stmtDel.clearBindings();

			ThumbnailHelper.deleteCachedThumbnail(p.getId());
			p.isDeleted = true;
		}

		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Brings the angle into 0..360, e.g. -90 becomes 270 and 450 becomes 90; 360 itself is kept.
	 * The angle is written to the file first, then the whole row is rewritten.
	 */
	public void updateOrientation(int pNewOrientation) {
		while (pNewOrientation < 0) {
			pNewOrientation += 360;
		}
		while (pNewOrientation > 360) {
			pNewOrientation -= 360;
		}
		
		orientation = pNewOrientation;
		PhotoUtil.setPhotoOrientation(path, pNewOrientation);

		ArrayList<PhotoInfo> st = new ArrayList<PhotoInfo>();
		st.add(this);
		saveMultiple(st, (S3MySQLHelper) db);
	}

	/**
	 * Delete-then-insert by id works as an upsert for each item inside one transaction. The
	 * finally block closes both statements and ends the transaction, which rolls back if an
	 * exception skipped setTransactionSuccessful.
	 */
	public static void saveMultiple(ArrayList<PhotoInfo> ps, S3MySQLHelper mySQLHelper) {

		if (ps.size() == 0) {
			return;
		}

		SQLiteDatabase db = mySQLHelper.getWritableDatabase();

		String sqlDelete = "delete from " + TABLE_NAME + " where " + FIELD_ID + "=?";
		String sqlInsert = "insert into " + TABLE_NAME + " (" + 
											FIELD_ID + "," + 
											FIELD_PATH + "," + 
											FIELD_MDATE + "," + 
											FIELD_MEDIATYPE + "," + 
											FIELD_PHOTODATE + "," + 
											FIELD_WIDTH + "," + 
											FIELD_HEIGHT + "," + 
											FIELD_ORIENTATION + "," + 
											FIELD_TAGS + "," + FIELD_LOCATION + ","  + 
											FIELD_LAT + "," + 
											FIELD_LNG + ") values (?,?,?,?,?,?,?,?,?,?,?,?)";

		db.beginTransaction();

		SQLiteStatement stmt = db.compileStatement(sqlInsert);
		SQLiteStatement stmtDel = db.compileStatement(sqlDelete);
		try {
			for (PhotoInfo p : ps) {

				stmtDel.bindLong(1, p.mediaId);
				stmtDel.execute();
				stmtDel.clearBindings();

				stmt.bindLong(1, p.mediaId);
				stmt.bindString(2, p.path);
				stmt.bindLong(3, p.fileModifiedDate);
				stmt.bindLong(4, p.mediaType);

				// A null date is stored as 0, which fillFromCursor turns back into null.
				if (p.photoDate != null) {
					stmt.bindLong(5, p.photoDate.getTimeInMillis());
				} else {
					stmt.bindLong(5, 0);
				}

				stmt.bindLong(6, p.imgWidth);
				stmt.bindLong(7, p.imgHeight);
				stmt.bindLong(8, p.orientation);
				stmt.bindString(9, p.tags);
				// SQL NULL keeps "not looked up" apart from an empty address.
				if (p.location == null) {
					stmt.bindNull(10);
				} else {
					stmt.bindString(10, p.location);
				}
				stmt.bindDouble(11, p.lat);
				stmt.bindDouble(12, p.lng);

				stmt.execute();
				stmt.clearBindings();
			}

			db.setTransactionSuccessful();
		} finally {
			stmt.close();
			stmtDel.close();
			db.endTransaction();
		}

	}

	/**
	 * Updates only the tags column, so rows that do not exist yet are left unchanged.
	 */
	private static void updateTagMultiple(ArrayList<PhotoInfo> ps, S3MySQLHelper mySQLHelper) {

		SQLiteDatabase db = mySQLHelper.getWritableDatabase();
		String sqlUpdate = "update " + TABLE_NAME + " set " + FIELD_TAGS + "=? where " + FIELD_ID + "=?";

		db.beginTransaction();

		SQLiteStatement stmt = db.compileStatement(sqlUpdate);
		try {
			for (PhotoInfo p : ps) {
				stmt.bindString(1, p.tags);
				stmt.bindLong(2, p.mediaId);
				stmt.execute();
				stmt.clearBindings();
			}

			db.setTransactionSuccessful();
		} finally {
			stmt.close();
			db.endTransaction();
		}

	}

	/**
	 * Memory is updated before the write; the values are ints, so they are inserted as plain
	 * digits.
	 */
	public void updateImageSize(int pWidth, int pHeight) {
		this.imgWidth = pWidth;
		this.imgHeight = pHeight;

		String sql = "update " + TABLE_NAME + " set " + FIELD_WIDTH + "=" + Integer.toString(imgWidth) + ","
				+ FIELD_HEIGHT + "=" + Integer.toString(imgHeight) + " where " + FIELD_ID + "=" + mediaId;
		db.getWritableDatabase().execSQL(sql);
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	/**
	 * Unlike _deleteJustInDBAndThumbnail, this also marks the object deleted for UI callbacks.
	 */
	public void delete() {
		isDeleted = true;

		db.getWritableDatabase().delete(TABLE_NAME, "id=" + mediaId, null);

		ThumbnailHelper.deleteCachedThumbnail(mediaId);
	}

	public void _deleteJustInDBAndThumbnail() {
		db.getWritableDatabase().delete(TABLE_NAME, "id=" + mediaId, null);

		ThumbnailHelper.deleteCachedThumbnail(mediaId);
	}

	/**
	 * sqlEscapeString quotes the pattern as a literal, but % and _ typed by the user still act as
	 * LIKE wildcards. SQLite LIKE ignores ASCII case while String.contains does not, so a matched
	 * row can still add nothing.
	 */
	public static ArrayList<String> searchTagsRecommendation(SQLiteOpenHelper pDb, String pSearchTag) {
		ArrayList<String> searchResult = new ArrayList<String>();

		// tags contains pSearchTag.

		String escapedSearchTag = DatabaseUtils.sqlEscapeString("%" + pSearchTag + "%");

		String sql = "select " + FIELD_TAGS + " from " + TABLE_NAME + " where " + FIELD_TAGS + " like " + escapedSearchTag;

		Cursor cursor;
		cursor = pDb.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			do {
				String curTagJoined = cursor.getString(0);
				// Each stored string is split back into single tags, and only those containing the
				// search text are kept.
				String[] curTags = curTagJoined.split("[\\r\\n]+");

				for (String t : curTags) {
					if (t.contains(pSearchTag)) {
						boolean added = false;

						// keep results ordered by length, without duplicates.
						for (int i = 0; i < searchResult.size(); i++) {

							String existing = searchResult.get(i);

							int existingLength = existing.length();
							int tLength = t.length();

							// Inserts before the first longer entry, keeping results sorted by
							// length, e.g. "abc" into ["ab","abcd"] lands at index 1; an equal
							// existing string stops the search with no insert.
							if (existingLength > tLength) {
								searchResult.add(i, t);
								added = true;
								break;
							} else if (existingLength == tLength && existing.equals(t)) {
								added = true;
								break;
							}

						}
						if (!added) {
							searchResult.add(t);
						}
					}
				}
			} while (cursor.moveToNext());

			cursor.close();
		}

		return searchResult;
	}

	/**
	 * Counts searched tags found in the joined user-tag string or the auto tags; the string check
	 * matches substrings, so "cat" also matches a tag "catalog".
	 */
	public int getContainCount(ArrayList<String> cTags) {

		int containCount = 0;

		for (String k : cTags) {
			if (tags.contains(k) || autoTags.contains(k)) {
				containCount++;
				continue;
			}
		}

		return containCount;

	}

	/**
	 * True only if every searched tag is found, so an empty list returns true.
	 */
	public boolean hasTags(ArrayList<String> searchTag) {

		for (String k : searchTag) {
			if (tags.contains(k) || autoTags.contains(k)) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * On a match, reports every tag not searched for, with its type: user tags, the video marker
	 * (typed as a user tag), the folder tag and the location levels.
	 */
	public boolean hasTagsAndGetOtherTags(ArrayList<String> pSearchTag, ArrayList<TagInfo> pOtherTags) {
		if (hasTags(pSearchTag)) {
			synchronized (userTags) {
				for (String t : userTags) {
					if (!pSearchTag.contains(t)) {
						pOtherTags.add(new TagInfo(t, TagInfo.TYPE_USER));
					}
				}
			}

			if (PhotoInfo.isVideo(this) && !pSearchTag.contains(Define.AUTO_TAG_VIDEO)) {
				pOtherTags.add(new TagInfo(Define.AUTO_TAG_VIDEO, TagInfo.TYPE_USER));
			}

			if (isFolderNameManaged()) {
				String fn = getRepresentativeFolderName(folderName);
				if (!pSearchTag.contains(fn)) {
					pOtherTags.add(new TagInfo(fn, TagInfo.TYPE_FOLDER));
				}
			}

			synchronized (locationTags) {
				for (String t : locationTags) {
					if (!pSearchTag.contains(t)) {
						pOtherTags.add(new TagInfo(t, TagInfo.TYPE_LOCATION));
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public void getAllTags(ArrayList<TagInfo> allTags) {
		synchronized (userTags) {
			for (String t : userTags) {
				allTags.add(new TagInfo(t, TagInfo.TYPE_USER));
			}
		}

		if (PhotoInfo.isVideo(this)) {
			allTags.add(new TagInfo(Define.AUTO_TAG_VIDEO, TagInfo.TYPE_USER));
		}

		if (isFolderNameManaged()) {
			String fn = getRepresentativeFolderName(folderName);
			allTags.add(new TagInfo(fn, TagInfo.TYPE_FOLDER));
		}

		synchronized (locationTags) {
			for (String t : locationTags) {
				allTags.add(new TagInfo(t, TagInfo.TYPE_LOCATION));
			}
		}
	}

	/**
	 * Returns the highest address level whose text is among the tags, or -1 if none, e.g. levels
	 * ["A","B","C"] with tags "A" and "C" gives 2; each locsN receives level N when present.
	 */
	public int getSearchLocationLevelAndLocations(ArrayList<String> tags, ArrayList<String> locs0, ArrayList<String> locs1,
			ArrayList<String> locs2, ArrayList<String> locs3) {
		int searchLocationLevel = -1; // 검색하고 있는 태그가 Address Root 중 어디에 있는가.

		synchronized (locationTags) {
			for (int i = 0; i < locationTags.size(); ++i) {
				String t = locationTags.get(i);
				if (tags.contains(t)) {
					searchLocationLevel = i;
				}
			}
		}

		getLocationTags(locs0, 0);
		getLocationTags(locs1, 1);
		getLocationTags(locs2, 2);
		getLocationTags(locs3, 3);
		return searchLocationLevel;
	}

	/**
	 * Sizes and tagLength are compared first as a cheap filter; after that, one-way containment
	 * decides whether the tags match.
	 */
	public boolean hasSameTagsAndAutoTags(PhotoInfo p) {
		if (autoTags.size() == p.autoTags.size() && userTags.size() == p.userTags.size() && tagLength == p.tagLength) {

			for (String at : autoTags) {
				if (!p.autoTags.contains(at)) {
					return false;
				}
			}

			synchronized (userTags) {
				for (String t : userTags) {
					if (!p.userTags.contains(t)) {
						return false;
					}
				}
			}

			return true;
		}
		return false;
	}

	public boolean hasSameTags(PhotoInfo p) {
		if (userTags.size() == p.userTags.size() && tagLength == p.tagLength) {
			synchronized (userTags) {
				for (String t : userTags) {
					if (!p.userTags.contains(t)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Merges auto tags first, then user tags, skipping any already present.
	 */
	public void mergeAllTags(ArrayList<String> tagResult) {
		for (String t : autoTags) {
			if (!tagResult.contains(t)) {
				tagResult.add(t);
			}
		}

		synchronized (userTags) {
			for (String t : userTags) {
				if (!tagResult.contains(t)) {
					tagResult.add(t);
				}
			}
		}

	}

	public void mergeUserTags(ArrayList<String> tagResult) {
		synchronized (userTags) {
			for (String t : userTags) {
				if (!tagResult.contains(t)) {
					tagResult.add(t);
				}
			}
		}
	}

	/**
	 * Filters the list in place: after a removal the index is stepped back so the element that
	 * shifted into that slot is checked, e.g. ["a","x","b"] with user tags ["a","b"] becomes
	 * ["a","b"].
	 */
	public void deleteTagNotExistingInUserTag(ArrayList<String> ts) {
		int cnt = ts.size();
		synchronized (userTags) {

			for (int i = 0; i < cnt; ++i) {
				String t = ts.get(i);
				if (!userTags.contains(t)) {
					ts.remove(i--);
					cnt--;
				}
			}
		}
	}

	/**
	 * Same in-place filter, but auto tags are kept too.
	 */
	public void deleteTagNotExistingInAllTag(ArrayList<String> ts) {
		int cnt = ts.size();
		synchronized (userTags) {

			for (int i = 0; i < cnt; ++i) {
				String t = ts.get(i);
				if (!userTags.contains(t) && !autoTags.contains(t)) {
					ts.remove(i--);
					cnt--;
				}
			}
		}
	}


	/**
	 * Sorted by media id, highest first, and cached objects are reused through fillFromCursor.
	 */
	public static ArrayList<PhotoInfo> getAllPhotosByFileDate(SQLiteOpenHelper pDb, Context applicationContext) {
		ArrayList<PhotoInfo> result = new ArrayList<PhotoInfo>();

		String sql = "select * from " + TABLE_NAME + " order by " + FIELD_ID + " desc";
		Cursor cursor;
		cursor = pDb.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			do {
				PhotoInfo p = fillFromCursor(cursor, pDb, applicationContext);
				result.add(p);
			} while (cursor.moveToNext());

			cursor.close();
		}

		return result;

	}

	/**
	 * Sorted by capture time, newest first; rows stored with 0 for no date come last.
	 */
	public static ArrayList<PhotoInfo> getAllPhotosByPhotoDate(SQLiteOpenHelper pDb, Context applicationContext) {
		ArrayList<PhotoInfo> result = new ArrayList<PhotoInfo>();

		String sql = "select * from " + TABLE_NAME + " order by " + FIELD_PHOTODATE + " desc";
		Cursor cursor;
		cursor = pDb.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst() == false) {
			cursor.close();
		} else {
			do {
				PhotoInfo p = fillFromCursor(cursor, pDb, applicationContext);
				result.add(p);
			} while (cursor.moveToNext());

			cursor.close();
		}

		return result;

	}


	public String getLocationString() {
		return location;
	}

}
