/*
 * Lets the user pick a rectangular region of the picture shown in an ImageView and saves that
 * region as a JPEG. init reads the screen and image geometry, starts the crop rectangle covering
 * the whole image, and wires up four corner handles, a draggable center area and a save button.
 * Both touch listeners edit the shared cropRect through the shared anchor and offset fields, then
 * call resizeViews. resizeViews moves the handles and the nine panels that tile the screen around
 * the rectangle. The save handler maps cropRect from screen offsets to bitmap coordinates, writes
 * the file and asks the media scanner to index it.
 */
package com.torvelia.photato.view;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.file.S3File;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;

import java.io.File;
import java.io.FileOutputStream;

public class CropFragment extends StackFragment{
    /**
     * Smallest width and height, in pixels, that a corner drag may leave the crop rectangle; the
     * center drag never changes the size, so it keeps this too.
     */
    static final int CROP_TERM      = 60;
    int DEVICE_WIDTH;
    int DEVICE_HEIGHT;
    int IMG_WIDTH;
    int IMG_HEIGHT;
    /**
     * Half the side of a corner handle, subtracted in resizeViews so each handle is centred on its
     * corner rather than having its top-left there.
     */
    int CROP_POINT_WIDTH_HEIGHT_HALF;
    /**
     * MIN_X..MAX_X and MIN_Y..MAX_Y are the inclusive screen bounds of the image, set once in
     * init; both listeners clamp cropRect edges to them.
     */
    int MIN_X;
    int MIN_Y;
    int MAX_X;
    int MAX_Y;
    /**
     * Current selection, in the same coordinates as the image margins; resizeViews and the save
     * handler both read it.
     */
    Rect cropRect = new Rect();

    View selectedPicture;
    View cropPointLT;
    View cropPointRT;
    View cropPointLB;
    View cropPointRB;
    View rootView;
    /**
     * Nine panels tiling the screen in a 3x3 grid around cropRect, numbered row by row: 00-02
     * above, 03 and 05 beside, 04 on it, 06-08 below.
     */
    View outerBg00;
    View outerBg01;
    View outerBg02;
    View outerBg03;
    View outerBg04;
    View outerBg05;
    View outerBg06;
    View outerBg07;
    View outerBg08;

    /**
     * Touch position at ACTION_DOWN, relative to the touched view; shared by the corner and center
     * listeners, so a down on either overwrites it.
     */
    float anchorX;
    float anchorY;
    /**
     * Offset of the current event from the anchor, recomputed on each move or up event before it
     * is applied to cropRect.
     */
    float x;
    float y;

    public CropFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a completed photo scan the fragment closes itself and returns no view, so init
        // never runs.
        if(!PhotoManager.getInstance().isScanned()){
            closeFragment(false,false);
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_crop, container, false);

        init();

        return rootView;
    }

    private void init(){
        selectedPicture = rootView.findViewById(R.id.selectedPicture);
        DEVICE_WIDTH = S3Util.getDeviceWidth(getActivity());
        DEVICE_HEIGHT= S3Util.getDeviceHeight(getActivity());
        // Intrinsic size of the drawable already set in the layout; the bounds below treat the
        // image as drawn at this size, starting at its left and top margins.
        IMG_WIDTH = ((ImageView)selectedPicture).getDrawable().getIntrinsicWidth();
        IMG_HEIGHT = ((ImageView)selectedPicture).getDrawable().getIntrinsicHeight();
        CROP_POINT_WIDTH_HEIGHT_HALF = (int)getActivity().getResources().getDimension(R.dimen.crop_point_width_height) / 2;
        MIN_X = S3Util.getViewMarginLeft(selectedPicture);
        MIN_Y = S3Util.getViewMarginTop(selectedPicture);
        // Bounds are inclusive: a left margin of 20 and an image 400 wide give MIN_X 20 and MAX_X
        // 419.
        MAX_X = MIN_X + IMG_WIDTH - 1;
        MAX_Y = MIN_Y + IMG_HEIGHT - 1;
        // The selection starts as the whole image.
        cropRect.left = MIN_X;
        cropRect.right = MAX_X;
        cropRect.top = MIN_Y;
        cropRect.bottom = MAX_Y;
        cropPointLT = rootView.findViewById(R.id.cropPointLT);
        cropPointRT = rootView.findViewById(R.id.cropPointRT);
        cropPointLB = rootView.findViewById(R.id.cropPointLB);
        cropPointRB = rootView.findViewById(R.id.cropPointRB);
        // All four handles share one listener, which tells them apart by view id.
        cropPointLT.setOnTouchListener(cropPointTouchListener);
        cropPointRT.setOnTouchListener(cropPointTouchListener);
        cropPointLB.setOnTouchListener(cropPointTouchListener);
        cropPointRB.setOnTouchListener(cropPointTouchListener);
        outerBg00 = rootView.findViewById(R.id.outerBg00);
        outerBg01 = rootView.findViewById(R.id.outerBg01);
        outerBg02 = rootView.findViewById(R.id.outerBg02);
        outerBg03 = rootView.findViewById(R.id.outerBg03);
        outerBg04 = rootView.findViewById(R.id.outerBg04);
        outerBg05 = rootView.findViewById(R.id.outerBg05);
        outerBg06 = rootView.findViewById(R.id.outerBg06);
        outerBg07 = rootView.findViewById(R.id.outerBg07);
        outerBg08 = rootView.findViewById(R.id.outerBg08);
        // Dragging the inner area moves the whole crop rectangle, kept inside the image bounds
        outerBg04.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_UP is handled like ACTION_MOVE, so the final position is applied on
                // release as well.
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        anchorX = event.getX();
                        anchorY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_MOVE:
                        // Coordinates are relative to outerBg04, which resizeViews repositions
                        // after each step; the offset is added to the current rectangle, not to
                        // its position at ACTION_DOWN.
                        x = event.getX() - anchorX;
                        y = event.getY() - anchorY;
                        // A shift that would push an edge outside the image snaps the rectangle
                        // against that bound and keeps its width. For example, MIN_X 20, left 30,
                        // width 100 and x -25 give left 20 and right 120.
                        if(cropRect.left + x < MIN_X){
                            cropRect.right = MIN_X + cropRect.width();
                            cropRect.left = MIN_X;
                        } else if(cropRect.right + x > MAX_X) {
                            cropRect.left = MAX_X - cropRect.width();
                            cropRect.right = MAX_X;
                        } else {
                            // Compound assignment truncates the float sum to int, e.g. 100 + 2.7
                            // gives 102.
                            cropRect.left += x;
                            cropRect.right += x;
                        }
                        // Vertical movement is clamped independently in the same way, so the
                        // rectangle can still slide along one axis while pinned on the other.
                        if(cropRect.top + y < MIN_Y){
                            cropRect.bottom = MIN_Y + cropRect.height();
                            cropRect.top = MIN_Y;
                        } else if(cropRect.bottom + y > MAX_Y) {
                            cropRect.top = MAX_Y - cropRect.height();
                            cropRect.bottom = MAX_Y;
                        } else {
                            cropRect.top += y;
                            cropRect.bottom += y;
                        }
                        resizeViews();
                        break;
                }
                // Returning true consumes the down event, so the later move and up events of the
                // gesture reach this listener.
                return true;
            }
        });

        rootView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bitmap behind the ImageView; the crop is taken from it, not from the
                // rendered screen.
                Bitmap bitmap=((BitmapDrawable)((ImageView)selectedPicture).getDrawable()).getBitmap();
                // Both operands are int, so the quotient is computed in integer arithmetic before
                // it becomes a float: IMG_WIDTH 400 with MAX_X - MIN_X 399 gives 1.
                float ratio = IMG_WIDTH/(MAX_X-MIN_X);
                // Screen positions become bitmap positions by removing the image margin and
                // scaling by ratio.
                int left = (int)((cropRect.left - MIN_X) * ratio);
                int top = (int)((cropRect.top - MIN_Y) * ratio);
                int width = (int)((cropRect.right - cropRect.left) * ratio);
                int height = (int)((cropRect.bottom - cropRect.top) * ratio);
                // Offsets are floored at zero and sizes capped at MAX_X and MAX_Y before
                // Bitmap.createBitmap, which throws if the region reaches outside the source
                // bitmap.
                if(left < 0)
                    left = 0;
                if(top < 0)
                    top = 0;
                if(width > MAX_X)
                    width = MAX_X;
                if(height > MAX_Y)
                    height = MAX_Y;

                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
                // The output path is built from the picture folder resource and a generated file
                // name.
                String filePath = S3File.getFilenameWithDirectory(getString(R.string.folder_picture), S3File.getFilename());
                File croppedFile = new File(filePath);
                FileOutputStream out = null;
                try {
                    // JPEG at quality 100; the stream is flushed and closed before the toast and
                    // the media scan.
                    croppedFile.createNewFile();
                    out = new FileOutputStream(croppedFile);
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                    out.close();
                    Toast.makeText(getActivity(), "save", Toast.LENGTH_SHORT).show();
                    // Registers the new file with the media scanner so gallery apps can list it;
                    // no completion callback is passed.
                    MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[] {filePath}, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write still closes the stream.
                    try {
                        if (out != null) out.close();
                    } catch (Exception closeFailure) {
                    }
                }
            }
        });

        // Lays out the handles and panels for the initial full-image selection.
        resizeViews();
    }

    // Dragging a corner point resizes the crop rectangle, keeping it inside the image and at least CROP_TERM wide/high
    View.OnTouchListener cropPointTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // As in the center listener, ACTION_UP applies the final offset too.
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    anchorX = event.getX();
                    anchorY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    x = event.getX() - anchorX;
                    y = event.getY() - anchorY;
                    // Each corner moves only its own two edges. The image bound is checked first,
                    // then the CROP_TERM minimum, and only otherwise is the offset applied. For
                    // example, right 300, left 250 and x 20 would leave 30 pixels, so left becomes
                    // 240.
                    switch(v.getId()){
                        case R.id.cropPointLT:
                            if(cropRect.left + x < MIN_X) {
                                cropRect.left = MIN_X;
                            } else if(cropRect.right - (cropRect.left + x) < CROP_TERM) {
                                cropRect.left = cropRect.right - CROP_TERM;
                            } else {
                                cropRect.left += x;
                            }

                            if(cropRect.top + y < MIN_Y) {
                                cropRect.top = MIN_Y;
                            } else if(cropRect.bottom - (cropRect.top + y) < CROP_TERM) {
                                cropRect.top = cropRect.bottom - CROP_TERM;
                            } else {
                                cropRect.top += y;
                            }
                            break;
                        case R.id.cropPointRT:
                            // Right-side corners clamp against MAX_X and enforce the minimum from
                            // left, mirroring the left-side checks.
                            if(cropRect.right + x > MAX_X) {
                                cropRect.right = MAX_X;
                            } else if(cropRect.right+x - cropRect.left < CROP_TERM) {
                                cropRect.right = cropRect.left + CROP_TERM;
                            } else {
                                cropRect.right += x;
                            }

                            if(cropRect.top + y < MIN_Y){
                                cropRect.top = MIN_Y;
                            } else if(cropRect.bottom - (cropRect.top + y) < CROP_TERM) {
                                cropRect.top = cropRect.bottom - CROP_TERM;
                            } else {
                                cropRect.top += y;
                            }
                            break;
                        case R.id.cropPointLB:
                            if(cropRect.left + x < MIN_X){
                                cropRect.left = MIN_X;
                            } else if(cropRect.right - (cropRect.left + x) < CROP_TERM) {
                                cropRect.left = cropRect.right - CROP_TERM;
                            } else {
                                cropRect.left += x;
                            }

                            // Bottom edges clamp against MAX_Y and stay at least CROP_TERM below
                            // top.
                            if(cropRect.bottom + y > MAX_Y) {
                                cropRect.bottom = MAX_Y;
                            } else if(cropRect.bottom+y - cropRect.top < CROP_TERM) {
                                cropRect.bottom = cropRect.top + CROP_TERM;
                            } else {
                                cropRect.bottom += y;
                            }
                            break;
                        case R.id.cropPointRB:
                            if(cropRect.right + x > MAX_X){
                                cropRect.right = MAX_X;
                            } else if(cropRect.right+x - cropRect.left < CROP_TERM) {
                                cropRect.right = cropRect.left + CROP_TERM;
                            } else {
                                cropRect.right += x;
                            }

                            if(cropRect.bottom + y > MAX_Y){
                                cropRect.bottom = MAX_Y;
                            } else if(cropRect.bottom+y - cropRect.top < CROP_TERM) {
                                cropRect.bottom = cropRect.top + CROP_TERM;
                            } else {
                                cropRect.bottom += y;
                            }
                            break;
                    }
                    resizeViews();
                    break;
            }
            return true;
        }
    };

    /**
     * Recomputes every handle and panel position from cropRect; it must run after each change to
     * cropRect for the screen to match the selection.
     */
    private void resizeViews(){
        S3Util.setViewMarginLeft(cropPointLT, cropRect.left-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginTop(cropPointLT, cropRect.top-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginLeft(cropPointRT, cropRect.right-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginTop(cropPointRT, cropRect.top-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginLeft(cropPointLB, cropRect.left-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginTop(cropPointLB, cropRect.bottom-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginLeft(cropPointRB, cropRect.right-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        S3Util.setViewMarginTop(cropPointRB, cropRect.bottom-CROP_POINT_WIDTH_HEIGHT_HALF, true);
        // Column widths are left, width() and DEVICE_WIDTH - right; row heights are top, height()
        // and DEVICE_HEIGHT - bottom, so together the nine panels span the screen.
        S3Util.setViewWidth(outerBg00, cropRect.left);
        S3Util.setViewHeight(outerBg00, cropRect.top);
        S3Util.setViewMarginLeft(outerBg01, cropRect.left, true);
        S3Util.setViewWidth(outerBg01, cropRect.width());
        S3Util.setViewHeight(outerBg01, cropRect.top);
        S3Util.setViewMarginLeft(outerBg02, cropRect.right, true);
        S3Util.setViewWidth(outerBg02, DEVICE_WIDTH - cropRect.right);
        S3Util.setViewHeight(outerBg02, cropRect.top);
        S3Util.setViewMarginTop(outerBg03, cropRect.top, true);
        S3Util.setViewWidth(outerBg03, cropRect.left);
        S3Util.setViewHeight(outerBg03, cropRect.height());
        // outerBg04 covers exactly the selection, so touching inside the rectangle drives the
        // center listener.
        S3Util.setViewMarginLeft(outerBg04, cropRect.left, true);
        S3Util.setViewMarginTop(outerBg04, cropRect.top, true);
        S3Util.setViewWidth(outerBg04, cropRect.width());
        S3Util.setViewHeight(outerBg04, cropRect.height());
        S3Util.setViewMarginLeft(outerBg05, cropRect.right, true);
        S3Util.setViewMarginTop(outerBg05, cropRect.top, true);
        S3Util.setViewWidth(outerBg05, DEVICE_WIDTH - cropRect.right);
        S3Util.setViewHeight(outerBg05, cropRect.height());
        S3Util.setViewMarginTop(outerBg06, cropRect.bottom, true);
        S3Util.setViewWidth(outerBg06, cropRect.left);
        S3Util.setViewHeight(outerBg06, DEVICE_HEIGHT - cropRect.bottom);
        S3Util.setViewMarginLeft(outerBg07, cropRect.left, true);
        S3Util.setViewMarginTop(outerBg07, cropRect.bottom, true);
        S3Util.setViewWidth(outerBg07, cropRect.width());
        S3Util.setViewHeight(outerBg07, DEVICE_HEIGHT - cropRect.bottom);
        S3Util.setViewMarginLeft(outerBg08, cropRect.right, true);
        S3Util.setViewMarginTop(outerBg08, cropRect.bottom, true);
        S3Util.setViewWidth(outerBg08, DEVICE_WIDTH - cropRect.right);
        S3Util.setViewHeight(outerBg08, DEVICE_HEIGHT - cropRect.bottom);
    }
}
