/*
 * Shows the post-pairing success screen with three feature captions, each joining two string
 * resources with a space, and a tip that is blanked to a single space unless CloudManager reports
 * a trial user. Tapping "next" opens PremiumCloudActivity and closes this screen.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;

public class CongratulationsActivity extends SimpleBarRootActivity {
    private TextView cloudText;
    private TextView recordText;
    private TextView timeText;
    private TextView tipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);
        hideTitleBar(true);
        findView(com.dorvania.yicamera.yilife.R.id.next).setOnClickListener(this);
        cloudText = findView(R.id.text_cloud);
        recordText = findView(R.id.text_record);
        timeText = findView(R.id.text_time);
        cloudText.setText(getString(R.string.pairing_may_congratulations_icon_text_1_line_1) + " " + getString(R.string.pairing_may_congratulations_icon_text_1_line_2));
        recordText.setText(getString(R.string.pairing_may_congratulations_icon_text_2_line_1) + " " + getString(R.string.pairing_may_congratulations_icon_text_2_line_2));
        timeText.setText(getString(R.string.pairing_may_congratulations_icon_text_3_line_1) + " " + getString(R.string.pairing_may_congratulations_icon_text_3_line_2));
        tipText = findView(R.id.tip_congratulations);
        if (!CloudManager.getInstance().isTrialUser()) {
            tipText.setText(" ");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the "next" view has this listener, so any click here means continue.
        toActivity(PremiumCloudActivity.class);
        // Finishing means back from the premium screen does not return here.
        finish();
    }
}
