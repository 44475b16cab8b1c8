/*
 * Serves as the media and photo helper for the app: reading the device media store, editing photo
 * EXIF data, turning a GPS point into an address, and measuring distances between points. Media
 * store lookups all query the external files table with the same projection, selection, order and
 * argument layout. The Context-based queries return a raw cursor, which
 * getContentResolverPhotos(Cursor) drains through readRow and closes; getContentResolverPhoto
 * reads a single row the same way. Each EXIF write opens its own ExifInterface on the path, sets
 * tags and saves, printing and swallowing IOException. Only constants are shared, so the methods
 * keep no state between calls.
 */
package com.torvelia.libs.photo;

import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Media store queries, EXIF reads and writes, reverse geocoding and distances for photos and
 * videos.
 */
public class PhotoUtil {
    /**
     * readRow looks up each of these columns by name, so any column it reads must stay listed
     * here, or getColumnIndex returns -1 for it.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT
    };
    /**
     * The two placeholders get the image and video type codes from mediaArgs; callers append
     * further conditions with " AND ", and their arguments follow at index 2 onward.
     */
    private static final String SELECTION_MEDIA = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
    /**
     * Sorts by row id, so the newest inserted row comes first, which is not necessarily the one
     * modified most recently.
     */
    private static final String ORDER = MediaStore.Files.FileColumns._ID + " DESC";
    /**
     * Used both to parse and to format TAG_DATETIME, always with Locale.US so the digits do not
     * depend on the device language.
     */
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * One media store row of an image or a video.
     */
    public static class ImageData {
        public long imgId;
        public String path;
        /** epoch seconds, as the media store keeps them */
        public String modifiedDate;
        public int mediaType;
        public int imgWidth;
        public int imgHeight;
    }

    private static Uri filesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * Builds the selection arguments in placeholder order: the image code, the video code, then
     * the extras as given. For example, mediaArgs(path) yields three arguments for SELECTION_MEDIA
     * + " AND DATA=?".
     */
    private static String[] mediaArgs(String... more) {
        String[] args = new String[2 + more.length];
        args[0] = Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        args[1] = Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        System.arraycopy(more, 0, args, 2, more.length);
        return args;
    }

    /**
     * All images and videos, newest id first.
     */
    public static Cursor getContentResolverPhotos(Context context) {
        return context.getContentResolver().query(filesUri(), PROJECTION, SELECTION_MEDIA, mediaArgs(), ORDER);
    }

    /**
     * Images and videos modified since the given time (epoch seconds), newest id first.
     */
    public static Cursor getContentResolverPhotosFrom(Context context, long fromSeconds) {
        // The test is >=, so a row modified exactly at fromSeconds is included; the bound is
        // passed as a string argument.
        return context.getContentResolver().query(filesUri(), PROJECTION,
                SELECTION_MEDIA + " AND " + MediaStore.Files.FileColumns.DATE_MODIFIED + ">=?",
                mediaArgs(Long.toString(fromSeconds)), ORDER);
    }

    /**
     * Reads every row of the cursor and closes it. A null cursor gives an empty list.
     */
    public static ArrayList<ImageData> getContentResolverPhotos(Cursor cursor) {
        ArrayList<ImageData> list = new ArrayList<ImageData>();
        // A query can return a null cursor, which gives an empty list here, not an exception.
        if (cursor == null) return list;
        try {
            while (cursor.moveToNext()) {
                list.add(readRow(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * The media store row of the file, or null when there is none.
     */
    public static ImageData getContentResolverPhoto(Context context, String path) {
        // If several image or video rows share the path, ORDER makes moveToFirst return the one
        // with the highest id.
        Cursor cursor = context.getContentResolver().query(filesUri(), PROJECTION,
                SELECTION_MEDIA + " AND " + MediaStore.Files.FileColumns.DATA + "=?",
                mediaArgs(path), ORDER);
        if (cursor == null) return null;
        try {
            if (cursor.moveToFirst()) {
                return readRow(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads only the current row without moving the cursor, so the caller must position it first.
     * DATE_MODIFIED is read as text, not as a number.
     */
    private static ImageData readRow(Cursor cursor) {
        ImageData d = new ImageData();
        d.imgId = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        d.path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        d.modifiedDate = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED));
        d.mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
        d.imgWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.WIDTH));
        d.imgHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.HEIGHT));
        return d;
    }

    // ---------------------------------------------------------------- EXIF

    /**
     * @return 0, 90, 180 or 270
     */
    public static int getPhotoOrientation(ExifInterface exif) {
        // A missing tag counts as normal, and mirrored or transposed values fall to the default,
        // so they also give 0.
        int o = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (o) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Writes the orientation (any multiple of 90 degrees) into the file's EXIF.
     */
    public static void setPhotoOrientation(String path, int degrees) {
        // Brings any angle into 0..359. For example, -90 gives ((-90 % 360) + 360) % 360 = 270,
        // and 450 gives 90. An angle that is not a multiple of 90, such as 45, is written as
        // normal.
        int d = ((degrees % 360) + 360) % 360;
        int o;
        if (d == 90) {
            o = ExifInterface.ORIENTATION_ROTATE_90;
        } else if (d == 180) {
            o = ExifInterface.ORIENTATION_ROTATE_180;
        } else if (d == 270) {
            o = ExifInterface.ORIENTATION_ROTATE_270;
        } else {
            o = ExifInterface.ORIENTATION_NORMAL;
        }
        // A failed read or save is only printed, so the caller cannot tell whether the tag was
        // written.
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(o));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the EXIF date and time, or null when it is absent or unreadable
     */
    public static Calendar getPhotoTime(ExifInterface exif) {
        String s = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (s == null) return null;
        try {
            Calendar c = Calendar.getInstance();
            // The text is trimmed before parsing, and the parsed value is read in the default time
            // zone.
            c.setTime(new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(s.trim()));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Any IOException while opening the file gives null, the same result as a missing or
     * unreadable tag.
     */
    public static Calendar getPhotoTime(String path) {
        try {
            return getPhotoTime(new ExifInterface(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static void setPhotoTime(Calendar c, String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_DATETIME,
                    new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).format(c.getTime()));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return {latitude, longitude} in degrees, or null without GPS
     */
    public static float[] getPhotoGPS(ExifInterface exif) {
        float[] latlng = new float[2];
        // getLatLong fills the array only when the GPS tags are present; otherwise it returns
        // false.
        if (exif.getLatLong(latlng)) {
            return latlng;
        }
        return null;
    }

    public static float[] getPhotoGPS(String path) {
        try {
            return getPhotoGPS(new ExifInterface(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static void setPhotoGPS(String path, double lat, double lng) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // The rational holds only the magnitude; the sign goes into the N/S or E/W reference
            // tag.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng >= 0 ? "E" : "W");
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Degrees as "d/1,m/1,s/1000", e.g. 37.5 gives "37/1,30/1,0/1000".
     */
    private static String toExifRational(double value) {
        // Splits off whole degrees, then whole minutes, then seconds kept to thousandths. For
        // example, -0.75 becomes 0.75, giving 0 degrees, 0.75 * 60 = 45 minutes and 0 seconds, so
        // "0/1,45/1,0/1000".
        value = Math.abs(value);
        int deg = (int) value;
        value = (value - deg) * 60;
        int min = (int) value;
        value = (value - min) * 60;
        int sec = (int) Math.round(value * 1000);
        return deg + "/1," + min + "/1," + sec + "/1000";
    }

    // ---------------------------------------------------------------- location

    /**
     * Reverse geocodes the point into address levels joined by "\n", broadest first (country,
     * admin area, locality, sub-locality, thoroughfare). Returns "" when there is no address, and
     * null when the lookup fails, so that it is tried again later.
     */
    public static String getSimpleAddress(Context context, double lat, double lng) {
        List<Address> addresses;
        try {
            // Asks for at most one result. An IOException from the geocoder gives null so the
            // lookup is retried; an IllegalArgumentException for an out-of-range point gives "",
            // which is final.
            addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            return "";
        }
        if (addresses == null || addresses.size() == 0) return "";
        Address a = addresses.get(0);
        String[] levels = {a.getCountryName(), a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare()};
        StringBuilder sb = new StringBuilder();
        String prev = null;
        for (String level : levels) {
            // Skips blank levels and any level equal to the last one kept, comparing untrimmed
            // text. For example, admin area "Tokyo" and locality "Tokyo" produce only one "Tokyo"
            // line.
            if (level == null || level.trim().length() == 0 || level.equals(prev)) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(level.trim());
            prev = level;
        }
        return sb.toString();
    }

    /**
     * The distance in metres between two points (haversine).
     */
    public static double GPS2M(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in metres, so the result is in metres.
        final double R = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // For two points one degree of latitude apart on the same meridian, a = sin²(0.5°), so the
        // result is R times 0.017453 rad, about 111195 m.
        return 2 * R * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
