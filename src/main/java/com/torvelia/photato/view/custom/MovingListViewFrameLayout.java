package com.torvelia.photato.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.torvelia.libs.ui.S3Util;

/**
 * Lets v2 be dragged vertically as a top margin between minHeight and maxHeight. The gesture goes
 * to lstV2 while that list can still scroll.
 */
public class MovingListViewFrameLayout extends FrameLayout {
    int dp10;

    View v2;
    ListView lstV2;

    int minHeight;
    int maxHeight;

    int moveStartTouchY;
    int moveStartViewY;

    public interface OnViewMovingStarted {
        void onViewMovingStarted();
        void onViewPositionChanged(int viewMarginTop);
        void onViewMovingEnded();
    }

    OnViewMovingStarted onViewMovingStarted = null;

    boolean isMoveView2 = false;
    boolean isMoveStarted = false;


    public MovingListViewFrameLayout(Context context) {
        super(context);
        init(context);
    }

    public MovingListViewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovingListViewFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if(isInEditMode()) {
            return;
        }
        dp10 = S3Util.dp2px(context, 10);
    }

    public void setManageTargetViews(View v2, ListView lstV2, int minHeight, int maxHeight, OnViewMovingStarted onViewMovingStarted) {
        this.v2 = v2;
        this.lstV2 = lstV2;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.onViewMovingStarted = onViewMovingStarted;
    }

    int prevV2Top;

    int meaningLastY;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;

        // Only touches that land at or below v2's top start a drag.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            int v2Top = S3Util.getViewMarginTop(v2);
            if(ev.getY() >= v2Top) {
                isMoveView2 = true;
                moveStartTouchY = (int) ev.getY();
                meaningLastY = -1;
                moveStartViewY = v2Top;
                isMoveStarted = false;
            }
        } else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(isMoveView2) {
                // meaningLastY follows the finger only after it moves more than dp10 away, and
                // stays 1px behind it, so ACTION_UP can tell the last real direction. For example,
                // with dp10 30 and meaningLastY 130, it holds until y passes 160 or drops under
                // 100.
                if(ev.getY() > meaningLastY + dp10) {
                    meaningLastY = (int) ev.getY() - 1;
                } else if(ev.getY() < meaningLastY - dp10) {
                    meaningLastY = (int) ev.getY() + 1;
                }

                int newV2Top;
                // Downward drags move v2 only when the list is empty or scrolled to its very top.
                // Upward drags always move it.
                if(ev.getY() > moveStartTouchY && (lstV2.getChildCount() == 0 ||
                        (lstV2.getFirstVisiblePosition() == 0 && lstV2.getChildAt(0).getTop() == 0))
                        || ev.getY() < moveStartTouchY
                        ) {
                    newV2Top = ((int)ev.getY() - moveStartTouchY) + moveStartViewY;
                    if (newV2Top < minHeight) {
                        newV2Top = minHeight;

                        if (onViewMovingStarted != null) {
                            onViewMovingStarted.onViewMovingEnded();
                        }
                        isMoveStarted = false;
                    } else if (newV2Top > maxHeight) {
                        newV2Top = maxHeight;
                        moveStartTouchY = (int) ev.getY();
                        moveStartViewY = newV2Top;

                        if (onViewMovingStarted != null) {
                            onViewMovingStarted.onViewMovingEnded();
                        }
                        isMoveStarted = false;
                    }
                } else {
                    // v2 holds still while the list scrolls. Rebasing the start keeps v2 from
                    // jumping when the list reaches its top.
                    newV2Top = prevV2Top;
                    moveStartTouchY = (int) ev.getY();
                }

                boolean ret = false;
                if(prevV2Top != newV2Top) {
                    ret = true;
                    S3Util.setViewMarginTop(v2, newV2Top, true);
                    if(!isMoveStarted && onViewMovingStarted != null) {
                        onViewMovingStarted.onViewMovingStarted();
                    }
                    isMoveStarted = true;
                    if(onViewMovingStarted != null) {
                        onViewMovingStarted.onViewPositionChanged(newV2Top);
                    }
                }

                prevV2Top = newV2Top;
                // Consuming the event while v2 moves keeps the list from scrolling at the same
                // time.
                if (ret) {
                    return true;
                }
            }
        } else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if(isMoveView2) {
                // A cancelled touch stream ends the drag like a lift of the finger.
                // If meaningLastY is still -1 or the list is not at its top, v2 snaps to the
                // nearer end. For example, min 100 and max 500 split at 300. Otherwise it snaps in
                // the last direction, using the midpoint only on a tie.
                if(meaningLastY == -1 || !(lstV2.getChildCount() == 0 ||
                        (lstV2.getFirstVisiblePosition() == 0 && lstV2.getChildAt(0).getTop() == 0))
                        ) {
                    if(S3Util.getViewMarginTop(v2) > (minHeight+maxHeight)/2) {
                        S3Util.swipeDownView(v2, maxHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else {
                        S3Util.swipeDownView(v2, minHeight,null, onSwipeAnimationUpdateListener, 300);
                    }
                } else {
                    if (meaningLastY > ev.getY()) {
                        S3Util.swipeDownView(v2, minHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else if (meaningLastY < ev.getY()) {
                        S3Util.swipeDownView(v2, maxHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else if(S3Util.getViewMarginTop(v2) > (minHeight+maxHeight)/2) {
                        S3Util.swipeDownView(v2, maxHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else {
                        S3Util.swipeDownView(v2, minHeight,null, onSwipeAnimationUpdateListener, 300);
                    }
                }
                if(onViewMovingStarted != null) {
                    onViewMovingStarted.onViewMovingEnded();
                }
                isMoveStarted = false;
            }
            isMoveView2 = false;
        }
        result = super.dispatchTouchEvent(ev);
        return result;
    }

    /**
     * Forwards each animated margin so listeners follow the snap as well as the drag.
     */
    S3Util.OnAnimationUpdateListener onSwipeAnimationUpdateListener = new S3Util.OnAnimationUpdateListener() {
        @Override
        public void onAnimationUpdate(int now) {
            if(onViewMovingStarted != null) {
                onViewMovingStarted.onViewPositionChanged(now);
            }
        }
    };
}
