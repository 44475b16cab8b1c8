// Stand-in for the phone around the app, shared by tests and the launcher: the server stand-in
// (PhotatoServer) with the http proxy on it, mounted storage, a back and a front camera
// (ShadowPhoneCamera), the media store stand-in (MediaStoreProvider) and playable sounds.
// Call it inside a Robolectric test whose @Config lists ShadowPhoneMediaScanner and ShadowPhoneCamera.
package com.torvelia.host;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class Phone {

    private static PhotatoServer server;

    private Phone() {
    }

    /** Sets up the phone with the server's data in a new temporary folder. */
    public static PhotatoServer start() throws IOException {
        return start(Files.createTempDirectory("photato-server").toFile());
    }

    /** Sets up the phone with the server's data in serverDir; a server left from before is stopped. */
    public static PhotatoServer start(File serverDir) throws IOException {
        stop();
        server = PhotatoServer.start(serverDir);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPhoneCamera.addCameras();
        MediaStoreProvider.install();
        // every sound the app plays (e.g. the focus beep) is a short clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        return server;
    }

    /** Stops the server and restores the camera's drawn scene. */
    public static void stop() {
        if (server != null) server.stop();
        server = null;
        ShadowPhoneCamera.setScene(null);
    }

    /** The running server stand-in, or null. */
    public static PhotatoServer server() {
        return server;
    }

    /** The camera's folder, DCIM/Camera on external storage. */
    public static File cameraFolder() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir;
    }

    /** Copies a picture or video into DCIM/Camera, keeping its date, and adds it to the media store. */
    public static File addPicture(File source) throws IOException {
        File copy = new File(cameraFolder(), source.getName());
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        MediaStoreProvider.addFile(RuntimeEnvironment.getApplication(), copy.getAbsolutePath());
        return copy;
    }
}
