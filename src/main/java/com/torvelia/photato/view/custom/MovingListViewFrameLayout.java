package com.torvelia.photato.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.torvelia.libs.ui.S3Util;

/**
 * Lets movingView be dragged vertically as a top margin between minHeight and maxHeight. The
 * gesture goes to movingList while that list can still scroll.
 */
public class MovingListViewFrameLayout extends FrameLayout {
    int dp10;

    View movingView;
    ListView movingList;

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

    boolean isDraggingView = false;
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

    public void setManageTargetViews(View movingView, ListView movingList, int minHeight, int maxHeight, OnViewMovingStarted onViewMovingStarted) {
        this.movingView = movingView;
        this.movingList = movingList;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
        this.onViewMovingStarted = onViewMovingStarted;
    }

    int prevViewTop;

    int meaningLastY;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;

        // Only touches that land at or below movingView's top start a drag.
        if(ev.getAction() == MotionEvent.ACTION_DOWN) {
            int viewTop = S3Util.getViewMarginTop(movingView);
            if(ev.getY() >= viewTop) {
                isDraggingView = true;
                moveStartTouchY = (int) ev.getY();
                meaningLastY = -1;
                moveStartViewY = viewTop;
                isMoveStarted = false;
            }
        } else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
            if(isDraggingView) {
                // meaningLastY follows the finger only after it moves more than dp10 away, and
                // stays 1px behind it, so ACTION_UP can tell the last real direction. For example,
                // with dp10 30 and meaningLastY 130, it holds until y passes 160 or drops under
                // 100.
                if(ev.getY() > meaningLastY + dp10) {
                    meaningLastY = (int) ev.getY() - 1;
                } else if(ev.getY() < meaningLastY - dp10) {
                    meaningLastY = (int) ev.getY() + 1;
                }

                int newViewTop;
                // Downward drags move it only when the list is empty or scrolled to its very top.
                // Upward drags always move it.
                if(ev.getY() > moveStartTouchY && (movingList.getChildCount() == 0 ||
                        (movingList.getFirstVisiblePosition() == 0 && movingList.getChildAt(0).getTop() == 0))
                        || ev.getY() < moveStartTouchY
                        ) {
                    newViewTop = ((int)ev.getY() - moveStartTouchY) + moveStartViewY;
                    if (newViewTop < minHeight) {
                        newViewTop = minHeight;

                        if (onViewMovingStarted != null) {
                            onViewMovingStarted.onViewMovingEnded();
                        }
                        isMoveStarted = false;
                    } else if (newViewTop > maxHeight) {
                        newViewTop = maxHeight;
                        moveStartTouchY = (int) ev.getY();
                        moveStartViewY = newViewTop;

                        if (onViewMovingStarted != null) {
                            onViewMovingStarted.onViewMovingEnded();
                        }
                        isMoveStarted = false;
                    }
                } else {
                    // The view holds still while the list scrolls. Rebasing the start keeps it from
                    // jumping when the list reaches its top.
                    newViewTop = prevViewTop;
                    moveStartTouchY = (int) ev.getY();
                }

                boolean ret = false;
                if(prevViewTop != newViewTop) {
                    ret = true;
                    S3Util.setViewMarginTop(movingView, newViewTop, true);
                    if(!isMoveStarted && onViewMovingStarted != null) {
                        onViewMovingStarted.onViewMovingStarted();
                    }
                    isMoveStarted = true;
                    if(onViewMovingStarted != null) {
                        onViewMovingStarted.onViewPositionChanged(newViewTop);
                    }
                }

                prevViewTop = newViewTop;
                // Consuming the event while it moves keeps the list from scrolling at the same
                // time.
                if (ret) {
                    return true;
                }
            }
        } else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if(isDraggingView) {
                // A cancelled touch stream ends the drag like a lift of the finger.
                // If meaningLastY is still -1 or the list is not at its top, the view snaps to the
                // nearer end. For example, min 100 and max 500 split at 300. Otherwise it snaps in
                // the last direction, using the midpoint only on a tie.
                if(meaningLastY == -1 || !(movingList.getChildCount() == 0 ||
                        (movingList.getFirstVisiblePosition() == 0 && movingList.getChildAt(0).getTop() == 0))
                        ) {
                    if(S3Util.getViewMarginTop(movingView) > (minHeight+maxHeight)/2) {
                        S3Util.swipeDownView(movingView, maxHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else {
                        S3Util.swipeDownView(movingView, minHeight,null, onSwipeAnimationUpdateListener, 300);
                    }
                } else {
                    if (meaningLastY > ev.getY()) {
                        S3Util.swipeDownView(movingView, minHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else if (meaningLastY < ev.getY()) {
                        S3Util.swipeDownView(movingView, maxHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else if(S3Util.getViewMarginTop(movingView) > (minHeight+maxHeight)/2) {
                        S3Util.swipeDownView(movingView, maxHeight,null, onSwipeAnimationUpdateListener, 300);
                    } else {
                        S3Util.swipeDownView(movingView, minHeight,null, onSwipeAnimationUpdateListener, 300);
                    }
                }
                if(onViewMovingStarted != null) {
                    onViewMovingStarted.onViewMovingEnded();
                }
                isMoveStarted = false;
            }
            isDraggingView = false;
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
