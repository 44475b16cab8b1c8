/*
 * Shows a one-time style overlay that copies a target view into a bitmap, draws that copy at the
 * target's screen position and places a message just above it; a tap anywhere closes it.
 * setCoachInfo must be called before the view is created. If photos are not yet scanned or the
 * target cannot be captured, the fragment closes itself without animation and returns no view.
 */
package com.torvelia.photato.view.custom;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;

public class CoachFragment extends StackFragment {
    View coachTargetView;
    View rootView;
    String message;
    int bgColor;

    public void setCoachInfo(View view, String message, int bgColor) {
        this.coachTargetView = view;
        this.message = message;
        this.bgColor = bgColor;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_coach, container, false);
        final int dp5 = S3Util.dp2px(getActivity(), 5);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
            }
        });
        TextView txt = (TextView) rootView.findViewById(R.id.txtCoach);
        txt.setText(message);

        // The snapshot is drawn over bgColor; a null result means the target could not be
        // captured.
        Bitmap bitmap = S3Util.loadBitmapFromView(coachTargetView, bgColor);
        if(bitmap == null) {
            closeFragment(false, false);
            return null;
        }

        ImageView imgCoach = (ImageView) rootView.findViewById(R.id.imgCoach);
        imgCoach.setImageBitmap(bitmap);

        int[] loc = new int[2];
        coachTargetView.getLocationOnScreen(loc);
        // Screen coordinates are used directly as margins, so the copy lines up with the target
        // only when the overlay's own origin is at the screen's top-left.
        S3Util.setViewMargin(imgCoach, loc[0], loc[1], false);

        // Measuring with zero specs gives each view its natural size before layout, which the
        // placement below needs.
        imgCoach.measure(0,0);
        View coachTextFrame = rootView.findViewById(R.id.coachTextFrame);
        coachTextFrame.measure(0,0);
        // The text starts at the target's horizontal centre and is pulled left if it would pass
        // the right edge. For example, target at x 600 and 200 wide, text 400 wide, screen 1080:
        // 700 + 400 = 1100 > 1080, so it starts at 680.
        int textMarginLeft = loc[0]+imgCoach.getMeasuredWidth()/2;
        int screenWidth = S3Util.getDeviceWidth(getActivity());
        if(textMarginLeft+coachTextFrame.getMeasuredWidth() > screenWidth) {
            textMarginLeft = screenWidth - coachTextFrame.getMeasuredWidth();
        }
        // Places the text frame so its bottom sits dp5 above the target's top.
        S3Util.setViewMargin(coachTextFrame, textMarginLeft, loc[1]-coachTextFrame.getMeasuredHeight()-dp5, false);

        S3Util.fadeIn(rootView);
        return rootView;
    }

    @Override
    protected void onCloseAnimation() {
        super.onCloseAnimation();
        S3Util.fadeOut(rootView);
    }


}
