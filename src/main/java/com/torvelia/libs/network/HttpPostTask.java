package com.torvelia.libs.network;

import android.os.AsyncTask;

import com.torvelia.libs.file.S3File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Posts the added parameters as a form (application/x-www-form-urlencoded, UTF-8) to the URL
 * given to execute, and hands the response body, or null on any failure, to the listener on the
 * UI thread.
 */
public class HttpPostTask extends AsyncTask<String, Void, String> {
    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    private final OnPostCompleted onPostCompleted;
    private final ArrayList<String[]> params = new ArrayList<String[]>();

    public interface OnPostCompleted {
        void onPostCompleted(String response);
    }

    /**
     * @param l the listener; may be null
     */
    public HttpPostTask(OnPostCompleted l) {
        onPostCompleted = l;
    }

    public void addParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            StringBuilder body = new StringBuilder();
            for (String[] p : params) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(p[0], "UTF-8"));
                body.append('=');
                body.append(URLEncoder.encode(p[1] == null ? "" : p[1], "UTF-8"));
            }
            return post(urls[0], "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the body and returns the response as readResponse does.
     */
    static String post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * @return the body of a 2xx response as UTF-8 text, or null for another status
     */
    static String readResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) return null;
        InputStream is = conn.getInputStream();
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            S3File.copyStream(is, bos);
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            is.close();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (onPostCompleted != null) {
            onPostCompleted.onPostCompleted(result);
        }
    }
}
