/*
 * Base fragment for the stack kept by FragmentStackActivity: it holds a link to the fragment below
 * it, which the activity sets on add, and hooks that subclasses override for back handling and
 * close and popup animations. closeFragment asks the hosting activity to drop this fragment and
 * can run the previous fragment's popup animation. Fragments found through findFragmentById are
 * recorded, and they are removed when this view is destroyed. After that, the previous fragment's
 * onPopup runs and the close listener is told.
 */
package com.torvelia.libs.app;

import android.app.Fragment;
import android.os.Build;

import java.util.ArrayList;

public class StackFragment extends Fragment  {
	private StackFragment prevFragment = null;
	private ArrayList<Fragment> childFragments = new ArrayList<Fragment>();
	boolean callPrevFragmentPopup = true;
	public void setCallPrevFragmentPopup(boolean set) {
		callPrevFragmentPopup = set;
	}
	public StackFragment() {

	}
    public interface OnCloseListener {
        void onCloseFragment();
    }
    OnCloseListener onCloseListener;
    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public FragmentStackActivity getFragmentStackActivity() {
		return (FragmentStackActivity)getActivity();
	}
	public void setPrevFragment(StackFragment f) {
		prevFragment = f;
	}
	public StackFragment getPrevFragment() {
		return prevFragment;
	}
	/**
	 * Returning true keeps this fragment open when the activity pops it; the default false lets it
	 * close.
	 */
	protected boolean onBackPressed() {
		return false;
	}
	protected void onCloseAnimation() {
		
	}
	protected void doPopupAnimation() {
		
	}
	public void onPopup() {
		
	}
	public void closeFragment(boolean bAnimation, boolean doPopupAnimationOfPrevFragment) {
		FragmentStackActivity fsa = (FragmentStackActivity)getActivity();
		if (fsa != null) {
			fsa.closeFragment(this, bAnimation);
			if (doPopupAnimationOfPrevFragment && prevFragment != null)
				prevFragment.doPopupAnimation();
			
		}
	}

	protected Fragment findFragmentById(int res) {
		Fragment f = null;
		f = getActivity().getFragmentManager().findFragmentById(res);
		// The activity's manager is searched first, so an id found there wins over a child
		// fragment.
		if (f == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			f = getChildFragmentManager().findFragmentById(res); // child fragment manager exists from API 17
		}
		if (f != null) {
			childFragments.add(f);
		}
		return f;
	}
    @Override
    public void onDestroyView() {
        try {
            // Each recorded fragment is removed through the manager that holds it, the activity's
            // or this fragment's child manager.
            for (Fragment f : childFragments) {
                f.getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
            }
            super.onDestroyView();
            // Skipped when callPrevFragmentPopup was cleared or the previous fragment is detached;
            // any exception in this block is swallowed, and the listener below still runs.
            if (callPrevFragmentPopup && prevFragment != null && !prevFragment.isDetached() ) {
                prevFragment.onPopup();
            }
        } catch (Exception ex)
        {

        }

        if (onCloseListener != null) {
            onCloseListener.onCloseFragment();
        }

        super.onDestroyView();

    }
}
