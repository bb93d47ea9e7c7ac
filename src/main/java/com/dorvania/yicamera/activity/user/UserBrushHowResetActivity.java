/*
 * Shows the device reset instructions for access-point pairing and opens
 * UserBrushConnectHotspotActivity when Next is tapped, without finishing, so back returns here.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class UserBrushHowResetActivity extends SimpleBarRootActivity {
    TextView noteText;

    @Override
    public void onClick(View v) {
        // Only the Next button is wired to this handler in onCreate; other ids do nothing.
        int id = v.getId();
        if (id == R.id.btnNext) {
            Intent intent = new Intent(this, UserBrushConnectHotspotActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_how_reset);
        setTitle(R.string.pairing_APPairing);
        hideBaseLine(true);
        setBackground(R.color.white);

        findView(R.id.btnNext).setOnClickListener(this);
        noteText = findView(R.id.tvNote);
        noteText.setText(getString(R.string.update_hint_reset));
    }
}
