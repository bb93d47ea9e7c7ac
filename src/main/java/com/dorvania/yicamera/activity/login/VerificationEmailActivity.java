/*
 * Shows the check-your-email step after registration. The address from the USER_EMAIL extra is
 * formatted into the tip text. Resend calls the activation-code API with the USER_NICKNAME and
 * USER_PASSWORD extras, and the cannot-receive action opens a help page in a web view, with the
 * page's language chosen by region.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;

import org.json.JSONObject;

public class VerificationEmailActivity extends SimpleBarRootActivity {
    private TextView emailView;

    private TextView resendView;

    private TextView cannotReceiveView;

    private LinearLayout cannotReceiveLayout;

    /**
     * Read from the USER_EMAIL extra in onCreate; when it is null, the tip and email texts are
     * left as the layout defines them.
     */
    private String email;

    private void resendVerificationEmail() {
        Intent intent = getIntent();
        String nickname = intent.getStringExtra("USER_NICKNAME");
        String password = intent.getStringExtra("USER_PASSWORD");
        // The resend label is hidden before the request is made, and nothing in this class shows
        // it again, so it can be used once per screen instance.
        resendView.setVisibility(View.GONE);
        UserApi userApi = new UserApi(null, null);
        userApi.resendActivationCode(nickname, email, password, new SessionCallback() {

            @Override
            public void handleFailure(int statusCode, String responseString) {
                getHelper().showToast(getString(R.string.account_err_network));
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject response) {
                // On a success code the layout is hidden and the cannot-receive label is shown;
                // any other code leaves the views unchanged, with no message.
                int code = response.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    cannotReceiveLayout.setVisibility(View.GONE);
                    cannotReceiveView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvResend) {
            resendVerificationEmail();
        } else if (id == R.id.tvCanNotReceiveEmail) {
            // The region check picks the lang parameter of the help page: cn in China, en
            // elsewhere.
            if (RegionManager.isChina()) {
                WebViewActivity.launch(VerificationEmailActivity.this, "", "http://faq.vendor.example/result/nomail?lang=cn");
            } else {
                WebViewActivity.launch(VerificationEmailActivity.this, "", "http://faq.vendor.example/result/nomail?lang=en");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_verification_email);
        email = getIntent().getStringExtra("USER_EMAIL");
        emailView = findView(R.id.tvEmail);
        resendView = findView(R.id.tvResend);
        cannotReceiveView = findView(R.id.tvCanNotReceiveEmail);
        cannotReceiveLayout = findView(R.id.llCanNotReceiveEmail);
        resendView.setOnClickListener(this);
        cannotReceiveView.setOnClickListener(this);
        if (email != null) {
            // The formatted message with the trimmed address goes into both the tip view and the
            // email view.
            String mailStr = String.format(getString(R.string.account_regist_verificationCode), email.trim());
            ((TextView) findView(com.syvolin.babycam.R.id.tvTip)).setText(mailStr);
            emailView.setText(mailStr);
        }
    }
}
