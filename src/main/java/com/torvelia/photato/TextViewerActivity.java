package com.torvelia.photato;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a titled text passed in the extras "extra_title" and "extra_content", e.g. the terms of use
 * or the privacy policy opened from SplashActivity.
 */
public class TextViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_viewer);

        Intent i = getIntent();
        ((TextView)findViewById(R.id.txtTitle)).setText(i.getStringExtra("extra_title"));
        ((TextView)findViewById(R.id.txtContent)).setText(i.getStringExtra("extra_content"));

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
