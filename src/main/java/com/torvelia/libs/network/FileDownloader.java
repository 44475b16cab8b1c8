package com.torvelia.libs.network;

import android.os.AsyncTask;

import com.torvelia.libs.file.S3File;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL given to execute (GET) into the file, and hands the file path, or null on any
 * failure, to the listener on the UI thread. It may be started from a worker thread.
 */
public class FileDownloader extends AsyncTask<String, Void, String> {
    private final String saveFilePath;
    private final OnDownloadCompleted onDownloadCompleted;

    public interface OnDownloadCompleted {
        void onDownloadCompleted(String filePath);
    }

    /**
     * @param l the listener; may be null
     */
    public FileDownloader(String saveFilePath, OnDownloadCompleted l) {
        this.saveFilePath = saveFilePath;
        this.onDownloadCompleted = l;
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(HttpPostTask.CONNECT_TIMEOUT);
            conn.setReadTimeout(HttpPostTask.READ_TIMEOUT);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) return null;

            File file = new File(saveFilePath);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            return S3File.saveStream(conn.getInputStream(), file) ? saveFilePath : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (onDownloadCompleted != null) {
            onDownloadCompleted.onDownloadCompleted(result);
        }
    }
}
