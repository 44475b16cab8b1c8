/*
 * Screen reached through a link whose first path segment names a shared folder. initialize posts
 * that folder name to the shared-pictures API and fills `images` from the JSON reply. The grid
 * adapter reads `images` directly, so each change to the list is followed by notifyDataSetChanged.
 * Saving one row or all rows goes through saveImages. saveImage then downloads the files one at a
 * time by calling itself from each callback. For each file, saveDownloadedFile media-scans it,
 * tags it and registers it with the database and PhotoManager. finishDownload leaves for
 * MemoListActivity, and so do an empty link and the end of "save all".
 */
package com.torvelia.photato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.squareup.picasso.Picasso;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.network.FileDownloader;
import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.network.APIManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSharedActivity extends Activity {
    String title;
    GridView lst;
    ArrayAdapterImage arrayAdapterImage;
    private int screenWidth;
    String folderName;
    /**
     * Rows of the current folder; initialize appends to it, and onNewIntent clears it before
     * loading another folder.
     */
    ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
    String shareDownloadProgressString;
    String shareDownloadedSingle;
    String shareDownloadedMultiple;
    /**
     * The four strings are cached here and later used by saveImage, showDownloadedToast and
     * saveDownloadedFile.
     */
    String autoTagShared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_shared);

        ParseAnalytics.trackEventInBackground("Activity-DownloadShared");
        PhotatoApplication application = (PhotatoApplication)getApplication();
        application.sendTrackerData("Activity-DownloadShared");

        Intent intent = getIntent();
        Uri data = intent.getData();
        // With no link data or no folder in it there is nothing to load, so it goes straight to
        // the list screen.
        if(data == null || data.getPathSegments().isEmpty()) finishDownload();
        else {
            List<String> params = data.getPathSegments();
            // This local copy shadows the field until the assignment below stores it for
            // initialize and the adapter.
            String folderName = params.get(0);

            {
                // Screen width in pixels, used in getView to size each thumbnail.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                screenWidth = displaymetrics.widthPixels;
            }

            this.folderName = folderName;
            shareDownloadProgressString = getString(R.string.noti_share_download_progress_text);
            shareDownloadedSingle = getString(R.string.share_downloaded_single);
            shareDownloadedMultiple = getString(R.string.share_downloaded_multiple);
            autoTagShared = getString(R.string.auto_tag_shared);

            lst = (GridView) findViewById(R.id.lst);
            arrayAdapterImage = new ArrayAdapterImage(this);
            lst.setAdapter(arrayAdapterImage);

            findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishDownload();
                }
            });

            findViewById(R.id.btnSaveAll).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadAll();
                }
            });

            // Runs last because its reply callback updates arrayAdapterImage, which must already
            // exist.
            initialize();
        }
    }

    private void finishDownload() {
        Intent i = new Intent(this, MemoListActivity.class);
        // REORDER_TO_FRONT brings an existing MemoListActivity instance forward instead of
        // stacking a new one; finish then removes this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri data = intent.getData();
        if(data == null || data.getPathSegments().isEmpty()) finishDownload();
        else {
            List<String> params = data.getPathSegments();
            folderName = params.get(0);

            // The new folder's rows replace the old ones.
            images.clear();
            arrayAdapterImage.notifyDataSetChanged();
            initialize();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Until PhotoManager reports a scan, the photo library is loaded in the background behind
        // a modal progress dialog.
        if(PhotoManager.getInstance().isScanned() == false) {
            S3Util.ShowProgressDialog(
                this,
                R.layout.progressdialog,
                getString(R.string.noti_loading),
                true
            );

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Initializes only when the count is 0 or less. It falls back to a full
                    // content-resolver scan only if the count is still 0 or less after
                    // initializing.
                    if(PhotoManager.getInstance().getPhotoAndVideoCount() <= 0) {
                        PhotoManager.getInstance().initialize();
                        if(PhotoManager.getInstance().getPhotoAndVideoCount() <= 0) {
                            ArrayList<PhotoUtil.ImageData> allPictures = PhotoUtil.getContentResolverPhotos(PhotoUtil.getContentResolverPhotos(getApplicationContext()));
                            PhotoManager.getInstance().scanPhotoList(allPictures, null);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passing false with an empty message hides the dialog shown above.
                            S3Util.ShowProgressDialog(DownloadSharedActivity.this, -1, "", false);
                        }
                    });
                }
            }.execute();
        }
    }

    private void _showFailedToast() {
        Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts f=folderName and expects JSON with a boolean "result" and a "message" array. Each
     * element has title, name, tags and numeric-string width and height. A null response, result
     * false or a JSON error each show the "failed" toast. Rows are appended, not replaced.
     */
    private void initialize() {
        {
            HttpPostTask task = new HttpPostTask(new HttpPostTask.OnPostCompleted() {
                @Override
                public void onPostCompleted(String response) {
                    if(response == null) {
                        _showFailedToast();
                    }
                    else {
                        try {
                            JSONObject reply = new JSONObject(response);
                            boolean result = reply.getBoolean("result");

                            if(!result) _showFailedToast();
                            else {
                                JSONArray array = reply.getJSONArray("message");
                                int length = array.length();
                                for(int i = 0; i < length; i ++) {
                                    JSONObject row = array.getJSONObject(i);
                                    // Overwritten on every row, so the header shows the last row's
                                    // title.
                                    title = row.getString("title");
                                    String name = row.getString("name");
                                    String tags = row.getString("tags");
                                    String width = row.getString("width");
                                    String height = row.getString("height");
                                    int iWidth = Integer.parseInt(width);
                                    int iHeight = Integer.parseInt(height);

                                    images.add(new DownloadSharedActivity.ImageInfo(name, tags, iWidth, iHeight));
                                }

                                TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
                                txtTitle.setText(title);

                                arrayAdapterImage.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            _showFailedToast();
                        }
                    }
                }
            });
            task.addParam("f", folderName);
            task.execute(APIManager.getSharedPictures());
        }
    }

    /**
     * One listener serves every row. getView stores the row's ImageInfo as the button tag, and
     * this listener saves it as a one-element list and toasts the success count.
     */
    View.OnClickListener onSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ImageInfo imageInfo = (ImageInfo)v.getTag();
            ArrayList<ImageInfo> imgs = new ArrayList<ImageInfo>();
            imgs.add(imageInfo);
            saveImages(imgs, new OnSaveCompleted() {
                @Override
                public void onSaveCompleted(int succeeded) {
                    showDownloadedToast(succeeded);
                }

                @Override
                public void onSaveFailed() {

                }
            });
        }
    };

    /**
     * One row of the reply: name is the file name under the shared folder, and tags is
     * newline-separated text.
     */
    class ImageInfo {
        public String name;
        public String tags;
        public int width;
        public int height;
        public ImageInfo(String name, String tags, int width, int height) {
            this.name = name;
            this.tags = tags;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Built with resource 0 and no backing list. getCount reads `images` and getView inflates its
     * own layout, so the adapter's internal list is never used.
     */
    class ArrayAdapterImage extends ArrayAdapter {
        public ArrayAdapterImage(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only its contents are rebound below.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_download_shared, lst, false);
            }

            ImageInfo imageInfo = images.get(position);

            ImageView img = (ImageView)convertView.findViewById(R.id.img);
            TextView txtTags = (TextView)convertView.findViewById(R.id.txtTags);

            // The thumbnail is the same file name with a "thum_" prefix in the same folder.
            Picasso.with(DownloadSharedActivity.this).load(Uri.parse("http://shared-photos.example/uploads/" + folderName + "/thum_" + imageInfo.name)).into(img);

            // Empty tag text hides the label. Otherwise the text is split on runs of CR/LF, each
            // piece goes through TagInfo.toPureName, and the results are joined with ", ". For
            // example "beach\r\nsummer" becomes two entries.
            if(imageInfo.tags.equals("")) {
                txtTags.setVisibility(View.GONE);
            }
            else {
                txtTags.setVisibility(View.VISIBLE);
                String[] arrTags = imageInfo.tags.split("[\\r\\n]+");
                ArrayList<String> pureTags = new ArrayList<String>();
                for(String t : arrTags) pureTags.add(TagInfo.toPureName(t));
                txtTags.setText(TextUtils.join(", ", pureTags));
            }

            View btnSave = convertView.findViewById(R.id.btnSave);
            btnSave.setTag(imageInfo);
            btnSave.setOnClickListener(onSaveClickListener);

            // measure(0, 0) uses UNSPECIFIED specs, so the button reports its natural height
            // before layout. The image is then set to half the screen width plus that height; for
            // example 1080 / 2 + 144 = 684 pixels.
            btnSave.measure(0, 0);
            S3Util.setViewHeight(img, screenWidth/2 + btnSave.getMeasuredHeight());

            return convertView;
        }

    }

    interface OnSaveCompleted {
        public void onSaveCompleted(int succeeded);
        public void onSaveFailed();
    }

    /**
     * Processes one file per call and advances by calling itself with index+1 from the async
     * callbacks. succeededCnt grows only when saveDownloadedFile reports success. For 3 images
     * where the second download fails, the calls run (0,0), (1,1), (2,1), (3,2), ending with
     * onSaveCompleted(2). Once index reaches the size, it reports and hides the progress dialog.
     */
    private void saveImage(final ArrayList<ImageInfo> images, final int index, final int succeededCnt, final OnSaveCompleted onSaveCompleted) {
        if(index >= images.size()) {
            if(onSaveCompleted != null) onSaveCompleted.onSaveCompleted(succeededCnt);
            S3Util.ShowProgressDialog(DownloadSharedActivity.this, -1, "", false);
        }
        else {
            // Routed through runOnUiThread so the dialog text changes on the UI thread whichever
            // callback started this step. index+1 shows the item being fetched, for example 2 of
            // 3.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    S3Util.UpdateProgressMsg(String.format(shareDownloadProgressString, index+1, images.size()));
                }
            });

            final String localName = localFileName(images.get(index).name);
            // A name with no usable file part is skipped without counting it, and processing moves
            // to the next item.
            if(localName == null) {
                saveImage(images, index+1, succeededCnt, onSaveCompleted);
                return;
            }

            final String saveFilePath = S3File.getJpegFileName(getString(R.string.folder_download), localName);
            // A null filePath means the download failed, so the item is skipped and not counted.
            final FileDownloader fd = new FileDownloader(saveFilePath, new FileDownloader.OnDownloadCompleted() {
                @Override
                public void onDownloadCompleted(String filePath) {
                    if(filePath != null) {
                        saveDownloadedFile(images.get(index), filePath, new OnSaveCompleted() {
                            @Override
                            public void onSaveCompleted(int succeeded) {
                                saveImage(images, index+1, succeededCnt+1, onSaveCompleted);
                            }

                            @Override
                            public void onSaveFailed() {
                                saveImage(images, index+1, succeededCnt, onSaveCompleted);
                            }
                        });
                    }
                    else saveImage(images, index+1, succeededCnt, onSaveCompleted);
                }
            });

            // The remote path uses the full name, while the local path uses only the file part
            // that localFileName extracted.
            fd.execute("http://shared-photos.example/uploads/" + folderName + "/" + images.get(index).name);
        }
    }

    /**
     * Keeps the part after the last '/' or '\\'. When neither is present, max(-1,-1)+1 = 0 keeps
     * the whole name. For example "a/b\\c.jpg" gives "c.jpg". Null, an empty result such as from
     * "dir/", "." and ".." all return null.
     */
    private static String localFileName(String name) {
        if(name == null) return null;
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if(base.length() == 0 || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    /**
     * Once the media scan of the downloaded file completes, the callback looks the file up through
     * the content resolver and builds a PhotoInfo from that record. The photo is then written to
     * the database and handed to PhotoManager. In this path the callback only ever calls
     * onSaveCompleted(1).
     */
    private void saveDownloadedFile(
        final ImageInfo imageInfo,
        String downloadedFilePath,
        final OnSaveCompleted onSaveCompleted
    ) {
        MediaScannerConnection.scanFile(
            getApplicationContext(),
            new String[] {downloadedFilePath},
            null,
            new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    PhotoUtil.ImageData imageData = PhotoUtil.getContentResolverPhoto(getApplicationContext(), path);
                    PhotoInfo photoInfo = new PhotoInfo(
                        SingletonDTO.getInstance().getMySQLHelper(),
                        getApplicationContext(),
                        imageData.imgId,
                        imageData.path,
                        imageData.modifiedDate,
                        imageData.mediaType,
                        imageData.imgWidth,
                        imageData.imgHeight
                    );
                    // The tags become the trimmed, non-empty lines of the shared tag text plus the
                    // shared auto tag, built with TagInfo.PROPERTY_SHARED.
                    ArrayList<String> allTags = new ArrayList<String>();
                    String[] curTags = imageInfo.tags.split("[\\r\\n]+");
                    for(String t : curTags) {
                        t = t.trim();
                        if(!t.equals("")) allTags.add(t);
                    }
                    allTags.add(TagInfo.toName(autoTagShared, TagInfo.PROPERTY_SHARED));

                    // Tags are set in memory first; saveMultiple below does the database write.
                    photoInfo.updateTagsWithoutWriteToDB(allTags);

                    PhotoInfo._fillExifInfo(getApplicationContext(), photoInfo);

                    ArrayList<PhotoInfo> newPhotos = new ArrayList<PhotoInfo>();
                    newPhotos.add(photoInfo);
                    PhotoInfo.saveMultiple(newPhotos, SingletonDTO.getInstance().getMySQLHelper());
                    PhotoManager.getInstance().newPhotoTaken(photoInfo);
                    // Forces PhotoManager to rescan so the new photo is picked up.
                    PhotoManager.getInstance().setForceScan(true);

                    if(onSaveCompleted != null) onSaveCompleted.onSaveCompleted(1);
                }
            }
        );
    }

    /**
     * Shows a modal dialog reading 0 of N, then starts the sequential chain at index 0 with no
     * successes counted.
     */
    private void saveImages(ArrayList<ImageInfo> images, final OnSaveCompleted onSaveCompleted) {
        S3Util.ShowProgressDialog(
                this,
                R.layout.progressdialog,
                String.format(shareDownloadProgressString, 0, images.size()),
                true
        );

        saveImage(images, 0, 0, onSaveCompleted);
    }

    private void showDownloadedToast(final int cnt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A count of 0 or 1 shows the single-file text; 3, for example, is formatted into
                // the multiple-file text.
                if(cnt < 2) Toast.makeText(DownloadSharedActivity.this, shareDownloadedSingle, Toast.LENGTH_LONG).show();
                else Toast.makeText(DownloadSharedActivity.this, String.format(shareDownloadedMultiple, cnt), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Saves every loaded row, then toasts the count and leaves for the list screen.
     */
    private void downloadAll() {
        saveImages(images, new OnSaveCompleted() {
            @Override
            public void onSaveCompleted(int succeeded) {
                showDownloadedToast(succeeded);
                finishDownload();
            }

            @Override
            public void onSaveFailed() {

            }
        });
    }

}
