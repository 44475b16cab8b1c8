/*
 * Four-digit PIN pad with two modes, chosen through setCommand before the fragment is shown. In
 * change mode any four digits are handed to the listener; in unlock mode they are compared with
 * the saved password. Each digit button appends its view tag, and the four circles show how many
 * digits are in. After the fourth digit a 300 ms Timer posts the check back to the main thread
 * through a Handler. If the PhotoManager has not been scanned, the fragment closes at once and
 * returns no view.
 */
package com.torvelia.photato.view.drawer.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.photato.R;
import com.torvelia.photato.db.PhotoManager;

import java.util.Timer;
import java.util.TimerTask;

public class PasswordFragment extends StackFragment {
    /**
     * Values for setCommand. The command field defaults to 0, so a fragment whose command is never
     * set runs in change-password mode.
     */
    public static final int COMMAND_CHANGE_PASSWORD = 0;
    public static final int COMMAND_UNLOCK          = 1;

    View rootView;
    private int screenWidth;

    /**
     * Called in both modes with no null check, so it must be set before the fourth digit is
     * entered.
     */
    OnEditListener onEditListener;

    public interface OnEditListener {
        public void onEditFinished(String inputPassword);
    }

    public PasswordFragment() {
    }

    public void setOnEditListener(OnEditListener onEditListener) {
        this.onEditListener = onEditListener;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    /**
     * Read only in unlock mode, where equals is called on it, so it must be non-null there.
     */
    public void setSavedPassword(String savedPassword) {
        this.savedPassword = savedPassword;
    }

    private TextView txtPasswordComment;
    /**
     * Four circles, one for each digit of the fixed-length entry.
     */
    private ImageView[] imgCircles = new ImageView[4];
    /**
     * Grows by one digit per press up to four characters; it is cleared after a failed unlock and
     * after a successful unlock.
     */
    private String inputPassword = "";
    private int command;
    private String savedPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Closes without the usual arguments for animation and returns a null view, so none of the
        // setup below runs.
        if (!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        setCallPrevFragmentPopup(false);

        rootView = inflater.inflate(R.layout.fragment_lock, container, false);
        txtPasswordComment = (TextView)rootView.findViewById(R.id.txtPasswordComment);

        imgCircles[0] = (ImageView)rootView.findViewById(R.id.lock_circle1);
        imgCircles[1] = (ImageView)rootView.findViewById(R.id.lock_circle2);
        imgCircles[2] = (ImageView)rootView.findViewById(R.id.lock_circle3);
        imgCircles[3] = (ImageView)rootView.findViewById(R.id.lock_circle4);

        // All ten digit buttons share one listener; the digit comes from each button's tag, not
        // from its id.
        rootView.findViewById(R.id.lock_btn_number1).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number2).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number3).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number4).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number5).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number6).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number7).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number8).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number9).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_number0).setOnClickListener(lockBtnNumberOnClickListener);
        rootView.findViewById(R.id.lock_btn_del).setOnClickListener(lockBtnDelOnClickListener);

        // Any other command value leaves the prompt at whatever the layout shows.
        switch (command) {
            case COMMAND_CHANGE_PASSWORD:
                txtPasswordComment.setText(getResources().getString(R.string.input_new_password));
                break;
            case COMMAND_UNLOCK:
                txtPasswordComment.setText(getResources().getString(R.string.input_password));
                break;
        }

        TranslateAnimation anim = new TranslateAnimation(screenWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);

        return rootView;
    }

    View.OnClickListener lockBtnNumberOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Presses beyond four digits are ignored, including during the 300 ms wait, so the
            // delayed check always sees exactly four digits.
            if (inputPassword.length() < 4) {
                inputPassword += view.getTag().toString();
                fillCircle(inputPassword.length());
                if (inputPassword.length() == 4) {
                    // The Handler is created inside the click callback on the UI thread, so it
                    // posts to the main looper. The Timer thread cannot touch views, and the delay
                    // lets the fourth circle show as filled before the screen reacts.
                    final Handler handler = new Handler();
                    final Timer t = new Timer();
                    t.schedule(new TimerTask()
                               {
                                   @Override
                                   public void run()
                                   {
                                       handler.post(new Runnable()
                                       {
                                           @Override
                                           public void run()
                                           {
                                               switch (command) {
                                                   case COMMAND_CHANGE_PASSWORD:
                                                       // Change mode accepts any four digits: it closes
                                                       // first, then reports them to the listener.
                                                       // inputPassword is not cleared in this branch.
                                                       closeFragment(true, true);
                                                       onEditListener.onEditFinished(inputPassword);
                                                       break;
                                                   case COMMAND_UNLOCK:
                                                       // A match slides the view out to the left, closes,
                                                       // reports the digits and clears the entry.
                                                       if (savedPassword.equals(inputPassword)) {
                                                           doCloseAnimationToLeft();
                                                           closeFragment(false, false);
                                                           onEditListener.onEditFinished(inputPassword);
                                                           inputPassword = "";
                                                       } else {
                                                           // Password incorrect case,
                                                           inputPassword = "";
                                                           // Clearing the entry first makes fillCircle(0)
                                                           // switch all four circles off and reopens the digit
                                                           // buttons, so the user can retry on the same screen.
                                                           fillCircle(inputPassword.length());
                                                           txtPasswordComment.setText(getResources().getString(R.string.incorrect_password));
                                                           // Vibrates for 500 ms; the Vibrator is taken from
                                                           // the application context.
                                                           Vibrator v = (Vibrator)getActivity().getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                                                           v.vibrate(500);
                                                       }
                                                       break;
                                               }
                                           }
                                       });
                                       // Each Timer runs only this task; cancelling it ends its thread.
                                       t.cancel();
                                   }
                               },
                            300);
                }
            }
        }
    };
    View.OnClickListener lockBtnDelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Delete does nothing on an empty entry, and nothing once four digits are in, so a
            // full entry cannot change while its check is pending.
            if (inputPassword.length() > 0 && inputPassword.length() < 4) {
                inputPassword = inputPassword.substring(0, inputPassword.length() - 1);
                fillCircle(inputPassword.length());
            }
        }
    };

    /**
     * Turns the first strLen circles on and the rest off; for example, strLen 2 lights circles 0
     * and 1 and clears 2 and 3.
     */
    private void fillCircle(int strLen) {
        for (int i = 0; i < imgCircles.length; ++i) {
            if (i < strLen) {
                imgCircles[i].setImageResource(R.drawable.ic_lock_circle_on);
            } else {
                imgCircles[i].setImageResource(R.drawable.ic_lock_circle_off);
            }
        }
    }
    @Override
    protected void onCloseAnimation() {
        // translate 하고 close - 먼저 한것은 좌->우로 감소
        super.onCloseAnimation();

        // Slides from x = 0 to one screen width right over 200 ms, the same as the other settings
        // screens.
        TranslateAnimation anim = new TranslateAnimation(0, screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }

    /**
     * Slides from x = 0 to one screen width left over 200 ms; only a successful unlock calls it,
     * just before closeFragment(false, false).
     */
    private void doCloseAnimationToLeft() {
        TranslateAnimation anim = new TranslateAnimation(0, -screenWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.startAnimation(anim);
    }
}
