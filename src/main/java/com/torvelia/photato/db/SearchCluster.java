/*
 * Groups photos that share the same user tags and gives the group a display title and a date
 * range. The constructor builds the title once from a representative photo's user tags, putting
 * tags that contain a search term first and highlighting the terms. addItem then widens the
 * from/to dates as photos join.
 */
package com.torvelia.photato.db;

import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;

import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;
import java.util.Calendar;

public class SearchCluster {
	private Spannable tagTitle;
	private PhotoInfo representativePhotoInfo;
	private ArrayList<PhotoInfo> items = new ArrayList<PhotoInfo>();

	private Calendar fromDate;
	private Calendar toDate;

	public SearchCluster(PhotoInfo _representativePhotoInfo, ArrayList<String> searchTags) {
		representativePhotoInfo = _representativePhotoInfo;

		ArrayList<String> tags = new ArrayList<String>();
		ArrayList<String> autoTags = new ArrayList<String>();
		representativePhotoInfo.getUserTags(tags);
		representativePhotoInfo.getAutoTags(autoTags);

		String finalTagString = "";

		// sort user tags by length, shortest first
		ArrayList<String> sortedTags = new ArrayList<String>();
		// Insertion sort: each tag goes before the first strictly longer one, so tags of equal
		// length keep their input order; beach, sea, sunset becomes sea, beach, sunset.
		for (String t : tags) {
			boolean added = false;
			for (int i = 0; i < sortedTags.size(); i++) {
				if (sortedTags.get(i).length() > t.length()) {
					sortedTags.add(i, t);
					added = true;
					break;
				}
			}
			if (added == false)
				sortedTags.add(t);
		}


		// tags matching a search tag come first
		for (String st : searchTags) {
			for (int i = 0; i < sortedTags.size(); i++) {
				// Case-sensitive substring test; i-- rechecks the slot the removal shifted a tag
				// into. With search term sun this takes "sunset, " and leaves sea, beach.
				if (sortedTags.get(i).contains(st)) {
					finalTagString += sortedTags.get(i);
					sortedTags.remove(i);
					if (sortedTags.size() > 0) {
						finalTagString += ", ";
					}
					i--;
				}
			}
		}

		// The i-- and i++ pair keeps i at 0, so the remaining tags are taken from the front until
		// none are left, giving "sunset, sea, beach".
		for( int i = 0 ; sortedTags.size() > 0 ; i++ ) {
			finalTagString += sortedTags.get(i);
			sortedTags.remove(i);
			i--;
			if( sortedTags.size() > 0 )
				finalTagString += ", ";
		}
		
		if( finalTagString.equals("") ) {
			finalTagString = "No Tags";
			if( searchTags.size() > 0 )
				finalTagString += "(" + TextUtils.join(", ",searchTags) + ")";
		}
		
		tagTitle = S3Util.makeSpannableString(finalTagString, searchTags, -770942, Color.WHITE);
	}

	public Spannable getTagTitle() {
		return tagTitle;
	}

	public boolean hasSameTag(PhotoInfo p) {
		return p.hasSameTags(representativePhotoInfo);
	}

	public void addItem(PhotoInfo p) {
		items.add(p);
		Calendar pCal = p.getPhotoDate();
		// Undated photos still join the cluster but leave the range alone, so both bounds stay
		// null until a dated photo is added.
		if(pCal != null) {
			if(fromDate == null) {
				fromDate = pCal;
			} else if(pCal.getTimeInMillis() < fromDate.getTimeInMillis()) {
				fromDate = pCal;
			}
			
			if(toDate== null) {
				toDate = pCal;
			} else if(pCal.getTimeInMillis() > toDate.getTimeInMillis()) {
				toDate = pCal;
			}
		}
	}
	public int getTagLength() {
		return tagTitle.length();
	}
	public ArrayList<PhotoInfo> getPhotos() {
		return items;
	}
	public Calendar getFromDate() {
		return fromDate;
	}
	public Calendar getToDate() {
		return toDate;
	}
}
