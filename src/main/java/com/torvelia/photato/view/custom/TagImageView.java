/*
 * Draws its bitmap so it covers the whole view in both directions, rotated about its own centre,
 * scaled further by scaleFactor and shifted vertically by adjustTop. When no usable bitmap is set
 * it draws as the parent view does.
 */
package com.torvelia.photato.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.torvelia.libs.ui.view.RotateImageView;

public class TagImageView extends RotateImageView {

    /**
     * Integer divisor for adjustTop in onDraw; zero would throw once the image is taller than the
     * view.
     */
    int dp1 = 3;
    int adjustTop = 0;
    float scaleFactor = 1;
    public TagImageView(Context context) {
        super(context);
    }

    public TagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void refresh(int dp1, int adjustTop) {
        this.dp1 = dp1;
        this.adjustTop = adjustTop;
        invalidate();
    }


    /**
     * Does not redraw; the new factor takes effect on the next draw.
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bm != null && !bm.isRecycled()) {
            canvas.save();

            int icx = bm.getWidth() / 2;
            int icy = bm.getHeight() / 2;
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;

            float scale = 1;
            int finalImgHeight;
            // A quarter turn swaps the bitmap's sides, so the view width is matched against the
            // bitmap height. The larger ratio wins so no side is left uncovered: a 1000 by 500
            // view and a 2000 by 2000 bitmap give 0.5 and 0.25, so scale 0.5 and a drawn height of
            // 1000.
            if (this.rotation == 90 || this.rotation == 270 || this.rotation == -90 || this.rotation == -270) {
                scale = getWidth() / (float) bm.getHeight();
                if (getHeight() / (float) bm.getWidth() > scale) {
                    scale = getHeight() / (float) bm.getWidth();
                }
                finalImgHeight =(int)(scale * bm.getWidth());
            } else {
                scale = getWidth() / (float) bm.getWidth();
                if (getHeight() / (float) bm.getHeight() > scale) {
                    scale = getHeight() / (float) bm.getHeight();
                }
                finalImgHeight =(int)(scale * bm.getHeight());
            }

            // Applied after finalImgHeight, so the crop offset below ignores scaleFactor.
            scale *= scaleFactor;

            // By default the image moves down a quarter of the cropped height, then up by
            // adjustTop / dp1 / 4 in integer steps, kept within half the cropped height. For
            // example, cut 500, adjustTop 300, dp1 3: 125 - 25 = 100.
            int yOffset = 0;
            if(finalImgHeight > getHeight()) {
                int cutHeight = finalImgHeight - getHeight();
                yOffset = cutHeight/4;
                float yo = -(this.adjustTop / this.dp1) / 4;
                yo = yOffset + yo;
                if(yo > cutHeight/2) yo = cutHeight/2;
                else if(yo < -(cutHeight/2)) yo = -(cutHeight/2);
                yOffset = (int) yo;
            }

            // Moving to the view centre, scaling, rotating and then moving back by the bitmap's
            // centre makes it spin about its own middle.
            canvas.translate(cx, cy+yOffset);
            canvas.scale(scale, scale);
            canvas.rotate(this.rotation);
            canvas.translate(-icx, -icy);

            Paint p = new Paint();
            p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bm, 0, 0, p);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
