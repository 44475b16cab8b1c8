/*
 * Drives the camera screen (MainActivity) end to end under Robolectric. Each test opens it through
 * openCamera or launch and acts through clicks and synthetic touches on the preview. It advances
 * the main looper with run, idle or waitFor. It then checks the visible state, what a second
 * opening restores, the saved JPEG's EXIF and the photo's database row. The helpers at the bottom
 * build the gestures and read the tag strip by walking the view tree for tagText views. Every test
 * relies on AppTestCase's @Before resetting the app's static state first.
 */
package com.torvelia.photato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvelia.host.Phone;
import com.torvelia.host.ShadowPhoneCamera;
import com.torvelia.host.ShadowPhoneGeocoder;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.view.ImageViewerFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/** The camera screen (MainActivity): filters, tags, flash, switch, focus and taking a picture. */
public class CameraTest extends AppTestCase {

    @Test
    public void aSwipeStepsThroughTheFiltersAndTheCameraRemembersTheFilter() throws Exception {
        MainActivity camera = openCamera();
        TextView filterName = camera.findViewById(R.id.txt_filter);
        SeekBar strength = camera.findViewById(R.id.seekBar);
        assertEquals("Original", filterName.getText().toString());
        // The first filter shows no strength bar. The asserts after the first swipe show it
        // appearing for Sepia at 50.
        assertEquals(View.GONE, strength.getVisibility());

        swipe(camera, -200); // right to left: the next filter
        assertEquals("Sepia", filterName.getText().toString());
        assertEquals(View.VISIBLE, strength.getVisibility());
        assertEquals(50, strength.getProgress());
        // A filter other than Original also shows in the strip as a tag named after it.
        assertEquals(Arrays.asList("Sepia"), tagStrip(camera));
        long t = SystemClock.uptimeMillis(); // the strength, a quarter down from the top
        // Hitting 75 a quarter down from the top implies a maximum of 100. The upright bar maps a
        // touch to max - max*y/height, which here is 100 - 25 = 75.
        strength.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, strength.getHeight() / 4f, 0));
        assertEquals(75, strength.getProgress());

        // Back to Original, which adds no tag to the strip.
        swipe(camera, 200);
        assertEquals(Collections.emptyList(), tagStrip(camera));
        swipe(camera, 200); // left to right from the first filter wraps round to the last
        assertEquals("Posterize", filterName.getText().toString());
        swipe(camera, 200);
        assertEquals("Vignette", filterName.getText().toString());
        camera.finish();

        // A new screen restores the last filter, and its tag with it.
        MainActivity again = openCamera();
        assertEquals("Vignette", ((TextView) again.findViewById(R.id.txt_filter)).getText().toString());
        assertEquals(Arrays.asList("Vignette"), tagStrip(again));
    }

    @Test
    public void tagsChosenForTheNextPicturesShowAndStay() throws Exception {
        MainActivity camera = openCamera();
        View coach = camera.findViewById(R.id.coach_layer); // shown on the first start only
        assertEquals(View.VISIBLE, coach.getVisibility());
        assertEquals(camera.getString(R.string.coach_Tap_to_add_tags),
                ((TextView) coach.findViewById(R.id.coach_box_text)).getText().toString());
        // Tapping the coach layer dismisses it. The end of the test checks that it stays gone on
        // the next opening.
        coach.performClick();
        assertEquals(View.GONE, coach.getVisibility());
        camera.findViewById(R.id.btnAddTag).performClick();
        // Gives the tag input looper time to open before its field is looked up.
        run(1000);
        EditText edit = camera.findViewById(R.id.editTag);
        edit.setText("beach");
        // btnPlus commits "beach" and keeps the input open. OK then commits "sunset" and closes
        // it. Both end in the strip in that order.
        camera.findViewById(R.id.btnPlus).performClick();
        edit.setText("sunset");
        camera.findViewById(R.id.btnOK).performClick();
        run(1000);
        assertEquals(Arrays.asList("beach", "sunset"), tagStrip(camera));

        tagView(camera, "beach").performClick(); // a tap removes a tag
        run(1000);
        assertEquals(Arrays.asList("sunset"), tagStrip(camera));
        camera.finish();

        // The chosen tags outlive finishing the screen.
        MainActivity again = openCamera();
        assertEquals(Arrays.asList("sunset"), tagStrip(again));
        assertEquals(View.GONE, again.findViewById(R.id.coach_layer).getVisibility());
    }

    @Test
    public void aDoubleTapOnAddTagOpensOneTagInputWithTheChosenTags() throws Exception {
        // Tags chosen in an earlier session live in the pref_camera preferences under pref_tag.
        S3Util.setPreference(RuntimeEnvironment.getApplication(), "pref_camera", "pref_tag", "beach"); // chosen last time
        MainActivity camera = openCamera();
        camera.findViewById(R.id.btnAddTag).performClick();
        camera.findViewById(R.id.btnAddTag).performClick(); // the second input closes itself
        run(1000);
        camera.findViewById(R.id.btnOK).performClick();
        run(1000);
        // Only one input opened, so "beach" appears once.
        assertEquals(Arrays.asList("beach"), tagStrip(camera));
    }

    @Test
    public void aPictureLandsAsAFileWithExifAndAsARowWithItsTags() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Several stored tags are separated by newlines in the one preference value.
        S3Util.setPreference(app, "pref_camera", "pref_tag", "beach\nsunset"); // chosen last time
        // A GPS location with the current time, set as the last known one, so the picture can
        // carry coordinates.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The geocoder answer for that location. The strip later shows it as "sub-locality,
        // locality", i.e. "Marais, Paris".
        Address address = new Address(Locale.US);
        address.setCountryName("France");
        address.setAdminArea("Ile-de-France");
        address.setLocality("Paris");
        address.setSubLocality("Marais");
        ShadowPhoneGeocoder.setAddresses(Collections.singletonList(address));
        // The accelerometer is registered so that the sensor event sent below reaches the app's
        // listener.
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);

        // the main screen's camera button
        S3Util.setPreference(app, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
        addOldPicture();
        MemoListActivity main = launch(MemoListActivity.class, new Intent(app, MemoListActivity.class));
        run(2000);
        main.findViewById(R.id.btnCamera2).performClick(); // the bar over the tag covers
        // performClick only records the start request. The camera screen is then launched by hand
        // from that intent, so it gets whatever the main screen put in it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity camera = launch(MainActivity.class, started);
        // Looper time for the opening work to settle before the strip is read.
        run(3000);

        swipe(camera, -200);
        // Compared as a set, because this test does not fix the strip's order.
        assertEquals(new HashSet<>(Arrays.asList("beach", "sunset", "Sepia", "Marais, Paris")),
                new HashSet<>(tagStrip(camera)));
        // Gravity of 9.8 along the device's y axis means it is held upright in portrait. The saved
        // EXIF below then reads ORIENTATION_ROTATE_90.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 9.8f, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        ImageView lastPhoto = camera.findViewById(R.id.btnOpenImageViewer);
        // Kept to prove the last-photo button gets a new drawable after the shot.
        Drawable before = lastPhoto.getDrawable();

        camera.findViewById(R.id.btn_takepicture).performClick();
        TextView count = camera.findViewById(R.id.txtTakenPictureCount);
        // The save finishes on the app's worker threads. The test therefore polls for both the
        // counter and the processing overlay going away.
        waitFor(() -> "1".equals(count.getText().toString())
                && camera.findViewById(R.id.processingFrame).getVisibility() == View.GONE);
        assertNotSame(before, lastPhoto.getDrawable());

        File[] files = new File(S3File.getFilenameWithDirectory(camera.getString(R.string.folder_picture), "")).listFiles();
        // Exactly one file in the app's picture folder: the new picture.
        assertEquals(1, files.length);
        ExifInterface exif = new ExifInterface(files[0].getAbsolutePath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
        // getLatLong fills latitude then longitude, compared here within 0.001 degrees.
        float[] latLng = new float[2];
        assertTrue(exif.getLatLong(latLng));
        assertEquals(48.8566, latLng[0], 1e-3);
        assertEquals(2.3522, latLng[1], 1e-3);

        // The row keeps the user tags plus the filter tag, encoded by TagInfo.toName with the kind
        // "filter". The location tag shown in the strip is not among what getUserTags returns.
        assertEquals(Arrays.asList("beach", "sunset", TagInfo.toName("Sepia", "filter")),
                tagsOfRow(files[0].getAbsolutePath()));

        lastPhoto.performClick(); // opens the photo viewer
        run(1000);
        // The viewer closes itself and makes no view when its index is out of range. A non-null
        // view therefore shows it got the photo list.
        assertTrue(camera.getTopFragment() instanceof ImageViewerFragment);
        assertNotNull(camera.getTopFragment().getView());
    }

    @Test
    public void flashCyclesATapFocusesTheSwitchGivesTheSelfieTagAndCloseEnds() throws Exception {
        MainActivity camera = openCamera();
        View flash = camera.findViewById(R.id.cameraFlashOption);
        // Three taps step through torch, then off, then auto.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowPhoneCamera.lastOpened().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowPhoneCamera.lastOpened().getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, ShadowPhoneCamera.lastOpened().getParameters().getFlashMode());

        View focusCircle = camera.findViewById(R.id.focusCircle);
        swipe(camera, 0); // a tap
        // A tap switches the focus mode to auto and shows the focus circle.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, ShadowPhoneCamera.lastOpened().getParameters().getFocusMode());
        assertEquals(View.VISIBLE, focusCircle.getVisibility());
        // The circle hides by itself within a second of looper time.
        run(1000);
        assertEquals(View.GONE, focusCircle.getVisibility());

        String selfie = camera.getString(R.string.self_camera);
        // Switching opens camera id 1 and puts the self_camera text in the strip as a tag.
        camera.findViewById(R.id.cameraChange).performClick();
        run(1000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Arrays.asList(selfie), tagStrip(camera));

        // a selfie with no filter and no location: the camera's own JPEG, turned for the front camera
        camera.findViewById(R.id.btn_takepicture).performClick();
        // Only the counter is polled here.
        waitFor(() -> "1".equals(((TextView) camera.findViewById(R.id.txtTakenPictureCount)).getText().toString()));
        // The asserts below hold only if the first photo is this selfie.
        PhotoInfo selfiePhoto = PhotoManager.getInstance().getFirstPhoto();
        ExifInterface exif = new ExifInterface(selfiePhoto.getPath());
        // Here the front camera's picture reads ROTATE_180, and no sensor event was sent in this
        // test.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // No location was set up in this test, so the EXIF has no coordinates.
        assertFalse(exif.getLatLong(new float[2]));
        // The selfie tag is stored with the kind "selfie".
        assertEquals(Arrays.asList(TagInfo.toName(selfie, "selfie")), tagsOfRow(selfiePhoto.getPath()));
        camera.finish();

        MainActivity again = openCamera(); // the front camera stays chosen
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Arrays.asList(selfie), tagStrip(again));
        again.findViewById(R.id.cameraChange).performClick();
        run(1000);
        // Switching back opens id 0 and takes the selfie tag away.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Collections.emptyList(), tagStrip(again));

        again.findViewById(R.id.btnClose).performClick();
        // btnClose finishes the screen.
        assertTrue(again.isFinishing());
    }

    @Test
    public void whenTheCameraCannotBeOpenedTheScreenStillOpensAndFlashAndFocusDoNothing() throws Exception {
        ShadowCamera.clearCameraInfo(); // opening the camera fails, as when another app holds it
        MainActivity camera = openCamera();
        camera.findViewById(R.id.cameraFlashOption).performClick();
        swipe(camera, 0); // a tap focuses
        // Without an open camera, the tap shows no focus circle and the screen is not finished.
        assertEquals(View.GONE, camera.findViewById(R.id.focusCircle).getVisibility());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void aCameraReopenedDuringASaveIsReleasedAndNoneIsOpenedWhilePaused() throws Exception {
        addOldPicture();
        // Built directly instead of through launch, so the controller can pause and resume the
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity camera = controller.get();
        run(3000);
        View shutter = camera.findViewById(R.id.btn_takepicture);
        TextView count = camera.findViewById(R.id.txtTakenPictureCount);
        shutter.performClick();
        idle(); // the picture arrived: the camera is released while it is saved
        shutter.performClick(); // takePicture fails, and the camera is opened again
        // Read right after the failed second press: this is the camera opened again.
        Camera reopened = ShadowPhoneCamera.lastOpened();
        waitFor(() -> "1".equals(count.getText().toString()));
        // Once the save ends, that reopened camera is released and a newer one is open.
        assertTrue(shadowOf(reopened).isReleased());
        assertFalse(shadowOf(ShadowPhoneCamera.lastOpened()).isReleased());

        shutter.performClick();
        idle();
        controller.pause(); // left while the picture is saved
        waitFor(() -> "2".equals(count.getText().toString()));
        // While paused, the last camera stays released, so the save's end opened none.
        assertTrue(shadowOf(ShadowPhoneCamera.lastOpened()).isReleased());
        controller.resume();
        // Resuming opens a fresh camera.
        assertFalse(shadowOf(ShadowPhoneCamera.lastOpened()).isReleased());
    }

    /** The camera as the main screen opens it, on a phone with one picture (tag input needs a scanned gallery). */
    private MainActivity openCamera() throws Exception {
        addOldPicture();
        MainActivity camera = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        run(3000);
        return camera;
    }

    private static void addOldPicture() throws Exception {
        // Adds at most one picture, so repeated openCamera calls in one test keep the gallery at
        // one picture.
        if (Phone.cameraFolder().list().length > 0) return;
        File pic = File.createTempFile("old", ".jpg");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // A blank 40x30 bitmap saved as JPEG at quality 90.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Phone.addPicture(pic);
    }

    /** The tags of the picture's row in the app's database. */
    private static List<String> tagsOfRow(String path) {
        ArrayList<String> tags = new ArrayList<>();
        // Reads every row, ordered by photo date, and collects the user tags of rows with this
        // path.
        for (PhotoInfo p : PhotoInfo.getAllPhotosByPhotoDate(SingletonDTO.getInstance().getMySQLHelper(),
                RuntimeEnvironment.getApplication()))
            if (p.getPath().equals(path)) p.getUserTags(tags);
        return tags;
    }

    private static void run(long ms) {
        // Advances the main looper's clock by ms and runs what falls due. idle, by contrast, runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finger on the preview moved sideways by dx pixels (0 is a tap). */
    private static void swipe(MainActivity camera, float dx) {
        View surface = camera.findViewById(R.id.camera);
        long t = SystemClock.uptimeMillis();
        // Down at (150, 200), then up 100 ms later, shifted by dx sideways and 10 px down. A
        // negative dx moves right to left.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150 + dx, 210, 0));
        // A second of looper time lets the gesture's effects finish.
        run(1000);
    }

    /** The texts of the tags in the camera's tag strip. */
    private static List<String> tagStrip(MainActivity camera) {
        List<TextView> views = new ArrayList<>();
        // Reads the texts straight from the strip fragment's views, in their layout order.
        collect(camera.getFragmentManager().findFragmentById(R.id.tagViewerFragment2ForCamera).getView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView v : views) texts.add(v.getText().toString());
        return texts;
    }

    private static View tagView(MainActivity camera, String text) {
        List<TextView> views = new ArrayList<>();
        collect(camera.getFragmentManager().findFragmentById(R.id.tagViewerFragment2ForCamera).getView(), views);
        for (TextView v : views) {
            if (v.getText().toString().equals(text)) {
                View tag = v;
                while (tag.getTag() == null) tag = (View) tag.getParent();
                return tag;
            }
        }
        throw new AssertionError("no tag " + text);
    }

    private static void collect(View v, List<TextView> views) {
        // Depth-first, so the list follows the order of the views in the strip.
        if (v.getId() == R.id.tagText) views.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
    }
}
