/*
 * Encodes a tag as a plain name followed by property names, each after a marker string, and
 * decodes such names. Instances keep the full name, the plain name and the parsed properties, plus
 * a type and layout fields. Static helpers parse raw strings the same way. matchType and
 * matchProperty find the type or first property in parallel tables and pass its two icons to a
 * callback.
 */
package com.torvelia.photato.db;

import android.content.Context;
import android.text.Spannable;

import com.torvelia.photato.R;

import java.util.ArrayList;

public class TagInfo {
	/**
	 * Also used as the split regex; it has no regex metacharacters, so it matches literally.
	 */
	private static final String PROPERTY_MAGIC = "_p0h_";
	
	public static final String PROPERTY_SHARED = "shared";
	public static final String PROPERTY_FILTER = "filter";
	public static final String PROPERTY_SELFIE = "selfie";
	public static final String PROPERTY_HIDDEN = "hidden";
	public static final String PROPERTY_NONE = "";

	public static final int TYPE_USER = 0;
	public static final int TYPE_LOCATION = 1;
	public static final int TYPE_FOLDER = 2;


	/**
	 * TYPES, TYPE_IC and TYPE_IC2 are parallel by index, as are PROPERTIES, PROPERTY_IC and
	 * PROPERTY_IC2, so an entry must be added at the same position in each.
	 */
	private static final int[] TYPES = new int[] { TYPE_USER, TYPE_LOCATION, TYPE_FOLDER };
	private static final int[] TYPE_IC = new int[] { R.drawable.ic_tag_viewer_user, R.drawable.ic_tag_viewer_location, R.drawable.ic_tag_viewer_folder };
	private static final int[] TYPE_IC2 = new int[] { R.drawable.ic_tag_viewer_user2, R.drawable.ic_tag_viewer_location2, R.drawable.ic_tag_viewer_folder2 };

	private static final String[] PROPERTIES = { PROPERTY_NONE, PROPERTY_FILTER, PROPERTY_SHARED, PROPERTY_SELFIE, PROPERTY_HIDDEN };
	private static final int[] PROPERTY_IC = { R.drawable.ic_tag_viewer_user, R.drawable.ic_tag_viewer_filter, R.drawable.ic_tag_viewer_shared,
			R.drawable.ic_tag_viewer_selfie, R.drawable.ic_tag_viewer_hidden };
	private static final int[] PROPERTY_IC2 = { R.drawable.ic_tag_viewer_user2, R.drawable.ic_tag_viewer_filter2, R.drawable.ic_tag_viewer_shared2,
			R.drawable.ic_tag_viewer_selfie2, R.drawable.ic_tag_viewer_hidden2 };

	private String name = null;
	private String pureName = null;
	private ArrayList<String> properties = new ArrayList<String>();
	public Spannable spannableName;
	public int width = -1;
	public int height = -1;
	public int x = -1;
	public int y = -1;
	public int type;
	
	public TagInfo(String name, int type) {
		setName(name);
		this.type = type;
	}
	
	public void setName(String name) {
		if (name != null) {
			this.name = name;
			// "beach_p0h_shared_p0h_hidden" gives pure name beach with properties shared and
			// hidden; split drops trailing empty pieces, so "beach_p0h_" has none.
			String[] names = name.split(PROPERTY_MAGIC);
			if (names == null)
				return;

			if (names.length > 0)
				this.pureName = names[0];

			this.properties.clear();
			for (int i = 1; i < names.length; i++) {
				this.properties.add(names[i]);
			}
		}
	}

	/**
	 * Replaces any earlier properties with exactly this one.
	 */
	public void setName(String name, String property) {
		this.name = name + PROPERTY_MAGIC + property;
		this.pureName = name;

		properties.clear();
		properties.add(property);
	}

	public String getName() {
		return name;
	}

	public String getPureName() {
		return pureName;
	}

	public boolean hasProperty(String property) {
		if( property.equals(PROPERTY_NONE) && properties.size() == 0 ) {
			return true;
		}
		return properties.contains(property);
	}

	public int getPropertyCount() {
		return properties.size();
	}
	
	public static interface OnMatchType {
		public Object onMatch(int TYPE, int resId, int resId2);
	}

	public static interface OnMatchProperty {
		public Object onMatch(String PROPERTY, int resId, int resId2);
	}
	
	public Object matchType(OnMatchType onMatchType) {
		for (int i = 0; i < TYPES.length; i++) {
			if (type == TYPES[i]) {
				return onMatchType.onMatch(type, TYPE_IC[i], TYPE_IC2[i]);
			}
		}
		
		return null;
	}

	public Object matchProperty(OnMatchProperty onMatchProperty) {
		// PROPERTIES order settles ties: a tag with both shared and hidden reports shared. Returns
		// null when nothing matches.
		for (int i = 0; i < PROPERTIES.length; i++) {
			if (hasProperty(PROPERTIES[i])) {
				return onMatchProperty.onMatch(PROPERTIES[i], PROPERTY_IC[i], PROPERTY_IC2[i]);
			}
		}
		return null;
	}
	
	public static String toName(String name, String property) {
		return name + PROPERTY_MAGIC + property;
	}

	public static String toPureName(String name) {
		String[] names = name.split(PROPERTY_MAGIC);
		// A name that splits into one piece, including one ending in a bare marker, is returned
		// unchanged.
		if( names.length > 1 )
			return names[0];
		return name;
	}

	public static boolean hasProperty(String name, String property) {
		if (name == null)
			return false;

		String[] names = name.split(PROPERTY_MAGIC);
		
		if( names == null )
			return false;
		
		if( names.length == 1 && property.equals(PROPERTY_NONE))
			return true;
		
		for (int i = 1; i < names.length; i++) {
			if( names[i].equals(property) ) {
				return true;
			}
		}
		
		return false;
	}

	public static int getPropertyCount(String name) {
		if (name == null)
			return -1;

		String[] names = name.split(PROPERTY_MAGIC);
		if (names == null)
			return -1;
		// Counts pieces after the plain name: 0 for "beach", 2 for "beach_p0h_shared_p0h_hidden",
		// and -1 only for null.
		return names.length -1;
	}

	private static String REFINE_TAG_SELFIE = null;

	public static String refineTag(Context context, String tag) {
		if (context != null) {
			// The localized selfie label is read from the first non-null context and cached for
			// all later calls.
			if (REFINE_TAG_SELFIE == null) {
				REFINE_TAG_SELFIE = context.getString(R.string.recommend_selfie);
			}

			if (tag != null) {
				// Only an exact match of the label is rewritten with the selfie property; a null
				// context or tag returns the input as is.
				if (tag.equals(REFINE_TAG_SELFIE)) {
					tag = TagInfo.toName(tag, PROPERTY_SELFIE);
				}
			}
		}
		return tag;
	}
}
