/*
 * Keeps an ordered stack of StackFragment instances inside one activity, with the last list entry
 * as the top. Adding a fragment links it to the current top and commits an add into a container
 * view id. Closing a fragment removes it from the list and the fragment manager, and the
 * activity's onPopup hook runs once the list is empty. Back goes to the top fragment first, and
 * only an empty stack lets the activity handle it.
 */
package com.torvelia.libs.app;

import android.app.Activity;
import android.app.FragmentTransaction;

import java.util.ArrayList;

public class FragmentStackActivity extends Activity {
	private ArrayList<StackFragment> fragments = new ArrayList<StackFragment>();
		
	/**
	 * Default container for the one-argument addFragment; it stays zero until setFragmentHolder is
	 * called.
	 */
	private int resFragmentHolder;
	protected void setFragmentHolder(int res) {
		resFragmentHolder = res;
	}
	public void addFragment(StackFragment f) {
		addFragment(f, resFragmentHolder);
	}
	public void addFragment(StackFragment f, int res) {
		if (fragments.size() > 0) {
			StackFragment prevfragment = fragments.get(fragments.size()-1 );
			f.setPrevFragment(prevfragment);
		}
		fragments.add(f);
		try {
			getFragmentManager().beginTransaction().add(res, f).commit();	
		} catch (Exception ex) {
			// A failed commit drops the fragment from the list again, but the prev link set above
			// is left on it.
			fragments.remove(f);
		}
	}
	public void closeFragment(StackFragment f, boolean bAnimation) {
		if (bAnimation) {
			f.onCloseAnimation();
		}
		fragments.remove(f);
		try {
			getFragmentManager().beginTransaction().remove(f).commit();
		} catch (Exception e) {
			
		}
		if (fragments.size() == 0) {
			onPopup();
		}
	}
	protected void closeAllFragments() {
		FragmentTransaction tr = getFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			tr.remove( fragments.get(i) );
		}
		tr.commit();
		fragments.clear();
	}

	public boolean popFragment() {
		if (fragments.size() > 0) {
			StackFragment topfragment = fragments.get(fragments.size()-1);
			if (!topfragment.onBackPressed()) {
				closeFragment(topfragment, true);
			}
			return true;
		} else
			return false;
	}
	public void closeAllFragmentsFrom(StackFragment f) {
		int index = fragments.indexOf(f);
		if (index >= 0) {
			// Each closeFragment call shrinks the list, so the entry at index is always the next
			// one; this closes f and every fragment above it, each with animation.
			while(fragments.size() > index) {
				closeFragment(fragments.get(index), true);
			}
		}
	}
	public StackFragment getTopFragment() {
		if (fragments.size() <= 0) return null;
		return fragments.get(fragments.size()-1);
	}
	public StackFragment getSecondFragment() {
		if (fragments.size() <= 1) return null;
		return fragments.get(fragments.size()-2);
	}
	protected int getFragmentCount() {
		return fragments.size();
	}
	protected void onPopup() {
		
	}
	@Override
	public void onBackPressed() {
		
        if (!popFragment()) {
		    super.onBackPressed();
        }
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	
	
}
