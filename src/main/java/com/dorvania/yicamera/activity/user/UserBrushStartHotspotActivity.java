/*
 * Runs the first screen of the hotspot pairing step. It shows a reset note rendered from HTML and
 * an underlined reset link, and routes its two clickable views to the next screens through the
 * shared onClick handler.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class UserBrushStartHotspotActivity extends SimpleBarRootActivity {

    private TextView howResetView;
    private TextView noteView;

    @Override
    public void onClick(View v) {
        // Both views register this activity as their listener, so the view id picks the
        // destination; this screen is not finished, so back returns here.
        switch (v.getId()) {
            case R.id.btnNext:
                startActivity(new Intent(UserBrushStartHotspotActivity.this, UserBrushConnectHotspotActivity.class));
                break;
            case R.id.tvHowReset:
                startActivity(new Intent(UserBrushStartHotspotActivity.this, UserBrushHowResetActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_brush_start_hotspot);
        setTitle(R.string.pairing_APPairing);
        hideBaseLine(true);
        setBackground(R.color.white);
        findView(R.id.btnNext).setOnClickListener(this);
        howResetView = findView(R.id.tvHowReset);
        noteView = findView(R.id.tvNote);
        howResetView.setOnClickListener(this);
        // setFlags replaces the paint's existing flags with only the underline flag, so the text
        // is drawn underlined like a link.
        howResetView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noteView.setText(Html.fromHtml(String.format(getString(R.string.update_hint_resetIndicator))));
    }

}
