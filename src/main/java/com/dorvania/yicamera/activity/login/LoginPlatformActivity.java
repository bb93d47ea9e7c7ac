/*
 * Signs a user in with a phone number or an email address and a password, and links to sign-up and
 * password reset. initView binds the fields, caps their lengths, enables the login button only
 * while both fields are non-empty, and fills in the last account. handleIntentExtras then shows a
 * logout hint if the launcher passed a password error code. A login tap runs validateInput and
 * calls UserManager; on success it either stops at the weak-password dialog or goes to the main
 * screen through goToMain, which a successful sign-up result (request 5002) also reaches.
 * showLoginError turns failure codes into field errors or a toast.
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

import com.dorvania.yicamera.AppInitializer;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.user.UserPasswordChangeActivity;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.util.StringValidator;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;

/**
 * @description 登录方式
 */

public class LoginPlatformActivity extends SimpleBarRootActivity implements View.OnClickListener, EdittextLayout.OnPasswordEyeClickListener {
    private EdittextLayout accountLayout;
    private TextView forgotPasswordText;
    private Button loginButton;
    private EdittextLayout passwordLayout;
    private TextView signupText;
    private TextView xiaomiLoginButton;

    /**
     * Shared by both fields, so an edit to either one re-checks both. Whitespace counts as content
     * here; validateInput trims the account later.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (TextUtils.isEmpty(accountLayout.getEdittext().getText().toString()) || TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
                loginButton.setEnabled(false);
            } else {
                loginButton.setEnabled(true);
            }
        }
    };

    /**
     * Returns true when the strength check gives -1: it sets USER_IS_WEEK_PASSWORD and shows a
     * dialog whose right button opens the password change screen, and the caller then skips
     * goToMain. Any other result removes the flag and returns false, so a flag left by an earlier
     * weak login is cleared.
     */
    private boolean checkWeakPassword(String password) {
        if (StringValidator.checkPasswordStrength(password) == -1) {
            PreferenceManager.getInstance().putBoolean("USER_IS_WEEK_PASSWORD", true);
            getHelper().showConfirmDialog(R.string.account_password_strengthHint, R.string.cancel, R.string.account_password_reset, new OnDialogButtonClickListener() {
                @Override
                public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                    toActivity(UserPasswordChangeActivity.class);
                }

                @Override
                public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
                }
            });
            return true;
        } else {
            PreferenceManager.getInstance().remove("USER_IS_WEEK_PASSWORD");
            return false;
        }
    }

    /**
     * 20261 marks the password field, while 40110 and 20253 mark the account field. Any other
     * code, including a non-success code passed in from onSuccess, shows the generic network
     * toast.
     */
    private void showLoginError(int errCode) {
        switch (errCode) {
            case 20261:
                passwordLayout.showError(getString(R.string.account_err_password));
                break;
            case 40110:
                accountLayout.showError(getString(R.string.account_err_nonactivated));
                break;
            case 20253:
                accountLayout.showError(getString(R.string.account_err_inexistence));
                break;
            default:
                getHelper().showToast(getString(R.string.account_err_network));
        }
    }

    /**
     * 处理通过Intent带过来的Extra信息
     */
    private void handleIntentExtras() {
        // Enabled before any extra is read, so it is set whichever extras arrive. When
        // scanQRRodeLogin is present, the password-error extra is not checked.
        xiaomiLoginButton.setEnabled(true);
        Intent intent = getIntent();
        if (intent.hasExtra("scanQRRodeLogin")) {
            getIntent().getBooleanExtra("scanQRRodeLogin", false);
        } else if (intent.hasExtra("userPasswordError")) {
            //用户密码被修改
            final int errCode = getIntent().getIntExtra("userPasswordError", -1);
            // -1 is the default for a missing or non-int extra, so only a code of 0 or more shows
            // the logout hint.
            if (errCode > -1) getHelper().showLogoutHintDialog(getString(R.string.account_logout_hint), errCode, 1, false, null);
        }
    }

    private void initView() {
        accountLayout = findViewById(R.id.etMobile);
        passwordLayout = findViewById(com.syvolin.babycam.R.id.etPassword);
        signupText = findViewById(R.id.tvSignup);
        loginButton = findViewById(R.id.btnSignin);
        forgotPasswordText = findViewById(R.id.tvForgotPassword);
        xiaomiLoginButton = findView(R.id.btnXiaomiLogin);
        xiaomiLoginButton.setOnClickListener(this);
        passwordLayout.setOnPasswordEyeClickListener(this);

        signupText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Length caps come from integer resources. A LengthFilter truncates longer typed or pasted
        // text instead of rejecting it.
        InputFilter emailLengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length));
        accountLayout.getEdittext().setFilters(new InputFilter[]{emailLengthFilter});
        InputFilter passwordLengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length));
        passwordLayout.getEdittext().setFilters(new InputFilter[]{passwordLengthFilter});

        EditText editText = accountLayout.getEdittext();
        editText.addTextChangedListener(inputWatcher);
        passwordLayout.getEdittext().addTextChangedListener(inputWatcher);
        // The button starts disabled. The watchers are already attached, so the prefill below runs
        // afterTextChanged, which keeps the button disabled while the password is still empty.
        loginButton.setEnabled(false);

        // Restores the last account and puts the cursor after its last character.
        editText.setText(PreferenceManager.getInstance().getString("LAST_USER_ACCOUNT"));
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void onEyeClick() {
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_LOGIN);
    }

    /**
     * The account is trimmed, but the password is sent exactly as typed, so spaces in it count.
     * Both callback paths pair showLoading with dismissLoading. A success callback whose code
     * differs from Response.getSuccessCode() is handled like a failure.
     */
    private void login() {
        if (!validateInput()) return;
        final String account = accountLayout.getEdittext().getText().toString().trim();
        final String password = passwordLayout.getEdittext().getText().toString();

        showLoading();
        UserManager.getInstance().loginYiAccountByMobileOrEmail(account, password, new Callback2<Boolean>() {
            @Override
            public void onFailure(int errCode, Bundle extras) {
                dismissLoading();
                showLoginError(errCode);
            }

            @Override
            public void onSuccess(int code, Boolean aBoolean) {
                dismissLoading();
                if (code == Response.getSuccessCode()) {
                    // The strength check runs on the password just sent. When it is weak, the user
                    // stays on this screen with the dialog instead of reaching the main screen.
                    if (!checkWeakPassword(password)) goToMain();
                } else {
                    showLoginError(code);
                }
            }
        });
    }

    /**
     * Restarts the user services for the signed-in account (as the international screen does),
     * clears FIRST_LOGIN_AGREEMENT, then finishes so Back from the main screen does not return to
     * login.
     */
    private void goToMain() {
        AppInitializer.getInstance().restartServices();
        getHelper().putBooleanPreference("FIRST_LOGIN_AGREEMENT", false);
        Intent intent = new Intent(LoginPlatformActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The trimmed account must pass either the phone check or the email check; an email address,
     * for example, passes through isValidEmail even though it fails isValidPhone. The password
     * only has to be non-empty here, because its strength is checked after a successful login.
     */
    private boolean validateInput() {
        String account = accountLayout.getEdittext().getText().toString().trim();
        Boolean isPhone = StringValidator.isValidPhone(account);
        Boolean isEmail = StringValidator.isValidEmail(account);
        if (!isPhone && !isEmail) {
            accountLayout.showError(getString(R.string.account_err_phoneFormat));
            return false;
        }
        if (TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
            passwordLayout.showError(getString(R.string.account_regist_password));
            return false;
        }
        return true;
    }

    /**
     * Sign-up is started for result 5002 so that onActivityResult can go on to the main screen.
     * The Xiaomi button only reports an event, and forgot password opens the SMS reset screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSignin:
                login();
                break;
            case R.id.tvSignup:
                Intent intent = new Intent();
                intent.setClass(this, UserRegisterYiActivity.class);
                startActivityForResult(intent, 5002);
                StatisticHelper.reportResultEventText(this, "RegisterYi", "yi_register_click");
                break;
            case R.id.btnXiaomiLogin:
                StatisticHelper.reportResultEventText(this, "LoginAccount", "MI");
                break;
            case R.id.tvForgotPassword:
                toActivity(ResetPasswordSmsActivity.class);
                break;

            default:

        }
    }

    /**
     * initView must run before handleIntentExtras, which calls setEnabled on xiaomiLoginButton and
     * would otherwise find the field still null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_platform);
        hideNavigationIcon(true);
        setBaseLineTitleBarColor(getResources().getColor(R.color.white));
        initView();
        handleIntentExtras();
    }


    /** A mobile sign-up (5002) signs the new account in and answers RESULT_OK: go on as a sign-in does. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5002 && resultCode == RESULT_OK) {
            goToMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
