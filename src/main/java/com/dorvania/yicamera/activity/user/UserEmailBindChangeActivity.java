/*
 * Collects a new email address and the account password, checks them locally, and asks the server
 * to send a verification code for the email change. On a success code it opens
 * UserEmailBindIdentifyCodeActivity with the email under the "LOGIN_EMAIL" extra and request code
 * 6006. When that screen returns RESULT_OK, this one finishes too. The save button follows only
 * the email field. The password is checked on click by isInputValid, and server error codes are
 * routed to the email field, the password field or a toast. Requests use the token and secret of
 * the user cached in UserManager.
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
import com.dorvania.yicamera.util.StringValidator;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserEmailBindChangeActivity extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {
    private EdittextLayout emailLayout;
    private EdittextLayout passwordLayout;
    private Button saveButton;

    /**
     * Shows the loading indicator and calls requestEditSecurityProp with the cached user name, the
     * new email and the password. Both callbacks dismiss the loading before anything else. email
     * is final because the success callback forwards it to the next screen.
     */
    private void requestEmailCode(final String email, String pwd) {
        showLoading();
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.requestEditSecurityProp(userInfo.getUserName(), email, pwd, new SessionCallback() {
            @Override
            public void handleSuccess(int requestCode, JSONObject response) {
                AntsLog.d("UserEmailBindChangeActivity", "getEmailCode onYiSuccess response=" + response);
                dismissLoading();
                // A response with no "code" field yields -1, so it is handled like any code not
                // matched below.
                int returnCode = response.optInt("code", -1);
                if (returnCode == Response.getSuccessCode()) {
                    Intent identifyCodeIntent = new Intent(UserEmailBindChangeActivity.this, UserEmailBindIdentifyCodeActivity.class);
                    identifyCodeIntent.putExtra("LOGIN_EMAIL", email);
                    // 6006 must match the check in onActivityResult: the change only completes
                    // when the code screen returns RESULT_OK.
                    UserEmailBindChangeActivity.this.startActivityForResult(identifyCodeIntent, 6006);
                } else if (returnCode == 50107) {
                    emailLayout.showError(UserEmailBindChangeActivity.this.getString(R.string.account_err_emailPaired));
                } else if (returnCode == 20261) {
                    passwordLayout.showError(UserEmailBindChangeActivity.this.getString(R.string.account_err_password));
                } else {
                    getHelper().showToast(UserEmailBindChangeActivity.this.getString(R.string.account_err_network));
                }
            }

            @Override
            public void handleFailure(int code, String response) {
                AntsLog.d("UserEmailBindChangeActivity", "getEmailCode onYiFailure response=" + response);
                dismissLoading();
                getHelper().showToast(UserEmailBindChangeActivity.this.getString(R.string.account_err_network));
            }
        });
    }

    private boolean isInputValid() {
        String email = emailLayout.getEdittext().getText().toString().trim();
        String password = passwordLayout.getEdittext().getText().toString().trim();
        if (TextUtils.isEmpty(email) || !StringValidator.isValidEmail(email)) {
            emailLayout.showError(getString(R.string.account_err_emailFormat));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return true;

    }

    private void submit() {
        if (!isInputValid()) {
            return;
        }
        // Read and trimmed the same way as in isInputValid, so the values sent are the ones just
        // checked.
        String email = emailLayout.getEdittext().getText().toString().trim();
        String tk = passwordLayout.getEdittext().getText().toString().trim();
        requestEmailCode(email, tk);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the code screen closes this one. A back press there gives
        // RESULT_CANCELED and leaves the user here to edit the email.
        if (requestCode == 6006 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_bind_change);
        setTitle(getString(R.string.profile_email_bind));
        emailLayout = findViewById(R.id.etNewEmail);
        // The length caps come from integer resources, and setFilters replaces any filters the
        // EditText already had.
        emailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                .getInteger(R.integer.email_max_length))});
        // The password view id is taken from a different R class than the other views.
        passwordLayout = findViewById(com.syvolin.babycam.R.id.etPassword);
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                .getInteger(R.integer.password_max_length))});
        passwordLayout.setOnPasswordEyeClickListener(this);
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Starts disabled and is toggled afterwards only by emailWatcher; password content never
        // affects it.
        saveButton.setEnabled(false);
        emailLayout.getEdittext().addTextChangedListener(emailWatcher);
    }

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checks untrimmed text, so whitespace alone enables the button, and isInputValid then
            // rejects it on click after trimming.
            String email = emailLayout.getEdittext().getText().toString();
            if (TextUtils.isEmpty(email)) {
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
