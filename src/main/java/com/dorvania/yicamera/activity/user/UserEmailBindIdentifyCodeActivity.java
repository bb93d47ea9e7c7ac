/*
 * Second step of the email change: sends the verification code the user typed, together with the
 * email received in the "LOGIN_EMAIL" extra, to updateSecurityProp. On a success code it stores
 * the email from the response's "data" object in the cached UserInfo, returns RESULT_OK and
 * finishes, which lets UserEmailBindChangeActivity finish as well. Server codes 50107 and 40111
 * and transport failures are reported as a toast or as an inline error on the code field. Save is
 * enabled only while the code field is non-empty.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserEmailBindIdentifyCodeActivity extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {
    private EdittextLayout codeLayout;
    private Button saveButton;
    /**
     * Read once in onCreate; stays null when there is no intent or no such extra.
     */
    private String email;

    /**
     * Shows loading and builds UserApi from the cached token and secret. Both callbacks dismiss
     * loading before acting on the result.
     */
    private void modifyEmail(final String email, String code) {
        showLoading();
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.updateSecurityProp(userInfo.getUserName(), email, code, new SessionCallback() {
            @Override
            public void handleSuccess(int requestCode, JSONObject response) {
                AntsLog.d("UserEmailBindIdentifyCodeActivity", "doModifyUserEmail onYiSuccess response=" + response);
                dismissLoading();
                int returnCode = response.optInt("code", -1);
                if (returnCode == Response.getSuccessCode()) {
                    JSONObject jsonObject = response.optJSONObject("data");
                    // The email cached locally is the one the server echoes back, not the one
                    // typed earlier; optString gives an empty string if the key is absent, and
                    // that is what gets stored.
                    String email = jsonObject.optString("email");
                    UserManager.getInstance().getUserInfo().setEmail(email);
                    Intent intent = new Intent();
                    // RESULT_OK is what UserEmailBindChangeActivity waits for under request code
                    // 6006 before closing itself.
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (returnCode == 50107) {
                    getHelper().showToast(R.string.account_err_emailPaired);
                } else if (returnCode == 40111) {
                    codeLayout.showError(getString(R.string.account_err_verifyCode));
                } else {
                    getHelper().showToast(getString(R.string.account_err_network));
                }
            }

            @Override
            public void handleFailure(int code, String response) {
                dismissLoading();
                getHelper().showToast(getString(R.string.account_err_network));
                AntsLog.d("UserEmailBindIdentifyCodeActivity", "doModifyUserEmail onYiSuccess onYiFailure=" + response);
            }
        });
    }

    /**
     * No check beyond the watcher: the trimmed code is sent as is, so input made only of
     * whitespace reaches the server as an empty string.
     */
    private void submit() {
        String code = codeLayout.getEdittext().getText().toString().trim();
        modifyEmail(email, code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_bind_identify_code);
        setTitle(getString(R.string.profile_email_bind));

        Intent intent = getIntent();
        if (intent != null) {
            email = intent.getStringExtra("LOGIN_EMAIL");
        }
        AntsLog.d("UserEmailBindIdentifyCodeActivity", "email=" + email);
        codeLayout = findViewById(R.id.etEmailCode);
        // The code field reuses the email length-limit resource.
        codeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                .getInteger(R.integer.email_max_length))});
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        saveButton.setEnabled(false);
        codeLayout.getEdittext().addTextChangedListener(codeWatcher);
    }

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String code = codeLayout.getEdittext().getText().toString();
            if (TextUtils.isEmpty(code)) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
        }
    };

    @Override
    public void onEyeClick() {
    }
}
