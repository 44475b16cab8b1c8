// Stand-in for the phone's media store (the ContentProvider of authority "media"). Robolectric's own
// provider refuses rows with _data and Files queries with a selection, while the app reads, adds and
// deletes MediaStore Files rows by _data path. This one keeps the rows in an in-memory SQLite table.
package com.torvelia.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    /** Registers a fresh media store for authority "media", replacing Robolectric's, unless one is in place. */
    public static MediaStoreProvider install() {
        ContentProvider current = ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external"));
        if (current instanceof MediaStoreProvider) return (MediaStoreProvider) current;
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * What the media scanner does for one path: a file that exists gets (or keeps) a row with its type,
     * size, image dimensions and dates; a missing file loses its row. Returns the row's uri, or null.
     */
    public static Uri addFile(Context context, String path) {
        install();
        Uri files = MediaStore.Files.getContentUri("external");
        File file = new File(path);
        if (!file.isFile()) {
            context.getContentResolver().delete(files, "_data=?", new String[]{path});
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        int mediaType = mediaTypeOf(ext);
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", dot < 0 ? name : name.substring(0, dot));
        v.put("_size", file.length());
        v.put("mime_type", mimeTypeOf(ext, mediaType));
        v.put("media_type", mediaType);
        // Only the file's modification time is used. The platform scanner also reads orientation
        // and, for videos, duration, which this stub leaves at 0 and null.
        v.put("date_modified", file.lastModified() / 1000);
        v.put("datetaken", file.lastModified());
        v.put("bucket_display_name", file.getParentFile() == null ? "" : file.getParentFile().getName());
        int[] size = mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? imageSize(file) : new int[]{0, 0};
        v.put("width", size[0]);
        v.put("height", size[1]);

        Cursor c = context.getContentResolver().query(files, new String[]{"_id", "media_type"}, "_data=?", new String[]{path}, null);
        try {
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                context.getContentResolver().update(files, v, "_id=" + id, null);
                return itemUri("external", mediaType, id);
            }
        } finally {
            if (c != null) c.close();
        }
        v.put("date_added", System.currentTimeMillis() / 1000);
        return context.getContentResolver().insert(files, v);
    }

    static int mediaTypeOf(String ext) {
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "mp4": case "3gp": case "mkv": case "webm": case "mov": case "avi":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "mp3": case "m4a": case "ogg": case "wav": case "aac": case "amr":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
    }

    private static String mimeTypeOf(String ext, int mediaType) {
        switch (ext) {
            case "jpg": return "image/jpeg";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "mkv": return "video/x-matroska";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "avi": return "video/avi";
        }
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) return "image/" + ext;
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) return "video/" + ext;
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) return "audio/" + ext;
        return "application/octet-stream";
    }

    /** Width and height from the image header (JPEG, PNG, GIF, BMP), or 0 x 0. */
    private static int[] imageSize(File file) {
        // ImageIO with no plugins reads JPEG, PNG, GIF and BMP but not WebP or HEIC, so those
        // images keep 0 × 0 here, unlike the platform's media store.
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader r = readers.next();
                try {
                    r.setInput(in);
                    return new int[]{r.getWidth(0), r.getHeight(0)};
                } finally {
                    r.dispose();
                }
            }
        } catch (Exception e) {
            // an unreadable image keeps 0 x 0, as the media store leaves it
        }
        return new int[]{0, 0};
    }

    private static Uri itemUri(String volume, int mediaType, long id) {
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE: return ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(volume), id);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO: return ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volume), id);
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO: return ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(volume), id);
            default: return ContentUris.withAppendedId(MediaStore.Files.getContentUri(volume), id);
        }
    }

    @Override
    public boolean onCreate() {
        // The table lives in an in-memory database, so its rows are gone when this provider is
        // replaced, unlike the platform's persistent media store.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER,"
                + " orientation INTEGER DEFAULT 0, bucket_display_name TEXT, duration INTEGER)");
        return true;
    }

    /**
     * The rows a uri names: content://media/VOLUME/file, .../images/media, .../video/media,
     * .../audio/media, each optionally followed by /ID.
     */
    private String where(Uri uri, String selection) {
        List<String> seg = uri.getPathSegments();
        StringBuilder w = new StringBuilder("1");
        if (seg.size() >= 2) {
            switch (seg.get(1)) {
                case "images": w.append(" AND media_type=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE); break;
                case "video": w.append(" AND media_type=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO); break;
                case "audio": w.append(" AND media_type=").append(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO); break;
            }
        }
        String last = uri.getLastPathSegment();
        if (seg.size() >= 3 && last != null && last.matches("\\d+")) w.append(" AND _id=").append(last);
        if (selection != null && !selection.trim().isEmpty()) w.append(" AND (").append(selection).append(")");
        return w.toString();
    }

    private int typeOf(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.size() >= 2 ? seg.get(1) : "";
        if (kind.equals("images")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (kind.equals("video")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        if (kind.equals("audio")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (!v.containsKey("media_type")) v.put("media_type", typeOf(uri));
        if (!v.containsKey("date_added")) v.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert("files", null, v);
        if (id < 0) return null;
        Uri item = itemUri(uri.getPathSegments().get(0), v.getAsInteger("media_type"), id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = db.delete("files", where(uri, selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = db.update("files", values, where(uri, selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        Cursor c = db.query("files", new String[]{"mime_type"}, where(uri, null), null, null, null, null);
        try {
            List<String> seg = uri.getPathSegments();
            // A collection uri gives null here, while the platform's media provider returns a
            // directory type such as vnd.android.cursor.dir/image.
            return seg.size() >= 3 && c.getCount() == 1 && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
