package com.torvelia.libs.file;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * File operations done through the media store, for files the app cannot change directly (for
 * example on a removable card).
 */
public class MediaFileFunctions {

    /**
     * Deletes the media store row of the file, which makes the media provider delete the file.
     * @return true when the file is gone
     */
    public static boolean deleteViaContentProvider(Context context, String path) {
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.Files.FileColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !new File(path).exists();
    }
}
