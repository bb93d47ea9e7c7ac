/*
 * Shows the welcome screen of the manual update flow; the next button opens
 * UserBrushDownloadActivity, and this screen stays on the back stack.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class UserBrushWelcomeActivity extends SimpleBarRootActivity {

    @Override
    public void onClick(View v) {
        // Only btnNext registers this listener, so any other id falls through with no action.
        switch (v.getId()) {
            case R.id.btnNext:
                startActivity(new Intent(UserBrushWelcomeActivity.this, UserBrushDownloadActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_brush_welcome);
        setTitle(R.string.update_manual);
        hideBaseLine(true);
        setBackground(R.color.white);
        findView(R.id.btnNext).setOnClickListener(this);
    }

}
