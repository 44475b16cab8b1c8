// Stand-in for the phone's cameras (android.hardware.Camera, API 1), on top of Robolectric's ShadowCamera:
// a back camera (id 0) and a front camera (id 1) once addCameras() ran; opening a missing id fails as on
// a phone; the parameters list phone-like preview, picture and JPEG thumbnail sizes, focus and flash
// modes; autoFocus reports success; takePicture hands the JPEG callback the bytes of a real JPEG, a
// drawn scene (sky, sun, grass) at the chosen picture size, or the bytes set with setScene.
// Callbacks arrive on the main looper, as on a phone.
package com.torvelia.host;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    private static byte[] scene;
    private static Camera lastOpened;

    @RealObject private Camera camera;
    private boolean phoneParameters;
    private int orientation;

    /** Adds the phone's back camera (id 0, mounted at 90 degrees) and front camera (id 1, at 270). */
    public static void addCameras() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        back.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        front.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** The JPEG bytes the next pictures get; null for the drawn scene. */
    public static void setScene(byte[] jpeg) {
        scene = jpeg;
    }

    /** The camera the app opened last (its parameters tell focus and flash modes). */
    public static Camera lastOpened() {
        return lastOpened;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= ShadowCamera.getNumberOfCameras())
            throw new RuntimeException("Fail to connect to camera service");
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters p = super.getParameters();
        if (!phoneParameters) {
            phoneParameters = true;
            p.set("preview-size-values", "1920x1080,1280x720,960x540,800x480,640x480,320x240");
            p.set("preview-size", "1280x720");
            p.set("picture-size-values", "1280x960,1280x720,1024x768,800x600,640x480,320x240");
            p.set("picture-size", "1280x960");
            p.set("jpeg-thumbnail-size-values", "512x384,512x288,320x240,0x0");
            p.set("jpeg-thumbnail-width", "320");
            p.set("jpeg-thumbnail-height", "240");
            p.set("focus-mode-values", "auto,continuous-picture,infinity");
            p.set("flash-mode-values", "off,auto,on,torch");
            p.set("flash-mode", "off");
        }
        return p;
    }

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        // a phone keeps CameraInfo.orientation (where the sensor is mounted); only the preview turns
        orientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return orientation;
    }

    @Implementation
    @Override
    protected void autoFocus(final Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hasRequestedAutoFocus()) invokeAutoFocusCallback(true, camera);
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        final byte[] bytes = scene != null ? scene : drawScene(size.width, size.height);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                // no raw buffer was added, so the raw callback gets null, as on a phone
                if (raw != null) raw.onPictureTaken(null, camera);
                if (jpeg != null) jpeg.onPictureTaken(bytes, camera);
            }
        });
    }

    /** A landscape (sky, sun, grass) encoded as JPEG, the sensor's view of the scene. */
    static byte[] drawScene(int width, int height) {
        int[] pixels = new int[width * height];
        int horizon = height * 3 / 5;
        int sunX = width * 3 / 4, sunY = height / 4, sunR = Math.max(4, height / 10);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color;
                int dx = x - sunX, dy = y - sunY;
                if (dx * dx + dy * dy <= sunR * sunR) {
                    color = 0xFFFFD740;
                } else if (y < horizon) {
                    int t = 255 * y / horizon;
                    color = 0xFF000000 | (60 + t / 3) << 16 | (120 + t / 3) << 8 | 230;
                } else {
                    int t = 80 * (y - horizon) / (height - horizon);
                    color = 0xFF000000 | (40 + t / 2) << 16 | (150 - t) << 8 | 50;
                }
                pixels[y * width + x] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
