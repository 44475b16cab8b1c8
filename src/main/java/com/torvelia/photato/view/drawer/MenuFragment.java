/*
 * Shows a drawer menu as a stacked fragment that slides in from the left over the photo list. Each
 * menu row opens another stacked fragment, calls into the hosting MemoListActivity, or shows a
 * popup inside the drawer. The latest notice is fetched over HTTP as soon as the view is built;
 * its callback fills notiTitle, notiMessage and notiDate, which the Notice row reads, with
 * loadingNotice telling a pending request from a failed one. The isNotice and isFeedback flags
 * record which popup panel is open so that closePopup and onBackPressed know what to hide.
 */
package com.torvelia.photato.view.drawer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvelia.libs.app.StackFragment;
import com.torvelia.libs.network.HttpPostTask;
import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.MemoListActivity;
import com.torvelia.photato.R;
import com.torvelia.photato.SendLog;
import com.torvelia.photato.db.PhotoManager;
import com.torvelia.photato.network.APIManager;
import com.torvelia.photato.view.FolderToTagFragment;
import com.torvelia.photato.view.drawer.settings.PasswordFragment;
import com.torvelia.photato.view.drawer.settings.SettingsFragment;
import com.torvelia.photato.view.share.SharedLinksFragment;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends StackFragment {
    /**
     * Slide distance in pixels: screen width minus 100dp, so if 100dp comes to 300px on a
     * 1080px-wide screen the drawer travels 780px. It is set in onCreateView and reused by
     * onCloseAnimation, so both animations move the same distance.
     */
    private int menuItemContainerWidth;

    View rootView;

    /**
     * True while the notice panel is showing; set by the Notice row and cleared only when the
     * popup fade-out ends.
     */
    boolean isNotice = false;
    boolean isFeedback = false;
    /**
     * Set by getNewNoti and cleared by its callback on a null response or after parsing; an early
     * return on a detached fragment leaves it true.
     */
    boolean loadingNotice = false;
    /**
     * Starts empty rather than null because the Notice row treats an empty title as a failed
     * fetch; notiMessage and notiDate stay null until a notice is parsed.
     */
    String notiTitle = "";
    String notiMessage;
    String notiDate;
    /**
     * Preference file and key holding the date of the last notice the user opened.
     */
    private static final String PREF_NAME = "pref_photato_menu_fragment";
    private static final String PREF_LAST_NOTI_DATE = "pref_last_noti_date";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a finished photo scan the menu closes itself at once and returns no view; here
        // closeFragment gets (false, false), while menu actions use (true, true).
        if(!PhotoManager.getInstance().isScanned()) {
            closeFragment(false, false);
            return null;
        }
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        menuItemContainerWidth = displaymetrics.widthPixels-S3Util.dp2px(this.getActivity(), 100);

        setCallPrevFragmentPopup(false);
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        // getInstallerPackageName can return null when no installer is recorded, so the null check
        // must come before equals.
        String installer = getActivity().getPackageManager()
                .getInstallerPackageName(getActivity().getPackageName());
        if(installer == null || !installer.equals("com.android.vending")) {
            rootView.findViewById(R.id.drawerMenuEvaluate).setVisibility(View.GONE);
        }

        // Must run after rootView is inflated, since every listener is bound through a lookup on
        // it.
        initItemListener();
        // Starts the notice request before the flags are reset; the Notice row relies on
        // loadingNotice being true until the response is handled.
        getNewNoti();
        isNotice = false;
        isFeedback = false;
        loadingNotice = true;
        S3Util.fadeIn(rootView);
        // The container starts offset left by its full slide distance and moves to 0 over 200 ms,
        // slowing down as it arrives.
        final TranslateAnimation anim = new TranslateAnimation(-menuItemContainerWidth, 0, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.findViewById(R.id.menuItemContainer).startAnimation(anim);
        return rootView;
    }

    @Override
    protected void onCloseAnimation() {
        super.onCloseAnimation();
        S3Util.fadeOut(rootView);
        // Mirror of the opening slide: the container moves from 0 back to minus the slide distance
        // while the whole view fades.
        TranslateAnimation anim = new TranslateAnimation(0,-menuItemContainerWidth, 0, 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setDuration(200);
        rootView.findViewById(R.id.menuItemContainer).startAnimation(anim);
    }

    private void initItemListener() {
        // Tapping the dimmed background outside the items closes the drawer.
        rootView.findViewById(R.id.menuBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
            }
        });

        rootView.findViewById(R.id.drawerMenuSync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderToTagFragment f = new FolderToTagFragment();
                getFragmentStackActivity().addFragment(f);
            }
        });

        rootView.findViewById(R.id.drawerMenuOpenShared).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedLinksFragment sharedLinksFragment = new SharedLinksFragment();
                getFragmentStackActivity().addFragment(sharedLinksFragment);
            }
        });

        rootView.findViewById(R.id.drawerMenuNotice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set even while the request is pending, so the fetch callback can fill the notice
                // views once the response arrives.
                isNotice = true;

                if(loadingNotice) {
                    // 진행 중
                } else if(notiTitle.equals("")) {
                    // An empty title after loading means the request failed, returned result
                    // false, or threw while parsing; the popup still opens after the toast.
                    Toast.makeText(getActivity(), getResources().getString(R.string.fail), Toast.LENGTH_SHORT).show();
                } else {
                    ((TextView)rootView.findViewById(R.id.noticeTitle)).setText(notiTitle);
                    ((TextView)rootView.findViewById(R.id.noticeDate)).setText(notiDate.substring(0,10));
                    ((TextView)rootView.findViewById(R.id.noticeMessage)).setText(notiMessage);
                    // Records this notice's date as the last one the user opened.
                    S3Util.setPreference(getActivity(), PREF_NAME, PREF_LAST_NOTI_DATE, notiDate);
                }
                // One popup container holds both panels; only the chosen panel is made visible
                // before the container fades in.
                rootView.findViewById(R.id.drawerPopup).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.drawerPopupNotice).setVisibility(View.VISIBLE);
                S3Util.fadeIn(rootView.findViewById(R.id.drawerPopup));
            }
        });

        rootView.findViewById(R.id.drawerMenuFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are cleared each time, so the text watchers show the hint pens
                // again.
                isFeedback = true;
                ((EditText)rootView.findViewById(R.id.txtFeedbackEmail)).setText("");
                ((EditText)rootView.findViewById(R.id.txtFeedbackMessage)).setText("");
                rootView.findViewById(R.id.drawerPopup).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.drawerPopupFeedback).setVisibility(View.VISIBLE);
                S3Util.fadeIn(rootView.findViewById(R.id.drawerPopup));
            }
        });

        rootView.findViewById(R.id.drawerMenuEvaluate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.torvelia.photato")));
                } catch (Exception ignored) {}
            }
        });

        rootView.findViewById(R.id.btnFeedbackSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText)rootView.findViewById(R.id.txtFeedbackEmail)).getText().toString();
                String message = ((EditText)rootView.findViewById(R.id.txtFeedbackMessage)).getText().toString();
                // The popup closes right after sending is started, whatever the result.
                SendLog.sendFeedback(getActivity(), email, message);
                closePopup();
            }
        });

        rootView.findViewById(R.id.drawerMenuSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsFragment f = new SettingsFragment();
                getFragmentStackActivity().addFragment(f);
            }
        });

        rootView.findViewById(R.id.drawerMenuOpenHidden).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no hidden photos the user gets a toast and no password prompt.
                if(PhotoManager.getInstance().getHiddenPhotoCount() == 0) {
                    Toast.makeText(getActivity(),getString(R.string.no_hidden_photos),Toast.LENGTH_LONG).show();
                    return;
                }

                // When the lock is on, a PasswordFragment in unlock mode gets the saved password
                // and opens the hidden photos once editing finishes; otherwise they open directly.
                // Both paths close the drawer first and call openHiddenPhotos only when the host
                // is a MemoListActivity.
                if(SettingsFragment.isLockOn(getActivity())) {
                    PasswordFragment passwordFragment = new PasswordFragment();
                    passwordFragment.setCommand(PasswordFragment.COMMAND_UNLOCK);
                    passwordFragment.setSavedPassword(SettingsFragment.getLockPassword(getActivity()));
                    passwordFragment.setOnEditListener(new PasswordFragment.OnEditListener() {
                        @Override
                        public void onEditFinished(String password) {
                            closeFragment(true, true);
                            Activity activity = getActivity();
                            if(activity instanceof MemoListActivity) {
                                ((MemoListActivity)activity).openHiddenPhotos();
                            }
                        }
                    });
                    getFragmentStackActivity().addFragment(passwordFragment);
                } else {
                    closeFragment(true, true);
                    Activity activity = getActivity();
                    if(activity instanceof MemoListActivity) {
                        ((MemoListActivity)activity).openHiddenPhotos();
                    }
                }
            }
        });

        rootView.findViewById(R.id.drawerMenuOpenGallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment(true, true);
                Activity activity = getActivity();
                if(activity instanceof MemoListActivity) {
                    ((MemoListActivity)activity).openGallery();
                }
            }
        });

        rootView.findViewById(R.id.btnClosePopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        ((EditText)rootView.findViewById(R.id.txtFeedbackEmail)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // The pen hint shows only while the field is empty; an empty message field is
                // handled the same way below.
                if(editable.toString().length() > 0) {
                    rootView.findViewById(R.id.imgFeedbackEmailHintPen).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.imgFeedbackEmailHintPen).setVisibility(View.VISIBLE);
                }
            }
        });
        ((EditText)rootView.findViewById(R.id.txtFeedbackMessage)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length() > 0) {
                    rootView.findViewById(R.id.imgFeedbackMessageHintPen).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.imgFeedbackMessageHintPen).setVisibility(View.VISIBLE);
                }
            }
        });

        // Cancel shares the field listener that the close button's behaviour also uses.
        rootView.findViewById(R.id.btnFeedbackCancel).setOnClickListener(closePopupListener);


    }

    /**
     * Shared click listener that only closes the popup.
     */
    View.OnClickListener closePopupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closePopup();
        }
    };

    /**
     * Requests the latest notice in the device language and stores it in the noti fields for the
     * Notice row.
     */
    private void getNewNoti() {
        loadingNotice = true;
        HttpPostTask httpPostTask = new HttpPostTask(new HttpPostTask.OnPostCompleted() {
            @Override
            public void onPostCompleted(String response) {
                // Once detached, the views and activity may be gone, so nothing is touched.
                if (isDetached()) {
                    // 혹시라도 백그라운드에서 이동 중에 돌아오는 경우 예외처리
                    return;
                }
                // A null response counts as a failed fetch: the title stays empty and the Notice
                // row shows the failure toast.
                if (response == null) {
                    loadingNotice = false;
                    return;
                }

                try {
                    JSONObject object = new JSONObject(response);
                    // When result is false the fields keep their old values, and loadingNotice is
                    // still cleared below.
                    if (object.getBoolean("result")) {
                        // The notice object must have title, text and cretime; a missing key
                        // throws JSONException and stops parsing at that field.
                        JSONObject notice = object.getJSONObject("message");
                        notiTitle = notice.getString("title");
                        notiMessage = notice.getString("text");
                        notiDate = notice.getString("cretime");
                        // If the notice popup opened while loading, its views are filled now; the
                        // date shows only its first ten characters.
                        if (isNotice) {
                            ((TextView)rootView.findViewById(R.id.noticeTitle)).setText(notiTitle);
                            ((TextView)rootView.findViewById(R.id.noticeDate)).setText(notiDate.substring(0, 10));
                            ((TextView)rootView.findViewById(R.id.noticeMessage)).setText(notiMessage);
                        }

                        // getActivity can be null here because the callback may run after the
                        // fragment has left its activity.
                        if(getActivity() != null) {
                            String lastNotiDate = S3Util.getPreference(getActivity(), PREF_NAME, PREF_LAST_NOTI_DATE, "");
                            if (lastNotiDate.equals(notiDate)) {
                                // 이미 확인한 것
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are printed and fall through, so loadingNotice is still
                    // cleared.
                    e.printStackTrace();
                }
                loadingNotice = false;
            }
        });
        // Only the language code is sent, so a device set to en_US sends lang=en.
        Locale current = getResources().getConfiguration().locale;


        httpPostTask.execute(APIManager.getNewNotice()
                + "?lang=" + current.getLanguage());
    }

    /**
     * Hides the keyboard, then fades the popup out over 300 ms and hides the open panel once the
     * fade ends.
     */
    private void closePopup() {
        S3Util.HideKeyboard(getActivity());

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only one panel is hidden per close, checked notice first; each flag stays set
                // until its fade-out finishes.
                if(isNotice) {
                    isNotice = false;
                    rootView.findViewById(R.id.drawerPopupNotice).setVisibility(View.GONE);
                } else if(isFeedback) {
                    isFeedback = false;
                    rootView.findViewById(R.id.drawerPopupFeedback).setVisibility(View.GONE);
                }
                rootView.findViewById(R.id.drawerPopup).setVisibility(View.GONE);
            }
        };
        S3Util.fadeOut(rootView.findViewById(R.id.drawerPopup), 300, animationListener);
    }

    @Override
    protected boolean onBackPressed() {
        // While either popup panel is open, Back closes the popup and returns true so that the
        // drawer stays open.
        if(isNotice || isFeedback) {
            closePopup();
            return true;
        }
        return super.onBackPressed();
    }

}
