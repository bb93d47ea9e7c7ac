/*
 * Second step of the phone or email reset: it reads the account and the mode from the intent and
 * collects the received code and a new password entered twice. A shared text watcher enables
 * submit only while all three fields hold text. validateInput checks the code, the password
 * format, the strength (only in the China region) and the match. On success a message is shown and
 * the screen finishes without a result page. Failures map server codes onto the code field.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;

import org.json.JSONObject;

public class ResetPasswordSmsActivity2 extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {
    private Button submitButton;
    private String email;
    private EdittextLayout codeInput;
    private EdittextLayout passwordInput;
    private EdittextLayout confirmInput;
    /**
     * Defaults to true when the launching intent lacks "resetPasswordIsPhone".
     */
    private boolean isPhoneReset;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            boolean result = !TextUtils.isEmpty(codeInput.getEdittext().getText().toString())
                    && !TextUtils.isEmpty(passwordInput.getEdittext().getText().toString())
                    && !TextUtils.isEmpty(confirmInput.getEdittext().getText().toString());
            submitButton.setEnabled(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password_sms2);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        submitButton = findView(R.id.btnHandIn);
        codeInput = findView(R.id.etPhoneCode);
        passwordInput = findView(R.id.etNewPassword1);
        confirmInput = findView(R.id.etNewPassword2);
        TextView emailCodeView = findView(R.id.codePrompt);

        codeInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        passwordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        confirmInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});

        // Submit routes to this activity's onClick, which reacts only to btnHandIn.
        submitButton.setOnClickListener(this);
        passwordInput.setOnPasswordEyeClickListener(this);
        confirmInput.setOnPasswordEyeClickListener(this);
        codeInput.getEdittext().addTextChangedListener(textWatcher);
        passwordInput.getEdittext().addTextChangedListener(textWatcher);
        confirmInput.getEdittext().addTextChangedListener(textWatcher);

        Intent intent = getIntent();
        email = intent.getStringExtra("resetPasswrodEmail");
        isPhoneReset = intent.getBooleanExtra("resetPasswordIsPhone", true);
        // Both prompt strings are formatted with the same account value; only the template differs
        // by mode.
        emailCodeView.setText(isPhoneReset ? String.format(getString(R.string.account_regist_verificationCode), email) : String.format(getString(R.string.account_yi_user_email_code_prompt), email));
    }

    /**
     * The order matters. An empty code fails first, then a bad format (reported to statistics),
     * then in the China region a strength of -1. The match is checked only after these. For
     * example, outside China a well-formed password never gets a strength check.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(codeInput.getEdittext().getText().toString().trim())) {
            codeInput.showError(getString(R.string.account_login_enterVerificationCode));
            return false;
        }
        String password = passwordInput.getEdittext().getText().toString();
        if (AccountUtils.isValidPassword(password)) {
            if (RegionManager.isChina()) {
                // -1 marks a weak password
                int state = AccountUtils.checkPasswordStrength(password);
                if (state == -1) {
                    passwordInput.showError(getString(R.string.account_yi_user_password_weak));
                    return false;
                }
            }
            if (!password.equals(confirmInput.getEdittext().getText().toString())) {
                confirmInput.showError(getString(R.string.account_err_enterNotMatch));
                return false;
            }
            return true;
        } else {
            passwordInput.showError(getString(R.string.account_err_passwordFormt));
            StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            return false;
        }
    }

    private void submitReset() {
        if (!validateInput()) {
            return;
        }
        showLoading();
        String verifyCode = codeInput.getEdittext().getText().toString().trim();
        String pwdStr = passwordInput.getEdittext().getText().toString();

        // The flag tells the reset call whether the account is a phone number or an email; the
        // trimmed code and the untrimmed password are sent with it.
        new UserApi(null, null).resetPasswordByCode(isPhoneReset, email, pwdStr, verifyCode, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String errorMsg) {
                dismissLoading();
                handleResetError(errorCode);
            }

            @Override
            public void handleSuccess(int actionId, JSONObject jsonObject) {
                dismissLoading();
                int code = jsonObject.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    // Success ends with a message and finish() instead of the result screen used
                    // by the email-code flow.
                    getHelper().showMessage(getString(R.string.system_resetSuccess));
                    finish();
                } else {
                    handleResetError(code);
                }
            }
        });
    }

    /**
     * Same code mapping as the email reset screen. Unlike the first step, nothing here reloads,
     * since this screen has no captcha.
     */
    private void handleResetError(int code) {
        switch (code) {
            case 20253:
                codeInput.showError(getString(R.string.account_err_inexistence));
                break;
            case 40111:
                codeInput.showError(getString(R.string.account_err_verifyCode));
                break;
            case 40112:
                codeInput.showError(getString(R.string.account_regist_verificationCodeOverdue));
                break;
            default:
                getHelper().showMessage(getString(R.string.account_err_network));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnHandIn) {
            submitReset();
        }
    }

    /**
     * Intentionally a no-op: eye toggles on this screen report nothing.
     */
    @Override
    public void onEyeClick() {

    }
}
