/*
 * Lays out tag views inside a FrameLayout as centred, wrapping lines and animates them into place.
 * Each add or remove method updates both the tags list and the container, then calls tagChanged.
 * tagChanged measures each tag once and stores its x and y in the TagInfo held as the view's tag.
 * It then resizes the container and moves each view by setting its margins. The order of the tags
 * list, not the child order in the container, decides placement, and tagLineCount reports how many
 * lines the last layout produced.
 */
package com.torvelia.photato.view.segment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.TagInfo;

import java.util.ArrayList;

public class TagCloudFragment extends Fragment{

	/**
	 * Five dp in pixels, used as the top offset of the first line, as the padding below the lowest
	 * tag, and twice in the wrap test.
	 */
	int dp5;
	FrameLayout rootView;
	ArrayList<View> tags = new ArrayList<>();
	/**
	 * Zero or below means no height cap; otherwise it is a line count such as 1.5.
	 */
	float maxVisibleLines = -1;
	int tagLineCount = 0;

	@Override
	public void onDestroyView() {
		// Drops the views of the destroyed layout so that a later onCreateView starts with an
		// empty list.
		tags.clear();
		super.onDestroyView();
	}

	public void setMaxVisibleLines(float maxVisibleLines) {
		// tagChanged reads rootView's width, so this needs onCreateView to have run first.
		this.maxVisibleLines = maxVisibleLines;
		tagChanged();
	}

	public int getTagLineCount() {
		return tagLineCount;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		dp5 = S3Util.dp2px(getActivity(), 5);
		rootView = (FrameLayout) inflater.inflate(R.layout.fragment_tag_cloud, container, false);
		return rootView;
	}

	public int getTagCount(){
		return tags.size();
	}

	public void clearTag(boolean animate) {
		for (View v : tags){
			S3Util.scaleHide(v);
			rootView.removeView(v);
		}
		tags.clear();
		// With animate false no relayout runs, so the line count and container height keep their
		// previous values until the next change.
		if (animate) tagChanged();
	}

	public ViewGroup getContainer(){
		return rootView;
	}

	public void removeTag(View tag) {
		Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(200);
		tag.startAnimation(anim);

		// The view leaves the container right after its scale animation starts; the remaining tags
		// are then laid out again.
		rootView.removeView(tag);
		tags.remove(tag);
		tagChanged();
	}

	public void removeTags(ArrayList<View> tags) {
		for (View v : tags){
			S3Util.scaleHide(v);
			rootView.removeView(v);
			this.tags.remove(v);
		}
		tagChanged();
	}

	public void addAndRemoveTags(ArrayList<View> addViews, ArrayList<View> removeViews, boolean toFront) {
		for (View v : removeViews){
			S3Util.scaleHide(v);
			rootView.removeView(v);
			tags.remove(v);
		}
		addTags(addViews, toFront);
	}

	/**
	 * A negative index appends the tag; otherwise it goes into the list at that position. The view
	 * itself is always appended to the container, because only list order matters for placement.
	 */
	public void addTag(View newTag, int index) {
		if (index<0){
			tags.add(newTag);
			rootView.addView(newTag);
		}else{
			tags.add(index, newTag);
			rootView.addView(newTag);
		}
		tagChanged();
	}

	public void addTags(ArrayList<View> tags, int index){
		for (View v :tags){
			// Inserts consecutively from index and keeps the given order; an index past the list
			// size makes ArrayList throw.
			this.tags.add(index, v);
			index++;
			rootView.addView(v);
		}
		tagChanged();
	}

	public void addTags(ArrayList<View> tags, boolean toFront){
		int i=0;
		for (View v :tags){
			if (toFront){
				// With toFront the new tags take positions 0, 1, 2 and so on, so they come before
				// the existing tags, in their given order.
				this.tags.add(i++, v);
			}else{
				this.tags.add(v);
			}
			rootView.addView(v);
		}
		tagChanged();
	}

	private void tagChanged() {
		// 重新计算Tag各自的位置
		int curLineStartIndex=0,
			curX=0,
			curY=dp5,
			maxLineHeight=0,
			minHeight=0;
		tagLineCount = 0;
		if (tags.size()>0) tagLineCount++;

		for (int i = 0; i< tags.size(); i++) {
			View v = tags.get(i);

			// 设置View的宽度、高度，存到Tag里
			TagInfo ti = (TagInfo) v.getTag();
			if (ti == null){
				ti = new TagInfo(null, -1);
				v.setTag(ti);
			}
			// The measurement is cached in the TagInfo and taken only while its width is negative;
			// the view is then fixed to that size.
			if (ti.width < 0){
				v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				ti.width = v.getMeasuredWidth();
				ti.height = v.getMeasuredHeight();
				S3Util.setViewWidthHeight(v, ti.width, ti.height);
			}


			// The line wraps when this tag plus the running x plus two dp5 paddings would exceed
			// the container width. A line holds at least one tag, however wide.
			if (curX > 0 && ti.width + curX + dp5*2 > rootView.getWidth()){
				// Tag过宽了，需要换行
				tagLineCount ++;

				// 把上一行的Tag水平居中
				int addX = (rootView.getWidth() - curX)/2;
				// Example: a container 300 px wide, dp5 of 10, and tags 100, 120 and 90 wide. The
				// first two fit (100+120+20=240), but the third wraps (90+220+20=330).
				// addX=(300-220)/2=40 moves the first line to x 40 and 140, and each tag is
				// lowered by half the gap between its height and the tallest tag in the line.
				for (int k=curLineStartIndex; k<i; k++){
					TagInfo ti2 = (TagInfo) tags.get(k).getTag();
					ti2.x += addX;
					ti2.y += (maxLineHeight - ti2.height)/2;
				}

				curLineStartIndex = i;
				curX = 0;
				curY += maxLineHeight;
				maxLineHeight = 0;
			}
			ti.x = curX;
			ti.y = curY;
			curX += ti.width;
			if (maxLineHeight < ti.height) maxLineHeight = ti.height;
			// minHeight ends up as the bottom edge of the lowest tag plus dp5.
			if (minHeight < ti.height + curY + dp5) minHeight = ti.height + curY + dp5;
		}

		// 把剩下的Tag水平居中
		int addX = (rootView.getWidth() - curX)/2;
		// The last line never reaches the wrap branch, so it is centred here from the final curX;
		// for the lone 90-wide tag above, that is (300-90)/2=105.
		for (int k=curLineStartIndex; k< tags.size(); k++){
			TagInfo ti = (TagInfo) tags.get(k).getTag();
			ti.x += addX;
			ti.y += (maxLineHeight - ti.height)/2;
		}

		//重设rootView高度
		if (maxVisibleLines>0){
			//只显示部分
			if (tagLineCount>maxVisibleLines){
				// The tallest tag of the last line serves as the line height, so 1.5 lines of 40
				// px tags give 60 px and cut the second line in half.
				minHeight = (int) (maxVisibleLines*maxLineHeight);
			}
		}
		if (rootView.getHeight() != minHeight){
			S3Util.animateHeight(rootView, minHeight, 300, null);
		}

		//移动、添加Tag
		for (View v : tags){
			TagInfo ti = (TagInfo) v.getTag();
			int curLeft = S3Util.getViewMarginLeft(v);
			int curTop = S3Util.getViewMarginTop(v);
			// Tags already at their target are left alone, so unchanged tags do not animate.
			if (curLeft == ti.x && curTop == ti.y) continue;
			S3Util.setViewMargin(v, ti.x, ti.y, true);
			// Margins of 0,0 mark a newly added view, which scales in. Other views slide in from
			// their old place, because the translation starts at the old-minus-new offset and ends
			// at zero.
			if (curLeft == 0 && curTop == 0){
				Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(200);
				v.startAnimation(anim);
			}else{
				Animation anim = new TranslateAnimation(curLeft-ti.x, 0, curTop - ti.y, 0);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(300);
				v.startAnimation(anim);
			}
		}
	}
}
