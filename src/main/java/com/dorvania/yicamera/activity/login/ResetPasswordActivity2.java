/*
 * Collects an emailed verification code and a new password entered twice, then sends them with the
 * email from the launching intent to the password-reset call. On success it opens
 * ShowResultActivity and closes itself. A shared text watcher enables the reset button only while
 * all three fields hold text. validateInput then checks the code, the password format and the
 * match in that order, stopping at the first failure. Transport failures and non-success response
 * codes both go through handleResetError, which puts known codes on the code field and shows a
 * generic network message for any other.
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
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;

import org.json.JSONObject;

public class ResetPasswordActivity2 extends SimpleBarRootActivity implements View.OnClickListener, EdittextLayout.OnPasswordEyeClickListener {

    private EdittextLayout codeInput;
    private EdittextLayout newPasswordInput;
    private EdittextLayout confirmPasswordInput;
    private Button resetButton;
    private String email;

    /**
     * Only afterTextChanged does any work, and it looks at raw, untrimmed text. A code of "   "
     * therefore enables the button, but validateInput trims the code and rejects it.
     */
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
                    && !TextUtils.isEmpty(newPasswordInput.getEdittext().getText().toString())
                    && !TextUtils.isEmpty(confirmPasswordInput.getEdittext().getText().toString());
            resetButton.setEnabled(result);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the views inflated
        // below use it.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password2);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        Intent intent = getIntent();
        // The email is read once here and reused both for the prompt text and for the reset
        // request.
        email = intent.getStringExtra("LOGIN_EMAIL");


        TextView tvEmailCodeDesc = findViewById(R.id.tvEmailCodeDesc);
        tvEmailCodeDesc.setText(String.format(getString(R.string.account_regist_verificationCode), email));

        codeInput = findViewById(R.id.etEmailCode);
        // The verification code is capped at 32 characters; both password fields share the
        // configured password maximum.
        codeInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        newPasswordInput = findViewById(R.id.etNewPassword1);
        newPasswordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});

        confirmPasswordInput = findViewById(R.id.etNewPassword2);
        confirmPasswordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});

        newPasswordInput.setOnPasswordEyeClickListener(this);
        confirmPasswordInput.setOnPasswordEyeClickListener(this);

        // The same watcher is on all three fields, so an edit to any one of them re-evaluates the
        // button.
        codeInput.getEdittext().addTextChangedListener(textWatcher);
        newPasswordInput.getEdittext().addTextChangedListener(textWatcher);
        confirmPasswordInput.getEdittext().addTextChangedListener(textWatcher);

        resetButton = findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });
        // The button starts disabled because the watcher fires only on later edits, not for the
        // initial empty fields.
        resetButton.setEnabled(false);
    }

    /**
     * Each check shows its error on the offending field and returns false at once, so only the
     * first problem is reported. The code is trimmed but the password is not, so leading or
     * trailing spaces count as part of the password.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(codeInput.getEdittext().getText().toString().trim())) {
            codeInput.showError(getString(R.string.account_login_enterVerificationCode));
            return false;
        }
        String password = newPasswordInput.getEdittext().getText().toString();
        if (!AccountUtils.isValidPassword(password)) {
            newPasswordInput.showError(getString(R.string.account_err_passwordFormt));

            // Only a password-format failure is reported to statistics; an empty code or a
            // mismatch is not.
            StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            return false;
        }
        // Exact, case-sensitive comparison against the untrimmed confirmation field.
        if (!password.equals(confirmPasswordInput.getEdittext().getText().toString())) {
            confirmPasswordInput.showError(getString(R.string.account_err_enterNotMatch));
            return false;
        }
        return true;
    }

    /**
     * Server codes 20253, 40111 and 40112 are shown inline on the code field. Any other code,
     * including the -1 default from a response without "code", falls to a generic network message.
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
        }
    }

    /**
     * Only "text1" is sent, so ShowResultActivity shows a single line. finish() keeps Back from
     * returning to this form.
     */
    private void navigateToResult() {
        Intent intent = new Intent();
        intent.putExtra("text1", getString(R.string.account_password_resetSuccessful));
        intent.setClass(ResetPasswordActivity2.this, ShowResultActivity.class);
        startActivity(intent);
        finish();
    }

    private void submitReset() {
        if (!validateInput()) {
            return;
        }
        // The loading indicator is dismissed first in both callbacks, before any error handling or
        // navigation.
        showLoading();
        String verifyCode = codeInput.getEdittext().getText().toString().trim();
        String pwdStr = newPasswordInput.getEdittext().getText().toString();
        new UserApi(null, null).resetPassword(email, pwdStr, verifyCode, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String errorMsg) {
                dismissLoading();
                handleResetError(errorCode);
            }

            @Override
            public void handleSuccess(int actionId, JSONObject jsonObject) {
                dismissLoading();
                // A response body without "code" yields -1, which is never the success code and
                // ends in the generic message.
                int code = jsonObject.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    navigateToResult();
                } else {
                    handleResetError(code);
                }
            }
        });
    }


    @Override
    public void onEyeClick() {
        // Fires for either password field, since both register this activity as their eye
        // listener.
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_RESET);
    }
}
