/*
 * Shows a bottom action bar whose buttons depend on a view type: a tag-plus-camera group (its
 * camera button can be relabelled as share), a single Next button, or a single camera button.
 * setViewType swaps labels and icons, then calls showTools, which picks one of three show methods;
 * each makes its group visible and slides the bar up if it was hidden. onScroll, fed from a list's
 * scroll events, shows or hides the bar as the list is dragged. Clicks go to the listeners given
 * to setEventListener, and btnCamera chooses camera or share from the current type. onCreateView
 * must run before setViewType, onScroll, getAddTagButton or hideAll, because they all use rootView
 * and the child fields it binds.
 */
package com.torvelia.photato.view.segment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;

public class BottomBarFragment extends Fragment {
    public static final int VIEW_TYPE_TAGCAMERA = 0;
    public static final int VIEW_TYPE_TAG = 1;
    public static final int VIEW_TYPE_NEXT = 2;
    public static final int VIEW_TYPE_CAMERA = 3;
    public static final int VIEW_TYPE_TAGSHARE = 4;

    /**
     * Current mode, defaulting to VIEW_TYPE_TAGCAMERA so the first showTools in onCreateView shows
     * the tag-plus-camera group; the btnCamera click handler also reads it on every tap.
     */
    int viewType = VIEW_TYPE_TAGCAMERA;

    public void setOnBottomBarFragment(OnBottomBarFragment onBottomBarFragment) {
        this.onBottomBarFragment = onBottomBarFragment;
    }

    OnBottomBarFragment onBottomBarFragment;

    public interface OnBottomBarFragment {
        public void onShowCoach(View view, String msg, int direction);
    }

    View rootView;
    View tagcamera;
    View btnNext;
    View btnCamera2;
    OnClickListener onAddTagClickListener;
    OnClickListener onCameraClickListener;
    OnClickListener onShareClickListener;

    /**
     * Slide distance in pixels for showing and hiding, taken from the action bar height so the bar
     * moves by exactly its own height.
     */
    int viewHeight;

    /**
     * Any listener may be null, and each click handler checks before forwarding; the add-tag
     * listener also receives btnNext clicks.
     */
    public void setEventListener(OnClickListener onAddTagClickListener, OnClickListener onCameraClickListener, OnClickListener onShareClickListener) {
        this.onAddTagClickListener = onAddTagClickListener;
        this.onCameraClickListener = onCameraClickListener;
        this.onShareClickListener = onShareClickListener;
    }

    /**
     * The old type is captured before it is overwritten so only a switch between TAGCAMERA and
     * TAGSHARE animates the camera button. VIEW_TYPE_CAMERA changes no label here and relies on
     * showTools alone.
     */
    public void setViewType(final int viewType) {

        int oldViewType = this.viewType;
        this.viewType = viewType;


        // TAG and NEXT share btnNext: NEXT hides the plus icon and shows the next label, while TAG
        // shows the icon with the tag label.
        if( viewType == VIEW_TYPE_NEXT ) {
            rootView.findViewById(R.id.icPlusTag).setVisibility(View.GONE);
            TextView t = (TextView)rootView.findViewById(R.id.txtNext);
            t.setText(getString(R.string.bottom_next));
        }
        else if( viewType == VIEW_TYPE_TAG ) {
            rootView.findViewById(R.id.icPlusTag).setVisibility(View.VISIBLE);
            TextView t = (TextView)rootView.findViewById(R.id.txtNext);
            t.setText(getString(R.string.bottom_tag));
        }
        else if( viewType == VIEW_TYPE_TAGSHARE ) {

            // Coming from TAGCAMERA, btnCamera shrinks over 100 ms, and its text and icon change
            // to share only at the end of the animation so the swap is not seen before it pops
            // back; from any other type the swap is instant.
            if( oldViewType == VIEW_TYPE_TAGCAMERA ) {
                View btn = rootView.findViewById(R.id.btnCamera);
                S3Util.scaleHide(btn, 100, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        TextView t = (TextView) rootView.findViewById(R.id.txtCamera);
                        t.setText(getString(R.string.bottom_share));
                        ImageView imageView = (ImageView) rootView.findViewById(R.id.icCamera);
                        imageView.setImageResource(R.drawable.ic_share);

                        View btn = rootView.findViewById(R.id.btnCamera);
                        S3Util.scalePop(btn, 100, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else {
                TextView t = (TextView) rootView.findViewById(R.id.txtCamera);
                t.setText(getString(R.string.bottom_share));
                ImageView imageView = (ImageView) rootView.findViewById(R.id.icCamera);
                imageView.setImageResource(R.drawable.ic_share);
            }
        }
        else if( viewType == VIEW_TYPE_TAGCAMERA ) {
            // Mirror of the TAGSHARE branch, restoring the camera text and icon, animated only
            // when leaving TAGSHARE.
            if (oldViewType == VIEW_TYPE_TAGSHARE) {

                View btn = rootView.findViewById(R.id.btnCamera);
                S3Util.scaleHide(btn, 100, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        TextView t = (TextView) rootView.findViewById(R.id.txtCamera);
                        t.setText(getString(R.string.bottom_camera));
                        ImageView imageView = (ImageView) rootView.findViewById(R.id.icCamera);
                        imageView.setImageResource(R.drawable.ic_camera);

                        View btn = rootView.findViewById(R.id.btnCamera);
                        S3Util.scalePop(btn, 100, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else {
                TextView t = (TextView) rootView.findViewById(R.id.txtCamera);
                t.setText(getString(R.string.bottom_camera));
                ImageView imageView = (ImageView) rootView.findViewById(R.id.icCamera);
                imageView.setImageResource(R.drawable.ic_camera);
            }
        }
        // Runs at once, not after the 100 ms animation, so group visibility changes straight away
        // while the label swap may still be pending.
        showTools();
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * Looks the button up on each call, so it reflects the current layout but needs onCreateView
     * to have run.
     */
    public View getAddTagButton() {
        return rootView.findViewById(R.id.btnAddTag);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_bottom_bar, container, false);
        viewHeight = (int) getResources().getDimension(R.dimen.actionbar_height);
        // Dead zone for onScroll: the first row's top must move more than 10 dp from refItemTop
        // before the bar reacts.
        thresholdScroll = S3Util.dp2px(getActivity(), 10);

        tagcamera = rootView.findViewById(R.id.tagcamera);
        btnNext = rootView.findViewById(R.id.btnNext);
        btnCamera2 = rootView.findViewById(R.id.btnCamera2);

        // Applies the initial type's layout right after the child views are bound, before any
        // click handler is attached.
        showTools();

        rootView.findViewById(R.id.btnAddTag).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (onAddTagClickListener!=null)
                    onAddTagClickListener.onClick(v);

                // The coach hint waits 500 ms after the click, and is dropped if the fragment has
                // left its activity by then. The preference flag goes from 0 to 1 before it is
                // shown, so it appears once. setOnBottomBarFragment must have been called by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && S3Util.getPreference(getActivity().getApplicationContext(), "pref_name_photato", "pref_show_coach_tap_next", 0)==0){
                            S3Util.setPreference(getActivity().getApplicationContext(), "pref_name_photato", "pref_show_coach_tap_next", 1);
                            onBottomBarFragment.onShowCoach(rootView.findViewById(R.id.btnNext), getString(R.string.coach_Select_photos_and_tap_next), -1);
                        }
                    }
                }, 500);
            }
        });
        // Forwards to the add-tag listener like btnAddTag, but schedules no coach hint.
        rootView.findViewById(R.id.btnNext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAddTagClickListener!=null)
                    onAddTagClickListener.onClick(v);
            }
        });
        // Routes by current type: camera in TAGCAMERA, share in TAGSHARE; in any other type the
        // tap does nothing.
        rootView.findViewById(R.id.btnCamera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( viewType ==  VIEW_TYPE_TAGCAMERA ) {
                    if (onCameraClickListener != null)
                        onCameraClickListener.onClick(v);
                }
                else if( viewType ==  VIEW_TYPE_TAGSHARE ) {
                    if (onShareClickListener != null)
                        onShareClickListener.onClick(v);
                }
            }
        });
        rootView.findViewById(R.id.btnCamera2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCameraClickListener!=null)
                    onCameraClickListener.onClick(v);
            }
        });
        return rootView;
    }

    /**
     * Index of the first visible row on the previous call; tops are compared only while it is
     * unchanged.
     */
    int prevFirstVisibleItem = 0;
    int thresholdScroll;
    /**
     * Pixel top of the first row recorded at the last move beyond the dead zone; show and hide
     * decisions are measured from it.
     */
    int refItemTop=0;
    /**
     * Meant to be forwarded from the list's scroll listener. Tops are compared only while the same
     * row stays first, because tops of different rows cannot be compared. With threshold 30 and
     * refItemTop 0, a top of 40 shows the bar, -40 hides it, and 20 does nothing.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // With no rows, getChildAt(0) has nothing to return, so the call stops before reading a
        // top.
        if( totalItemCount == 0 || visibleItemCount == 0)
            return;

        if( firstVisibleItem == prevFirstVisibleItem ) {

            View firstItem = view.getChildAt(0);
            int curTop = firstItem.getTop();
            if( curTop > refItemTop + thresholdScroll  ) {
                showTools();
            }
            else if( curTop < refItemTop - thresholdScroll ) {
                hideTools();
            }
        }

        // Updated on every call, so the first call after the first row changes only re-anchors and
        // never shows or hides.
        prevFirstVisibleItem = firstVisibleItem;

        View firstItem = view.getChildAt(0);
        int curItemTop = firstItem.getTop();
        // The reference moves only when the top leaves the dead zone, so each step is measured
        // from the last big move. With threshold 30 and refItemTop 0: top -40 hides and sets the
        // reference to -40; -60 does nothing; -75 hides again and sets it to -75.
        if( curItemTop > refItemTop + thresholdScroll || curItemTop < refItemTop - thresholdScroll ) {
            refItemTop = curItemTop;
        }
    }

    /**
     * With no default case, a type outside the five constants leaves the bar as it is.
     */
    private void showTools() {
        switch (viewType) {
            case VIEW_TYPE_TAG:
                showNext();
                break;
            case VIEW_TYPE_NEXT:
                showNext();
                break;
            case VIEW_TYPE_CAMERA:
                showCamera();
                break;
            case VIEW_TYPE_TAGCAMERA:
                showTagCamera();
                break;
            case VIEW_TYPE_TAGSHARE:
                showTagCamera();
                break;
        }
    }

    /**
     * hideAll returns at once in every type but TAGCAMERA, so scrolling hides the bar only in that
     * type.
     */
    private void hideTools() {
        hideAll();
    }

    /**
     * Each step checks visibility first, so repeated calls from onScroll do not restart animations
     * on views already in place.
     */
    private void showTagCamera() {

        if( tagcamera.getVisibility() == View.GONE ) {
            tagcamera.setVisibility(View.VISIBLE);
            S3Util.scalePop(rootView.findViewById(R.id.btnAddTag));
            S3Util.scalePop(rootView.findViewById(R.id.btnCamera));
        }

        if( btnNext.getVisibility() == View.VISIBLE ) {
            btnNext.setVisibility(View.GONE);
            S3Util.scaleHide(btnNext);
        }

        if( btnCamera2.getVisibility() == View.VISIBLE ) {
            btnCamera2.setVisibility(View.GONE);
            S3Util.scaleHide(btnCamera2);
        }

        if( rootView.getVisibility() == View.GONE ) {
            rootView.setVisibility(View.VISIBLE);
            // Slides the bar up from viewHeight below to its resting place over 200 ms;
            // clearAnimation first cancels any slide-down still running.
            TranslateAnimation anim = new TranslateAnimation(0, 0, viewHeight, 0);
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            rootView.clearAnimation();
            rootView.startAnimation(anim);
        }
    }

    /**
     * Same pattern as showTagCamera: fades the tag-plus-camera group and hides btnNext, leaving
     * only btnCamera2.
     */
    private void showCamera() {

        if( tagcamera.getVisibility() == View.VISIBLE ) {
            tagcamera.setVisibility(View.GONE);
            S3Util.fadeOut(tagcamera);
            S3Util.scaleHide(rootView.findViewById(R.id.btnAddTag));
            S3Util.scaleHide(rootView.findViewById(R.id.btnCamera));
        }

        if( btnNext.getVisibility() == View.VISIBLE ) {
            btnNext.setVisibility(View.GONE);
            S3Util.scaleHide(btnNext);
        }

        if( btnCamera2.getVisibility() == View.GONE ) {
            btnCamera2.setVisibility(View.VISIBLE);
            S3Util.scalePop(btnCamera2);
        }

        if( rootView.getVisibility() == View.GONE ) {
            rootView.setVisibility(View.VISIBLE);
            TranslateAnimation anim = new TranslateAnimation(0, 0, viewHeight, 0);
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            rootView.clearAnimation();
            rootView.startAnimation(anim);
        }
    }

    /**
     * Same pattern again, leaving only btnNext visible.
     */
    private void showNext() {

        if( tagcamera.getVisibility() == View.VISIBLE ) {
            tagcamera.setVisibility(View.GONE);
            S3Util.fadeOut(tagcamera);
            S3Util.scaleHide(rootView.findViewById(R.id.btnAddTag));
            S3Util.scaleHide(rootView.findViewById(R.id.btnCamera));
        }

        if( btnNext.getVisibility() == View.GONE ) {
            btnNext.setVisibility(View.VISIBLE);
            S3Util.scalePop(btnNext);
        }

        if( btnCamera2.getVisibility() == View.VISIBLE ) {
            btnCamera2.setVisibility(View.GONE);
            S3Util.scaleHide(btnCamera2);
        }

        if( rootView.getVisibility() == View.GONE ) {
            rootView.setVisibility(View.VISIBLE);
            TranslateAnimation anim = new TranslateAnimation(0, 0, viewHeight, 0);
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            rootView.clearAnimation();
            rootView.startAnimation(anim);
        }
    }

    /**
     * Public, so callers can hide the bar directly; like onScroll it has no effect except in
     * TAGCAMERA (or a type outside the listed constants).
     */
    public void hideAll() {
        if( viewType == VIEW_TYPE_TAG || viewType == VIEW_TYPE_NEXT || viewType == VIEW_TYPE_TAGSHARE || viewType == VIEW_TYPE_CAMERA )
            return;

        if( rootView.getVisibility() == View.VISIBLE ) {
            rootView.setVisibility(View.GONE);
            // Visibility becomes GONE before the animation starts, so the visibility checks in the
            // show methods see the bar as hidden at once; the slide goes from 0 down to
            // viewHeight.
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, viewHeight);
            anim.setDuration(200);
            anim.setInterpolator(new DecelerateInterpolator());
            rootView.clearAnimation();

            rootView.startAnimation(anim);
        }
    }
}
