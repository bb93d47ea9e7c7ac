/*
 * Email and password sign-in screen. onCreate binds the views, caps input lengths, attaches
 * listeners and pre-fills the last account from preferences; one shared TextWatcher enables the
 * login button only while both fields hold text. Pressing login runs performLogin, which validates
 * the input, shows a loading indicator and calls UserManager.loginYiAccount. Its callback hides
 * the indicator, then either finishes with RESULT_OK or turns the status into an error message
 * through handleLoginError. Back, navigation, the password eye, sign-up and forgot-password
 * actions each report a statistics event.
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
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

public class UserLoginActivity extends SimpleBarRootActivity implements View.OnClickListener, EdittextLayout.OnPasswordEyeClickListener {

    private final static String logTag = UserLoginActivity.class.getSimpleName();

    private EdittextLayout accountLayout;//账号输入框

    private EdittextLayout passwordLayout;//密码输入框

    private TextView signupLink;//注册文本链接

    private TextView forgotPasswordLink;//找回密码文本链接

    private Button loginButton;//登陆按钮

    /**
     * Both fields share this watcher, so it reads both on every change rather than using s, which
     * holds only the edited field.
     */
    private TextWatcher inputWatcher = new TextWatcher() {//账号和密码都不为空时才能登录

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String account = accountLayout.getEdittext().getText().toString();

            String password = passwordLayout.getEdittext().getText().toString();

            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {

                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }

        }


    };

    //验证账号和密码
    private boolean validateInput() {

        boolean match;

        // The account is trimmed before the email check but the password is not, so spaces in a
        // password are kept.
        String useAccount = accountLayout.getEdittext().getText().toString().trim();

        String usePassword = passwordLayout.getEdittext().getText().toString();

        match = AccountUtils.isValidEmail(useAccount);

        if (!match) {
            // Checks stop at the first failure, so only one field shows an error at a time.
            accountLayout.showError(getString(R.string.account_err_accountFormat));
            return false;
        }

        // The button state already requires a non-empty password; this repeats the check at the
        // moment of login.
        if (TextUtils.isEmpty(usePassword)) {
            passwordLayout.showError(getString(R.string.account_regist_password));
            return false;
        }

        return true;

    }

    private void handleLoginError(int status) {

        // Three statuses map to a message on a specific field: 20253 and 40110 to the account
        // field, 20261 to the password field. Any other code, including unknown server values,
        // shows the generic network message.
        switch (status) {
            case 20253:
                accountLayout.showError(getString(R.string.account_err_inexistence));
                break;
            case 40110:
                accountLayout.showError(getString(R.string.account_err_nonactivated));
                break;
            case 20261:
                passwordLayout.showError(getString(R.string.account_err_password));
                break;
            default:
                getHelper().showMessage(getString(R.string.account_err_network));
                break;
        }

        AntsLog.d(logTag, "Error code: " + status);

    }

    private void performLogin() {

        if (!validateInput()) return;

        // Uses the same trimming as validateInput, so the account sent is the one that was
        // validated.
        String useAccount = accountLayout.getEdittext().getText().toString().trim();

        String usePassword = passwordLayout.getEdittext().getText().toString();

        // Each callback path calls dismissLoading, so the indicator is cleared on success and on
        // failure.
        showLoading();

        UserManager.getInstance().loginYiAccount(useAccount, usePassword, new Callback2<Boolean>() {
            @Override
            public void onFailure(int errorCode, Bundle bundle) {
                dismissLoading();
                handleLoginError(errorCode);
            }

            @Override
            public void onSuccess(int status, Boolean isActivated) {

                dismissLoading();
                // onSuccess can still carry a non-success status, which is routed to the same
                // error handling as onFailure.
                if (status == Response.getSuccessCode()) {

                    Intent data = new Intent();

                    // The caller gets only RESULT_OK with an empty intent; no account data is
                    // returned.
                    setResult(RESULT_OK, data);

                    finish();

                } else {
                    handleLoginError(status);
                }


            }
        });


    }

    @Override
    public void onEyeClick() {

        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_LOGIN);

    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // The event is reported after super.onBackPressed, so it is sent even when the screen is
        // already finishing.
        StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.SYVOLIN_LOGIN_BACK);

    }


    @Override
    public void onNavigationIconClick(View view) {

        super.onNavigationIconClick(view);

        StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.SYVOLIN_LOGIN_BACK);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate so it applies when the window is created.
        this.setTheme(R.style.CameraConnectionTheme);

        super.onCreate(savedInstanceState);

        setNavigationIcon(R.drawable.ic_camera_connection_back);

        setContentView(R.layout.activity_user_login);

        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        accountLayout = findViewById(R.id.etEmail);

        int maxEmailLength = getResources().getInteger(R.integer.email_max_length);

        // Caps typed or pasted account text at the length from resources; the password field gets
        // its own cap below.
        accountLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxEmailLength)});

        passwordLayout
                = findViewById(com.syvolin.babycam.R.id.etPassword);

        int maxPasswordLength = getResources().getInteger(R.integer.password_max_length);

        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxPasswordLength)});

        signupLink = findViewById(R.id.tvSignup);

        forgotPasswordLink = findViewById(R.id.tvForgotPassword);

        loginButton = findViewById(R.id.btnSignin);

        passwordLayout.setOnPasswordEyeClickListener(this);

        signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(UserRegisterActivity.class);

                StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.REGISTER);

            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(ResetPasswordActivity.class);

                StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.FORGOT_PASSWORD);

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });

        EditText editText = accountLayout.getEdittext();

        editText.addTextChangedListener(inputWatcher);

        passwordLayout.getEdittext().addTextChangedListener(inputWatcher);

        // Starts disabled because the watcher only runs on text changes; the setText below
        // triggers it, but the empty password keeps the button off.
        loginButton.setEnabled(false);

        String lastAccount = PreferenceManager.getInstance().getString("LAST_USER_ACCOUNT");

        editText.setText(lastAccount);

        // Places the cursor after the pre-filled account so the user can edit from the end.
        editText.setSelection(editText.getText().length());

    }

}
