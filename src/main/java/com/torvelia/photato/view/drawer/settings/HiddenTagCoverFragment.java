/*
 * Shows the hidden tags that the settings helpers store, one row per tag with a delete button, and
 * slides in from the right edge. Deleting a row removes the tag from the stored preference and
 * from the in-memory list, then refreshes the adapter and the empty-state text, shows a toast, and
 * tells the host activity when it is a MemoListActivity. Closing slides the view back out to the
 * right.
 */
package com.torvelia.photato.view.drawer.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.db.TagInfo;

import java.util.ArrayList;

public class HiddenTagCoverFragment extends StackFragment {
    View rootView;
    private int screenWidth;

    ListView lst;
    /**
     * Backing list for the adapter. It stays null until onCreateView loads it from the preference,
     * which is why getCount checks for null.
     */
    ArrayList<String> hiddenTagCovers;
    ArrayAdapterHiddenTagCovers arrayAdapterHiddenTagCovers;

    /**
     * Created with no items of its own: the count and the rows are read from hiddenTagCovers on
     * each call, so changes to that list appear after notifyDataSetChanged.
     */
    class ArrayAdapterHiddenTagCovers extends ArrayAdapter {
        public ArrayAdapterHiddenTagCovers(Context context) {
            super (context, 0);
        }

        @Override
        public int getCount() {
            return (hiddenTagCovers == null ? 0 : hiddenTagCovers.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; a new row is inflated only when the ListView has none
            // to hand back.
            if (convertView == null) {
                //!? 새로운 View 를 인플레이션.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing lst supplies layout parameters, while attachToRoot false leaves
                // attaching the row to the ListView.
                convertView = inflater.inflate(R.layout.item_hidden_tag_cover, lst,false);
            }

            final String tag = hiddenTagCovers.get(position);

            TextView txtTag = (TextView)convertView.findViewById(R.id.txtTag);
            txtTag.setText(TagInfo.toPureName(tag));
            // The tag is stored on the button on every bind because a recycled row still carries
            // the previous row's tag; the shared delete listener reads it back.
            convertView.findViewById(R.id.btnDelete).setTag(tag);
            convertView.findViewById(R.id.btnDelete).setOnClickListener(onDeleteHiddenTagItem);
            return convertView;
        }
    }

    /**
     * One listener serves all rows and finds its target through the clicked button's tag.
     */
    View.OnClickListener onDeleteHiddenTagItem = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();

            // The stored list and the in-memory list are changed together, so the screen and the
            // preference stay in step; remove(Object) drops only the first match.
            SettingsFragment.deleteHiddenTagsInMainView(getActivity(), tag);

            hiddenTagCovers.remove(tag);
            arrayAdapterHiddenTagCovers.notifyDataSetChanged();

            // Same empty-state rule as onCreateView, applied again because the last row may just
            // have been deleted.
            if (hiddenTagCovers.size() == 0) {
                rootView.findViewById(R.id.txtNoHiddenTagCovers).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.txtNoHiddenTagCovers).setVisibility(View.GONE);
            }
            Toast.makeText(getActivity(), getString(R.string.settings_noti_hidden_tag_cover_deleted), Toast.LENGTH_LONG).show();
            Activity activity = getActivity();
            // Only a MemoListActivity host is told that the photo list changed; any other host
            // gets no notice.
            if (activity instanceof MemoListActivity) {
                ((MemoListActivity)activity).notifyPhotoListUpdated();
            }

        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        rootView = inflater.inflate(R.layout.fragment_hidden_tag_cover, container, false);

        lst = (ListView)rootView.findViewById(R.id.lst);
        arrayAdapterHiddenTagCovers = new ArrayAdapterHiddenTagCovers(getActivity());
        lst.setAdapter(arrayAdapterHiddenTagCovers);

        // The adapter holds no copy of this list and reads the field on each call, so assigning it
        // after setAdapter still feeds the rows.
        hiddenTagCovers = SettingsFragment.getHiddenTagsInMainView(getActivity());
        if (hiddenTagCovers.size() == 0) {
            rootView.findViewById(R.id.txtNoHiddenTagCovers).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.txtNoHiddenTagCovers).setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
            }
        });

        // Starts one full screen width to the right (x = screenWidth) and decelerates to x = 0
        // over 200 ms.
        TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);

        return rootView;
    }

    @Override
    protected void onCloseAnimation() {
        // translate 하고 close - 먼저 한것은 좌->우로 감소
        super.onCloseAnimation();

        // Mirror of the entrance: slides from x = 0 to one screen width right over 200 ms.
        TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }
}
