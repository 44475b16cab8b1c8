package com.torvelia.photato.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.photo.ImageUtil;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.libs.ui.image.ThumbnailLoader;
import com.torvelia.libs.ui.view.GestureImageView;
import com.torvelia.libs.ui.view.ViewSliderLayout;
import com.torvelia.photato.R;
import com.torvelia.photato.db.TagInfo;
import com.torvelia.photato.db.tables.PhotoInfo;
import com.torvelia.photato.view.segment.TagViewerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows one photo full screen and pages to the others of the list by swiping. The date of the
 * shown photo is on top and its tags are at the bottom. Back closes it.
 */
public class ImageViewerFragment extends StackFragment {
    View rootView;
    ViewSliderLayout viewSlider;
    TagViewerFragment tagViewerFragment;
    ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    int currentIndex = 0;
    View firingView;
    int screenWidth, screenHeight;
    String dateFormat;

    /**
     * The list is copied, because the grids that open the viewer rebuild their own list in place.
     * firingView is the tapped thumbnail the viewer opens from, or null.
     */
    public void setCurrentImageIndex(ArrayList<PhotoInfo> photos, int index, View firingView) {
        this.photos.clear();
        this.photos.addAll(photos);
        this.currentIndex = index;
        this.firingView = firingView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With nothing to show, the fragment closes itself and creates no view.
        if (currentIndex < 0 || currentIndex >= photos.size()) {
            closeFragment(false, false);
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
        dateFormat = getString(R.string.date_format);

        tagViewerFragment = (TagViewerFragment) findFragmentById(R.id.tagViewerFragmentForImageViewer);

        viewSlider = (ViewSliderLayout) rootView.findViewById(R.id.viewSlider);
        // The slider asks for its first page once it has been laid out.
        viewSlider.initialize(onViewSliderEvent, photos.size(), currentIndex);

        startOpenAnimation();
        return rootView;
    }

    @Override
    protected void onCloseAnimation() {
        S3Util.fadeOut(rootView);
    }

    /**
     * The photos grow from the tapped thumbnail to the full screen while the black background
     * fades in. Without a thumbnail only the fade runs.
     */
    private void startOpenAnimation() {
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(200);
        rootView.findViewById(R.id.background).startAnimation(fade);

        if (firingView == null || firingView.getWidth() <= 0 || firingView.getHeight() <= 0)
            return;
        int[] loc = new int[2];
        firingView.getLocationOnScreen(loc);
        float sx = (float) firingView.getWidth() / screenWidth;
        float sy = (float) firingView.getHeight() / screenHeight;
        if (sx >= 1.0f || sy >= 1.0f)
            return;
        // The pivot that maps the full screen onto the thumbnail: a point p scaled by s about
        // pivot q lands at q + s * (p - q), so the left edge 0 lands at x when q = x / (1 - s).
        ScaleAnimation grow = new ScaleAnimation(sx, 1.0f, sy, 1.0f,
                Animation.ABSOLUTE, loc[0] / (1.0f - sx), Animation.ABSOLUTE, loc[1] / (1.0f - sy));
        grow.setInterpolator(new DecelerateInterpolator());
        grow.setDuration(250);
        viewSlider.startAnimation(grow);
    }

    private void showPhotoInfo(PhotoInfo p) {
        TextView txtDate = (TextView) rootView.findViewById(R.id.txtDate);
        Calendar photoDate = p.getPhotoDate();
        if (photoDate == null) {
            txtDate.setText("");
        } else if (dateFormat.equals("yyyy.M.d")) {
            // The same fixed English form as the grids' day headers.
            String month = photoDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
            txtDate.setText(month + " " + photoDate.get(Calendar.DAY_OF_MONTH) + ", " + photoDate.get(Calendar.YEAR));
        } else {
            txtDate.setText(new SimpleDateFormat(dateFormat).format(photoDate.getTime()));
        }

        ArrayList<TagInfo> tags = new ArrayList<TagInfo>();
        p.getAllTagsWithSimpleLocation(tags);
        if (tagViewerFragment != null)
            tagViewerFragment.setTags(tags);
    }

    ViewSliderLayout.OnViewSliderEvent onViewSliderEvent = new ViewSliderLayout.OnViewSliderEvent() {
        @Override
        public View getView(ViewSliderLayout layout, int viewNumber, ViewGroup parent) {
            View v = LayoutInflater.from(layout.getContext()).inflate(R.layout.item_image_viewer, parent, false);
            GestureImageView img = (GestureImageView) v.findViewById(R.id.img);
            PhotoInfo p = photos.get(viewNumber);
            // The large thumbnail shows at once; a photo is then decoded at screen size.
            p.setThumbnailTo(img, null, 4, true);
            if (p.getMediaType() == 1) {
                new PhotoLoadTask(img, p).execute();
            }
            return v;
        }

        @Override
        public void onScrollStateChange(ViewSliderLayout layout, int scrollState) {
        }

        @Override
        public void onViewChange(ViewSliderLayout layout, int curViewNumber, View currentView) {
            if (!isAdded()) return;
            currentIndex = curViewNumber;
            showPhotoInfo(photos.get(curViewNumber));
        }

        @Override
        public void onViewChangeComplete(ViewSliderLayout layout, int curViewNumber, View currentView) {
        }
    };

    /**
     * Replaces the thumbnail of a page by the photo file decoded to fit the screen. The thumbnail
     * load still running is cancelled, so it cannot cover the photo afterwards.
     */
    class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
        GestureImageView img;
        PhotoInfo p;

        PhotoLoadTask(GestureImageView img, PhotoInfo p) {
            this.img = img;
            this.p = p;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return ImageUtil.readBitmapFromFile(p.getPath(), screenWidth, screenHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            if (bm == null) return;
            ThumbnailLoader.ThumbnailSetterTask ts = (ThumbnailLoader.ThumbnailSetterTask) img.getThumbnailTask();
            if (ts != null) ts.cancel(false);
            img.setImageBitmap(bm, p.getOrientation());
        }
    }
}
