/*
 * Builds tag views on request and applies batched additions and removals to a child
 * TagCloudFragment. A toggle button appears only once the tags span more than one line. createView
 * picks a deletable layout for user tags and an undeletable one for the rest, sets the alternate
 * icon and the text, and attaches the TagInfo as the view's tag. Callers pass such views to
 * addAndRemoveViews, which delegates to the cloud and then shows or hides the toggle based on the
 * new line count. The toggle switches the cloud between a 1.5-line cap and no cap and swaps the
 * arrow icon.
 */
package com.torvelia.photato.view.segment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.TagInfo;

import java.util.ArrayList;

public class TagViewerFragment2 extends StackFragment {
	
	View rootView;
	TagCloudFragment tagCloudFragment;
	/**
	 * Unlike in TagViewerFragment, the button starts hidden, so isBtnShown starts false.
	 */
	boolean isOpened=false,isBtnShown=false;
	int btnHeight=0;
	
	@Nullable
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		rootView = inflater.inflate(R.layout.fragment_tag_viewer2, container, false);
		
		tagCloudFragment=(TagCloudFragment)findFragmentById(R.id.tagCloudFragmentInTagViewer2);
		tagCloudFragment.setMaxVisibleLines(1.5f);	
		
		View btn=rootView.findViewById(R.id.btn);
		btn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		btnHeight=btn.getMeasuredHeight();
		// The natural height is kept in btnHeight while the button stays collapsed to zero until
		// the tags need more than one line.
		S3Util.setViewHeight(btn, 0);
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				isOpened=!isOpened;
				final ImageView ic=(ImageView) rootView.findViewById(R.id.ic);
				if (isOpened){					
					tagCloudFragment.setMaxVisibleLines(-1);
					S3Util.scaleHide(ic,200,new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							ic.setImageResource(R.drawable.ic_tag_viewer_slide_down2);
							S3Util.scalePop(ic, 200, null);							
						}
					});
				}else{				
					tagCloudFragment.setMaxVisibleLines(1.5f);	
					S3Util.scaleHide(ic,200,new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							ic.setImageResource(R.drawable.ic_tag_viewer_slide_up2);
							S3Util.scalePop(ic, 200, null);							
						}
					});
				}
			}
		});
		
 	    return rootView;
 	}
	
	public View createView(final TagInfo t){
		Activity activity=getActivity();
		// Returns null when the fragment has no activity, so callers must check the result.
		if (activity==null) return null;
		
		View v;
		final LayoutInflater inflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// matchType returns whatever its callback returns, here the inflated view, hence the cast.
		v=(View) t.matchType(new TagInfo.OnMatchType() {
			@Override
			public Object onMatch(int type, int iconRes, int altIconRes) {
				View v;
				if(type ==TagInfo.TYPE_USER){
					v=inflater.inflate(R.layout.tag_text_image_viewer_deletable2, tagCloudFragment.getContainer(), false);
					final ImageView icon=(ImageView)v.findViewById(R.id.ic);
					t.matchProperty(new TagInfo.OnMatchProperty() {
						@Override
						public Object onMatch(String property, int iconRes, int altIconRes) {
							// Both branches set altIconRes, while TagViewerFragment uses iconRes.
							icon.setImageResource(altIconRes);
							return null;
						}
					});
					
				}else{
					v = inflater.inflate(R.layout.tag_text_image_viewer_undeletable2, tagCloudFragment.getContainer(), false);					
					ImageView icon=(ImageView)v.findViewById(R.id.ic);					
					icon.setImageResource(altIconRes);
				}
				return v;
			}
		});
		
		TextView text = (TextView) v.findViewById(R.id.tagText);
		text.setText(t.getPureName());
		
		// The cloud's layout reads and writes the position and size fields of this TagInfo.
		v.setTag(t);
		return v;
	}
	
	public void addAndRemoveViews(ArrayList<View> addViews,ArrayList<View> removeViews,boolean toFront){
		// Removals happen before additions, and the cloud lays the tags out once at the end.
		tagCloudFragment.addAndRemoveTags(addViews, removeViews,toFront);

		// The line count comes from the relayout just done, so the button follows the new tag set;
		// isBtnShown keeps the animation from repeating.
		if (tagCloudFragment.getTagLineCount()<=1){
			if (isBtnShown){				
				S3Util.animateHeight(rootView.findViewById(R.id.btn), 0, 200, null);
				S3Util.scaleHide(rootView.findViewById(R.id.ic));
				isBtnShown=false;
			}
		}else{
			if (!isBtnShown){
				S3Util.animateHeight(rootView.findViewById(R.id.btn), btnHeight, 200,null);
				S3Util.scalePop(rootView.findViewById(R.id.ic));
				isBtnShown=true;
			}				
		}
	}
}
