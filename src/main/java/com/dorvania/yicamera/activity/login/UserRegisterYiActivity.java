/*
 * Runs the mobile-number sign-up screen. Every edit in the four text fields, and every tap on the
 * agreement toggle, decides whether the sign-up button and the send-code label are enabled.
 * Confirming the verification dialog starts a 60-second countdown: a Timer thread ticks each
 * second and hands each tick to the UI thread. Sign-up checks the fields and calls the
 * registration API; a success code posts a delayed login message through the handler. That login
 * checks the fields again, signs in with the phone and password, and finishes with RESULT_OK,
 * while onDestroy reports the time spent since onCreate.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.fragment.VerificationDialogFragment;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.j.ItemActionListener;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserRegisterYiActivity extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {
    private EdittextLayout phoneLayout;
    private EdittextLayout passwordLayout;
    private EdittextLayout confirmPasswordLayout;
    private Button signupButton;
    private TextView agreementView;
    private TextView sendCodeView;
    private EdittextLayout smsCodeLayout;
    /**
     * Set in onCreate and read in onDestroy to work out how long the screen was open, then
     * cleared.
     */
    private Date startTime;
    /**
     * Non-null while a countdown runs; the tick that finds the count exhausted cancels it and sets
     * it back to null.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Seconds left in the resend countdown; the value 60 also means no countdown is running, which
     * the text watcher checks before it re-enables the send-code label.
     */
    private int countdownSeconds = 60;
    /**
     * Message codes for the handler: one starts the countdown, the other runs the sign-in after a
     * successful registration.
     */
    private static final int WHAT_COUNTDOWN = 2000;
    private static final int WHAT_LOGIN = 2001;

    /**
     * Built with no Looper argument, so it handles messages on the thread that creates the
     * activity; both message types end up touching views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COUNTDOWN:
                    // Each countdown gets a fresh Timer stored in the field, so the tick code
                    // below can cancel exactly this timer when the count runs out.
                    countdownTimer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask.run executes on the Timer's own thread, so all label
                            // changes are posted to the UI thread.
                            UserRegisterYiActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // countdownSeconds starts at 60 and is decremented after every
                                    // counting tick, so the label reads 60s down to 1s. The tick after 1s
                                    // stops the timer and restores the clickable send-code label.
                                    if (countdownSeconds < 1) {
                                        countdownTimer.cancel();
                                        countdownTimer.purge();
                                        countdownTimer = null;
                                        countdownSeconds = 60;
                                        sendCodeView.setText(getString(R.string.account_sendCode));
                                        sendCodeView.setClickable(true);
                                        sendCodeView.setTextColor(getResources().getColor(R.color.black));
                                    } else {
                                        sendCodeView.setText(countdownSeconds + "s" + getString(R.string.account_resendCode));
                                        sendCodeView.setClickable(false);
                                        sendCodeView.setTextColor(getResources().getColor(R.color.user_register_yi_sms_send));
                                        countdownSeconds--;
                                    }
                                }
                            });
                        }
                    };
                    // Delay 0 and period 1000 ms: the first tick shows 60s at once, and the
                    // stopping tick comes after the 1s tick, about 60 seconds later.
                    countdownTimer.schedule(countdownTask, 0, 1000);
                    break;
                case WHAT_LOGIN:
                    loginAfterRegister();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Enabled only when all four fields are non-empty and the agreement is selected; a
            // single empty field or an unticked agreement disables it.
            if (!isAnyFieldEmpty() && agreementView.isSelected()) {
                signupButton.setEnabled(true);
            } else {
                signupButton.setEnabled(false);
            }
            // The label becomes clickable only when the trimmed phone has exactly 11 characters
            // and no countdown is running. For example, while the count is at 42, edits keep it
            // grey and unclickable.
            if (phoneLayout.getEdittext().getText().toString().trim().length() == 11 && countdownSeconds == 60) {
                sendCodeView.setClickable(true);
                sendCodeView.setTextColor(getResources().getColor(R.color.black));
            } else {
                sendCodeView.setClickable(false);
                sendCodeView.setTextColor(getResources().getColor(R.color.user_register_yi_sms_send));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is built with it.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_user_register_yi);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        phoneLayout = findView(R.id.etPhoneNum);
        // Caps phone input at 11 characters, the same length the text watcher requires before it
        // enables the send-code label.
        phoneLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        passwordLayout = findView(com.syvolin.babycam.R.id.etPassword);
        confirmPasswordLayout = findView(R.id.etConfirmPassword);
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        confirmPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        passwordLayout.setOnPasswordEyeClickListener(this);
        confirmPasswordLayout.setOnPasswordEyeClickListener(this);
        // Both password fields start with their text visible, and their right icons are marked
        // selected to match that state.
        passwordLayout.getEdittext().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        confirmPasswordLayout.getEdittext().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordLayout.getRightIcon().setSelected(true);
        confirmPasswordLayout.getRightIcon().setSelected(true);
        smsCodeLayout = findView(R.id.etSmsCode);
        // Caps the SMS code at 6 characters.
        smsCodeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        signupButton = findView(R.id.btnSignup);
        // Stays disabled until the text watcher or the agreement toggle finds every field filled
        // and the agreement accepted.
        signupButton.setEnabled(false);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerByMobile();
            }
        });
        agreementView = findView(R.id.tvAgreement);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selected holds the state before the toggle, so !selected is the new state. The
                // button changes only when all fields are filled; otherwise it keeps the disabled
                // state the watcher left.
                boolean selected = agreementView.isSelected();
                agreementView.setSelected(!selected);
                if (!isAnyFieldEmpty()) {
                    signupButton.setEnabled(!selected);
                }
            }
        });
        // One shared watcher on all four fields re-checks both the button and the send-code label
        // after any edit.
        phoneLayout.getEdittext().addTextChangedListener(textWatcher);
        passwordLayout.getEdittext().addTextChangedListener(textWatcher);
        confirmPasswordLayout.getEdittext().addTextChangedListener(textWatcher);
        smsCodeLayout.getEdittext().addTextChangedListener(textWatcher);
        startTime = new Date();

        sendCodeView = findViewById(R.id.tvSendVerifyCode);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Holds the full phone input: isValidPhone checks it, and it is also used as the
                // dialog fragment's tag.
                String countryCode = phoneLayout.getEdittext().getText().toString();
                boolean isLegalCountryCode = AccountUtils.isValidPhone(countryCode);
                AntsLog.d("UserRegisterYiActivity", "tvVerifyCode onClick");
                if (isLegalCountryCode) {
                    VerificationDialogFragment dialogFragment = VerificationDialogFragment.newInstance();
                    dialogFragment.setListener(new ItemActionListener() {
                        @Override
                        public void onItemSelected(VerificationDialogFragment dialog) {
                            AntsLog.d("UserRegisterYiActivity", "onDialogCloseBtnClick");
                        }

                        @Override
                        public void onItemEdited(VerificationDialogFragment dialog) {
                            AntsLog.d("UserRegisterYiActivity", "onDialogVerifyCodeInputClick");
                        }

                        @Override
                        public void onItemRenamed(VerificationDialogFragment dialog, String editText) {
                            AntsLog.d("UserRegisterYiActivity", "onDialogOkBtnClick code=" + editText);
                            // Only the dialog's OK callback starts the countdown; the other three
                            // callbacks only log.
                            handler.sendEmptyMessage(WHAT_COUNTDOWN);
                        }

                        @Override
                        public void onItemRemoved(VerificationDialogFragment dialog) {
                            AntsLog.d("UserRegisterYiActivity", "onDialogVerifyCodeClick");
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), countryCode);
                } else {
                    phoneLayout.showError(getString(R.string.account_err_phoneFormat));
                }

            }
        });
        // The send-code label starts disabled and grey until an 11-character phone number is
        // typed.
        sendCodeView.setClickable(false);
        sendCodeView.setTextColor(getResources().getColor(R.color.user_register_yi_sms_send));
    }

    /**
     * Tests untrimmed text, so a field holding only spaces counts as filled here, while
     * validateInput trims the phone and code before checking them.
     */
    private boolean isAnyFieldEmpty() {
        return TextUtils.isEmpty(phoneLayout.getEdittext().getText().toString()) ||
                TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString()) ||
                TextUtils.isEmpty(confirmPasswordLayout.getEdittext().getText().toString()) ||
                TextUtils.isEmpty(smsCodeLayout.getEdittext().getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from being posted after the activity is destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        Date endTime = new Date();
        // Milliseconds between onCreate and this onDestroy.
        long duration = endTime.getTime() - startTime.getTime();
        StatisticHelper.reportUnusedDuration(getApplication(), duration);
        startTime = null;
    }

    /**
     * Checks in a fixed order: phone format, code present, password format, password strength,
     * then that the two passwords match. It stops at the first failure, shows the error on that
     * field and returns false. Only a password-format failure also reports a statistic.
     */
    private boolean validateInput() {
        if (!AccountUtils.isValidPhone(phoneLayout.getEdittext().getText().toString().trim())) {
            phoneLayout.showError(getString(R.string.account_err_phoneFormat));
            return false;
        }
        if (TextUtils.isEmpty(smsCodeLayout.getEdittext().getText().toString().trim())) {
            smsCodeLayout.showError(getString(R.string.account_err_verifyCode));
            return false;
        }
        String password = passwordLayout.getEdittext().getText().toString();
        if (!AccountUtils.isValidPassword(password)) {
            passwordLayout.showError(getString(R.string.account_err_passwordFormt));
            StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            return false;
        }
        int level = AccountUtils.checkPasswordStrength(password);
        // -1 marks a password that is too weak
        if (level == -1) {
            passwordLayout.showError(getString(R.string.account_yi_user_password_weak));
            return false;
        }
        String confirmPassword = confirmPasswordLayout.getEdittext().getText().toString();
        // The passwords are compared untrimmed, so one extra trailing space makes them differ.
        if (!password.equals(confirmPassword)) {
            confirmPasswordLayout.showError(getString(R.string.account_err_enterNotMatch));
            return false;
        }
        return true;
    }

    /**
     * Reached only through the delayed login message after a successful registration. It checks
     * the current field contents again, so edits made during the one-second delay can stop the
     * sign-in.
     */
    private void loginAfterRegister() {
        if (!validateInput()) {
            return;
        }
        final String account = phoneLayout.getEdittext().getText().toString().trim();
        final String password = passwordLayout.getEdittext().getText().toString();
        showLoading();
        // A success code sets RESULT_OK with an empty Intent and finishes. Any other code, and any
        // failure, goes to handleRegisterError.
        UserManager.getInstance().loginYiAccountByMobileOrEmail(account, password, new Callback2<Boolean>() {
            @Override
            public void onFailure(int errorCode, Bundle data) {
                dismissLoading();
                handleRegisterError(errorCode);
            }

            @Override
            public void onSuccess(int code, Boolean aBoolean) {
                dismissLoading();
                if (code == Response.getSuccessCode()) {
                    Intent data = new Intent();
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    handleRegisterError(code);
                }
            }
        });
    }

    /**
     * Codes 20254 and 40120 show their messages under the phone field; every other code shows the
     * network-error toast.
     */
    private void handleRegisterError(int downloadId) {
        switch (downloadId) {
            case 20254:
                phoneLayout.showError(getString(R.string.account_err_emailRegistered));
                break;
            case 40120:
                phoneLayout.showError(getString(R.string.account_err_verifyCode));
                break;
            default:
                getHelper().showToast(getString(R.string.account_err_network));
                break;
        }
    }

    /**
     * Called by the sign-up button; it returns before any request if validation fails, and the
     * loading indicator is shown only after validation passes.
     */
    public void registerByMobile() {
        if (!validateInput()) {
            return;
        }
        showLoading();
        String mobile = phoneLayout.getEdittext().getText().toString().trim();
        String smsCode = smsCodeLayout.getEdittext().getText().toString().trim();
        String password = passwordLayout.getEdittext().getText().toString();
        String locale = null;
        locale = RegionManager.resolveLocale();

        // The API object is built with null session and secret arguments.
        UserApi userApi = new UserApi(null, null);
        userApi.registerByMobile(mobile, smsCode, password, locale, new SessionCallback() {

            @Override
            public void handleFailure(int statusCode, String responseString) {
                AntsLog.d("UserRegisterYiActivity", "doUserRegisterByMoblie onYiFailure response=" + responseString);
                dismissLoading();
                getHelper().showToast(getString(R.string.account_err_network));
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject response) {
                dismissLoading();
                AntsLog.d("UserRegisterYiActivity", "doUserRegisterByMoblie onYiSuccess response=" + response);
                // A response with no code gives -1, which is then compared with the success code
                // and the two known error codes.
                int code = response.optInt("code", -1);
                if (code == Response.getSuccessCode()) {
                    getHelper().showToast(getString(R.string.account_regist_succeed));
                    // The sign-in runs one second later through the handler; the return skips the
                    // error branches.
                    handler.sendEmptyMessageDelayed(WHAT_LOGIN, 1000);
                    return;
                } else if (code == 20254) {
                    phoneLayout.showError(getString(R.string.account_err_phoneRegistered));
                } else if (code == 40120) {
                    smsCodeLayout.showError(getString(R.string.account_err_verifyCodeWrong));
                } else {
                    getHelper().showToast(getString(R.string.account_err_network));
                }
            }
        });
    }

    @Override
    public void onEyeClick() {
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_REGISTER);
    }
}
