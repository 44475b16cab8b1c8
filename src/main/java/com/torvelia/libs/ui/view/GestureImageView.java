/*
 * Draws one bitmap scaled, panned, rotated and optionally side-clipped, and lets the user drag,
 * pinch, fling and double-tap it. The drawn scale is defaultScale, the fit or fill ratio from
 * calcDefaultScale, times curScale, and transX/transY offset the image centre from the view centre
 * in view pixels. Touch events go first to a GestureDetector for taps and flings, and otherwise to
 * a hand-written drag and pinch tracker. AnimateTo and AnimateFling change those same fields on
 * each animation frame and invalidate, so onDraw is the single place where the state becomes
 * pixels.
 */
package com.torvelia.libs.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torvelia.libs.ui.S3Util;

/**
 * The implement of gesture capable ImageView, which is also a rotatable ImageView.
 * This view supports one image moving, zooming and rotating.
 */
public class GestureImageView
        extends RotateImageView
{

    /**
     * Gets if the view is zoom-able
     * @return is the view zoom-able
     */
    public boolean isZoomEnabled() {
        return zoomEnabled;
    }
    /**
     * Sets if the view is zoom-able
     * @param zoomEnabled set if the view is zoom-able
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }
    /**
     * Sets the crop pixel number if it is side clipping crop
     * @param cropPx crop pixel number if it is side clipping crop
     */
    public void setCropPx(float cropPx) {
        this.cropPx = cropPx;
    }
    public boolean isRotatedcwccw(){
        // True for quarter turns (90 and 270 of either sign), false for 0 and half turns.
        return rotation % 180 != 0;
    }
    /**
     * Set the image bitmap of the view
     * @param bm The bitmap to load to view
     * @param rotation The rotation of the image
     */
    public void setImageBitmap(Bitmap bm, int rotation){
        // Setting the same bitmap again at the same rotation keeps the current zoom and pan. A
        // new non-null bitmap or a new rotation resets both.
        if (this.bm == bm && this.rotation == rotation % 360) return;
        // A null bitmap still goes to the superclass but leaves imgWidth, imgHeight, scale and pan
        // as they were.
        super.setImageBitmap(bm, rotation);
        if (bm!=null){
            imgWidth = bm.getWidth();
            imgHeight = bm.getHeight();
            // imgWidth and imgHeight describe the image as displayed, so a 400x300 bitmap at 90
            // gives imgWidth 300 and imgHeight 400. Only exact ±90 and ±270 swap, so a value such
            // as 450 does not.
            if (rotation==90 || rotation==270 || rotation==-90 || rotation==-270){
                int tmp = imgWidth;
                imgWidth = imgHeight;
                imgHeight = tmp;
            }
            curScale = 1.0f;
            transX = 0;
            transY = 0;
        }
    }
    /**
     * Zoom multiplier on top of defaultScale; 1.0 shows the whole image fitted (or filled for
     * center crop).
     */
    float curScale=1.0f;
    float defaultScale=1.0f;
    /**
     * Clip amount in view pixels on each of the bitmap's two long sides; onDraw divides it by the
     * final scale to get bitmap pixels.
     */
    float cropPx=0.0f;
    int transX;
    int transY;
    int imgWidth;
    int imgHeight;
    boolean zoomEnabled = true;
    boolean isCenterCrop = false;
    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // onSimpleGestureListener is a field initializer, so it is already set when this
        // constructor body runs.
        gestureDetector = new GestureDetector(context, onSimpleGestureListener);
    }
    public GestureImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, onSimpleGestureListener);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, onSimpleGestureListener);
    }

    /**
     * Set the image to center-crop style: the image fills the view and the rest is cropped.
     */
    public void setCenterCrop(){
        this.isCenterCrop = true; invalidate();
    }

    /**
     * Takes both width and height ratios of view to image; fit keeps the smaller so the whole
     * image shows, center crop keeps the larger so the view is filled. View 1080x1920 and image
     * 2160x1440 give 0.5 and 1.333, so fit uses 0.5 and crop 1.333. Callers check bm first, so
     * image sizes come from a loaded bitmap.
     */
    private void calcDefaultScale(){
        defaultScale=(float)this.getWidth()/imgWidth;
        if (isCenterCrop){
            if (((float)this.getHeight()/imgHeight)>defaultScale) defaultScale=(float)this.getHeight()/imgHeight;
        }else{
            if (((float)this.getHeight()/imgHeight)<defaultScale) defaultScale=(float)this.getHeight()/imgHeight;
        }
    }
    /**
     * Set current scale, relative to the default fitting scale
     * @param scale the scale, 1.0f being the default fitting scale
     */
    public void setScale(float scale){curScale=scale; invalidate();}
    /**
     * Set translation
     * @param tx The x translation
     * @param ty The y translation
     */
    public void setTrans(int tx,int ty){transX=tx; transY=ty;}
    /**
     * Get current scale
     * @return current scale
     */
    public float getScale(){return curScale;}
    /**
     * Current translation X
     * @return Current translation X
     */
    public int getTransX(){return transX;}
    /**
     * Current translation Y
     * @return Current translation Y
     */
    public int getTransY(){return transY;}

    /**
     * Simple animate to transX, transY, scale,cropPx. use animation duration as 300ms with checkbound
     * @param toScale target scale
     * @param toTransX target transX
     * @param toTransY target transY
     */
    public void animate(float toScale,int toTransX,int toTransY){
        // A crop target of 0.0 means any current cropPx animates back to zero.
        this.animate(toScale, toTransX, toTransY, 0.0f,300, null,true);
    }
    /**
     * Animate to transX, transY, scale,cropPx
     * @param toScale target scale
     * @param toTransX target transX
     * @param toTransY target transY
     * @param toCropPx target crop px (for side clipping crop)
     * @param duration the animation duration
     * @param al the animation listener if any
     * @param checkBound whether to keep the target translation within the image bounds
     */
    public void animate(float toScale,int toTransX,int toTransY,float toCropPx,int duration,Animator.AnimatorListener al, boolean checkBound){
        // Without a bitmap there is no image size, so defaultScale and the bounds cannot be
        // computed.
        if (bm == null) return;
        calcDefaultScale();

        if (checkBound) {
            // leftMost is half the amount the scaled image overflows the view, the farthest the
            // centre can move before an edge shows. With defaultScale 0.5, toScale 2 and imgWidth
            // 2160 in a 1080 wide view, leftMost is 540.
            int leftMost = (int) (((defaultScale * toScale * imgWidth) - getWidth()) / 2.0f);
            int topMost = (int) (((defaultScale * toScale * imgHeight) - getHeight()) / 2.0f);


            if (toTransX > leftMost) toTransX = leftMost;
            if (toTransY > topMost) toTransY = topMost;

            // With leftMost 0 or more these steps clamp into [-leftMost, leftMost]. When the image
            // is narrower than the view leftMost is negative, e.g. -100, and any value ends at 0:
            // 30 becomes -100, then 100, then 0, so a small image stays centred.
            if (toTransX < -leftMost) toTransX = -leftMost;
            if (toTransX > leftMost) {
                toTransX = 0;
            }

            if (toTransY < -topMost) toTransY = -topMost;
            if (toTransY > topMost) {
                toTransY = 0;
            }
            // When the target already matches, no animation starts and the listener al is not
            // called.
            if (toScale != curScale || toTransX != transX || toTransY != transY) {
                AnimateTo(toTransX, toTransY, toScale, toCropPx, duration, al);
            }
        }
        else{
            // Without the bound check the target is used as given, even if it shows background.
            AnimateTo(toTransX, toTransY, toScale, toCropPx, duration, al);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bm == null ){
            super.onDraw(canvas);
            return;
        }
        // A recycled bitmap can no longer be drawn.
        if (bm.isRecycled()){
            super.onDraw(canvas);
            return;
        }
        calcDefaultScale();

        canvas.save();
        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        int icx = bmWidth/2;
        int icy = bmHeight/2;
        int cx = this.getWidth()/2;
        int cy = this.getHeight()/2;
        // Uses the defaultScale just computed, so a view resize is picked up on the next draw.
        float finalScale = defaultScale * curScale;
        int finalImgHeight;
        int finalImgWidth;
        if (rotation==90 || rotation==270 || rotation==-90 || rotation==-270){
            finalImgHeight = (int)(bmWidth * finalScale);
            finalImgWidth = (int)(bmHeight * finalScale);
        }
        else{
            finalImgHeight = (int)(bmHeight * finalScale);
            finalImgWidth = (int)(bmWidth * finalScale);
        }
        int cropYOffset = 0;
        int yOffset = 0;
        // Crop shifting applies only when the displayed image is taller than wide. With cropPx 100
        // and finalScale 0.5, cutHeight is 400 bitmap pixels, cropYOffset 100 and yOffset 50 view
        // pixels; at 270 the shift runs the other way.
        if (cropPx != 0.0f && finalImgHeight > finalImgWidth) {
            int cutHeight = (int) ((cropPx / finalScale) * 2.0f);
            cropYOffset = cutHeight/4;
            yOffset = (int)cropPx/2;
            if (rotation==270 || rotation==-270){
                cropYOffset = -cropYOffset;
            }
        }
        // Canvas calls apply to the drawing in reverse: the bitmap is first moved so its centre is
        // at the origin, then rotated about that centre, scaled, and finally placed at the view
        // centre plus pan.
        canvas.translate(transX+cx,transY+cy+yOffset);
        canvas.scale(finalScale, finalScale);
        canvas.rotate(rotation);
        canvas.translate(-icx,-icy);
        Paint p=new Paint();
        p.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        if (cropPx != 0.0f){
            if (bmWidth > bmHeight){
                // The clip is in bitmap coordinates because the transforms are already applied,
                // hence the division by finalScale. It trims the bitmap's longer raw side.
                canvas.clipRect(cropPx/finalScale - cropYOffset,0,bmWidth - cropPx/finalScale - cropYOffset,bmHeight);
            }
            else	canvas.clipRect(0,cropPx/finalScale - cropYOffset,bmWidth,bmHeight - cropPx/finalScale - cropYOffset);
        }
        canvas.drawBitmap(bm, 0, 0, p);

        canvas.restore();
    }

    boolean isZooming = false;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets a parent or listener handle touches while zooming is off.
        if (!zoomEnabled) return false;
        // Single-pointer events go to the gesture detector first; a consumed event such as a
        // double tap ends here. onFling returns false, so the lifting event still reaches the code
        // below.
        if (ev.getPointerCount()==1 && gestureDetector.onTouchEvent(ev)){
            return true;
        }
        if (ev.getAction()==MotionEvent.ACTION_DOWN){
            // Clearing initialDistance makes the next two-finger move take a fresh pinch baseline.
            initialDistance = 0.0f;
            initialTouchX=(int)ev.getX(); initialTouchY=(int)ev.getY();
            initialTransX = transX;
            initialTransY = transY;
            isZooming = false;
            // This limit uses the view width, not the image size. At curScale 1 it is 0 and the
            // test fails, so a parent may still intercept; at curScale 2 in a 1080 wide view it is
            // 540.
            int leftMost = (int) ((((0.0f + curScale) * getWidth()) - getWidth()) / 2.0f);
            if (transX < leftMost && transX > -leftMost)
                getParent().requestDisallowInterceptTouchEvent(true);
            // A new touch stops any running fling so it cannot fight the drag.
            if (flingAnimator != null) flingAnimator.cancel();
            flingAnimator = null;
            return true;
        }
        if (ev.getAction()==MotionEvent.ACTION_MOVE){
            // Once a pinch has begun, dragging stays off until the next ACTION_DOWN, so lifting
            // one finger does not make the image jump.
            if (ev.getPointerCount()==1 && !isZooming){
                int toTransX = initialTransX + (int)(ev.getX()-initialTouchX);
                int toTransY = initialTransY + (int)(ev.getY()-initialTouchY);
                // Same clamping as in animate, using the current scale.
                int leftMost = (int) ((((0.0f + curScale) * defaultScale * imgWidth) - getWidth()) / 2.0f);
                int topMost = (int) ((((0.0f + curScale) * defaultScale * imgHeight) - getHeight()) / 2.0f);


                if (toTransX > leftMost) toTransX = leftMost;
                if (toTransY > topMost) toTransY = topMost;

                if (toTransX < -leftMost) toTransX = -leftMost;
                if (toTransX > leftMost) {
                    toTransX = 0;
                }

                if (toTransY < -topMost) toTransY = -topMost;
                if (toTransY > topMost) {
                    toTransY = 0;
                }
                // A drag clamped at a horizontal edge leaves interception to the parent, so a
                // horizontal swipe can pass on to it.
                if (toTransX != transX){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                if (toTransX != transX || toTransY != transY)
                {
                    transX = toTransX; transY = toTransY;
                    invalidate();
                }

            }
            else if (ev.getPointerCount() > 1){
                isZooming = true;
                if (initialDistance == 0.0f)
                {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    int x1 = (int)ev.getX(0), y1 = (int)ev.getY(0);
                    int x2 = (int)ev.getX(1), y2 = (int)ev.getY(1);
                    // Coordinates are cast to int before the distance is taken.
                    initialDistance = (float)Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
                    initialMidX = (x1 + x2) / 2;
                    initialMidY = (y1 + y2) / 2;
                    initialScale = curScale;
                    initialTransX = transX;
                    initialTransY = transY;
                }
                else
                {
                    int x1 = (int)ev.getX(0), y1 = (int)ev.getY(0);
                    int x2 = (int)ev.getX(1), y2 = (int)ev.getY(1);
                    float distance = (float)Math.sqrt((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
                    int midX = (x1 + x2) / 2, midY = (y1 + y2) / 2;

                    float scale = distance / initialDistance;
                    curScale = initialScale * scale;
                    // Keeps the image point under the first finger midpoint fixed while scaling. A
                    // midpoint 200 px right of the image centre ends 200*scale away, so the centre
                    // shifts by 200-200*scale; at scale 2 that is -200, and the point stays under
                    // the fingers.
                    int midXAdjust = (initialMidX - (getWidth() / 2 + initialTransX)) - (int)((initialMidX - (getWidth() / 2  + initialTransX)) * scale);
                    int midYAdjust = (initialMidY - (getHeight() / 2  + initialTransY)) - (int)((initialMidY - (getHeight() / 2  + initialTransY)) * scale);
                    // No clamping while pinching; curScale may drop below 1 until the fingers
                    // lift.
                    transX = initialTransX + (midX - initialMidX) + midXAdjust;
                    transY = initialTransY + (midY - initialMidY) + midYAdjust;
                    invalidate();

                }
            }
            return true;
        }
        if (ev.getAction()==MotionEvent.ACTION_CANCEL || ev.getAction()==MotionEvent.ACTION_UP)
        {
            // Only a pinch needs settling; a plain drag was already clamped on every move.
            if (isZooming){
                float toScale = curScale;
                int toTransX = transX;
                int toTransY = transY;
                //check bound
                if (toScale<1.0f) toScale = 1.0f;

                // defaultScale here is the value from the last onDraw.
                int leftMost = (int) (((defaultScale * toScale * imgWidth) - getWidth()) / 2.0f);
                int topMost = (int) (((defaultScale * toScale * imgHeight) - getHeight()) / 2.0f);


                if (toTransX > leftMost) toTransX = leftMost;
                if (toTransY > topMost) toTransY = topMost;

                if (toTransX < -leftMost) toTransX = -leftMost;
                if (toTransX > leftMost) {
                    toTransX = 0;
                }

                if (toTransY < -topMost) toTransY = -topMost;
                if (toTransY > topMost) {
                    toTransY = 0;
                }
                if (toScale != curScale || toTransX != transX || toTransY != transY)
                {
                    // Settles to the limits over 300 ms, also clearing any cropPx.
                    AnimateTo(toTransX, toTransY, toScale, 0.0f, 300, null);
                }

            }
            return true;
        }

        return true;
    }

    /**
     * Start values are captured when the call is made, and each frame interpolates from them. The
     * animated value runs over the ints 0 to 10000 passed here, a fixed-point fraction: from 0 to
     * 300 at 5000 gives 150. Pan uses integer division, scale and crop float division.
     */
    private void AnimateTo(final int toTransX,final int toTransY, final float toScale,final float toCropPx, int duration, Animator.AnimatorListener al)
    {
                final int startTransX = transX;
                final int startTransY = transY;
                final float startScale = curScale;
                final float startCropPx = cropPx;
                S3Util.startValueAnimator(0, 10000, new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int toValue = (Integer) animation.getAnimatedValue();
                        transX = startTransX + (toTransX - startTransX) * toValue / 10000;
                        transY = startTransY + (toTransY - startTransY) * toValue / 10000;
                        curScale = startScale + (toScale - startScale) * toValue / 10000.0f;
                        cropPx = startCropPx + (toCropPx - startCropPx) * toValue / 10000.0f;
                        invalidate();
                    }
                }, al, duration);
    }

    /**
     * Moves the image with a decelerating motion derived from the fling velocity.
     * @param velX the horizontal fling velocity
     * @param velY the vertical fling velocity
     */
    private void AnimateFling(float velX,float velY)
    {
                // distance, the speed divided by 6, is both the animated range and the duration in
                // milliseconds. velX 3000 with velY 0 gives 500, and a total move of
                // 500/1000*3000/2 = 750 px.
                float distance = (float) Math.sqrt(velX * velX + velY * velY) / 6.0f;
                int movXAmount = (int) ((distance / 1000.0f) * velX / 2.0f);
                int movYAmount = (int) ((distance / 1000.0f) * velY / 2.0f);
                final int startTransX = transX;
                final int startTransY = transY;
                flingAnimator = S3Util.startValueAnimator(0, (int) (distance), new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int toValue = (Integer) animation.getAnimatedValue();
                        // The first frame at zero has no movement to apply.
                        if (toValue == 0) return;
                        int totalArea = (int) ((distance * distance) / 2.0f);
                        // With t the animated value and D the distance, curArea is tD - t²/2, the
                        // area under a speed falling linearly to zero, and totalArea is D²/2. The
                        // ratio reaches 1 at t = D and is 0.75 at t = D/2, so the move
                        // decelerates.
                        int curArea = (int) (toValue * (distance - toValue) + ((distance * toValue) - (toValue * (distance - toValue))) / 2.0f);
                        float amountRate = (float) curArea / totalArea;
                        int curMovX = (int) (movXAmount * amountRate);
                        int curMovY = (int) (movYAmount * amountRate);
                        int toTransX = startTransX + curMovX;
                        int toTransY = startTransY + curMovY;

                        int leftMost = (int) ((((0.0f + curScale) * defaultScale * imgWidth) - getWidth()) / 2.0f);
                        int topMost = (int) ((((0.0f + curScale) * defaultScale * imgHeight) - getHeight()) / 2.0f);


                        if (toTransX > leftMost) toTransX = leftMost;
                        if (toTransY > topMost) toTransY = topMost;

                        if (toTransX < -leftMost) toTransX = -leftMost;
                        if (toTransX > leftMost) {
                            toTransX = 0;
                        }

                        if (toTransY < -topMost) toTransY = -topMost;
                        if (toTransY > topMost) {
                            toTransY = 0;
                        }
                        // When the clamped position stops changing, the fling has hit an edge and
                        // the animation ends early.
                        if (toTransX == transX && toTransY == transY) animation.cancel();
                        else {
                            transX = toTransX;
                            transY = toTransY;
                            invalidate();
                        }
                    }
                }, null, (int) distance);

    }
    /**
     * Only the fling animator is kept, so ACTION_DOWN can cancel it.
     */
    ValueAnimator flingAnimator = null;
    /**
     * Snapshot taken at ACTION_DOWN or at the first two-finger move, which later moves are
     * measured from.
     */
    float initialDistance;
    int initialMidX;
    int initialMidY;
    float initialScale;
    int initialTouchX;
    int initialTouchY;
    int initialTransX;
    int initialTransY;

    GestureDetector.SimpleOnGestureListener onSimpleGestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            AnimateFling(velocityX, velocityY);
            return false;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            // Fires only for a tap that did not become a double tap, and turns it into a normal
            // click.
            return performClick();
        }
        @Override
        public boolean onDoubleTap(MotionEvent e){
            // Double tap toggles: a zoomed-in image returns to fitted and centred.
            if (curScale > 1.0)
            {
                AnimateTo(0, 0, 1.0f, 0.0f, 300, null);
            }
            else
            {
                float toScale = 3.0f;
                // Zooming 1 to 3 moves a point at offset d from the centre to 3d, so a pan of -2d
                // keeps the tapped point under the finger when the image is centred. A tap at x
                // 700 in a 1000 wide view gives -400 before clamping.
                int toTransX = (int)((GestureImageView.this.getWidth() / 2 - e.getX()) * 2.0f);
                int toTransY = (int)((GestureImageView.this.getHeight() / 2 - e.getY()) * 2.0f);
                int leftMost = (int) (((defaultScale * toScale * imgWidth) - getWidth()) / 2.0f);
                int topMost = (int) (((defaultScale * toScale * imgHeight) - getHeight()) / 2.0f);


                if (toTransX > leftMost) toTransX = leftMost;
                if (toTransY > topMost) toTransY = topMost;

                if (toTransX < -leftMost) toTransX = -leftMost;
                if (toTransX > leftMost) {
                    toTransX = 0;
                }

                if (toTransY < -topMost) toTransY = -topMost;
                if (toTransY > topMost) {
                    toTransY = 0;
                }
                if (toScale != curScale || toTransX != transX || toTransY != transY) {
                    AnimateTo(toTransX, toTransY, toScale, 0.0f, 300, null);
                }
            }
            return true;
        }
    };
    /**
     * Built in each constructor and fed single-pointer events from onTouchEvent.
     */
    GestureDetector gestureDetector ;

}
