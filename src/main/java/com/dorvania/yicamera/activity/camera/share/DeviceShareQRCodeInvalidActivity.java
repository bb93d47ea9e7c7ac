/*
 * Displays the text handed in the intent under the share title, and closes when OK is tapped.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

/**
 * Tells that a scanned share code can't be used here; the reason comes in "deviceShareMessage".
 */
public class DeviceShareQRCodeInvalidActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share_qrcode_invalid);
        setTitle(R.string.share_useQRCode);
        String message = getIntent().getStringExtra("deviceShareMessage");
        // A missing or empty message leaves the layout's own text in place.
        if (!TextUtils.isEmpty(message)) {
            ((TextView) findView(R.id.tvInvalidMessage)).setText(message);
        }
        findView(R.id.btnInvalidOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this screen closes; the screen below it in the task shows again.
                finish();
            }
        });
    }
}
