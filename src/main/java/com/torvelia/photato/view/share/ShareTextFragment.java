/*
 * Builds a share screen for a text link: it shows the text, copies it to the clipboard when
 * tapped, and lists every activity that can receive it as plain text. onCreateView inflates the
 * layout and then calls initialize, which builds the ACTION_SEND intent, queries matching
 * activities for the grid, and fills up to two rows of recently used apps. A tap on a grid item or
 * on a recent-app row item goes through shareTo, which records the package, launches that exact
 * activity and closes the fragment. setShareText must be called before the view is created,
 * because initialize reads shareText.
 */
package com.torvelia.photato.view.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.RecentSharedApp;
import com.torvelia.photato.dto.SingletonDTO;

import java.util.ArrayList;
import java.util.List;

public class ShareTextFragment extends StackFragment {

	/**
	 * Recently used share targets loaded in initialize; entries whose package no longer matches
	 * any resolved activity are removed from this list while the rows are built.
	 */
	ArrayList<RecentSharedApp> recentSharedApps;

	PackageManager mPackageManager;

	/**
	 * Activities that accept the text/plain ACTION_SEND intent, stays null until initialize runs;
	 * the grid adapter and the item click listener both index this list, so grid positions line up
	 * with it.
	 */
	List<ResolveInfo> resolvedActivityInfo;

	View rootView;
	GridView lstApp;
	ArrayAppAdapter appAdapter;

	/**
	 * Built once in initialize and reused by shareTo, which only changes its component before each
	 * launch.
	 */
	Intent shareIntent;

	String shareText;

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Nothing is built until the photo scan has finished; the fragment closes itself and
		// returns no view.
		if (! PhotoManager.getInstance().isScanned()) {
			closeFragment(false, false);
			return null;
		}

		ParseAnalytics.trackEventInBackground("AccessShareAgain");
		mPackageManager = getActivity().getPackageManager();
		
		rootView = inflater.inflate(R.layout.fragment_share_text, container, false);
		
		lstApp = (GridView) rootView.findViewById(R.id.lstApp);
		appAdapter = new ArrayAppAdapter(getActivity());
		lstApp.setAdapter(appAdapter);
		lstApp.setOnItemClickListener(onItemClickListener);
		
		// Tapping the link copies it to the clipboard.
		rootView.findViewById(R.id.txtShareLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String linkText = ((TextView)v).getText().toString();
				
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				// The copied text is used both as the clip label and as its content.
				ClipData clip = ClipData.newPlainText(linkText, linkText);
				clipboard.setPrimaryClip(clip);
				
				Toast.makeText(getActivity(), getString(R.string.share_copied_to_clipboard), Toast.LENGTH_SHORT).show();
			}
		});
		
		initialize();

		S3Util.fadeIn(rootView);
		
		return rootView;
	}
	
	@Override
	protected void onCloseAnimation() {
		super.onCloseAnimation();
		S3Util.fadeOut(rootView);
	}
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter draws position N from the same list, so the tapped cell and the
			// ResolveInfo always match.
			ResolveInfo ri = resolvedActivityInfo.get(position);

			shareTo(ri);
		}
	};

	View.OnClickListener onRecentAppClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the ResolveInfo that initialize attached while building this recent-app
			// item.
			ResolveInfo ri = (ResolveInfo)v.getTag();

			shareTo(ri);
		}
	};

	/**
	 * Records the package as recently used, points the shared intent at that one activity so no
	 * chooser appears, starts it, then closes this screen; it needs initialize to have created
	 * shareIntent first.
	 */
	private void shareTo(ResolveInfo ri) {
		RecentSharedApp.addEntry(SingletonDTO.getInstance().getMySQLHelper(), ri.activityInfo.packageName);

		shareIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		startActivity(shareIntent);

		closeFragment(false, false);
	}

	private void initialize() {
		TextView txtShareLink = (TextView)rootView.findViewById(R.id.txtShareLink);
		txtShareLink.setText(shareText);

		shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		shareIntent.setType("text/plain");

		// MATCH_DEFAULT_ONLY limits results to activities that declare the default category, the
		// same set an implicit start could reach.
		resolvedActivityInfo = mPackageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

		recentSharedApps = RecentSharedApp.getEntries(SingletonDTO.getInstance().getMySQLHelper());
		// With no history the whole recent-apps frame is hidden and no rows are built.
		if (recentSharedApps.size() == 0) {
			rootView.findViewById(R.id.recentAppsFrame).setVisibility(View.GONE);
			return;
		}

		// Three or fewer entries fit in the first row, so the second row is hidden up front.
		if (recentSharedApps.size() <= 3) {
			rootView.findViewById(R.id.recentApps2).setVisibility(View.GONE);
		}

		LinearLayout lstTarget;
		LinearLayout recentApps1 = (LinearLayout)rootView.findViewById(R.id.recentApps1);
		LinearLayout recentApps2 = (LinearLayout)rootView.findViewById(R.id.recentApps2);

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < recentSharedApps.size(); i++) {
			// First three apps go to the first row, the rest to the second.
			if (i < 3)
				lstTarget = recentApps1;
			else
				lstTarget = recentApps2;
			
			View convertView = inflater.inflate(R.layout.item_app, lstTarget, false);
			RecentSharedApp app = recentSharedApps.get(i);

			String packageName = app.getPackageName();
			boolean isFilled = false;
			ResolveInfo selectedResolveInfo = null;
			// Linear search of the resolved activities by package name; the first match supplies
			// the icon, label and click target.
			for (ResolveInfo ri: resolvedActivityInfo) {
				if (ri.activityInfo.packageName.equals(packageName)) {
					selectedResolveInfo = ri;
					_fillItem(convertView, ri);
					isFilled = true;
					break;
				}
			}

			// App no longer able to handle the share intent.
			if (!isFilled) {
				// Removing the entry and stepping i back keeps the next entry at the same index;
				// for [A, B, C, D] with B gone, C becomes index 1 and D index 2, so both land in
				// the first row.
				recentSharedApps.remove(i);
				i--;
				continue;
			}

			// Zero width with weight 1 makes the items in a row share its width equally.
			S3Util.setViewWidth(convertView, 0);
			S3Util.setViewWeight(convertView, 1);
			convertView.setBackgroundResource(R.drawable.btn_click_bg);

			convertView.setTag(selectedResolveInfo);
			convertView.setOnClickListener(onRecentAppClickListener);
			lstTarget.addView(convertView);
		}
		// Apps dropped above no longer count, so rows they leave empty are hidden too.
		if (recentSharedApps.size() == 0)
			rootView.findViewById(R.id.recentAppsFrame).setVisibility(View.GONE);
		else if (recentSharedApps.size() <= 3)
			rootView.findViewById(R.id.recentApps2).setVisibility(View.GONE);
	}

	private void _fillItem(View convertView, ResolveInfo ri) {
		ImageView imgIcon = (ImageView)convertView.findViewById(R.id.img);
		TextView txtName = (TextView)convertView.findViewById(R.id.txtName);

		imgIcon.setImageDrawable(ri.loadIcon(mPackageManager));
		txtName.setText(ri.loadLabel(mPackageManager));
	}

	/**
	 * Grid adapter that reads straight from resolvedActivityInfo instead of from the
	 * ArrayAdapter's own storage, which is why getCount is overridden.
	 */
	class ArrayAppAdapter extends ArrayAdapter {

		public ArrayAppAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			// The adapter is attached before initialize fills the list, so a null list must count
			// as empty.
			return resolvedActivityInfo == null? 0: resolvedActivityInfo.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate only when the grid has no recycled cell to reuse; a reused cell is simply
			// refilled by _fillItem.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_app, parent, false);
			}

			ResolveInfo ri = resolvedActivityInfo.get(position);
			_fillItem(convertView, ri);

			return convertView;
		}
	}
}
