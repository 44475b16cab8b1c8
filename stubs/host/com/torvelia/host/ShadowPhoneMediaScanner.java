// Stand-in for the phone's media scanner (android.media.MediaScannerConnection). Robolectric's shadow only
// records the paths and never calls back; this one also gives each file its row in the media store
// stand-in (MediaStoreProvider) and then calls onScanCompleted(path, uri), uri null for a missing file.
// The callback runs at once on the calling thread: the app calls scanFile from worker threads (camera
// save thread, move task) or from a download callback, and its listeners post their UI work themselves.
package com.torvelia.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class ShadowPhoneMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // keeps ShadowMediaScannerConnection.getSavedPaths() working
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        if (paths == null) return;
        for (String path : paths) {
            Uri uri = MediaStoreProvider.addFile(context, path);
            if (callback != null) callback.onScanCompleted(path, uri);
        }
    }
}
