/*
 * Stores a bitmap and a rotation, and draws them so the bitmap covers the whole view.
 * setImageBitmap stores both values and asks for a redraw. onDraw scales the bitmap evenly by the
 * larger of the width and height ratios, swapping the bitmap's sides for quarter turns. It then
 * rotates the bitmap about its centre, centres it in the view and shifts it down by a quarter of
 * any vertical overflow. thumbnailTask is only stored and returned.
 */
package com.torvelia.libs.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torvelia.photato.R;

/**
 * View that draws a bitmap with a rotation, scaled to fill the view
 */
public class RotateImageView extends View {
	protected Bitmap bm;
	protected int rotation = 0;
	protected boolean rotated = false;
	protected Object thumbnailTask;

	public RotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.color.rotate_img_bg);
	}

	public RotateImageView(Context context) {
		super(context);
	}

	public RotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Object getThumbnailTask() {
		return thumbnailTask;
	}

	public void setThumbnailTask(Object thumbnailTask) {
		this.thumbnailTask = thumbnailTask;
	}

	public void setImageBitmap(Bitmap bm, int rotation) {
		this.bm = bm;
		// Java's % keeps the sign, so -450 becomes -90; this is why onDraw also tests the negative
		// quarter turns.
		this.rotation = rotation % 360;
		rotated = rotation != 0;

		invalidate();
	}

	public Bitmap getBitmap() {
		return bm;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bm != null && bm.isRecycled() == false) {
			canvas.save();

			int bmWth = bm.getWidth();
			int bmHgt = bm.getHeight();
			int icx = bmWth / 2;
			int icy = bmHgt / 2;
			int cx = getWidth() / 2;
			int cy = getHeight() / 2;

			int finalImgHeight;
			float scale;
			if (rotation == 90 || rotation == 270 || rotation == -90
					|| rotation == -270) {
				scale = getWidth() / (float) bmHgt;
				// Picking the larger ratio makes the image cover the view and crop the rest. For
				// example, a 1000x500 view and a 400x300 bitmap at 0° give ratios 2.5 and 1.67, so
				// scale is 2.5 and the drawn image is 1000x750.
				if (getHeight() / (float) bmWth > scale) {
					scale = getHeight() / (float) bmWth;
				}

				finalImgHeight = (int) (bmWth * scale);
			} else {
				scale = getWidth() / (float) bmWth;
				if (getHeight() / (float) bmHgt > scale) {
					scale = getHeight() / (float) bmHgt;
				}

				finalImgHeight = (int) (bmHgt * scale);
			}

			int yOffset = 0;
			// With 750 drawn in a 500-high view, the overflow is 250 and yOffset is 62, so more of
			// the bitmap's top stays visible.
			if (finalImgHeight > getHeight()) {
				int cutHeight = finalImgHeight - getHeight();
				yOffset = cutHeight / 4;
			}

			// The point transforms apply in reverse order: the bitmap centre moves to the origin,
			// is rotated, is scaled, and then lands on the view centre plus the offset.
			canvas.translate(cx, cy + yOffset);
			canvas.scale(scale, scale);
			canvas.rotate(rotation);
			canvas.translate(-icx, -icy);

			Paint paint = new Paint();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			canvas.drawBitmap(bm, 0, 0, paint);
			canvas.restore();
		} else {
			// With no bitmap, or a recycled one, only the default View drawing happens.
			super.onDraw(canvas);
		}
	}
}
