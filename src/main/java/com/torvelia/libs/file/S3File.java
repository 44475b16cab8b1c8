package com.torvelia.libs.file;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File names, folders and copies under the external storage.
 */
public class S3File {

    /**
     * @return a new file name from the current time, e.g. "IMG_20150105_093000_123.jpg"
     */
    public static String getFilename() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * @return the absolute path of the named folder in the external storage, created when missing,
     * without a trailing separator
     */
    public static String getDirectory(String folderName) {
        File dir = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * @return the absolute path of the file in the named folder (the folder is created)
     */
    public static String getFilenameWithDirectory(String folderName, String fileName) {
        return getDirectory(folderName) + File.separator + fileName;
    }

    /**
     * @return a path for a JPEG file of that name in the named folder that does not exist yet:
     * ".jpg" is added to a name without a JPEG extension, and "_1", "_2"... before the extension
     * when the name is taken
     */
    public static String getJpegFileName(String folderName, String fileName) {
        String lower = fileName.toLowerCase(Locale.US);
        if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) {
            fileName = fileName + ".jpg";
        }
        String dir = getDirectory(folderName);
        int dot = fileName.lastIndexOf('.');
        String base = fileName.substring(0, dot);
        String ext = fileName.substring(dot);
        File f = new File(dir, fileName);
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, base + "_" + i + ext);
        }
        return f.getAbsolutePath();
    }

    /**
     * Copies the file into the folder (created when missing), keeping its name. The folder may end
     * with a separator or not.
     * @return the path of the copy, or null when the source is missing, a file of that name is
     * already in the folder, or the copy fails
     */
    public static String copyFile(String srcPath, String targetFolder) {
        File src = new File(srcPath);
        if (!src.isFile()) return null;
        while (targetFolder.length() > 1 && targetFolder.endsWith(File.separator)) {
            targetFolder = targetFolder.substring(0, targetFolder.length() - 1);
        }
        File dir = new File(targetFolder);
        if (!dir.exists() && !dir.mkdirs()) return null;
        String targetPath = targetFolder + File.separator + src.getName();
        File target = new File(targetPath);
        if (target.exists()) return null;

        try {
            return saveStream(new FileInputStream(src), target) ? targetPath : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes what is left of in into the file and closes both; a file left half written is deleted.
     * @return whether the whole stream was written
     */
    public static boolean saveStream(InputStream in, File target) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            copyStream(in, out);
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            closeQuietly(out);
            target.delete();
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
        }
    }

    /**
     * Copies what is left of in into out; closes neither.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * @return the whole content of the file, or null when it does not exist
     */
    public static byte[] loadFile(File file) throws IOException {
        if (file == null || !file.isFile()) return null;
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) break;
                off += n;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
