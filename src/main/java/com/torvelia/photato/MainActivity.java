/*
 * Runs the camera screen. It opens a hardware camera, shows its preview through a GPUImage filter
 * chosen by swiping, and handles tap-to-focus, flash and camera switching. It keeps tag chips for
 * user, auto, filter and location tags, and takes pictures that are saved, stamped with EXIF data,
 * media-scanned and stored with their tags. `onCreate` builds the UI and a `CameraLoader`,
 * `onResume` opens the camera and applies the saved filter, and `onPause` releases it. Tag changes
 * are made to string lists and then pushed to the chip views by `updatedTagSet`. State is shared
 * across threads through `filterIndex`, the tag lists, `paused` and `mLocation`.
 */
package com.torvelia.photato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.FragmentStackActivity;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.photo.ImageUtil;
import com.torvelia.libs.photo.PhotoUtil;
import com.torvelia.libs.ui.CameraHelper;
import com.torvelia.libs.ui.GPUImageFilterTools;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailHelper;
import com.torvelia.libs.ui.view.RoundedImageView;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.view.ImageViewerFragment;
import com.torvelia.photato.view.InputTagFragment;
import com.torvelia.photato.view.custom.VerticalSeekBar;
import com.torvelia.photato.view.segment.TagViewerFragment2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MainActivity extends FragmentStackActivity implements LocationListener {
    /**
     * Owns the open `Camera` and the preview, picture and JPEG-thumbnail sizes chosen for it. It
     * reads the activity's `filterIndex`, `filterCount`, `mCameraHelper` and `mGPUImage`, so those
     * must be set before its methods run.
     */
    private class CameraLoader {
        Camera.Size						mPreviewSize;
        Camera.Size						mThumbnailSize;
        List<Camera.Size>				mSupportedPreviewSizes;
        List<Camera.Size>				mSupportedThumbnailSize;
        public Camera.Size				mPictureSize;
        private Camera					mCameraInstance;
        private int 					mCurrentCameraId;
        private int 					deviceWidth;
        private int 					deviceHeight;
        List<Camera.Size> 				mSupportedPictureSize;


        /**
         * The device size is the target for picking sizes. `cameraId` is the index handed to
         * `mCameraHelper.openCamera` and rotated by `switchCamera`.
         */
        public CameraLoader(int _deviceWidth, int _deviceHeight, int cameraId) {
            deviceWidth = _deviceWidth;
            deviceHeight = _deviceHeight;
            mCurrentCameraId = cameraId;
        }

        /**
         * Reloads the persisted filter index and resets it to 0 when it no longer fits the filter
         * list. For example, a saved 12 with `filterCount` 10 becomes 0.
         */
        public void onResume() {
            filterIndex = S3Util.getPreference(getApplicationContext(), PREF_NAME, PREF_FILTER_INDEX, 0);
            if(filterIndex >= filterCount)
                filterIndex = 0;

            // The camera must be open first, because switchFilterTo may call setSize, which reads
            // mCameraInstance. One still open is released before it is opened again.
            releaseCamera();
            setUpCamera(mCurrentCameraId);
            switchFilterTo();
        }

        /**
         * Called from the activity's `onPause` and right after a picture's JPEG arrives, so the
         * camera is closed whenever the screen is not active or a shot is being saved.
         */
        public void onPause() {
            releaseCamera();
        }

        /**
         * Cycles the camera id modulo the camera count, so with two cameras it goes 0, 1, 0.
         * Picture sizes are chosen again inside `setUpCamera` through `setSize`; the filter is
         * left as is.
         */
        public void switchCamera() {
            releaseCamera();
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        private void setUpCamera(final int id) {
            // When opening fails this is null and none of the configuration below runs, so the
            // preview stays without a camera until the next successful open.
            mCameraInstance = getCameraInstance(id);

            if (mCameraInstance != null) {
                Camera.Parameters parameters = mCameraInstance.getParameters();

                // Continuous-picture focus is set only when the device lists it; otherwise the
                // default focus mode stays.
                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                mCameraInstance.setParameters(parameters);

                // Display orientation and lens facing are passed to GPUImage; a front-facing lens
                // makes it flip the preview horizontally.
                int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this,
                        mCurrentCameraId);
                CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
                boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                // Sizes are set before the camera is handed to GPUImage, so the preview starts at
                // the chosen size.
                setSize();

                // Fade out cover only when camera config is done.
                findViewById(R.id.surfaceViewCover).setVisibility(View.VISIBLE);
                mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);

                // The cover fades out over 100 ms after a 1500 ms delay. `setFillAfter` keeps it
                // at the faded end state instead of popping back.
                AnimationSet as = new AnimationSet(false);
                Animation anim = S3Util.fadeOut(null, 100, null);
                anim.setStartOffset(1500);
                as.addAnimation(anim);
                as.setFillAfter(true);
                findViewById(R.id.surfaceViewCover).startAnimation(as);
            }
        }

        /**
         * A safe way to get an instance of the Camera object.
         */
        private Camera getCameraInstance(int id) {
            // Any exception from opening yields null, and every caller checks for null before
            // using the result.
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
                // Camera is not available (in use or does not exist)
            }
            return c;
        }

        /**
         * The preview callback is cleared before release. The field is then nulled, so the null
         * checks in `setSize`, the flash button, focus and `takePicture` see a closed camera.
         */
        private void releaseCamera() {
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);

                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Chooses preview, picture and thumbnail sizes. It runs from `setUpCamera` and from
         * `switchFilterTo` when the filter moves to or from index 0, because the target picture
         * width is 3072 unfiltered and 1280 filtered.
         */
        private void setSize() {
            if (mCameraInstance == null) return;
            mSupportedPreviewSizes = mCameraInstance.getParameters().getSupportedPreviewSizes();
            mSupportedPictureSize = mCameraInstance.getParameters().getSupportedPictureSizes();
            mSupportedThumbnailSize = mCameraInstance.getParameters().getSupportedJpegThumbnailSizes();
            // Display orientation is fixed at 90 degrees, matching the portrait-only layout this
            // screen assumes.
            mCameraInstance.setDisplayOrientation(90);

            if (mSupportedPreviewSizes != null) {
                int picture_max_width;
                if(filterIndex == 0) {
                    picture_max_width = NONE_PICTURE_MAX_WIDTH;
                } else {
                    picture_max_width = FILTER_PICTURE_MAX_WIDTH;
                }

                // Camera sizes are given landscape, so screen height over width is compared with
                // size width over height. For example, a 1080x1920 screen gives 1.777.
                double display_view_ratio = (double) deviceHeight / (double) deviceWidth; // in portrait mode, height and width are reversed
                // The preview width is matched to the screen width in pixels, the picture to the
                // filter-dependent maximum, and the JPEG thumbnail to 512.
                mPreviewSize = getOptimalPreviewSize(mSupportedPreviewSizes, display_view_ratio, deviceWidth);
                mPictureSize = getOptimalPreviewSize(mSupportedPictureSize, display_view_ratio, picture_max_width);
                mThumbnailSize = getOptimalPreviewSize(mSupportedThumbnailSize, display_view_ratio, 512);

                Camera.Parameters parameters = mCameraInstance.getParameters();
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
                parameters.setJpegThumbnailSize(mThumbnailSize.width, mThumbnailSize.height);
                mCameraInstance.setParameters(parameters);
            }
        }

        /**
         * Two passes pick a size. The first keeps sizes whose width/height is within 0.3 of the
         * ratio and takes the width closest to the target. If none qualify, the second takes the
         * closest width from all sizes. For ratio 1.777 and target 1280 with 1280x720, 1024x768
         * and 1920x1080, 1024x768 is skipped (1.333 is 0.444 off) and 1280x720 wins with
         * difference 0. The result is null only for a null or empty list.
         */
        private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double w_of_h_ratio, int targetWidth) {
            Camera.Size optimalSize = null;
            if(sizes == null) {
                return optimalSize;
            }

            double minDiff = Double.MAX_VALUE;
            for(Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;

                // 0.3 difference as a tolerance
                if(Math.abs(ratio - w_of_h_ratio) > 0.3)
                    continue;
                // The strict less-than keeps the earliest of equally close sizes.
                if(Math.abs(size.width - targetWidth) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.width - targetWidth);
                }
            }

            // This fallback ignores the ratio entirely, so an odd aspect can be picked when no
            // size is near the screen ratio.
            if(optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for(Camera.Size size : sizes) {
                    if(Math.abs(size.width - targetWidth) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.width - targetWidth);
                    }
                }
            }

            return optimalSize;
        }

    }

    String Country;
    RoundedImageView btnOpenImageViewer;
    TextView txtTakenPictureCount;

    TagViewerFragment2 tagViewerFragment;
    /**
     * Written by the accelerometer listener on the main thread and read on the save thread as the
     * EXIF rotation.
     */
    int pictureRotateAngle = 0;

    ImageView takePictureBtn;
    private GPUImage mGPUImage;

    /**
     * Two instances of the same filter type: one renders the live preview, the other is applied to
     * the captured bitmap on the save thread. The seek bar adjusts both so the saved image matches
     * the preview.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilter mFilterForFinalImage;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjusterForFinalImage;


    /**
     * Counts pictures taken since this activity was created; shown on the viewer button badge.
     */
    int recentTakenPhotoCount = 0;
    /**
     * Each tag group pairs a string list, which is the desired set, with a view list, which holds
     * the chips currently shown. Code edits only the strings, and `updatedTagSet` brings the views
     * in line.
     */
    ArrayList<String> userTagsStr = new ArrayList<>();
    ArrayList<View> userTags = new ArrayList<>();
    ArrayList<String> autoTagsStr = new ArrayList<>();
    ArrayList<View> autoTags = new ArrayList<>();
    ArrayList<String> locationTagsStr = new ArrayList<>();
    ArrayList<View> locationTags = new ArrayList<>();
    ArrayList<String> filterTagsStr = new ArrayList<>();
    ArrayList<View> filterTags = new ArrayList<>();
    private CameraLoader mCameraLoader;
    private CameraHelper mCameraHelper;
    private int deviceWidth;
    private int deviceHeight;
    // 1: auto, 2: torch, 3: off
    int flashType = 1;
    /**
     * Sent as the analytics dimension when a picture is taken.
     */
    String curFilterName = "None";
    /**
     * Starts at -1 and is updated on every `switchFilterTo`. It lets `setSize` run again only when
     * leaving index 0; moving between two filtered indices keeps the same 1280 target.
     */
    int prevFilterIndex = -1;
    int filterIndex = 0;
    int filterCount;
    /**
     * True until `onResume` and again from `onPause`. Delayed sensor registration,
     * `onLocationChanged` and `_resumeCameraAndHideProgress` check it so they do nothing while
     * paused.
     */
    boolean paused = true;
    /**
     * Stays false until the first delayed `updatedTagSet` in `onResume`. Before that, filter and
     * location changes only edit string lists, and the first reconcile shows them all.
     */
    boolean tagUpdateReady = false;
    /**
     * Persisted and also used as the initial camera id. A value of 1 adds the selfie tag and 180
     * degrees to the EXIF rotation. Tap-to-focus runs only for 0.
     */
    int curCameraType;

    private static final String PREF_NAME = "pref_camera";
    private static final String PREF_FILTER_INDEX = "pref_filter_index";
    private static final String PREF_CAMERA_TYPE = "pref_camera_type";
    private static final String PREF_TAG = "pref_tag";
    private static final String PREF_COACH = "pref_coach";
    private static final int PICTURE_MAX_HEIGHT = 960;
    SensorManager sensorManager;
    /**
     * Target widths handed to `getOptimalPreviewSize` for the picture; the closest supported width
     * is used, which may be above or below them.
     */
    private static final int NONE_PICTURE_MAX_WIDTH = 3072;
    private static final int FILTER_PICTURE_MAX_WIDTH = 1280;

    /**
     * Handles a tap on a tag chip, whose view tag holds its `TagInfo`. Every chip created with
     * `TYPE_USER` gets this listener, and `updatedTagSet` uses that type for the user, filter and
     * auto groups. Location chips use `TYPE_LOCATION` and never get it.
     */
    OnClickListener onTagRemoveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TagInfo ti = (TagInfo)v.getTag();
            String name = ti.getName();
            // `remove(Object)` drops only the first equal entry; duplicates are not expected
            // because each list is filled with contains checks or replaced wholesale.
            if(userTagsStr.contains(name))
                userTagsStr.remove(name);
            if(autoTagsStr.contains(name))
                autoTagsStr.remove(name);
            if(filterTagsStr.contains(name))
                filterTagsStr.remove(name);

            // `false` keeps the remaining chips where they are instead of moving changed ones to
            // the front.
            updatedTagSet(false);
        }
    };

    /**
     * Gravity along the device x axis shows how the phone is held, with a threshold of ±7 m/s².
     * For example, -9.8 gives 180, near 0 (upright portrait) gives 90, and 9.8 gives 0.
     */
    SensorEventListener orientationMonitor = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // x-axis acceleration tells whether the device is held vertically or horizontally
            float value = event.values[0];
            if(value < -7) {
                pictureRotateAngle = 180;
            } else if(value < 7) {
                pictureRotateAngle = 90;
            } else {
                pictureRotateAngle = 0;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        ((PhotatoApplication) getApplication()).sendTrackerData("Activity-Camera");
        // The filter list must be initialised before its size is read here and before
        // `switchFilterTo` indexes it in `onResume`.
        GPUImageFilterTools.initFilterList();
        filterCount = GPUImageFilterTools.filters.names.size();

        deviceWidth = S3Util.getDeviceWidth(getApplicationContext());
        deviceHeight = S3Util.getDeviceHeight(getApplicationContext());

        // The saved camera type also serves as the camera id the loader opens first.
        curCameraType = S3Util.getPreference(getApplicationContext(), PREF_NAME, PREF_CAMERA_TYPE, 0);
        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        hideSystemBar();

        setFragmentHolder(R.id.fragmentHolder);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // GPUImage draws to the surface view with a pass-through filter until `switchFilterTo`
        // installs the real one.
        mGPUImage = new GPUImage(this);
        mGPUImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));
        mGPUImage.setFilter(new GPUImageFilter());

        mCameraHelper = new CameraHelper(this);
        mCameraLoader = new CameraLoader(deviceWidth, deviceHeight, curCameraType);

        tagViewerFragment = (TagViewerFragment2)getFragmentManager().findFragmentById(R.id.tagViewerFragment2ForCamera);

        // These views must be found here because `switchFilterTo`, first called from `onResume`,
        // uses them.
        txtFilter = (TextView) findViewById(R.id.txt_filter);
        seekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
        // Each progress value goes to both adjusters so the saved image gets the same setting as
        // the preview. The adjusters stay null until the first `switchFilterTo`, hence the check.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mFilterAdjuster != null) {
                    mFilterAdjuster.adjust(progress);
                    mFilterAdjusterForFinalImage.adjust(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Compares the up or cancel position with the down position. A horizontal move over 100 px
        // changes the filter, and a vertical one over 100 px does nothing. A smaller move counts
        // as a tap and focuses, but only on camera type 0.
        findViewById(R.id.camera).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                final int motion = ev.getAction();
                switch(motion) {
                    case MotionEvent.ACTION_DOWN:
                        pointX = ev.getX();
                        pointY = ev.getY();
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A horizontal swipe switches the filter, a tap sets the focus
                        float movedDistanceX = ev.getX() - pointX;
                        float movedDistanceY = ev.getY() - pointY;
                        if(movedDistanceX > 100 || movedDistanceX < -100) {
                            if(movedDistanceX > 100) {
                                // Adding `filterCount-1` instead of subtracting 1 keeps the value
                                // non-negative before the modulo. With 10 filters at index 0, a
                                // right swipe gives 9 and a left swipe gives 1.
                                filterIndex += (filterCount-1);
                            } else {
                                filterIndex++;
                            }
                            filterIndex %= filterCount;
                            switchFilterTo();
                        } else {
                            if (movedDistanceY > 100 || movedDistanceY < -100) {
                                // do nothing
                            } else {
                                // check focus rect
                                if(curCameraType == 0)
                                    focusOnTouch(ev);
                            }
                        }
                    break;
                }
                return true;
            }
        });

        takePictureBtn = (ImageView)findViewById(R.id.btn_takepicture);
        // Swaps the pressed and normal button images. Returning false leaves the event unconsumed,
        // so the click listener below still fires.
        takePictureBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    takePictureBtn.setImageResource(R.drawable.camera_shot_press);
                } else if(event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                        event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    takePictureBtn.setImageResource(R.drawable.camera_take_picture);
                }
                return false;
            }
        });
        takePictureBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Cycles flash auto, torch, off, auto. The icon and `flashType` change together, then the
        // matching camera flash mode is applied. Nothing happens while the camera is closed.
        final ImageView flashOption = (ImageView)findViewById(R.id.cameraFlashOption);
        flashOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCameraLoader.mCameraInstance == null) return;
                switch(flashType) {
                    case 1:
                        flashOption.setImageResource(R.drawable.flash_camera_on);
                        flashType = 2;
                    break;
                    case 2:
                        flashOption.setImageResource(R.drawable.flash_camera_off);
                        flashType = 3;
                        break;
                    case 3:
                        flashOption.setImageResource(R.drawable.flash_camera_auto);
                        flashType = 1;
                        break;
                }

                Camera.Parameters p = mCameraLoader.mCameraInstance.getParameters();
                if (flashType == 2) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else if (flashType == 3) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                } else if (flashType == 1) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }

                mCameraLoader.mCameraInstance.setParameters(p);
            }
        });


        // Switches the lens, flips the saved type between 0 and 1 so the next launch opens the
        // same camera, then adds or removes the selfie tag to match.
        ImageView cameraChange = (ImageView)findViewById(R.id.cameraChange);
        cameraChange.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCameraLoader.switchCamera();
                curCameraType = (curCameraType == 0) ? 1 : 0;
                S3Util.setPreference(getApplicationContext(), PREF_NAME, PREF_CAMERA_TYPE, curCameraType);
                updateSelfieTag();
            }
        });

        // Show camera-change button only when there are 2 camera.
        if(!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            cameraChange.setVisibility(View.GONE);
        }

        // Opens the tag editor prefilled with the user tags. On finish, the user list is replaced.
        // Tags with the selfie property are moved to the auto list, added once, so they never show
        // as user tags.
        findViewById(R.id.btnAddTag).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputTagFragment inputTagFragment = new InputTagFragment();
                inputTagFragment.setDefaultTags(userTagsStr);
                inputTagFragment.setOnInputFinishEventListener(new InputTagFragment.OnInputFinishEventListener() {
                    @Override
                    public void onInputFinished(InputTagFragment inputTagFragment, ArrayList<String> tags) {
                        userTagsStr.clear();

                        // selfie tag should be separated and added to autoTags
                        for(String t : tags) {
                            if(TagInfo.hasProperty(t, TagInfo.PROPERTY_SELFIE)) {
                                if(!autoTagsStr.contains(t))
                                    autoTagsStr.add(t);
                            } else {
                                userTagsStr.add(t);
                            }
                        }
                        updatedTagSet(true);
                    }

                    @Override
                    public void onCanceled() {

                    }
                });
                addFragment(inputTagFragment);
            }
        });

        // The embedded tag fragment is removed before finishing, the same as `onBackPressed` does
        // with an empty fragment stack.
        findViewById(R.id.btnClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().remove(tagViewerFragment).commit();
                finish();
            }
        });

        // Loads every photo from `PhotoManager` and opens the viewer on the first one.
        findViewById(R.id.btnOpenImageViewer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoManager pm = PhotoManager.getInstance();
                ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
                pm.getAllPhotos(photos);

                ImageViewerFragment imageViewerFragment = new ImageViewerFragment();
                imageViewerFragment.setCurrentImageIndex(photos, 0, null);
                addFragment(imageViewerFragment);
            }
        });

        findViewById(R.id.processingFrame).setVisibility(View.GONE);

        // Played from the auto-focus callback when focusing succeeds, and released in `onDestroy`.
        focusBeepPlayer = MediaPlayer.create(this, R.raw.camera_focus_beep);

        recentTakenPhotoCount = 0;
        btnOpenImageViewer = (RoundedImageView)findViewById(R.id.btnOpenImageViewer);
        txtTakenPictureCount = (TextView)findViewById(R.id.txtTakenPictureCount);
        // Sets the viewer button's thumbnail and count once, without the bounce animation.
        updateRecentImage(false);

        // Restores user tags saved by `saveTags` as newline-joined text, splitting on runs of
        // CR/LF, so "cat\nbeach" gives [cat, beach]. An empty preference is skipped because
        // splitting "" would yield one empty tag.
        String tags = S3Util.getPreference(this, PREF_NAME, PREF_TAG, "");
        if(tags.length() > 0) {
            String _tags[] = tags.split("[\\r\\n]+");
            for(String t : _tags) {
                userTagsStr.add(t);
            }
        }

        focusCenter = findViewById(R.id.focusCenter);
        focusCircle = findViewById(R.id.focusCircle);
        focusCenter.setVisibility(View.GONE);
        focusCircle.setVisibility(View.GONE);

        // Camera controls stay hidden until the delayed runnable in `onResume` shows them.
        findViewById(R.id.camera).setVisibility(View.GONE);
    }

    /**
     * Builds a filter for `filterIndex`, persists the index, and applies everything below only if
     * a filter was made or none exists yet. When creation returns null over an existing filter,
     * the preview, seek bar and tags keep the old one and only `prevFilterIndex` moves on.
     */
    private void switchFilterTo() {
        GPUImageFilter filter = GPUImageFilterTools.createFilterForType(getApplicationContext(), GPUImageFilterTools.filters.filters.get(filterIndex));
        S3Util.setPreference(this, PREF_NAME, PREF_FILTER_INDEX, filterIndex);

        if (mFilter == null || filter != null) {
            mFilter = filter;

            // A second instance is made for the final image, so the save thread never shares the
            // preview filter.
            mFilterForFinalImage = GPUImageFilterTools.createFilterForType(getApplicationContext(), GPUImageFilterTools.filters.filters.get(filterIndex));
            mGPUImage.setFilter(mFilter);

            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter, GPUImageFilterTools.filters.filters.get(filterIndex));
            mFilterAdjusterForFinalImage = new GPUImageFilterTools.FilterAdjuster(mFilterForFinalImage, GPUImageFilterTools.filters.filters.get(filterIndex));

            float start = GPUImageFilterTools.filters.ranges.get(filterIndex).start;
            float end = GPUImageFilterTools.filters.ranges.get(filterIndex).end;
            float initValue = GPUImageFilterTools.filters.ranges.get(filterIndex).initValue;
            // Equal range ends mean the filter has nothing to adjust, so the seek bar is hidden.
            // Otherwise the initial value is mapped to a percentage, for example start 0, end 2
            // and init 1 give 50.
            if (start == end) {
                seekBar.setVisibility(View.GONE);
            } else {
                seekBar.setVisibility(View.VISIBLE);

                float percent = (initValue - start) / (end - start);
                percent *= 100;
                seekBar.setProgressAndUpdate((int)percent);
            }

            String filterName = GPUImageFilterTools.filters.names.get(filterIndex);
            curFilterName = filterName;
            filterTagsStr.clear();
            // Index 0 and a filter named "Original" add no filter tag. Any other name becomes the
            // only entry, with the filter property.
            if(filterIndex != 0 && !filterName.equals("Original")) {
                filterTagsStr.add(TagInfo.toName(filterName, TagInfo.PROPERTY_FILTER));
            }
            // Before the first reconcile in `onResume`, only the string list changes; chips are
            // built later from it.
            if(tagUpdateReady) {
                updatedTagSet(true);
            }

            txtFilter.setVisibility(View.VISIBLE);
            txtFilter.setText(filterName);
            // Shows the filter name, fading in over 200 ms, then fading out over 200 ms after a
            // 400 ms pause. `fillAfter` leaves it hidden.
            S3Util.fadeIn(txtFilter, 200, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    AnimationSet as = new AnimationSet(false);
                    Animation anim = S3Util.fadeOut(null, 200, null);
                    anim.setStartOffset(400);
                    as.addAnimation(anim);
                    as.setFillAfter(true);
                    txtFilter.startAnimation(as);
                }
            });

            if(filterIndex == 0) {
                // The picture size depends on whether a filter is used. Need to re-set.
                mCameraLoader.setSize();
            } else {
                // Going from unfiltered to a filter drops the target width to 1280. Moving between
                // two filters keeps it, so sizes are not reset.
                if(prevFilterIndex == 0) {
                    mCameraLoader.setSize();
                }
            }

        }

        // Stored even when no new filter was applied, so the size check compares against the last
        // index requested.
        prevFilterIndex = filterIndex;
    }

    /**
     * Brings one group's chip views in line with its string list. Views whose name is no longer
     * listed go to `deletedTags`, and names without a view get a new view in `addedTags`. Both
     * output lists accumulate across calls. For example, tags [a, c] with views [a, b] delete b,
     * add c, and leave the views as [a, c].
     */
    private void _updatedTagSet(
            ArrayList<View> addedTags,
            ArrayList<View> deletedTags,
            ArrayList<String> tags,
            ArrayList<View> tagsView,
            final int tagType
    ) {
        // remove tags that cannot be found in new tag data
        {
            ArrayList<View> target = new ArrayList<>();
            for(View v : tagsView) {
                TagInfo ti = (TagInfo) v.getTag();
                if (!tags.contains(ti.getName())) {
                    deletedTags.add(v);
                    target.add(v);
                }
            }

            // remove deleting item from the original list
            tagsView.removeAll(target);
        }

        // add tags that cannot be found in tagsView
        {
            for(String t : tags) {
                boolean exist = false;
                // Search tagsView
                for(View v: tagsView) {
                    TagInfo ti2 = (TagInfo)v.getTag();
                    if(ti2.getName().equals(t)) {
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    // When the fragment cannot build a view, the name is skipped and retried on
                    // the next reconcile, since it is still missing from `tagsView`.
                    View newView = tagViewerFragment.createView(new TagInfo(t, tagType));
                    if(newView != null) {
                        if(tagType == TagInfo.TYPE_USER) {
                            newView.setOnClickListener(onTagRemoveClickListener); // tag can be removed by onClick
                        }
                        addedTags.add(newView);
                        tagsView.add(newView);
                    }
                }
            }
        }
    }

    /**
     * Runs all four groups into shared added and deleted lists so the fragment changes its chips
     * in one call. It then persists the user tags. `toFront` is passed straight to the fragment.
     */
    private void updatedTagSet(boolean toFront) {
        ArrayList<View> deletedTags = new ArrayList<>();
        ArrayList<View> addedTags = new ArrayList<>();

        _updatedTagSet(addedTags, deletedTags, userTagsStr, userTags, TagInfo.TYPE_USER);
        _updatedTagSet(addedTags, deletedTags, filterTagsStr, filterTags, TagInfo.TYPE_USER);
        _updatedTagSet(addedTags, deletedTags, autoTagsStr, autoTags, TagInfo.TYPE_USER);
        _updatedTagSet(addedTags, deletedTags, locationTagsStr, locationTags, TagInfo.TYPE_LOCATION);

        tagViewerFragment.addAndRemoveViews(addedTags, deletedTags, toFront);

        saveTags();
    }

    /**
     * Only user tags are persisted. Auto, filter and location tags are rebuilt from camera, filter
     * and location state each session.
     */
    private void saveTags() {
        String joinedTags = TextUtils.join("\n", userTagsStr);
        S3Util.setPreference(this, PREF_NAME, PREF_TAG, joinedTags);
    }

    /**
     * Shows the thumbnail of `PhotoManager`'s first photo, rotated by its stored orientation, and
     * the session count. It does nothing when there is no photo. The count is updated even if no
     * thumbnail was found.
     */
    private void updateRecentImage(boolean animate) {
        PhotoManager pm = PhotoManager.getInstance();
        PhotoInfo p = pm.getFirstPhoto();
        if(p != null) {
            Bitmap thumbnail = ThumbnailHelper.getThumbnail(getApplicationContext(), p.getId(), p.getMediaType(), p.getPath(), 1);
            if(thumbnail != null) {
                thumbnail = ImageUtil.rotateBitmap(thumbnail, p.getOrientation());
                btnOpenImageViewer.setImageBitmap(thumbnail);
                if(animate)
                    S3Util.scaleBounce(btnOpenImageViewer, 1.3f, 150);
            }

            txtTakenPictureCount.setText(Integer.toString(recentTakenPhotoCount));
            if(animate)
                S3Util.scaleBounce(txtTakenPictureCount, 1.3f, 150);
        }
    }

    /**
     * Runs when a stacked fragment is popped: the thumbnail may be stale after viewing, and the
     * system bars are hidden again.
     */
    protected void onPopup() {
        super.onPopup();
        updateRecentImage(false);
        hideSystemBar();
    }

    /**
     * Immersive sticky mode: bars stay hidden and reappear only briefly on an edge swipe.
     */
    private void hideSystemBar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        |View.SYSTEM_UI_FLAG_FULLSCREEN
                        |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onBackPressed() {
        // With no stacked fragment, back closes the activity, so the tag fragment is removed
        // first, as the close button does.
        if(getFragmentCount() == 0) {
            getFragmentManager().beginTransaction().remove(tagViewerFragment).commit();
        }
        super.onBackPressed();
    }

    /**
     * Opens the camera first. After 300 ms it registers the sensor, syncs the selfie tag and
     * reveals the controls. 1500 ms after that it builds the tag chips, sets `tagUpdateReady` and
     * shows the coach mark once. A gallery scan and a location request also start here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        mCameraLoader.onResume();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // `onPause` may have run during the 300 ms delay, and registering then would leave
                // the listener attached while paused.
                if (!paused) sensorManager.registerListener(orientationMonitor, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

                updateSelfieTag();

                // It takes some time for loading the camera. Show the camera UI when it's done.
                findViewById(R.id.camera).setVisibility(View.VISIBLE);
                S3Util.scaleAnimation(takePictureBtn, 0, 1.0f, 300);

                // Load all tag Views in 1.5 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatedTagSet(true);
                        tagUpdateReady = true;

                        // coach marks, shown only once
                        if(S3Util.getPreference(getApplicationContext(), PREF_NAME, PREF_COACH, 0) == 0) {
                            S3Util.setPreference(getApplicationContext(), PREF_NAME, PREF_COACH, 1);

                            showCoach();
                            int loc[] = new int[2];
                            findViewById(R.id.btnAddTag).getLocationOnScreen(loc);
                            // The coach mark is placed at the add-tag button's on-screen position,
                            // with x at `loc[0]` and y at `loc[1]`.
                            addCoachBox(R.drawable.ic_camera_plus_tag, getResources().getString(R.string.coach_Tap_to_add_tags), loc[1], loc[0]);
                        }

                    }
                },1500);
            }
        }, 300);

        hideSystemBar();

        // Scan gallery if needed
        if(!PhotoManager.getInstance().isScanned()) {
            // Only when `PhotoManager` has not scanned yet: a progress dialog covers the screen
            // while the background task loads photos. It initialises `PhotoManager` if it has no
            // items, and falls back to the content resolver if there are still none.
            S3Util.ShowProgressDialog(this, R.layout.progressdialog, getString(R.string.noti_loading), true);

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    if(PhotoManager.getInstance().getPhotoAndVideoCount() <= 0) {
                        PhotoManager.getInstance().initialize();
                        if(PhotoManager.getInstance().getPhotoAndVideoCount() <= 0) {
                            // Still no result, so scan from the content resolver.
                            ArrayList<PhotoUtil.ImageData> contentResolverPhotos = PhotoUtil.getContentResolverPhotos(PhotoUtil.getContentResolverPhotos(getApplicationContext()));
                            PhotoManager.getInstance().scanPhotoList(contentResolverPhotos, null);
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
                            // Passing -1, an empty message and false hides the dialog shown above.
                            S3Util.ShowProgressDialog(MainActivity.this, -1, "", false);
                        }
                    });
                }
            };
            task.execute();
        }

        // Looks up a provider each resume; `onPause` removes the updates again.
        getLocation();
    }

    @Override
    protected void onPause() {
        // `paused` is set before anything else so callbacks already posted see the screen as
        // paused and do not reopen the camera.
        paused = true;
        mCameraLoader.onPause();
        super.onPause();
        sensorManager.unregisterListener(orientationMonitor);
        if(mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * Shows the processing overlay and takes one picture. The camera is released while the file is
     * written, and reopened by _resumeCameraAndHideProgress after the media scan or on an I/O
     * error, unless the screen is paused by then.
     */
    private void takePicture() {
        // Logs one analytics event with the current filter name and the number of user tags.
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("Filter", curFilterName);
        dimensions.put("TagLength", Integer.toString(userTagsStr.size()));
        ParseAnalytics.trackEventInBackground("TakePicture", dimensions);


        // Shows the processing overlay. The frame animation is started in a posted runnable so it
        // runs once the view has been laid out with its new background.
        findViewById(R.id.processingFrame).setVisibility(View.VISIBLE);
        ImageView anim = ((ImageView)findViewById(R.id.anim));
        anim.setImageBitmap(null);
        anim.setBackgroundResource(R.anim.loading);
        final AnimationDrawable ad = (AnimationDrawable)anim.getBackground();
        anim.post(new Runnable() {
            @Override
            public void run() {
                if(ad != null)
                    ad.start();
            }
        });

        final GLSurfaceView surfaceView = (GLSurfaceView) findViewById(R.id.surfaceView);
        try {
            // Only the JPEG callback is given. A throw here, such as a closed camera or a camera
            // already busy, is caught below and hides the overlay again.
            mCameraLoader.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera camera) {
                    // The camera is released as soon as the JPEG bytes arrive and stays closed
                    // until `_resumeCameraAndHideProgress`.
                    _pauseCamera();

                    // Save the picture on a background thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String filename = S3File.getFilename();

                                String filePath = S3File.getFilenameWithDirectory(getString(R.string.folder_picture), filename);

                                File pictureFile = new File(filePath);

                                // index 0 means no filter
                                if (filterIndex != 0) {
                                    // With a filter, the JPEG is decoded, rendered through the
                                    // final-image filter and recompressed at quality 100. Without
                                    // one, the camera's bytes are written unchanged.
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

                                    GPUImage gpuImage = new GPUImage(MainActivity.this);
                                    gpuImage.setFilter(mFilterForFinalImage);
                                    bitmap = gpuImage.getBitmapWithFilterApplied(bitmap);

                                    FileOutputStream out = new FileOutputStream(pictureFile);
                                    try {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        out.flush();
                                    } finally {
                                        out.close();
                                    }
                                } else {
                                    FileOutputStream fos = new FileOutputStream(pictureFile);
                                    try {
                                        fos.write(data);
                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                }

                                // The rotation comes from the accelerometer at save time; the
                                // front camera adds 180. For example, a reading of 90 on camera
                                // type 1 writes 270, and 180 writes 360.
                                int exifRotateAngle = pictureRotateAngle;
                                if(curCameraType == 1) {
                                    exifRotateAngle += 180;
                                }

                                if (pictureFile != null) {
                                    PhotoUtil.setPhotoOrientation(filePath, exifRotateAngle);

                                    // setPhotoTime after the filter - should be set on the filtered photo
                                    Calendar c = Calendar.getInstance();
                                    PhotoUtil.setPhotoTime(c, filePath);

                                    // Location of EXIF
                                    if (mLocation != null) {
                                        // GPS coordinates are written only after at least one
                                        // location has been received.
                                        PhotoUtil.setPhotoGPS(filePath, mLocation.getLatitude(), mLocation.getLongitude());
                                    }
                                }

                                // Once the file is indexed, the media store row is read back and a
                                // `PhotoInfo` is built. User, auto and filter tags are attached
                                // (location chips are not), EXIF fields are filled, and the photo
                                // is saved. `PhotoManager` is told about it and a rescan is
                                // forced, then the UI thread reopens the camera and bumps the
                                // count.
                                MediaScannerConnection.scanFile(
                                        getApplicationContext(),
                                        new String[]{filePath},
                                        null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                                PhotoUtil.ImageData imageData = PhotoUtil.getContentResolverPhoto(getApplicationContext(), path);
                                                PhotoInfo p = new PhotoInfo(
                                                        SingletonDTO.getInstance().getMySQLHelper(),
                                                        getApplicationContext(),
                                                        imageData.imgId,
                                                        imageData.path,
                                                        imageData.modifiedDate,
                                                        imageData.mediaType,
                                                        imageData.imgWidth,
                                                        imageData.imgHeight);

                                                // add tags
                                                ArrayList<String> allTags = new ArrayList<String>();
                                                allTags.addAll(userTagsStr);
                                                allTags.addAll(autoTagsStr);
                                                allTags.addAll(filterTagsStr);
                                                p.updateTagsWithoutWriteToDB(allTags);
                                                PhotoInfo._fillExifInfo(getApplicationContext(), p);

                                                ArrayList<PhotoInfo> newPhotos = new ArrayList<PhotoInfo>();
                                                newPhotos.add(p);
                                                PhotoInfo.saveMultiple(newPhotos, SingletonDTO.getInstance().getMySQLHelper());

                                                PhotoManager.getInstance().newPhotoTaken(p);
                                                PhotoManager.getInstance().setForceScan(true);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        _resumeCameraAndHideProgress();

                                                        // update button
                                                        recentTakenPhotoCount++;
                                                        updateRecentImage(true);
                                                    }
                                                });
                                            }
                                        });

                            } catch (FileNotFoundException e) {
                                // On a write failure, the camera is reopened and the overlay
                                // hidden from this background thread; that works because the
                                // method posts itself to the UI thread.
                                e.printStackTrace();
                                _resumeCameraAndHideProgress(); // Error
                            } catch (IOException e) {
                                e.printStackTrace();
                                _resumeCameraAndHideProgress(); // Error
                            }
                        }
                    }).start();

                }
            });
        } catch(Exception ex) {
            // if busy, takePicture will crash. Catch the exception and resume the camera if needed
            _resumeCameraAndHideProgress();
        }
    }

    /**
     * Releases the camera through the loader without touching the overlay; the resume path undoes
     * both.
     */
    private void _pauseCamera() {
        mCameraLoader.onPause();

    }

    /**
     * Posts to the UI thread, so it can be called from the save thread, the scan callback or the
     * UI. Errors while reopening are swallowed, leaving the preview without a camera.
     */
    private void _resumeCameraAndHideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.processingFrame).setVisibility(View.GONE);

                try {
                    // After onPause the camera is reopened by onResume.
                    if (!paused) mCameraLoader.onResume();
                } catch (Exception ignore) {
                }
            }
        });

    }

    Location mLocation;
    LocationManager mLocationManager;

    /**
     * Uses the best enabled provider for empty criteria, or else the first enabled one from the
     * full list, and returns when none exists. Updates are requested every 5000 ms with no minimum
     * distance, and `onPause` removes them.
     */
    private void getLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria c = new Criteria(); // criteria object to choose the location provider

        String provider = mLocationManager.getBestProvider(c, true);
        if (provider == null || !mLocationManager.isProviderEnabled(provider)) {
            List<String> list = mLocationManager.getAllProviders();
            for (int i = 0; i < list.size(); i++) {
                String candidate = list.get(i);
                if (mLocationManager.isProviderEnabled(candidate)) {
                    provider = candidate;
                    break;
                }
            }
        }

        // no provider is available
        if (provider == null) {
            return;
        }

        Location location = mLocationManager.getLastKnownLocation(provider);
        mLocationManager.requestLocationUpdates(provider, 5000, 0, this); // request location updates every 5 seconds

        // Without a cached fix, the network provider is also asked. With one, the fix is used at
        // once so tags and EXIF GPS need not wait for the first update.
        if (location == null) {
            // no last known location; also ask the network provider
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
        } else {
            onLocationChanged(location);
        }
    }

    /**
     * Keeps the selfie tag in the auto tags only while camera type is 1, reconciling chips only
     * when the list actually changes.
     */
    private void updateSelfieTag() {
        if(mCameraLoader == null) {
            finish();
        } else {
            // Add selfie tag if need
            String selfieTag = TagInfo.toName(getString(R.string.self_camera), TagInfo.PROPERTY_SELFIE);
            if(curCameraType == 1) {
                if(!autoTagsStr.contains(selfieTag)) {
                    autoTagsStr.add(selfieTag);
                    updatedTagSet(true);
                }
            } else {
                if (autoTagsStr.contains(selfieTag)) {
                    autoTagsStr.remove(selfieTag);
                    updatedTagSet(true);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops and frees the focus beep player; the field is nulled so nothing uses it
        // afterwards.
        super.onDestroy();

        if (focusBeepPlayer != null) {
            if (focusBeepPlayer.isPlaying()) {
                focusBeepPlayer.stop();
            }
            focusBeepPlayer.reset();
            focusBeepPlayer.release();
            focusBeepPlayer = null;
        }
    }

    /**
     * The focus indicator views, hidden by this runnable 1800 ms after the most recent tap.
     */
    View focusCenter;
    View focusCircle;
    Handler removeFocusRectHandler = new Handler();
    Runnable removeFocusRectRunnable =  new Runnable() {
        @Override
        public void run() {
            focusCenter.setVisibility(View.GONE);
            focusCircle.setVisibility(View.GONE);
        }
    };
    /**
     * The touch-down position, used to measure swipe distance on release.
     */
    float pointX;
    float pointY;
    VerticalSeekBar seekBar;
    TextView txtFilter;
    MediaPlayer focusBeepPlayer;
    /**
     * Builds a rectangle sized by the touch's major and minor axes but centred on the screen
     * centre rather than the touch point. It maps that to the camera's -1000..1000 area space
     * using the preview size. For example, a 1080x1920 screen, a 40x20 touch and a 1920x1080
     * preview give left 520, so 520*2000/1920-1000 = -459, and top 950, so 950*2000/1080-1000 =
     * 759.
     */
    public void focusOnTouch(MotionEvent e) {
        if(mCameraLoader != null && mCameraLoader.mCameraInstance != null) {
            try {
                Rect centerRect = new Rect(
                        (int) (deviceWidth / 2 - e.getTouchMajor() / 2.0f),
                        (int) (deviceHeight / 2 - e.getTouchMinor() / 2.0f),
                        (int) (deviceWidth / 2 + e.getTouchMajor() / 2.0f),
                        (int) (deviceHeight / 2 + e.getTouchMinor() / 2.0f)
                );

                Camera.Parameters cameraParameters = mCameraLoader.mCameraInstance.getParameters();

                Rect focusArea = new Rect();
                try {
                    focusArea.set(
                            centerRect.left * 2000 / cameraParameters.getPreviewSize().width - 1000,
                            centerRect.top * 2000 / cameraParameters.getPreviewSize().height - 1000,
                            centerRect.right * 2000 / cameraParameters.getPreviewSize().width - 1000,
                            centerRect.bottom * 2000 / cameraParameters.getPreviewSize().height - 1000
                    );
                } catch(ArithmeticException ex) {
                    // preview size is zero; neither draw the focus circle nor focus
                    return;
                }

                // The indicator is also centred on the screen by margins, matching the focus area
                // rather than the touch point.
                focusCenter.setVisibility(View.VISIBLE);
                focusCircle.setVisibility(View.VISIBLE);
                focusCircle.setBackgroundResource(R.drawable.focus_circle);
                int centerWidth = (int)getResources().getDimension(R.dimen.focus_center);
                int circleWidth = (int)getResources().getDimension(R.dimen.focus_circle);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)focusCenter.getLayoutParams();
                mlp.leftMargin = deviceWidth / 2 - centerWidth / 2;
                mlp.topMargin = deviceHeight / 2 - centerWidth / 2;
                focusCenter.requestLayout();
                ViewGroup.MarginLayoutParams mlp2 = (ViewGroup.MarginLayoutParams)focusCircle.getLayoutParams();
                mlp2.leftMargin = deviceWidth / 2 - circleWidth / 2;
                mlp2.topMargin = deviceHeight / 2 - circleWidth / 2;
                focusCircle.requestLayout();

                // The circle grows from 1.2 to 1.5 in 300 ms. After a 500 ms offset it scales by
                // 0.666 over 300 ms and turns yellow when that finishes.
                Animation anim2 = new ScaleAnimation(1.2f, 1.5f, 1.2f, 1.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim2.setInterpolator(new DecelerateInterpolator());
                anim2.setDuration(300);
                AnimationSet ani = new AnimationSet(false);
                ani.addAnimation(anim2);

                Animation anim1 = new ScaleAnimation(1, 0.666f, 1, 0.666f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim1.setInterpolator(new DecelerateInterpolator());
                anim1.setDuration(300);
                anim1.setStartOffset(500);
                anim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        focusCircle.setBackgroundResource(R.drawable.focus_circle_yellow);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                ani.addAnimation(anim1);
                focusCircle.startAnimation(ani);

                // Do not auto-hide the circle when user keeps trying to access this function in short period.
                removeFocusRectHandler.removeCallbacks(removeFocusRectRunnable);
                removeFocusRectHandler.postDelayed(removeFocusRectRunnable, 1800);

                ArrayList<Camera.Area> focusAreas = new ArrayList<>();
                // A single area with the maximum weight of 1000.
                focusAreas.add(new Camera.Area(focusArea, 1000));

                // This replaces the continuous mode chosen in `setUpCamera` until the camera is
                // opened again.
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                cameraParameters.setFocusAreas(focusAreas);

                try {
                    mCameraLoader.mCameraInstance.setParameters(cameraParameters);
                } catch (final RuntimeException ex) {
                    // ignore; auto focus is still requested below
                }

            } catch (Exception ex) {
                // ignore; auto focus is still requested below
            }

            // Auto focus is requested even when area setup threw; a successful focus plays the
            // beep.
            mCameraLoader.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (success) {
                        focusBeepPlayer.start();
                    }
                }
            });
        }
    }



    @Override
    public void onLocationChanged(Location location) {
        // Location callbacks can still arrive after `onPause`, so they are ignored then.
        if(paused) {
            // already paused
            return;
        }

        if(location != null) {

            mLocation = location;

            // Reverse-geocodes the fix into address lines and replaces the location tag list with
            // the single tag built from them. An empty tag adds nothing, and chips are refreshed
            // only once `tagUpdateReady` is set.
            String strLoc = PhotoUtil.getSimpleAddress(this, mLocation.getLatitude(), mLocation.getLongitude());
            if(strLoc != null) {
                String arrLocs[] = strLoc.split("[\\r\\n]+");
                locationTagsStr.clear();
                String locTag = PhotoInfo.getSimpleLocationTag(arrLocs);
                if(!locTag.equals(""))
                    locationTagsStr.add(locTag);
                if(tagUpdateReady)
                    updatedTagSet(false);
            }
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Shows the coach layer; tapping anywhere on it hides it.
     */
    private void showCoach() {
        findViewById(R.id.coach_layer).setVisibility(View.VISIBLE);

        findViewById(R.id.coach_layer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.coach_layer).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Inflates a text box and an image into the coach layer. `measure(0, 0)` gives unspecified
     * specs, so sizes are known before layout. The image sits at the given point, with the box
     * half an image width to the right and one box height above. For example, point (100, 1700),
     * an 80 px wide image and a 120 px tall box put the box at (140, 1580).
     */
    private void addCoachBox(int resId, String text, int marginTop, int marginLeft) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout coachLayer = (FrameLayout)findViewById(R.id.coach_layer);
        LinearLayout coachBox = (LinearLayout) inflater.inflate(R.layout.coach_box, coachLayer, false);

        View coachImageFrame = inflater.inflate(R.layout.coach_image, coachLayer, false);
        ImageView imageView = (ImageView) coachImageFrame.findViewById(R.id.img);

        coachLayer.addView(coachBox);
        coachLayer.addView(coachImageFrame);

        // Set Data to View
        TextView coachBoxText = (TextView) coachBox.findViewById(R.id.coach_box_text);
        coachBoxText.setText(text);
        imageView.setImageResource(resId);

        coachImageFrame.measure(0, 0);
        coachBox.measure(0, 0);

        int coachBoxMarginLeft = marginLeft + coachImageFrame.getMeasuredWidth() / 2;
        int coachBoxMarginTop = marginTop - coachBox.getMeasuredHeight();

        S3Util.setViewMargin(coachImageFrame, marginLeft, marginTop, false);
        S3Util.setViewMargin(coachBox, coachBoxMarginLeft, coachBoxMarginTop, false);
    }


}
