/*
 * First screen of the app, gating entry on policy consent. When PREF_POLICY_AGREE is still 0, it
 * shows the notice with two tappable spans that open the terms or privacy text in
 * TextViewerActivity. An agree button stores 1 and continues. Once agreed, the notice is hidden
 * and the app continues after 500 ms. startApp forwards any launch extras to MemoListActivity and
 * closes this screen. Each resume cancels a pending notification and registers
 * ScreenOnOffReceiver.
 */
package com.torvelia.photato;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.torvelia.libs.ui.S3Util;
import com.torvelia.photato.push.ScreenOnOffReceiver;
import com.torvelia.photato.push.ScreenOnService;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Reads with a default of 0, so a missing value is treated as not agreed.
        int policyAgreed = S3Util.getPreference(SplashActivity.this, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 0);
        if(policyAgreed == 0) {
            findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before leaving, so later launches take the branch that skips the
                    // notice.
                    S3Util.setPreference(SplashActivity.this, Define.PREF_NAME, Define.PREF_POLICY_AGREE, 1);
                    startApp();
                }
            });

            TextView txtTerms = (TextView)findViewById(R.id.txtTerms);
            String strTerms = getString(R.string.splash_policy_noti);
            SpannableString spanTerms = new SpannableString(strTerms);

            // Opens the terms asset text in TextViewerActivity; updateDrawState draws the span as
            // white, underlined text.
            ClickableSpan csTerms = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String title = getString(R.string.terms_of_use);
                    String content = S3Util.getAssetString(SplashActivity.this, getString(R.string.asset_terms));

                    Intent i = new Intent(SplashActivity.this, TextViewerActivity.class);
                    i.putExtra("extra_title", title);
                    i.putExtra("extra_content", content);
                    startActivity(i);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(true);
                }
            };
            ClickableSpan csPolicy = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String title = getString(R.string.privacy_policy);
                    String content = S3Util.getAssetString(SplashActivity.this, getString(R.string.asset_privacy));

                    Intent i = new Intent(SplashActivity.this, TextViewerActivity.class);
                    i.putExtra("extra_title", title);
                    i.putExtra("extra_content", content);
                    startActivity(i);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(Color.WHITE);
                    ds.setUnderlineText(true);
                }
            };

            String termsOfUse = getString(R.string.terms_of_use);
            String privacyPolicy = getString(R.string.privacy_policy);

            // Both titles must appear inside the notice text. indexOf returns -1 otherwise, and
            // setSpan rejects that range. Each span covers the found index up to index plus title
            // length; for example a title of 12 characters found at 9 covers 9 to 21.
            int indexOfTermsOfUse = strTerms.indexOf(termsOfUse);
            int indexOfPrivacyPolicy = strTerms.indexOf(privacyPolicy);

            spanTerms.setSpan(csTerms, indexOfTermsOfUse, indexOfTermsOfUse + termsOfUse.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTerms.setSpan(csPolicy, indexOfPrivacyPolicy, indexOfPrivacyPolicy + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            txtTerms.setText(spanTerms);
            // LinkMovementMethod is what passes taps in the TextView on to the ClickableSpans.
            txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else {
            findViewById(R.id.txtTerms).setVisibility(View.GONE);
            findViewById(R.id.btnAgree).setVisibility(View.GONE);

            // Waits 500 ms on the main thread before starting the app.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startApp();
                }
            }, 500);
        }
    }

    private void startApp() {
        Intent i = getIntent();

        Intent ni = new Intent(getApplicationContext(), MemoListActivity.class);
        // Copies the launching intent's extras into the intent for MemoListActivity, when there
        // are any.
        if(i != null && i.getExtras() != null) {
            ni.putExtras(i.getExtras());
        }
        ni.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(ni);
        // Zero resources disable the transition animation; finish keeps this screen off the back
        // stack.
        overridePendingTransition(0,0);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NotificationManager notiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the notification posted under ScreenOnService.NOTIFICATION_ID.
        notiManager.cancel(ScreenOnService.NOTIFICATION_ID);

        // Registers with the application context rather than this activity, on every resume.
        ScreenOnOffReceiver.registerBroadcastReceiver(getApplicationContext());
    }
}
