package com.torvelia.libs.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes thumbnails of photos and videos, kept in a memory cache and a disk cache (the app's cache
 * folder). Thumbnails are not rotated; the viewer rotates them by the photo orientation.
 * Kinds: 0 small (used while many loads wait), 1 grid, 4 large cell, 5 upload.
 */
public class ThumbnailHelper {
    private static final String CACHE_FOLDER = "thumbnails";
    /** the kind that the background cache work prepares on disk */
    static final int DISK_CACHE_KIND = 1;

    private static volatile File cacheDir;

    private static final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    /**
     * @return the length in pixels that the shorter side of the thumbnail reaches at least
     */
    private static int getThumbnailSize(int kind) {
        switch (kind) {
            case 0:
                return 160;
            case 4:
                return 640;
            case 5:
                return 1280;
            default:
                return 320;
        }
    }

    private static String getKey(long mediaId, int kind) {
        return mediaId + "_" + kind;
    }

    static void initCacheDir(Context context) {
        if (cacheDir == null) {
            File dir = new File(context.getCacheDir(), CACHE_FOLDER);
            dir.mkdirs();
            cacheDir = dir;
        }
    }

    private static File getCacheFile(long mediaId, int kind) {
        return new File(cacheDir, getKey(mediaId, kind) + ".jpg");
    }

    /**
     * The thumbnail from the memory cache, else the disk cache, else made from the file and put
     * in both caches.
     * @return the thumbnail, or null when the file cannot be decoded
     */
    public static Bitmap getThumbnail(Context applicationContext, long mediaId, int mediaType, String path, int kind) {
        initCacheDir(applicationContext);
        String key = getKey(mediaId, kind);
        Bitmap bm = memoryCache.get(key);
        if (bm != null) return bm;
        // The small kind is asked for only to be quick; a grid thumbnail already made serves too.
        if (kind == 0) {
            bm = memoryCache.get(getKey(mediaId, DISK_CACHE_KIND));
            if (bm != null) return bm;
            bm = readCacheFile(getCacheFile(mediaId, DISK_CACHE_KIND));
            if (bm != null) return bm;
        }

        File f = getCacheFile(mediaId, kind);
        bm = readCacheFile(f);
        if (bm == null) {
            bm = getThumbnailFromFileNotCache(applicationContext, mediaId, mediaType, path, kind);
            if (bm == null) return null;
            writeCacheFile(f, bm);
        }
        memoryCache.put(key, bm);
        return bm;
    }

    /**
     * Makes the thumbnail from the photo or video file, without any cache.
     * @return the thumbnail, or null when the file cannot be decoded
     */
    public static Bitmap getThumbnailFromFileNotCache(Context applicationContext, long mediaId, int mediaType, String path, int kind) {
        initCacheDir(applicationContext);
        if (path == null) return null;
        int size = getThumbnailSize(kind);
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bm == null) return null;
            int shorter = Math.min(bm.getWidth(), bm.getHeight());
            if (shorter > size) {
                bm = Bitmap.createScaledBitmap(bm, bm.getWidth() * size / shorter, bm.getHeight() * size / shorter, true);
            }
            return bm;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        int shorter = Math.min(opts.outWidth, opts.outHeight);
        int sample = 1;
        while (shorter / (sample * 2) >= size) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * @return true when the grid thumbnail of the media is not in the disk cache yet
     */
    public static boolean cacheNeeded(long mediaId) {
        if (cacheDir == null) return true;
        return !getCacheFile(mediaId, DISK_CACHE_KIND).exists();
    }

    /**
     * Removes every kind of thumbnail of the media from both caches.
     */
    public static void deleteCachedThumbnail(long mediaId) {
        String prefix = mediaId + "_";
        for (String key : memoryCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
            }
        }
        if (cacheDir == null) return;
        File[] files = cacheDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(prefix)) {
                f.delete();
            }
        }
    }

    /**
     * Makes the grid thumbnail and writes it to the disk cache only (used by the background work,
     * so that it does not push the shown thumbnails out of the memory cache).
     */
    static void makeDiskCache(Context applicationContext, long mediaId, int mediaType, String path) {
        initCacheDir(applicationContext);
        File f = getCacheFile(mediaId, DISK_CACHE_KIND);
        if (f.exists()) return;
        Bitmap bm = getThumbnailFromFileNotCache(applicationContext, mediaId, mediaType, path, DISK_CACHE_KIND);
        if (bm != null) {
            writeCacheFile(f, bm);
        }
    }

    private static Bitmap readCacheFile(File f) {
        if (!f.exists()) return null;
        return BitmapFactory.decodeFile(f.getPath());
    }

    /**
     * Writes to a temporary file first, so a reader never sees a half-written thumbnail.
     */
    private static void writeCacheFile(File f, Bitmap bm) {
        File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            out = null;
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
