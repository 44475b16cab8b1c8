package com.torvelia.libs.ui;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvelia.libs.file.S3File;
import com.torvelia.photato.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers shared by the screens: preferences, assets, sizes, layout params, animations,
 * the progress dialog and the soft keyboard.
 */
public class S3Util {
    private static final int DEFAULT_DURATION = 300;

    // ---------------------------------------------------------------- preferences

    public static int getPreference(Context context, String prefName, String key, int defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static String getPreference(Context context, String prefName, String key, String defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static boolean getPreference(Context context, String prefName, String key, boolean defValue) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    /**
     * The setters write with commit(), so the value is on disk when they return (CrashReport kills
     * the process right after writing).
     */
    public static void setPreference(Context context, String prefName, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void setPreference(Context context, String prefName, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setPreference(Context context, String prefName, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    // ---------------------------------------------------------------- assets and sizes

    /**
     * Reads a whole asset file as UTF-8 text; "" when it cannot be read.
     */
    public static String getAssetString(Context context, String assetFileName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetFileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            S3File.copyStream(is, bos);
            return new String(bos.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static int getDeviceWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---------------------------------------------------------------- layout params

    public static void setViewWidth(View v, int width) {
        ViewGroup.LayoutParams lp = getLayoutParams(v);
        lp.width = width;
        v.setLayoutParams(lp);
    }

    public static void setViewHeight(View v, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams(v);
        lp.height = height;
        v.setLayoutParams(lp);
    }

    public static void setViewWidthHeight(View v, int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams(v);
        lp.width = width;
        lp.height = height;
        v.setLayoutParams(lp);
    }

    /**
     * Sets the LinearLayout weight of the view.
     */
    public static void setViewWeight(View v, float weight) {
        ViewGroup.LayoutParams lp = getLayoutParams(v);
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = weight;
            v.setLayoutParams(lp);
        }
    }

    /**
     * The view's layout params; a view that has none yet (not added to a parent) gets
     * match_parent margin params, as a FrameLayout would give it.
     */
    private static ViewGroup.LayoutParams getLayoutParams(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            v.setLayoutParams(lp);
        }
        return lp;
    }

    private static ViewGroup.MarginLayoutParams getMarginLayoutParams(View v) {
        ViewGroup.LayoutParams lp = getLayoutParams(v);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) lp;
        }
        return null;
    }

    /**
     * Applies changed margins. With requestLayout the view is laid out again at once (live drags and
     * animations); without it the new margins wait for the layout pass already pending (a view that
     * was just inflated, added or is being bound). The setters return early on an unchanged margin,
     * so a layout listener that sets one does not lay the view out again for ever.
     */
    private static void applyMargin(View v, ViewGroup.MarginLayoutParams lp, boolean requestLayout) {
        if (requestLayout) {
            v.setLayoutParams(lp);
        }
    }

    /**
     * Sets the left and top margins.
     */
    public static void setViewMargin(View v, int left, int top, boolean requestLayout) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        if (lp == null || (lp.leftMargin == left && lp.topMargin == top)) return;
        lp.leftMargin = left;
        lp.topMargin = top;
        applyMargin(v, lp, requestLayout);
    }

    public static void setViewMarginLeft(View v, int left, boolean requestLayout) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        if (lp == null || lp.leftMargin == left) return;
        lp.leftMargin = left;
        applyMargin(v, lp, requestLayout);
    }

    public static void setViewMarginTop(View v, int top, boolean requestLayout) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        if (lp == null || lp.topMargin == top) return;
        lp.topMargin = top;
        applyMargin(v, lp, requestLayout);
    }

    public static void setViewMarginRight(View v, int right, boolean requestLayout) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        if (lp == null || lp.rightMargin == right) return;
        lp.rightMargin = right;
        applyMargin(v, lp, requestLayout);
    }

    public static void setViewMarginBottom(View v, int bottom, boolean requestLayout) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        if (lp == null || lp.bottomMargin == bottom) return;
        lp.bottomMargin = bottom;
        applyMargin(v, lp, requestLayout);
    }

    /**
     * @return the left margin, or 0 when the view has no margins
     */
    public static int getViewMarginLeft(View v) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        return lp == null ? 0 : lp.leftMargin;
    }

    /**
     * @return the top margin, or 0 when the view has no margins
     */
    public static int getViewMarginTop(View v) {
        ViewGroup.MarginLayoutParams lp = getMarginLayoutParams(v);
        return lp == null ? 0 : lp.topMargin;
    }

    // ---------------------------------------------------------------- view animations

    /**
     * Builds an alpha 0 to 1 animation and starts it on the view when one is given. The caller
     * sets the visibility.
     */
    public static Animation fadeIn(View v) {
        return fadeIn(v, DEFAULT_DURATION, null);
    }

    public static Animation fadeIn(View v, int duration, Animation.AnimationListener l) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        return startAnimation(v, anim, duration, l);
    }

    /**
     * Builds an alpha 1 to 0 animation and starts it on the view when one is given; with a null
     * view the caller starts it itself.
     */
    public static Animation fadeOut(View v) {
        return fadeOut(v, DEFAULT_DURATION, null);
    }

    public static Animation fadeOut(View v, int duration, Animation.AnimationListener l) {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        return startAnimation(v, anim, duration, l);
    }

    /**
     * Scales the view from its centre, from scale "from" to scale "to".
     */
    public static Animation scaleAnimation(View v, float from, float to, int duration) {
        Animation anim = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        return startAnimation(v, anim, duration, null);
    }

    /**
     * Grows the view to the given scale and back, each way taking the duration.
     */
    public static Animation scaleBounce(View v, float scale, int duration) {
        Animation anim = new ScaleAnimation(1.0f, scale, 1.0f, scale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        return startAnimation(v, anim, duration, null);
    }

    /**
     * Pops the view in from scale 0. The caller sets the visibility.
     */
    public static Animation scalePop(View v) {
        return scalePop(v, 200, null);
    }

    public static Animation scalePop(View v, int duration, Animation.AnimationListener l) {
        Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new OvershootInterpolator());
        return startAnimation(v, anim, duration, l);
    }

    /**
     * Shrinks the view to scale 0. The caller sets the visibility.
     */
    public static Animation scaleHide(View v) {
        return scaleHide(v, 200, null);
    }

    public static Animation scaleHide(View v, int duration, Animation.AnimationListener l) {
        Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        return startAnimation(v, anim, duration, l);
    }

    private static Animation startAnimation(View v, Animation anim, int duration, Animation.AnimationListener l) {
        anim.setDuration(duration);
        if (l != null) {
            anim.setAnimationListener(l);
        }
        if (v != null) {
            v.startAnimation(anim);
        }
        return anim;
    }

    // ---------------------------------------------------------------- value animations

    /**
     * Receives each value of a margin animation.
     */
    public interface OnAnimationUpdateListener {
        void onAnimationUpdate(int now);
    }

    /**
     * Starts an int animator from "from" to "to"; the update listener reads
     * (Integer) getAnimatedValue(). The end listener may be null.
     */
    public static ValueAnimator startValueAnimator(int from, int to, ValueAnimator.AnimatorUpdateListener ul,
                                                   Animator.AnimatorListener l, int duration) {
        return startValueAnimator(from, to, ul, l, duration, null);
    }

    public static ValueAnimator startValueAnimator(int from, int to, ValueAnimator.AnimatorUpdateListener ul,
                                                   Animator.AnimatorListener l, int duration, TimeInterpolator interpolator) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        if (ul != null) {
            animator.addUpdateListener(ul);
        }
        if (l != null) {
            animator.addListener(l);
        }
        animator.start();
        return animator;
    }

    /**
     * Animates the left margin of the view to the given value.
     */
    public static void swipeView(View v, int toMarginLeft, Animator.AnimatorListener l) {
        swipeView(v, toMarginLeft, l, DEFAULT_DURATION);
    }

    public static void swipeView(final View v, int toMarginLeft, Animator.AnimatorListener l, int duration) {
        startValueAnimator(getViewMarginLeft(v), toMarginLeft, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setViewMarginLeft(v, (Integer) animation.getAnimatedValue(), true);
            }
        }, l, duration);
    }

    /**
     * Animates the top margin of the view to the given value and reports every value.
     */
    public static void swipeDownView(final View v, int toMarginTop, Animator.AnimatorListener l,
                                     final OnAnimationUpdateListener ul, int duration) {
        startValueAnimator(getViewMarginTop(v), toMarginTop, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int now = (Integer) animation.getAnimatedValue();
                setViewMarginTop(v, now, true);
                if (ul != null) {
                    ul.onAnimationUpdate(now);
                }
            }
        }, l, duration);
    }

    /**
     * Animates the height of the view from its current height.
     */
    public static void animateHeight(View v, int toHeight, int duration, Animator.AnimatorListener l) {
        animateHeight(v, v.getHeight(), toHeight, duration, l);
    }

    public static void animateHeight(final View v, int fromHeight, int toHeight, int duration, Animator.AnimatorListener l) {
        startValueAnimator(fromHeight, toHeight, new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setViewHeight(v, (Integer) animation.getAnimatedValue());
            }
        }, l, duration);
    }

    // ---------------------------------------------------------------- progress dialog

    private static Dialog progressDialog;

    /**
     * Shows one shared modal dialog with the layout and message, or hides it when show is false.
     * It may be called from any thread; the work runs on the UI thread.
     */
    public static void ShowProgressDialog(final Activity activity, final int layoutRes, final String msg, final boolean show) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (show && progressDialog.getOwnerActivity() == activity && progressDialog.isShowing()) {
                        setProgressText(msg);
                        return;
                    }
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                    }
                    progressDialog = null;
                }
                if (show && !activity.isFinishing()) {
                    Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(layoutRes);
                    dialog.setCancelable(false);
                    dialog.setOwnerActivity(activity);
                    progressDialog = dialog;
                    setProgressText(msg);
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        progressDialog = null;
                    }
                }
            }
        });
    }

    /**
     * Replaces the message of the dialog that is shown.
     */
    public static void UpdateProgressMsg(final String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setProgressText(msg);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    setProgressText(msg);
                }
            });
        }
    }

    private static void setProgressText(String msg) {
        if (progressDialog == null) return;
        View v = progressDialog.findViewById(R.id.txtContent);
        if (v instanceof TextView) {
            ((TextView) v).setText(msg);
        }
    }

    // ---------------------------------------------------------------- keyboard

    public static void ShowKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void HideKeyboard(Activity activity) {
        if (activity == null) return;
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    // ---------------------------------------------------------------- text and bitmaps

    /**
     * Colours the text with baseColor and every occurrence of a term (ignoring case) with
     * highlightColor.
     */
    public static Spannable makeSpannableString(String text, ArrayList<String> terms, int highlightColor, int baseColor) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(baseColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (terms != null) {
            String lower = text.toLowerCase(Locale.ROOT);
            for (String term : terms) {
                if (term == null || term.length() == 0) continue;
                String t = term.toLowerCase(Locale.ROOT);
                int from = lower.indexOf(t);
                while (from >= 0) {
                    int end = Math.min(from + t.length(), text.length());
                    s.setSpan(new ForegroundColorSpan(highlightColor), from, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    from = lower.indexOf(t, from + t.length());
                }
            }
        }
        return s;
    }

    /**
     * Draws the view onto the background colour. Returns null for a null view or one not laid out.
     */
    public static Bitmap loadBitmapFromView(View v, int bgColor) {
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        v.draw(canvas);
        return bitmap;
    }
}
