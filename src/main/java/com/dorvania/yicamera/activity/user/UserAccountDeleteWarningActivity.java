/*
 * Shows the account deletion warning text and opens the deletion feedback screen when Next is
 * tapped.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.syvolin.base.ui.SimpleBarRootActivity;

public class UserAccountDeleteWarningActivity extends SimpleBarRootActivity {
    Button nextButton;
    TextView promptText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_warning);
        setTitle(R.string.account_delete);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        promptText = findViewById(R.id.tvDeletePrompt);
        nextButton = findViewById(R.id.btnNext);
        // The prompt joins two string resources with a blank line between them, built at runtime
        // rather than stored as one resource.
        promptText.setText(getString(R.string.account_hint_deleteConfirm02) + "\n\n" + getString(R.string.account_yi_user_current_account_delete_prompt2));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next has no precondition here; the screen only informs before the feedback step.
                toActivity(UserAccountDeleteFeedbackActivity.class);
            }
        });
    }
}
