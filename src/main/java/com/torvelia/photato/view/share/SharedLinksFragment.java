/*
 * Shows the stored shared links as a list that slides in from the right edge, and slides it back
 * out on close. onCreateView leaves early if the photo scan has not finished; otherwise it
 * inflates the layout, attaches the adapter and click handlers, then calls initialize to load the
 * entries. The adapter reads the fragment's sharedLinks field directly, so the list has zero rows
 * until initialize fills it. Tapping a row opens its path with ACTION_VIEW, and each row's share
 * button pushes a ShareTextFragment holding the title and link.
 */
package com.torvelia.photato.view.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseAnalytics;
import com.torvelia.libs.app.StackFragment;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.db.tables.SharedLinks;
import com.torvelia.photato.dto.SingletonDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SharedLinksFragment extends StackFragment {

    View rootView;
    ListView lst;
    ArrayList<SharedLinks> sharedLinks;
    ArrayAdapterLinks arrayAdapterLinks;
    String dateFormat;

    int screenWidth;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a finished scan the fragment closes itself without animation and returns no
        // view, so rootView stays null.
        if (!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        ParseAnalytics.trackEventInBackground("OpenSharedLinksFragment");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;

        dateFormat = getString(R.string.date_format);

        rootView = inflater.inflate(R.layout.fragment_shared_links, container, false);

        // The empty-state text starts hidden and initialize shows it only when zero entries were
        // loaded.
        rootView.findViewById(R.id.txtNoSharedLinks).setVisibility(View.GONE);

        lst = (ListView)rootView.findViewById(R.id.lst);
        arrayAdapterLinks = new ArrayAdapterLinks(getActivity());
        lst.setAdapter(arrayAdapterLinks);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getView stores each row's SharedLinks as the row's tag, so the item comes from
                // the tapped view and not from position.
                SharedLinks item = (SharedLinks) view.getTag();

                // Open the shared link in a browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getPath()));

                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
            }
        });

        // Must run after rootView is inflated, because initialize looks up the empty-state text
        // inside it.
        initialize();

        // Starts the view screenWidth pixels to the right and slides it to 0 over 200 ms while
        // slowing down; on a 1080-pixel-wide screen it starts at x = 1080.
        TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);

        return rootView;
    }

    @Override
    protected void onCloseAnimation() {
        super.onCloseAnimation();
        // Mirrors the opening animation and moves the view from 0 to screenWidth.
        TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }

    private void initialize() {
        // Replaces the list the adapter reads, so getCount reflects these entries from the next
        // layout pass on.
        sharedLinks = SharedLinks.getEntries(SingletonDTO.getInstance().getMySQLHelper());
        if (sharedLinks.size() == 0) {
            rootView.findViewById(R.id.txtNoSharedLinks).setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves every row's share button, and getView tags each button with its row's
     * item. The shared text is the title, a newline, then the path.
     */
    View.OnClickListener onShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedLinks item = (SharedLinks)v.getTag();
            String shareText = item.getTitle() + "\n" + item.getPath();

            ShareTextFragment shareTextFragment = new ShareTextFragment();
            shareTextFragment.setShareText(shareText);
            getFragmentStackActivity().addFragment(shareTextFragment);
        }
    };

    /**
     * Passes resource 0 and overrides both getCount and getView, so the adapter's own backing list
     * is never used and rows come only from sharedLinks.
     */
    class ArrayAdapterLinks extends ArrayAdapter {

        public ArrayAdapterLinks(Context context) {
            super(context,0);
        }

        @Override
        public int getCount() {
            // sharedLinks is null until initialize runs, and the list then shows no rows.
            return (sharedLinks == null) ? 0 : sharedLinks.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and a new row is inflated only when none is offered. lst
            // is passed as the parent with attachToRoot false so the row gets list layout params
            // without being added twice.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_shared_link, lst, false);
            }
            SharedLinks item=sharedLinks.get(position);
            // Set on every bind, because a recycled row still carries the previous item's tag.
            convertView.setTag(item);

            View btnShare = convertView.findViewById(R.id.btnShare);
            btnShare.setTag(item);

            btnShare.setOnClickListener(onShareClickListener);

            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtShareTitle);
            TextView txtLink = (TextView) convertView.findViewById(R.id.txtShareLink);
            TextView txtDate = (TextView) convertView.findViewById(R.id.txtShareDate);
            txtTitle.setText(item.getTitle());
            txtLink.setText(item.getPath());
            Calendar c = Calendar.getInstance();
            // getCreatedTime is read as epoch milliseconds.
            c.setTimeInMillis(item.getCreatedTime());

            // Hard coded case
            if (dateFormat.equals("yyyy.M.d")) {
                // When the localized format string is "yyyy.M.d", the date is built by hand in US
                // English as month abbreviation, day, comma, year. Month index 2 and day 5 give
                // "Mar 5, " followed by the year.
                String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
                String day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
                String year = Integer.toString(c.get(Calendar.YEAR));

                String strFromDate = month + " " + day +", " + year;

                txtDate.setText(strFromDate);
            } else {
                // Every other format string is applied as given, using the default locale.
                SimpleDateFormat df = new SimpleDateFormat(dateFormat);
                String strFromDate = df.format(c.getTime());
                txtDate.setText(strFromDate);
            }

            return convertView;
        }
    }
}
