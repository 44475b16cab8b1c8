/*
 * Shows where the selected photos and videos can be shared: a grid of apps that accept them, one
 * or two rows of recently used apps, and a button that uploads the images to the app's own share
 * server. initialize builds an ACTION_SEND_MULTIPLE intent from the file paths and the photos'
 * user tags, finds the apps that can take it and matches the stored recent apps against that
 * result. Picking an app records it as recent, launches it with the intent and closes the screen.
 * After an upload completes, the intent is rebuilt as plain text holding the link and the apps are
 * found again, so later picks send the link instead of the files. setShareTargetPhotos must be
 * called before the view is created.
 */
package com.torvelia.photato.view.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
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
import com.torvelia.photato.Define;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.db.tables.RecentSharedApp;
import com.torvelia.photato.db.tables.SharedLinks;
import com.torvelia.photato.dto.SingletonDTO;
import com.torvelia.photato.network.APIManager;

import java.util.ArrayList;
import java.util.List;

public class ShareBeforeFragment extends StackFragment {
    /**
     * Holds every selected item; the next two lists split it by media type, and other types appear
     * only here.
     */
    ArrayList<PhotoInfo> shareTargetPhotos = new ArrayList<PhotoInfo>();
    ArrayList<PhotoInfo> shareTargetImages = new ArrayList<PhotoInfo>();
    ArrayList<PhotoInfo> shareTargetVideos = new ArrayList<PhotoInfo>();
    /**
     * Starts as the file share built in initialize and is replaced by the link-text intent after
     * an upload. shareToApp targets whichever intent is current.
     */
    Intent shareIntent;
    ArrayList<RecentSharedApp> recentSharedApps;
    ArrayAppAdapter appAdapter;
    PackageManager mPackageManager;
    GridView lstApp;
    /**
     * The activities that can handle the current shareIntent. The grid adapter reads this field
     * directly, so replacing it and notifying the adapter changes the grid.
     */
    List<ResolveInfo> resolvedActivityInfo;
    View rootView;
    /**
     * Set once an app is picked or an upload completes; callers read it through
     * isShareSucceeded().
     */
    boolean isShareSucceeded = false;
    /**
     * When set, initialize starts the upload at once instead of waiting for the button.
     */
    boolean jumpToShareOnPhotato = false;

    public void setJumpToShareOnPhotato(boolean jumpToShareOnPhotato) {
        this.jumpToShareOnPhotato = jumpToShareOnPhotato;
    }

    public boolean isShareSucceeded() {
        return this.isShareSucceeded;
    }

    /**
     * The media-type lists are added to here but not cleared.
     */
    public void setShareTargetPhotos(ArrayList<PhotoInfo> photos) {
        shareTargetPhotos.clear();
        shareTargetPhotos.addAll(photos);

        for (PhotoInfo p : photos) {
            if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                shareTargetVideos.add(p);
            else if (p.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
                shareTargetImages.add(p);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If PhotoManager has not finished scanning, the screen closes right away and no view is
        // made.
        if (!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        ParseAnalytics.trackEventInBackground("AccessShare");

        mPackageManager = getActivity().getPackageManager();

        rootView = inflater.inflate(R.layout.fragment_share_before, container, false);
        // Hidden until an upload completes and the link is known.
        rootView.findViewById(R.id.shareLinkFrame).setVisibility(View.GONE);

        lstApp = (GridView) rootView.findViewById(R.id.lstApp);

        appAdapter = new ArrayAppAdapter(getActivity());

        lstApp.setAdapter(appAdapter);
        lstApp.setOnItemClickListener(onItemClickListener);

        rootView.findViewById(R.id.btnShareOnPhotato).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnPhotato(false);
            }
        });

        rootView.findViewById(R.id.txtShareLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the whole text, including the title and the limit note, using that same
                // text as the clip label.
                String linkText = ((TextView) v).getText().toString();

                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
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

    /**
     * isJumpTo is true only when initialize starts the upload. That path returns silently when any
     * video is selected, while the button path shows a toast when there are no images. The upload
     * itself receives only the images.
     */
    private void shareOnPhotato(boolean isJumpTo) {
        if (isJumpTo && shareTargetVideos.size() > 0)
            return;

        if (shareTargetImages.size() == 0 && !isJumpTo) {
            Toast.makeText(getActivity(), getString(R.string.share_only_picture), Toast.LENGTH_SHORT).show();
            return;
        }

        ShareToServerFragment shareToServerFragment = new ShareToServerFragment();
        shareToServerFragment.setOnShareToServerEventListener(new ShareToServerFragment.OnShareToServerEventListener() {
            @Override
            public void onShareComplete(String shareName, String shareTitle) {
                SharedLinks.addEntry(SingletonDTO.getInstance().getMySQLHelper(), shareTitle, APIManager.getShareHostUrl() + shareName);

                rootView.findViewById(R.id.btnShareOnPhotato).setVisibility(View.GONE);
                rootView.findViewById(R.id.shareLinkFrame).setVisibility(View.VISIBLE);

                TextView txtShareLink = (TextView) rootView.findViewById(R.id.txtShareLink);

                String shareLimit = getString(R.string.share_photo_limit);
                // Example: the title "Trip" gives "Trip", a line break, the link, then the limit
                // sentence formatted with SHARE_LIMIT_DAYS.
                String shareString = shareTitle + "\n" + APIManager.getShareHostUrl() + shareName + " " + String.format(shareLimit, Define.SHARE_LIMIT_DAYS);
                txtShareLink.setText(shareString);

                updateSharePackagesWithShareLink(shareString);

                isShareSucceeded = true;
            }

            @Override
            public void onShareCancel() {

            }
        });
        shareToServerFragment.setShareTargetPhotos(shareTargetImages);

        getFragmentStackActivity().addFragment(shareToServerFragment);
    }

    /**
     * The package is recorded as recent before launch. The explicit component sends the intent to
     * that one activity, and the screen closes after it starts.
     */
    private void shareToApp(ResolveInfo ri) {
        RecentSharedApp.addEntry(SingletonDTO.getInstance().getMySQLHelper(), ri.activityInfo.packageName);

        shareIntent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        startActivity(shareIntent);
        closeFragment(false, false);
    }


    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Set before launching, as the recent-app row does.
            isShareSucceeded = true;

            // Positions match because the adapter draws resolvedActivityInfo in its own order.
            ResolveInfo ri = resolvedActivityInfo.get(position);

            shareToApp(ri);
        }
    };

    View.OnClickListener onRecentAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ResolveInfo ri = (ResolveInfo) v.getTag();

            // The row was resolved for the files; after an upload the same app's receiver of the
            // link text takes its place, and an app without one is sent nothing.
            for (ResolveInfo r : resolvedActivityInfo)
                if (r.activityInfo.packageName.equals(ri.activityInfo.packageName)) {
                    isShareSucceeded = true;
                    shareToApp(r);
                    return;
                }
        }
    };

    private void initialize() {
        ArrayList<Uri> files = new ArrayList<Uri>();
        ArrayList<String> userTags = new ArrayList<String>();
        String shareTags = TextUtils.join(" ", userTags);

        for (int i = 0; i < shareTargetPhotos.size(); i++) {
            Uri uri = Uri.parse("file://" + shareTargetPhotos.get(i).getPath());

            files.add(uri);
            // Each photo adds its user tags to the same list, so EXTRA_TEXT carries the tags of
            // all photos joined by spaces.
            shareTargetPhotos.get(i).getUserTags(userTags);
        }

        shareTags = TextUtils.join(" ", userTags);

        shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        if (shareTargetImages.size() == 0)
            shareIntent.setType("video/*");
        else
            shareIntent.setType("image/*");

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTags);

        // MATCH_DEFAULT_ONLY keeps only activities that take implicit intents through the default
        // category.
        resolvedActivityInfo = mPackageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        recentSharedApps = RecentSharedApp.getEntries(SingletonDTO.getInstance().getMySQLHelper());

        if (recentSharedApps.size() == 0) {
            rootView.findViewById(R.id.recentAppsFrame).setVisibility(View.GONE);
        } else {
            // This is decided on the count before unresolvable apps are dropped, and again after.
            if (recentSharedApps.size() <= 3) {
                rootView.findViewById(R.id.recentApps2).setVisibility(View.GONE);
            }

            LinearLayout recentApps1 = (LinearLayout) rootView.findViewById(R.id.recentApps1);
            LinearLayout recentApps2 = (LinearLayout) rootView.findViewById(R.id.recentApps2);
            LinearLayout lstTarget;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows follow the index after any drops. For example, with recent apps A, B, C, D and
            // B unresolvable, A, C and D all land in the first row, and the second row is hidden
            // afterwards. Apps past the sixth also go into the second row.
            for (int i = 0; i < recentSharedApps.size(); i++) {
                // The first three recent apps go in the first row
                if (i < 3)
                    lstTarget = recentApps1;
                else
                    lstTarget = recentApps2;

                View convertView = inflater.inflate(R.layout.item_app, lstTarget, false);

                RecentSharedApp app = recentSharedApps.get(i);
                String packageName = app.getPackageName();
                ResolveInfo selectedResolveInfo = null;
                boolean isFilled = false;

                for (ResolveInfo ri : resolvedActivityInfo) {
                    if (ri.activityInfo.packageName.equals(packageName)) {
                        selectedResolveInfo = ri;
                        _fillItem(convertView, ri);
                        isFilled = true;
                        break;
                    }
                }

                // Drop recent apps that can no longer handle the share intent
                if (!isFilled) {
                    // The removal shifts the next app into index i, and the decrement makes the
                    // loop visit it.
                    recentSharedApps.remove(i);
                    i--;
                } else {
                    // Zero width with weight 1 gives each app an equal share of its row.
                    S3Util.setViewWidth(convertView, 0);
                    S3Util.setViewWeight(convertView, 1);

                    convertView.setBackgroundResource(R.drawable.btn_click_bg);

                    // Kept on the view so the click listener can match its package against the
                    // current resolved list.
                    convertView.setTag(selectedResolveInfo);
                    convertView.setOnClickListener(onRecentAppClickListener);

                    lstTarget.addView(convertView);
                }
            }
            if (recentSharedApps.size() == 0)
                rootView.findViewById(R.id.recentAppsFrame).setVisibility(View.GONE);
            else if (recentSharedApps.size() <= 3)
                rootView.findViewById(R.id.recentApps2).setVisibility(View.GONE);
        }

        // Runs last so the upload starts only after both app lists are built.
        if (jumpToShareOnPhotato)
            shareOnPhotato(true);
    }

    /**
     * The recent-app rows keep their old ResolveInfo tags, which is why their click listener looks
     * the package up again in the new list.
     */
    private void updateSharePackagesWithShareLink(String shareString) {
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
        shareIntent.setType("text/plain");

        resolvedActivityInfo = mPackageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        appAdapter.notifyDataSetChanged();
    }


    /**
     * Used by both the grid and the recent-app rows; the icon and label come from the package
     * manager.
     */
    private void _fillItem(View convertView, ResolveInfo ri) {
        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.img);
        TextView txtName = (TextView) convertView.findViewById(R.id.txtName);

        imgIcon.setImageDrawable(ri.loadIcon(mPackageManager));
        txtName.setText(ri.loadLabel(mPackageManager));
    }

    /**
     * Holds no items of its own: the count and the rows come from resolvedActivityInfo, and a null
     * list gives an empty grid until initialize runs.
     */
    class ArrayAppAdapter extends ArrayAdapter {

        public ArrayAppAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            return resolvedActivityInfo == null ? 0 : resolvedActivityInfo.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is offered; a reused view is simply
            // refilled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_app, parent, false);
            }

            ResolveInfo ri = resolvedActivityInfo.get(position);

            _fillItem(convertView, ri);

            return convertView;
        }
    }
}
