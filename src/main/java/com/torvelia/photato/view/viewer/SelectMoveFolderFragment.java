/*
 * Lets the user pick a destination folder for moving photos. Once the fade-in ends, it loads the
 * folder map from PhotoManager and builds a sorted list of names with the Camera folder first.
 * Each row shows a folder's first photo and its display name. Picking a row or pressing back
 * closes the fragment, then reports the folder key or a cancel to the listener. The adapter reads
 * rows by position from folderNames and looks up photos in folderList, so initialize must fill
 * both before the list is drawn.
 */
package com.torvelia.photato.view.viewer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.view.RotateImageView;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.PhotoInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SelectMoveFolderFragment extends StackFragment {

    /**
     * Optional; while it is null, selections and cancels still close the fragment but nobody is
     * told.
     */
    OnSelectMoveFolderFragmentEventListener onSelectMoveFolderFragmentEventListener;

    View rootView;
    ListView lst;
    /**
     * Pixel sizes set in onCreateView before the adapter draws any row. dp1 is one dp in pixels
     * and scales every row measurement.
     */
    int screenWidth, meanWidth, layoutMeanWidth, dp1;
    ArrayAdapterFolderItem arrayAdapterFolderItem;

    /**
     * Folder key mapped to its photos; initialize passes this map to PhotoManager.getFolderList to
     * fill it. The keys are what the listener receives.
     */
    HashMap<String, ArrayList<PhotoInfo>> folderList = new HashMap<>();
    ArrayList<String> folderNames    = new ArrayList<>();

    public void setOnSelectMoveFolderFragmentEventListener(OnSelectMoveFolderFragmentEventListener onSelectMoveFolderFragmentEventListener) {
        this.onSelectMoveFolderFragmentEventListener = onSelectMoveFolderFragmentEventListener;
    }

    @Override
    @Nullable
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Until PhotoManager has scanned, there is no folder data, so the fragment closes itself
        // at once and inflates nothing.
        if (!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_select_move_folder, container, false);

        rootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment closes before onCancelled runs, so the listener acts on a fragment
                // that is already on its way out.
                closeFragment(true, true);
                if (onSelectMoveFolderFragmentEventListener != null)
                    onSelectMoveFolderFragmentEventListener.onCancelled();
            }
        });

        lst = (ListView)rootView.findViewById(R.id.lst);
        arrayAdapterFolderItem = new ArrayAdapterFolderItem(getActivity());
        lst.setAdapter(arrayAdapterFolderItem);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeFragment(true, true);
                if (onSelectMoveFolderFragmentEventListener != null) {
                    // The position indexes the same folderNames list that getCount reports, so the
                    // key matches the row the user tapped.
                    String folderName = folderNames.get(position);
                    onSelectMoveFolderFragmentEventListener.onFolderSelected(folderName);
                }
            }
        });

        // initialize runs only when the fade ends, so the list stays empty during the 300 ms
        // animation.
        S3Util.fadeIn(rootView, 300, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                initialize();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        dp1 = S3Util.dp2px(getActivity(), 1.0F);
        // For example, on a 1080 px wide screen this gives 360 px per row image area.
        layoutMeanWidth = screenWidth / 3;
        meanWidth = screenWidth / 3;

        return rootView;
    }

    @Override
    protected void onCloseAnimation() {
        S3Util.fadeOut(rootView);
    }

    public interface OnSelectMoveFolderFragmentEventListener {
        void onFolderSelected(String folderName);
        void onCancelled();
    }

    /**
     * Turns the folder map's keys into the ordered row list and then refreshes the adapter.
     */
    public void initialize() {
        PhotoManager.getInstance().getFolderList(folderList);
        folderNames.clear();

        Iterator it = folderList.entrySet().iterator();
        String cameraKey = null;

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();

            // Only the first key whose display name is "Camera" is set aside. Because HashMap
            // order is unspecified, which one that is can vary; any other Camera keys are sorted
            // with the rest.
            if (cameraKey != null || !PhotoInfo.getRepresentativeFolderName(entry.getKey().toString()).equals("Camera"))
                folderNames.add(entry.getKey().toString());
            else
                cameraKey = entry.getKey().toString();
        }

        // Sorting is by key string, not by the display name shown in the row.
        Collections.sort(folderNames);

        // Camera folder always comes first
        if (cameraKey != null)
            folderNames.add(0, cameraKey);

        // The null check lets initialize be called before onCreateView has created the adapter.
        if (arrayAdapterFolderItem != null)
            arrayAdapterFolderItem.notifyDataSetChanged();
    }

    /**
     * ArrayAdapter's own item storage stays unused; the count and rows come from the fragment's
     * lists.
     */
    class ArrayAdapterFolderItem extends ArrayAdapter {

        public ArrayAdapterFolderItem(Context context) {
            super(context, 0);
        }

        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = ((LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_move_to_folder, parent, false);

            String folderName = folderNames.get(position);
            ArrayList<PhotoInfo> photos = folderList.get(folderName);

            if (photos.size() > 0) {
                convertView.findViewById(R.id.dataView).setVisibility(View.VISIBLE);
                View imageContainer = convertView.findViewById(R.id.imgContainer);

                if (photos.size() == 1) {
                    convertView.findViewById(R.id.multibackground).setVisibility(View.GONE);
                    // With a 360 px width and dp1 = 3, a single photo gets a 267 × 267 box with 21
                    // px of bottom padding.
                    imageContainer.setLayoutParams(new RelativeLayout.LayoutParams(layoutMeanWidth - dp1 * 31, layoutMeanWidth - dp1 * 31));
                    imageContainer.setPadding(0,0,0, dp1*7);
                }
                else {
                    convertView.findViewById(R.id.multibackground).setVisibility(View.VISIBLE);
                    // Several photos get a box 7 dp wider (288 × 267 in the same example), and the
                    // stacked background becomes visible.
                    imageContainer.setLayoutParams(new RelativeLayout.LayoutParams(layoutMeanWidth - dp1 * 24, layoutMeanWidth - dp1 * 31));
                    // A recycled single-photo row leaves its bottom padding behind.
                    imageContainer.setPadding(0,0,0,0);
                }

                RotateImageView img = (RotateImageView)convertView.findViewById(R.id.img);
                // The folder's first photo stands in for the whole folder.
                photos.get(0).setThumbnailTo(img, null, 1, true);
            }

            TextView txtFolderName = (TextView)convertView.findViewById(R.id.txtFolderName);
            // The row shows the display name, while the full key is kept for the listener.
            txtFolderName.setText(PhotoInfo.getRepresentativeFolderName(folderName));

            return convertView;
        }
    }
}
