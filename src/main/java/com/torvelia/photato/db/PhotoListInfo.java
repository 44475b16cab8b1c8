/*
 * Holds one photo list: the tags that select it, its photos with separate photo and video counts,
 * related tags, a kind from the TYPE_ constants and, for recommendations, a sub-kind. A
 * constructor sets either the kind or one search tag.
 */
package com.torvelia.photato.db;

import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;

public class PhotoListInfo {
	public ArrayList<String> tags = new ArrayList<String>();
	public ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();

	public ArrayList<String> relatedTags = new ArrayList<String>();
	public ArrayList<String> pureRelatedTags = new ArrayList<String>();

	public int photoCnt = 0;
	public int videoCnt = 0;

	public static final int TYPE_USER = 0;
	public static final int TYPE_LOCATION = 1;
	public static final int TYPE_FOLDER = 2;
	public static final int TYPE_VIDEO = 3;
	public static final int TYPE_RECOMMEND = 4;
	public int type = 0;

	public static final int RECOMMEND_TYPE_KEYWORD = 0;
	public static final int RECOMMEND_TYPE_PHOTOS = 1;
	public int recommendType = 0;

	public String title = "";
	public PhotoInfo representativePhoto = null;

	public PhotoListInfo(int type) {
		this.type = type;
	}

	public PhotoListInfo(String searchTag) {
		tags.add(searchTag);
	}

	/**
	 * Returns true only when the counts match and each index of this list holds the same PhotoInfo
	 * object, by reference, as t; t.photos must have at least as many entries as this list.
	 */
	public boolean isSame(PhotoListInfo t) {
		if (t.photoCnt != photoCnt || t.videoCnt != videoCnt)
			return false;

		int cnt = photos.size();
		for (int i = 0; i < cnt; i++) {
			if (photos.get(i) != t.photos.get(i))
				return false;
		}

		return true;
	}

}
