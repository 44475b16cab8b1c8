package com.torvelia.libs.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Posts the added text and file parts as multipart/form-data, in the order added, to the URL given
 * to execute, and hands the response body, or null on any failure, to the listener on the UI
 * thread. It may be started from a worker thread.
 */
public class HttpMultipartPostTask extends AsyncTask<String, Void, String> {
    private static final String CRLF = "\r\n";

    private final OnPostCompleted onPostCompleted;
    private final ArrayList<Part> parts = new ArrayList<Part>();
    private final String boundary = "----S3Boundary" + Long.toHexString(System.nanoTime());

    public interface OnPostCompleted {
        void onPostCompleted(String response);
    }

    private static class Part {
        String name;
        String value;
        byte[] data;
        String fileName;
    }

    /**
     * @param l the listener; may be null
     */
    public HttpMultipartPostTask(OnPostCompleted l) {
        onPostCompleted = l;
    }

    public void addParam(String name, String value) {
        Part p = new Part();
        p.name = name;
        p.value = value == null ? "" : value;
        parts.add(p);
    }

    /**
     * Adds a file part with the given bytes, sent under the file name.
     */
    public void addParam(String name, byte[] data, String fileName) {
        Part p = new Part();
        p.name = name;
        p.data = data;
        p.fileName = fileName;
        parts.add(p);
    }

    private byte[] buildBody() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (Part p : parts) {
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append(CRLF);
            head.append("Content-Disposition: form-data; name=\"").append(p.name).append('"');
            if (p.data != null) {
                String type = URLConnection.guessContentTypeFromName(p.fileName);
                head.append("; filename=\"").append(p.fileName).append('"').append(CRLF);
                head.append("Content-Type: ").append(type == null ? "application/octet-stream" : type).append(CRLF);
            } else {
                head.append(CRLF);
                head.append("Content-Type: text/plain; charset=UTF-8").append(CRLF);
            }
            head.append(CRLF);
            bos.write(head.toString().getBytes("UTF-8"));
            if (p.data != null) {
                bos.write(p.data);
            } else {
                bos.write(p.value.getBytes("UTF-8"));
            }
            bos.write(CRLF.getBytes("UTF-8"));
        }
        bos.write(("--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        return bos.toByteArray();
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return HttpPostTask.post(urls[0], "multipart/form-data; boundary=" + boundary, buildBody());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (onPostCompleted != null) {
            onPostCompleted.onPostCompleted(result);
        }
    }
}
