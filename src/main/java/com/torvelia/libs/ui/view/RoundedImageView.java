/*
 * Draws the image inside a rounded rectangle or an oval, then strokes an optional border on top.
 * The constructor that takes a style reads the four settings from XML once. On each pass, onDraw
 * rebuilds the shape from the current size. It clips the normal ImageView drawing to that shape,
 * then draws the border with a reused stroke paint.
 */
package com.torvelia.libs.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torvelia.photato.R;

/**
 * ImageView clipped to a rounded rectangle (corner_radius) or an oval (oval), with an optional
 * border (border_width, border_color).
 */
public class RoundedImageView extends ImageView {
	/**
	 * Radius in pixels, as getDimension converts it from the XML dimension. It is ignored when
	 * oval is true.
	 */
	float cornerRadius = 0;
	float borderWidth = 0;
	int borderColor = Color.BLACK;
	boolean oval = false;

	final Path clipPath = new Path();
	final RectF rect = new RectF();
	final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, defStyle, 0);
		cornerRadius = a.getDimension(R.styleable.RoundedImageView_corner_radius, 0);
		borderWidth = a.getDimension(R.styleable.RoundedImageView_border_width, 0);
		borderColor = a.getColor(R.styleable.RoundedImageView_border_color, Color.BLACK);
		oval = a.getBoolean(R.styleable.RoundedImageView_oval, false);
		a.recycle();

		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// rect is set again on every draw because the border step below insets it in place.
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		if (oval)
			clipPath.addOval(rect, Path.Direction.CW);
		else
			clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

		// save and restore limit the clip to the image drawing, so the border is drawn unclipped.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();

		if (borderWidth > 0) {
			// The stroke is centred on its path, so the path is inset by half the width.
			float half = borderWidth / 2;
			rect.inset(half, half);
			borderPaint.setStrokeWidth(borderWidth);
			borderPaint.setColor(borderColor);
			// With radius 12 and width 4, the path radius becomes 12 - 2 = 10. The stroke's outer
			// edge then keeps the clip's radius of 12. The radius is floored at 0.
			if (oval)
				canvas.drawOval(rect, borderPaint);
			else
				canvas.drawRoundRect(rect, Math.max(0, cornerRadius - half), Math.max(0, cornerRadius - half), borderPaint);
		}
	}
}
