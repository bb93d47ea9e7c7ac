/*
 * Shows up to three lines of text passed as the extras "text1", "text2" and "text3", then lets the
 * user close the screen with a return button. Each text view is filled and made visible only when
 * its extra is present.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class ShowResultActivity extends SimpleBarRootActivity {
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the inflated layout uses it.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_show_result);
        Intent intent = getIntent();
        String text1 = intent.getStringExtra("text1");
        String text2 = intent.getStringExtra("text2");
        String text3 = intent.getStringExtra("text3");

        line1View = findViewById(R.id.text1);
        line2View = findViewById(R.id.text2);
        line3View = findViewById(R.id.text3);
        // A missing extra leaves that view at its layout default visibility.
        // ResetPasswordActivity2 sends only "text1", so only the first line is filled there.
        if (text1 != null) {
            line1View.setText(text1);
            line1View.setVisibility(View.VISIBLE);
        }
        if (text2 != null) {
            line2View.setText(text2);
            line2View.setVisibility(View.VISIBLE);
        }
        if (text3 != null) {
            line3View.setText(text3);
            line3View.setVisibility(View.VISIBLE);
        }

        View returnButton = findView(R.id.btnReturn);
        // Return only finishes this screen; the reset form that opened it has already finished
        // itself.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
