/*
 * Shows a tutorial page with an icon embedded inline in its text, plus a button that opens the
 * cloud purchase flow. Whether the user is a trial user decides the button label and whether the
 * free-trial tips stay visible.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.CenteredImageSpan;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.cloud.newCloud.download.CloudManager;

public class CameraAlarmTutorial extends SimpleBarRootActivity {
    private TextView tutorialText;
    private Button moreButton;

    /**
     * moreButton is the only view this screen registers, so a click here opens the default
     * purchase flow.
     */
    @Override
    public void onClick(View v) {
        CloudManager.getInstance().openDefaultPurchase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_tutorial);
        setTitle(R.string.alert_page_may_headline);

        tutorialText = findView(R.id.text_go_home);
        // The "+ 1" appends the character "1" as a one-character slot, which the span on the next
        // lines covers with the icon.
        SpannableStringBuilder tutorialString = new SpannableStringBuilder(getString(R.string.alert_page_may_headline_tutorial_1) + 1);
        CenteredImageSpan mIconSpan = new CenteredImageSpan(this, R.drawable.main_tab_live_checked, 2);
        tutorialString.setSpan(mIconSpan, tutorialString.length() - 1, tutorialString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tutorialString.append(getString(R.string.alert_page_may_headline_tutorial_1_after_home_icon));
        tutorialText.setText(tutorialString);

        moreButton = findView(R.id.more_button);
        moreButton.setOnClickListener(this);
        // Trial users keep both free-tip views; for other users they are removed from the layout.
        if (CloudManager.getInstance().isTrialUser()) {
            moreButton.setText(R.string.alert_page_may_headline_tutorial_more_button_free_trial);
        } else {
            findView(R.id.tvFreeTip1).setVisibility(View.GONE);
            findView(R.id.tvFreeTip2).setVisibility(View.GONE);
            moreButton.setText(R.string.alert_page_may_headline_tutorial_more_button_no_free_trial);
        }
    }
}
