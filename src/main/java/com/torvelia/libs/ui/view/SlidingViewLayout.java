/*
 * Places each child one itemWidth to the right of the previous one. Positions come from a shared
 * left offset, itemMarginLeft, that ranges from 0 down to -(count-1)*itemWidth. Dragging shifts
 * the offset, releasing snaps it to the nearest child, and a fling animates it to the neighbouring
 * child. The listener gets the child index when the animation ends. setItemWidth must run before
 * touches are handled, because it sets itemWidth, which the snapping code divides by, and the
 * dp10/dp20 thresholds.
 */
package com.torvelia.libs.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.torvelia.libs.ui.S3Util;

/**
 * FrameLayout that lays out its children side by side and lets the user slide between them horizontally
 */
public class SlidingViewLayout extends FrameLayout {
	public interface SlidingViewEventListener {
		void onViewChanged(SlidingViewLayout layout, int viewNumber);
	}

	private int dp10;
	private int dp20;

	SlidingViewEventListener slidingViewEventListener;
	int downX, downY; // touch-down position relative to this view
	int itemWidth;
	boolean touchIntercepted = false;
	boolean forceNotIntercept = false;

	/**
	 * Left margin of child 0; child i sits at itemMarginLeft + i*itemWidth.
	 */
	int itemMarginLeft = 0;
	/**
	 * Offset at the moment the drag is claimed; each move adds the full x displacement from downX
	 * to it.
	 */
	int startItemMarginLeft = 0;
	boolean isSlidable = true;
	
	public SlidingViewLayout(Context context) {
		super(context);
	}
	
	public SlidingViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setSlidable(boolean isSlidable) {
		this.isSlidable = isSlidable;
	}
	
	public void setSlidingViewEventListener(SlidingViewEventListener slidingViewEventListener) {
		this.slidingViewEventListener = slidingViewEventListener;
	}

	public void setItemWidth(int itemWidth, int initialViewIndex) {
		this.itemWidth = itemWidth;
		// For example, itemWidth 300 and index 2 give -600, which puts child 2 at margin 0.
		itemMarginLeft = -(itemWidth * initialViewIndex);

		int cnt = getChildCount();
		for(int i = 0; i < cnt; i ++) {
			S3Util.setViewWidth(getChildAt(i), itemWidth);
			S3Util.setViewMarginLeft(getChildAt(i), itemMarginLeft + itemWidth * i, true);
		}
		
		dp10 = S3Util.dp2px(getContext(), 10);
		dp20 = S3Util.dp2px(getContext(), 20);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector sees every event first, so a fling or a confirmed tap is consumed before
		// any slide handling.
		if(flingDetector != null && flingDetector.onTouchEvent(ev)) {
			return true;
		}

		if(isSlidable == false) {
			return false;
		}
		
		int action = MotionEventCompat.getActionMasked(ev);
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			if(flingDetector != null) {
				flingDetector.onTouchEvent(ev);
			}
			
			touchIntercepted = false;
			return false;
		} else if (action == MotionEvent.ACTION_DOWN) {
			downX = (int)ev.getX();
			downY = (int)ev.getY();
			touchIntercepted = false;
			forceNotIntercept = false;
			return false;
		} else if(action == MotionEvent.ACTION_MOVE) {
			if(forceNotIntercept) {
				return false;
			}
			
			// calculate differences in X and Y
			int xdiff = (int) Math.abs(ev.getX() - downX);
			int ydiff = (int) Math.abs(ev.getY() - downY);
			
			// A vertical move beyond 20dp gives up the gesture until the next down event, even if
			// horizontal movement follows.
			if(ydiff > dp20) {
				forceNotIntercept = true;
				return false;
			}

			if (xdiff > dp10) {
				startItemMarginLeft = itemMarginLeft;
				touchIntercepted = true;
		
				if(getParent() != null) {
					// Stops ancestors from taking over the horizontal drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			}
		}
		
		return false;
	}
	
	private void setItemMarginLeft(int marginLeft) {
		int cnt = getChildCount();
		// Clamps the offset to the first and last child. With 3 children of width 300 the range is
		// -600..0.
		if(marginLeft > 0) {
			marginLeft = 0;
		}
		if(marginLeft < -(cnt - 1) * itemWidth) {
			marginLeft = -(cnt - 1) * itemWidth;
		}
		itemMarginLeft = marginLeft;
		for(int i = 0; i < cnt; i ++) {
			S3Util.setViewMarginLeft(getChildAt(i), itemMarginLeft + itemWidth * i, true);
		}
	}
	
	private void swipeTo(int toMarginLeft, int velocityX) {
		int distance = Math.abs(itemMarginLeft - toMarginLeft);
		// Milliseconds = pixels * 1000 / (pixels per second). For example, 300 px at 2000 px/s
		// takes 150 ms. onFling passes a speed of at least 2000.
		int dur = distance * 1000 / velocityX;
		swipeToDuration(toMarginLeft, dur);
	}
	
	private void swipeToDuration(final int toMarginLeft, int duration) {
		S3Util.startValueAnimator(itemMarginLeft, toMarginLeft, new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int toValue = (Integer) animation.getAnimatedValue();
				setItemMarginLeft(toValue);
			}
		}, new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(slidingViewEventListener != null) {
					// The target is a multiple of -itemWidth, so negating the quotient gives the
					// index: -600/300 gives 2.
					slidingViewEventListener.onViewChanged(SlidingViewLayout.this, - (toMarginLeft / itemWidth));
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		}, duration, new DecelerateInterpolator());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(flingDetector != null && flingDetector.onTouchEvent(ev)) {
			return true;
		}

		if(isSlidable == false) {
			return true;
		}

		// This runs when no child took the touch stream, so the claim thresholds are checked here
		// as well. Returning true keeps the events coming.
		if(touchIntercepted == false) {
			if(forceNotIntercept) {
				return false;
			}
			
			// calculate differences in X and Y
			int xdiff = (int) Math.abs(ev.getX() - downX);
			int ydiff = (int) Math.abs(ev.getY() - downY);

			if(ydiff > dp20) {
				forceNotIntercept = true;
				return false;
			}
			if (xdiff > dp10) {
				startItemMarginLeft = itemMarginLeft;
				touchIntercepted = true;
		
				if(getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			
			return true;
		}
		
		if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			int touchX = (int) ev.getX();
			int xDiff = touchX - downX;
			
			setItemMarginLeft(startItemMarginLeft + xDiff);
		} else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			// Picks the child whose slot is closest. For example, with width 300 and offset -420
			// the distances are 420, 120 and 180, so the target is -300. Because of <=, a tie goes
			// to the higher index.
			int minDiff = itemWidth;
			int toMarginLeft = 0;
			int cnt = getChildCount();
			for(int i = 0; i < cnt; i ++) {
				if(Math.abs(-(itemWidth * i) -  itemMarginLeft) <= minDiff) {
					minDiff = Math.abs(-(itemWidth * i) -  itemMarginLeft);
					toMarginLeft = -(itemWidth * i);
				}
			}
			
			swipeToDuration(toMarginLeft, 200);
			return false;
		}
		
		return true;
	}

	GestureDetector.SimpleOnGestureListener onSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if(touchIntercepted == false) {
				return false;
			}
			
			// Slow flings are raised to 2000 px/s so the snap animation has a bounded duration.
			if(Math.abs(velocityX) < 2000) {
				if(velocityX >= 0) {
					velocityX = 2000;
				} else {
					velocityX = -2000;
				}
			}
			
			if(velocityX > 0) {
				// Integer division truncates toward zero, which moves a negative offset toward the
				// previous child. For example, -420 gives -300 going right and (-720/300)*300 =
				// -600 going left.
				int toMarginLeft = (itemMarginLeft / itemWidth) * itemWidth;
				// A target outside the children is ignored, and no animation starts.
				if(toMarginLeft <= 0 && toMarginLeft >= -(getChildCount() - 1) * itemWidth) {
					swipeTo(toMarginLeft, (int)Math.abs(velocityX));
				}
			} else {
				int toMarginLeft = ((itemMarginLeft - itemWidth) / itemWidth) * itemWidth;
				if(toMarginLeft <= 0 && toMarginLeft >= -(getChildCount() - 1) * itemWidth) {
					swipeTo(toMarginLeft, (int)Math.abs(velocityX));
				}
			}
			
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}
	};

	/**
	 * Field initializers run in order, so onSimpleGestureListener is already set when this
	 * detector is built.
	 */
	private GestureDetector flingDetector = new GestureDetector(getContext(), onSimpleGestureListener);
}
