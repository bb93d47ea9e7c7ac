/*
 * Runs the first step of a password reset, by phone or by email, guarded by an image captcha. The
 * tabs set the shared isPhoneReset flag. validateAccount, the request and the next screen all read
 * that flag. The captcha image is reloaded on start, on a tap on the image, and after every
 * verification error. Each reload clears the typed code. On success the account and the mode are
 * passed to ResetPasswordSmsActivity2, and this screen closes.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;

import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordSmsActivity extends SimpleBarRootActivity {

    private ImageView captchaImage;
    private EdittextLayout codeInput;
    private Button nextButton;
    private ProgressBar progressBar;
    /**
     * True means phone mode. It starts true to match the phone tab selected in onCreate and is
     * changed only by the tab clicks.
     */
    private boolean isPhoneReset;
    private EdittextLayout accountInput;
    private TextView phoneTab;
    private TextView emailTab;

    /**
     * Enables Next only when both the account and the captcha fields have text, untrimmed. The
     * 4-character rule is enforced later, in validateForm.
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
            boolean result = !TextUtils.isEmpty(accountInput.getEdittext().getText().toString())
                    && !TextUtils.isEmpty(codeInput.getEdittext().getText().toString());
            nextButton.setEnabled(result);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password_sms);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        captchaImage = findView(R.id.ivCode);
        codeInput = findView(com.dorvania.yicamera.yilife.R.id.etCode);
        nextButton = findView(R.id.btnNext);
        progressBar = findView(R.id.pbLoading);
        accountInput = findView(R.id.etEmail);
        phoneTab = findView(R.id.resetPasswordPhone);
        emailTab = findView(R.id.resetPasswordEmail);


        // Only the account field is length-capped here; the captcha field gets no filter.
        accountInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});

        codeInput.getEdittext().addTextChangedListener(textWatcher);
        accountInput.getEdittext().addTextChangedListener(textWatcher);

        // All four views route to this activity's onClick, which dispatches on the view id.
        captchaImage.setOnClickListener(this);
        phoneTab.setOnClickListener(this);
        emailTab.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        phoneTab.setSelected(true);
        emailTab.setSelected(false);
        isPhoneReset = true;
        // Loads the first captcha right away so the user has an image to copy.
        refreshCaptcha();
    }

    /**
     * Returns an error message to show, or null when the account is valid. The rule depends on the
     * current mode: phone format in phone mode, email format otherwise.
     */
    private String validateAccount(String account) {
        boolean valid;
        if (isPhoneReset) {
            valid = AccountUtils.isValidPhone(account);
        } else {
            valid = AccountUtils.isValidEmail(account);
        }
        if (!valid) {
            return getString(R.string.account_err_accountFormat);
        }
        return null;
    }

    private boolean validateForm() {
        String accountStr = accountInput.getEdittext().getText().toString().trim();
        String error = validateAccount(accountStr);
        if (error != null) {
            accountInput.showError(error);
            return false;
        }
        // The trimmed captcha must be exactly 4 characters. "ab12" passes, while "ab1" or "ab123"
        // shows the verify-code error.
        if (codeInput.getEdittext().getText().toString().trim().length() != 4) {
            codeInput.showError(getString(R.string.account_err_verifyCode));
            return false;
        }
        return true;
    }

    /**
     * Known codes are shown on the field they concern. Any other code is appended to the network
     * message, so a response without "code" shows that message followed by -1.
     */
    private void handleVerifyError(int code) {
        switch (code) {
            case 20253:
                accountInput.showError(getString(R.string.account_err_inexistence));
                break;
            case 40110:

                accountInput.showError(getString(R.string.account_err_nonactivated));
                break;
            case 40120:

                codeInput.showError(getString(R.string.account_err_verifyCode));
                break;
            default:
                getHelper().showMessage(getString(R.string.account_err_network) + code);
                break;
        }
        // Every error path reloads the captcha and clears the typed code, so the user must enter
        // the new image's text.
        refreshCaptcha();
    }

    /**
     * Shows the progress bar and fetches the captcha image. Network failure, undecodable bytes and
     * an exception while reading all end the same way: the progress bar hidden, the error image
     * shown and the code field emptied.
     */
    private void refreshCaptcha() {
        progressBar.setVisibility(View.VISIBLE);
        new UserApi(null, null).getValidationCode(new ResponseCallback() {
            @Override
            public void onFailure(int code, OkHttpException e) {
                progressBar.setVisibility(View.INVISIBLE);
                captchaImage.setImageResource(R.drawable.ic_code_error);
                // Clearing the code field fires the text watcher, which disables Next.
                codeInput.getEdittext().setText("");
            }

            @Override
            public void onResponse(int code, Response response) {
                super.onResponse(code, response);
                try {
                    progressBar.setVisibility(View.INVISIBLE);
                    // A null from decodeDrawable means the bytes were not a usable image, so the
                    // error icon is shown in its place.
                    Drawable drawable = CommonUtils.decodeDrawable(getResources(), response.body().bytes());
                    if (drawable != null) {
                        captchaImage.setImageDrawable(drawable);
                    } else {
                        captchaImage.setImageResource(R.drawable.ic_code_error);
                    }
                    codeInput.getEdittext().setText("");
                } catch (Exception e) {
                    progressBar.setVisibility(View.INVISIBLE);
                    captchaImage.setImageResource(R.drawable.ic_code_error);
                    codeInput.getEdittext().setText("");

                }
            }

            // Left empty: the captcha arrives as raw image bytes through onResponse, not as JSON.
            @Override
            public void onJsonResponse(int code, JSONObject jsonObject) {

            }
        });
    }

    private void submitNext() {
        if (!validateForm()) {
            return;
        }
        showLoading();
        // The account is final because the success callback passes it on to the next screen.
        final String account = accountInput.getEdittext().getText().toString().trim();
        String verifyCode = codeInput.getEdittext().getText().toString().trim();

        new UserApi(null, null).requestResetPasswordByType(isPhoneReset, account, verifyCode, new SessionCallback() {
            @Override
            public void handleFailure(int errorCode, String errorMsg) {
                dismissLoading();
                handleVerifyError(errorCode);
            }

            @Override
            public void handleSuccess(int actionId, JSONObject jsonObject) {
                dismissLoading();
                int code = jsonObject.optInt("code", -1);
                // The success code comes from the base HTTP Response class, fully qualified here
                // because okhttp3.Response is imported.
                if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                    Intent intent = new Intent(ResetPasswordSmsActivity.this, ResetPasswordSmsActivity2.class);
                    // These extra keys, including the "resetPasswrodEmail" spelling, must match
                    // what ResetPasswordSmsActivity2 reads. The value may be a phone number
                    // despite the name.
                    intent.putExtra("resetPasswrodEmail", account);
                    intent.putExtra("resetPasswordIsPhone", isPhoneReset);
                    startActivity(intent);
                    finish();
                } else {
                    handleVerifyError(code);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnNext:
                submitNext();
                break;
            case R.id.ivCode:
                refreshCaptcha();
                break;
            // Switching tabs clears the account field, which disables Next through the watcher.
            // Both tabs set the same hint.
            case R.id.resetPasswordEmail:
                isPhoneReset = false;
                phoneTab.setSelected(false);
                emailTab.setSelected(true);
                accountInput.getEdittext().setText("");
                accountInput.getEdittext().setHint(R.string.account_login_enterAccount);
                break;
            case R.id.resetPasswordPhone:
                isPhoneReset = true;
                phoneTab.setSelected(true);
                emailTab.setSelected(false);
                accountInput.getEdittext().setText("");
                accountInput.getEdittext().setHint(R.string.account_login_enterAccount);
                break;
        }
    }
}
