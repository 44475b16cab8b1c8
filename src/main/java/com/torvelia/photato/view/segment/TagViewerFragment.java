/*
 * Shows a list of TagInfo entries in a child TagCloudFragment. The list starts capped at one and a
 * half lines, with a toggle button that expands it to all lines. setTags rebuilds every tag view
 * from the given list, hands the views to the cloud in one call, then shows the toggle only when
 * the layout needs more than one line. Clicking the toggle flips isOpened, switches the cloud's
 * cap between 1.5 and unlimited, and swaps the arrow icon through a hide animation followed by a
 * pop. setTags relies on onCreateView having found the cloud fragment.
 */
package com.torvelia.photato.view.segment;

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

public class TagViewerFragment extends StackFragment {

	View rootView;
	TagCloudFragment tagCloudFragment;
	boolean isOpened = false;
	boolean isBtnShown = true;
	/**
	 * The toggle's natural height, measured once so that animateHeight can restore it after
	 * collapsing the button to zero.
	 */
	int btnHeight = 0;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tag_viewer, container, false);

		tagCloudFragment = (TagCloudFragment) findFragmentById(R.id.tagCloudFragmentInTagViewer);
		tagCloudFragment.setMaxVisibleLines(1.5f);

		View btn = rootView.findViewById(R.id.btn);
		btn.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		btnHeight = btn.getMeasuredHeight();
		// Pinning the measured height matches the starting state, in which isBtnShown is true.
		S3Util.setViewHeight(btn, btnHeight);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOpened = !isOpened;
				final ImageView ic = (ImageView) rootView.findViewById(R.id.ic);
				if (isOpened) {
					tagCloudFragment.setMaxVisibleLines(-1);
					S3Util.scaleHide(ic, 200, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// The image is swapped only after the hide animation ends, so the
							// change happens while the icon is scaled out.
							ic.setImageResource(R.drawable.ic_tag_viewer_slide_down);
							S3Util.scalePop(ic, 200, null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				} else {
					tagCloudFragment.setMaxVisibleLines(1.5f);
					S3Util.scaleHide(ic, 200, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							ic.setImageResource(R.drawable.ic_tag_viewer_slide_up);
							S3Util.scalePop(ic, 200, null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
			}
		});
		return rootView;
	}

	public void setTags(ArrayList<TagInfo> tags) {
		// Clearing without a relayout skips one layout pass, since addTags below lays the tags out
		// anyway.
		tagCloudFragment.clearTag(false);

		ArrayList<View> newTags = new ArrayList<>();
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (TagInfo t : tags) {
			View v = inflater.inflate(R.layout.tag_text_image_viewer_undeletable, tagCloudFragment.getContainer(), false);

			TextView text = (TextView) v.findViewById(R.id.tagText);
			text.setText(t.getPureName());

			final ImageView icon = (ImageView) v.findViewById(R.id.ic);
			t.matchType(new TagInfo.OnMatchType() {
				@Override
				public Object onMatch(int type, int iconRes, int altIconRes) {
					// User tags take their icon from the property match; other types use the
					// type's icon directly.
					if (type == TagInfo.TYPE_USER) {
						t.matchProperty(new TagInfo.OnMatchProperty() {
							@Override
							public Object onMatch(String property, int iconRes, int altIconRes) {
								icon.setImageResource(iconRes);
								return null;
							}
						});
					} else {
						icon.setImageResource(iconRes);
					}
					return null;
				}
			});

			// The TagInfo becomes the view's tag, and the cloud stores its width, height and
			// position there during layout.
			v.setTag(t);
			newTags.add(v);
		}
		tagCloudFragment.addTags(newTags, false);
		// isBtnShown stops the height animation from replaying when the button's state has not
		// changed.
		if (tagCloudFragment.getTagLineCount() <= 1) {
			if (isBtnShown) {
				S3Util.animateHeight(rootView.findViewById(R.id.btn), 0, 200, null);
				S3Util.scaleHide(rootView.findViewById(R.id.ic));
				isBtnShown = false;
			}
		} else {
			if (!isBtnShown) {
				S3Util.animateHeight(rootView.findViewById(R.id.btn), btnHeight, 200, null);
				S3Util.scalePop(rootView.findViewById(R.id.ic));
				isBtnShown = true;
			}
		}
	}
}
