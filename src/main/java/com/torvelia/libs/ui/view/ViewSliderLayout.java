package com.torvelia.libs.ui.view;

import android.animation.Animator;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvelia.libs.ui.S3Util;

/**
 * FrameLayout that can display other views and supports swiping between the views
 */
public class ViewSliderLayout extends FrameLayout {
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
	
	public static interface OnViewSliderEvent {
		/**
		 * Returns the view for the given number. Called when a view is about to become visible,
		 * either as the current view or as the neighbouring view that slides onto the screen.
		 * 
		 * The returned view is added to the ViewSliderLayout, so do not add it to a parent yourself.
		 * 
		 * @param viewNumber number of the requested view
		 * @param parent can be passed to your inflate call as the parent of the inflated view
		 */ 
		View getView(ViewSliderLayout layout, int viewNumber, ViewGroup parent);
		
		/**
		 * Called when the motion event starts and ends
		 * @param scrollState SCROLL_STATE_TOUCH_SCROLL at first, SCROLL_STATE_IDLE when finished
		 */
		void onScrollStateChange(ViewSliderLayout layout, int scrollState);
		
		/**
		 * A view change will result in the given view showing. The view is automatically added to the ViewSliderLayout
		 */
		void onViewChange(ViewSliderLayout layout, int curViewNumber, View currentView);
		
		/**
		 * A view change has completed.
		 */
		void onViewChangeComplete(ViewSliderLayout layout, int curViewNumber, View currentView);
	}

	int downX;
	int dp10;
	OnViewSliderEvent eventListener;
	private GestureDetector flingDetector;
	
	/**
	 * At most two children are kept: currentView and, while sliding, nextView holding
	 * nextViewNumber.
	 */
	int curViewNumber;
	int viewCnt = 1;
	View currentView;
	View nextView;
	int nextViewNumber = -1; // number of the next view that is queried so far (or -1)
	boolean isSlideEnabled = true;
	
	boolean touchIntercepted = false;
	boolean isInitialized = false;
	
	Animator.AnimatorListener swipeAnimatorListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
		}
		
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			eventListener.onViewChangeComplete(ViewSliderLayout.this, 
					curViewNumber, currentView);
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	public ViewSliderLayout(Context context) {
		super(context);
	}
	
	public ViewSliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewSliderLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}
	
	public void setSlideEnabled(boolean enabled) {
		isSlideEnabled = enabled;
	}
	
	/**
	 * Currently visible view
	 */
	public View getCurrentView() {
		return currentView;
	}
	
	public View getNextView() {
		return nextView;
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}
	
	public void initialize(final OnViewSliderEvent listener, final int viewCnt, final int currentViewNumber) {
		// Retries every 100 ms until a width is known, because each view is sized to it.
		if(getWidth() <= 0) { // we are not yet laid out
			postDelayed(new Runnable() {
				@Override
				public void run() {
					initialize(listener, viewCnt, currentViewNumber);
				}
			}, 100);
			return;
		}

		isInitialized = true;
		dp10 = S3Util.dp2px(getContext(), 10);
		eventListener = listener;
		this.viewCnt = viewCnt;
		curViewNumber = currentViewNumber;
		flingDetector = new GestureDetector(getContext(), onSimpleGestureListener);
		
		currentView = eventListener.getView(this, curViewNumber, this);
		S3Util.setViewWidth(currentView, getWidth());
		addView(currentView);
		// Removes older children from the front so only the new currentView remains.
		while(getChildCount() > 1) {
			removeViewAt(0);
		}
		
		// The first view reports the whole change sequence at once.
		eventListener.onViewChange(this, curViewNumber, currentView);
		eventListener.onScrollStateChange(this, SCROLL_STATE_IDLE);
		eventListener.onViewChangeComplete(this, curViewNumber, currentView);
	}
	
	public void setViewCnt(int viewCnt) {
		this.viewCnt = viewCnt;
	}
	
	/**
	 * Scrolls the view one position forwards (-1) or backwards (+1) using an animation
	 * @param velocityX positive value if going back, negative if forwards
	 * @param curViewDeleted when swiping forwards, treats the current view as deleted
	 */
	public void swipeView(int velocityX, boolean curViewDeleted) {
		// The minimum speed is 2000 px/s, and a velocity of 0 counts as forwards.
		if(Math.abs(velocityX) < 2000) {
			if(velocityX > 0) {
				velocityX = 2000;
			} else {
				velocityX = -2000;
			}
		}
		
		// Example: view 5 is deleted, so the old 6 becomes 5. The current number drops to 4, and
		// the forward neighbour becomes 5.
		if(curViewDeleted && velocityX < 0) {
			// careful with this logic: whenever a view is removed from the data source the numbers change! 
			curViewNumber --;
		}
		
		if(nextView == null) {
			int neighbourNumber;
			if(velocityX > 0) {
				neighbourNumber = curViewNumber - 1;
			} else {
				neighbourNumber = curViewNumber + 1;
			}

			// At either end there is no neighbour, so nothing animates and nextView stays null.
			if(neighbourNumber < 0 || neighbourNumber >= viewCnt) {
				return;
			}
			makeSureNextViewExist(neighbourNumber);			

			// place the next view just outside the visible area
			if(velocityX > 0) {
				S3Util.setViewMarginLeft(nextView, -getWidth(), false);
			} else {
				S3Util.setViewMarginLeft(nextView, getWidth(), false);
			}
		}
		
		if(velocityX > 0) {
			// The swipe completes only if the prepared neighbour lies on this side. Otherwise it
			// is the forward neighbour left by a drag, and both views slide back.
			if(nextViewNumber < curViewNumber) {
				int dist = S3Util.getViewMarginLeft(currentView);
				// Duration is remaining distance * 1000 / velocity. Current at 400 with width 1000
				// at 2000 px/s gives 300 ms.
				int dur = Math.abs(dist - getWidth()) * 1000 / velocityX;
				S3Util.swipeView(currentView, getWidth(), swipeAnimatorListener, dur);
				S3Util.swipeView(nextView, 0, null, dur);
				curViewNumber = nextViewNumber;
				currentView = nextView;
				// onViewChange fires as the animation starts. onViewChangeComplete comes later
				// from the outgoing view's listener, by which time currentView already points to
				// the new view.
				eventListener.onViewChange(this, curViewNumber, currentView);
			} else {
				int dist = S3Util.getViewMarginLeft(currentView);
				int dur = Math.abs(dist + 0) * 1000 / velocityX;
				S3Util.swipeView(currentView, 0, swipeAnimatorListener, dur);
				S3Util.swipeView(nextView, getWidth() , null, dur);
			}
		} else if(velocityX < 0) {
			if(nextViewNumber > curViewNumber) {
				int dist = S3Util.getViewMarginLeft(currentView);
				int dur = Math.abs(dist - (-getWidth())) * 1000 / velocityX;
				// velocityX is negative here, so the quotient is too.
				dur = Math.abs(dur);
				S3Util.swipeView(currentView, -getWidth(), swipeAnimatorListener, dur);
				S3Util.swipeView(nextView, 0, null, dur);
				curViewNumber = nextViewNumber;
				currentView = nextView;
				eventListener.onViewChange(this, curViewNumber, currentView);
			} else {
				int dist = S3Util.getViewMarginLeft(currentView);
				int dur = Math.abs(dist + 0) * 1000 / velocityX;
				dur = Math.abs(dur);
				S3Util.swipeView(currentView, 0, swipeAnimatorListener, dur);
				S3Util.swipeView(nextView, -getWidth() , null, dur);
			}
		} 
		
		// Every call that gets this far drops the neighbour, so the next drag or swipe fetches one
		// again.
		nextView = null;
		nextViewNumber = -1;
	}
	
	private void makeSureNextViewExist(int viewNumber) {
		// Reuses the neighbour only when it already holds this number.
		if(nextView == null || nextViewNumber != viewNumber) {
			nextView = eventListener.getView(this, viewNumber, this);
			nextViewNumber = viewNumber;
			
			S3Util.setViewWidth(nextView, getWidth());
			addView(nextView);
		}
		
		// cleanup
		int childCount = getChildCount();
		for(int i = 0; i < childCount; i ++) {
			View child = getChildAt(i);
			if(child != nextView && child != currentView) {
				// Removing a child shifts the later ones down, so the index and count step back.
				removeViewAt(i);
				childCount --;
				i --;
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(isSlideEnabled == false) {
			return false;
		}
		
		int action = MotionEventCompat.getActionMasked(ev);
		// Ending events still reach the fling detector so a fling can be recognised on release.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			if(flingDetector != null) {
				flingDetector.onTouchEvent(ev);
			}
			
			touchIntercepted = false;
			return false;
		} else if (flingDetector != null && flingDetector.onTouchEvent(ev)) {
			return true;
		} else if (action == MotionEvent.ACTION_DOWN) {
			downX = (int)ev.getX();
			touchIntercepted = false;
			return false;
		} else if(action == MotionEvent.ACTION_MOVE) {
			// calculate difference in X
			int diff = (int) Math.abs(ev.getX() - downX);

			if (diff > dp10) {
				touchIntercepted = true;
		
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Until initialize sets currentView, touches pass through.
		if(isSlideEnabled == false || currentView == null) {
			return false;
		}
		
		if(touchIntercepted == false) {
			if(ev.getAction() == MotionEvent.ACTION_MOVE) {
				// calculate difference in X
				int diff = (int) Math.abs(ev.getX() - downX);
	
				if (diff > dp10) {
					touchIntercepted = true;
					return true;
				}
			}
			
			return true;
		}
		
		// A fling on release performs the swipe itself and skips the release branch below.
		if(flingDetector != null && flingDetector.onTouchEvent(ev)) {
			return true;
		}

		if(ev.getAction() == MotionEvent.ACTION_MOVE) {
			int touchX = (int) ev.getX();
			
			if(touchX > downX) { // dragging to the right shows the previous view
				// There is no earlier view at the start, so the drag is ignored. The same applies
				// at the last view below.
				if(curViewNumber <= 0) {
					return true;
				}

				makeSureNextViewExist(curViewNumber - 1);
				S3Util.setViewMarginLeft(currentView, touchX - downX, true);
				// The neighbour stays one width away: width 1000 and a drag of +200 put current at
				// 200 and the previous view at -800.
				S3Util.setViewMarginLeft(nextView, -getWidth() + (touchX - downX), true);
			} else {
				if(curViewNumber >= viewCnt - 1) {
					return true;
				}
				makeSureNextViewExist(curViewNumber + 1);
				S3Util.setViewMarginLeft(currentView, touchX - downX, true);
				S3Util.setViewMarginLeft(nextView, getWidth() + (touchX - downX), true);
			}
			
			// Sent on every move event, not only the first.
			eventListener.onScrollStateChange(this, SCROLL_STATE_TOUCH_SCROLL);
		} else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			int touchX = (int) ev.getX();
			// Past half the width the swipe completes. swipeView raises the speed of ±1 to 2000
			// px/s.
			if(touchX - downX > getWidth() / 2) {
				swipeView(1, false);
			} else if(downX - touchX > getWidth() / 2) {
				swipeView(-1, false);
			} else {
				// Short drags snap both views back to where they started.
				S3Util.swipeView(currentView, 0, swipeAnimatorListener);
				
				if(nextView != null) {
					if(nextViewNumber > curViewNumber) {
						S3Util.swipeView(nextView, getWidth(), null);
					} else {
						S3Util.swipeView(nextView, -getWidth(), null);
					}
	
					nextView = null;
					// keep nextViewNumber
				}
			}
			
			eventListener.onScrollStateChange(this, SCROLL_STATE_IDLE);
			return false;
		}
		
		return true;
	}

	GestureDetector.SimpleOnGestureListener onSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// A mostly vertical fling is not a swipe. A positive (rightward) velocity goes back one
			// view.
			if (Math.abs(velocityX) < Math.abs(velocityY)) return false;
			swipeView((int)velocityX, false);
			eventListener.onScrollStateChange(ViewSliderLayout.this, SCROLL_STATE_IDLE);
			
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return performClick();
		}
	};
}
