/*
 * Checks four library rules. S3File.copyFile keeps the file name and never overwrites. PhotoUtil's
 * media-store query keeps only images and videos, newest id first. ThumbnailHelper gives no
 * thumbnail for a video that cannot be decoded. HttpPostTask reports a failed post as null. Test
 * files are written into the phone's camera folder by the write helper.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.torvelia.host.MediaStoreProvider;
import com.torvelia.host.Phone;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.image.ThumbnailHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Rules of the library classes that the jobs rest on and their tests do not reach. */
public class LibraryRulesTest extends AppTestCase {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void copyKeepsTheNameAndNeverOverwrites() throws Exception {
        File src = write(new File(Phone.cameraFolder(), "a.jpg"), "photo");
        File folder = new File(Phone.cameraFolder().getParentFile(), "New");

        // The target folder does not exist beforehand, and the path ends in a slash. The copy
        // lands at New/a.jpg under its own name.
        assertEquals(folder.getPath() + "/a.jpg", S3File.copyFile(src.getPath(), folder.getPath() + "/"));
        write(src, "changed");
        // With a.jpg already in New, a second copy returns null. The same happens when copying
        // into the source's own folder.
        assertNull(S3File.copyFile(src.getPath(), folder.getPath()));
        assertNull(S3File.copyFile(src.getPath(), Phone.cameraFolder().getPath()));
        // The copy still holds "photo", so the changed source did not overwrite it.
        assertArrayEquals("photo".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(folder, "a.jpg").toPath()));
    }

    @Test
    public void mediaStoreRowsComeAsImagesAndVideosNewestFirst() throws Exception {
        // The files are added in this order, so the four rows receive ids 1 to 4, with the mp3 at
        // id 3.
        for (String name : new String[]{"a.jpg", "b.mp4", "song.mp3", "c.jpg"}) {
            MediaStoreProvider.addFile(ctx, write(new File(Phone.cameraFolder(), name), "x").getPath());
        }
        // The inner call's result goes to the outer one, which yields the ImageData list.
        ArrayList<PhotoUtil.ImageData> rows = PhotoUtil.getContentResolverPhotos(PhotoUtil.getContentResolverPhotos(ctx));

        ArrayList<String> seen = new ArrayList<>();
        for (PhotoUtil.ImageData d : rows) seen.add(d.imgId + " " + new File(d.path).getName() + " " + d.mediaType);
        // Id 3 (the mp3) is dropped, and the rest come newest id first. Media type 1 is an image
        // and 3 is a video, following the MediaStore constants.
        assertEquals(java.util.Arrays.asList("4 c.jpg 1", "2 b.mp4 3", "1 a.jpg 1"), seen);
        // A path found in the store but not an image or video gets no row.
        assertNull(PhotoUtil.getContentResolverPhoto(ctx, new File(Phone.cameraFolder(), "song.mp3").getPath()));
    }

    @Test
    public void aVideoWithoutAFrameGivesNoThumbnail() throws Exception {
        File clip = write(new File(Phone.cameraFolder(), "clip.mp4"), "not a video");
        Uri uri = MediaStoreProvider.addFile(ctx, clip.getPath());
        // The media id is the last segment of the row's content URI.
        long id = Long.parseLong(uri.getLastPathSegment());

        // Type 3 marks a video. Its text content has no frame, so no thumbnail comes back, and the
        // id still needs a cache entry.
        assertNull(ThumbnailHelper.getThumbnail(ctx, id, 3, clip.getPath(), 1));
        assertTrue(ThumbnailHelper.cacheNeeded(id));
    }

    @Test
    public void aFailedPostGivesNull() throws Exception {
        // A one-element array lets the callback write the result. "none" tells "not called yet"
        // apart from a null response.
        String[] result = {"none"};
        HttpPostTask task = new HttpPostTask(response -> result[0] = response);
        task.addParam("a", "1");
        task.execute("http://service.example/api/no/such/endpoint");
        waitFor(() -> !"none".equals(result[0]));
        assertNull(result[0]);
    }

    private static File write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
