/*
 * Runs the account sign-up screen: it collects an email, a password typed twice and a 4-character
 * captcha code, then registers the account and moves on to email verification. On create it
 * fetches a captcha id and then its image, storing the id in validationCodeId so the register call
 * can send it. The sign-up button is switched on and off by a text watcher on all four fields and
 * by the agreement toggle. A tap on it validates the input, loads the agreement config to get the
 * agreement version, and then calls register. Success stores email, nickname and password and
 * opens VerificationEmailActivity; any failure maps the code to a field or general error and
 * fetches a fresh captcha.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.AgreementManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config.UserAgreementConfig;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.util.AccountUtils;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.dorvania.yicamera.view.H5LinkMovementMethod;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.Random;
import java.util.regex.Pattern;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements the password-eye listener only to report a statistic when either password field's eye
 * icon is tapped.
 */
public class UserRegisterActivity extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {

    private EdittextLayout emailInput;
    private EdittextLayout passwordInput;
    private EdittextLayout confirmPasswordInput;
    private EdittextLayout codeInput;
    private ImageView codeImage;
    private ProgressBar progressBar;
    private Button signupButton;
    private TextView agreementText;
    private View agreementBox;
    /**
     * Captcha id from the latest id response; loadCaptchaImage uses it to fetch the image and
     * registerUser sends it with the typed code. Each refresh replaces it.
     */
    private String validationCodeId;
    /**
     * Filled in registerUser's config callback just before the register call, and read later by
     * goToVerification as an intent extra.
     */
    private String email;
    private String nickname;
    private String password;
    /**
     * Set in onCreate and read in onDestroy to measure how long the screen was open.
     */
    private Date startTime;

    /**
     * Despite its name, it is attached to all four input fields and recomputes whether the sign-up
     * button is enabled after every edit.
     */
    private class PasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both conditions are required: clearing the code field disables the button even while
            // the agreement box is selected.
            if (!isAnyFieldEmpty() && agreementBox.isSelected()) {
                signupButton.setEnabled(true);
            } else {
                signupButton.setEnabled(false);
            }
        }
    }

    /**
     * One shared instance serves every field, because its result depends only on the combined
     * state, not on which field changed.
     */
    private PasswordTextWatcher passwordTextWatcher = new PasswordTextWatcher();

    /**
     * Checks run in order and stop at the first failure, so only one error is shown at a time. The
     * password is not trimmed, so spaces count as characters.
     */
    private boolean isInputValid() {
        // The trimmed email must pass both this pattern (top-level part of at least 2 letters) and the
        // AccountUtils check; either failure shows the same format error.
        if (!Pattern.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", emailInput.getEdittext().getText().toString().trim())) {
            emailInput.showError(getString(R.string.account_err_accountFormat));
            return false;
        }
        if (!AccountUtils.isValidEmail(emailInput.getEdittext().getText().toString().trim())) {
            emailInput.showError(getString(R.string.account_err_accountFormat));
            return false;
        }
        // Read untrimmed so that the equality check below compares exactly what was typed in both
        // fields.
        String password = passwordInput.getEdittext().getText().toString();
        String confirmPassword = confirmPasswordInput.getEdittext().getText().toString();
        if (!AccountUtils.isValidPassword(password)) {
            passwordInput.showError(getString(R.string.account_err_passwordFormt));
            ((TextView) findView(R.id.psw_format_hint_tv)).setTextColor(getResources().getColor(R.color.color_FF9238));
            // Only a bad password format is reported to statistics; the other validation failures
            // only show an error.
            StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            return false;
        }
        if (!password.equals(confirmPassword)) {
            confirmPasswordInput.showError(getString(R.string.account_err_enterNotMatch));
            return false;
        }
        // The field is capped at 4 characters, so in practice this rejects shorter input: "12 "
        // trims to 2 characters and fails.
        if (codeInput.getEdittext().getText().toString().trim().length() != 4) {
            codeInput.showError(getString(R.string.account_login_enterVerificationCode));
            return false;
        }

        return true;
    }

    /**
     * Setup the agreement link text with clickable spans
     */
    private void setupAgreementLink() {
        // Apply the agreement link configuration
        AgreementManager.getInstance().setLoginAgreement(agreementText);

        // Add click listener to open the agreement/privacy pages
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared movement method holds the link key of the span last tapped. An empty
                // value means the tap landed outside a link, and nothing is loaded.
                String method = H5LinkMovementMethod.getInstance().getUrl();
                if (!TextUtils.isEmpty(method)) {
                    showLoading();

                    // Get agreement configuration and open the link when loaded
                    AgreementManager.getInstance().fetchAgreementConfig(new AgreementManager.ConfigCallback() {
                        @Override
                        public void onSuccess(UserAgreementConfig config) {
                            dismissLoading();
                            // Read again after the async load, because the stored key may have
                            // changed or been cleared while the config was loading.
                            String clickedLink = H5LinkMovementMethod.getInstance().getUrl();
                            if (!TextUtils.isEmpty(clickedLink)) {
                                // Rebuilds the text with the config's URLs before the spans are
                                // replaced, so that later taps resolve against current links.
                                String htmlText = getString(R.string.account_login_agreement, config.agreementUrl, config.privacyUrl);
                                agreementText.setText(Html.fromHtml(htmlText));
                                AgreementManager.getInstance().replaceUrlSpans(agreementText);

                                // Only the key "agreement" selects agreementUrl; any other
                                // non-empty key opens privacyUrl.
                                String url = "agreement".equals(clickedLink) ? config.agreementUrl : config.privacyUrl;
                                H5Activity.openUrl(UserRegisterActivity.this, url);
                            }
                            // Cleared after every load so that a later tap on plain text does not
                            // reuse the previous link key.
                            H5LinkMovementMethod.getInstance().setUrl(null);
                        }

                        @Override
                        public void onFailure() {
                            dismissLoading();
                            getHelper().showMessage(R.string.network_getDataFailed);
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps a server or transport code to an error. Unknown codes, including the -1 used when the
     * config fails to load, show the generic network message. Both account-exists codes show the
     * same email error.
     */
    private void handleRegisterError(int code) {
        switch (code) {
            default:
                getHelper().showMessageText(getString(R.string.account_err_network));
                break;
            case 50107: // account existed
                emailInput.showError(getString(R.string.account_err_emailRegistered));
                break;
            case 40120:  // verify code error
                codeInput.showError(getString(R.string.account_err_verifyCode));
                break;
            case 20254: // account existed
                emailInput.showError(getString(R.string.account_err_emailRegistered));
                break;
        }

        // Runs after every failed attempt, so the user retries with a new captcha image and id.
        // The typed code is cleared only if that refresh itself fails.
        refreshVerificationCode();
    }

    /**
     * Checks only for empty text: a field holding just a space counts as filled here, and the
     * trimmed checks in isInputValid catch it later.
     */
    private boolean isAnyFieldEmpty() {
        return TextUtils.isEmpty(emailInput.getEdittext().getText().toString())
                || TextUtils.isEmpty(passwordInput.getEdittext().getText().toString())
                || TextUtils.isEmpty(confirmPasswordInput.getEdittext().getText().toString())
                || TextUtils.isEmpty(codeInput.getEdittext().getText().toString());
    }

    /**
     * finish() removes the sign-up screen, so going back from verification does not return here.
     */
    private void goToVerification() {
        Intent intent = new Intent(UserRegisterActivity.this, VerificationEmailActivity.class);
        intent.putExtra("USER_EMAIL", email);
        intent.putExtra("USER_NICKNAME", nickname);
        intent.putExtra("USER_PASSWORD", password);
        startActivity(intent);
        finish();
    }

    /**
     * Nothing is sent unless validation passes. The loading indicator stays up through both the
     * config fetch and the register call, and each path dismisses it.
     */
    private void registerUser() {
        if (!isInputValid()) {
            return;
        }
        showLoading();

        // Current epoch milliseconds as a decimal string, captured once at the tap, before the
        // config is loaded.
        final String requestToken = "" + System.currentTimeMillis();
        final String server = RegionManager.getServer();
        final String model = Build.MODEL;

        AgreementManager.getInstance().fetchAgreementConfig(new AgreementManager.ConfigCallback() {
            @Override
            public void onSuccess(UserAgreementConfig config) {
                email = emailInput.getEdittext().getText().toString().trim();
                // nextInt(900000) returns 0..899999, so adding 100000 always gives six digits: 0
                // gives "YI_100000" and 899999 gives "YI_999999".
                nickname = "YI_" + (new Random().nextInt(900000) + 100000);
                password = passwordInput.getEdittext().getText().toString();
                String vcode = codeInput.getEdittext().getText().toString().trim();
                String region = RegionManager.resolveLocale();

                // Sends the agreement version from the freshly loaded config together with the
                // latest stored validationCodeId, which the server checks against the typed code.
                new UserApi(null,null).register(nickname, email, password, region, vcode, requestToken, server, config.agreementVersion, "1.2.8_20240618", model, validationCodeId, new SessionCallback() {

                    @Override
                    public void handleSuccess(int statusCode, JSONObject response) {
                        AntsLog.d("UserRegisterActivity", "registerUser  : onYiFailure  : response = " + response.toString());
                        dismissLoading();
                        // A response with no "code" key yields -1, which handleRegisterError
                        // reports as the generic network error.
                        int code = response.optInt("code", -1);
                        if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                            goToVerification();
                        } else {
                            handleRegisterError(code);
                        }
                    }

                    @Override
                    public void handleFailure(int errCode, String responseString) {
                        AntsLog.d("UserRegisterActivity", "registerUser  : onYiFailure  : response = " + responseString);
                        dismissLoading();
                        // Transport failures go through the same code mapping, so an unknown
                        // errCode shows the generic message and refreshes the captcha.
                        handleRegisterError(errCode);
                    }

                });
            }

            @Override
            public void onFailure() {
                dismissLoading();
                // When the config can't be loaded, the register call is never made; -1 falls to
                // the generic error branch.
                handleRegisterError(-1);
            }
        });
    }

    /**
     * Fetches a captcha in two steps: first an id, then the image for that id. The spinner stays
     * visible until loadCaptchaImage shows the image or an error path hides it.
     */
    private void refreshVerificationCode() {
        progressBar.setVisibility(View.VISIBLE);
        new UserApi(null,null).getValidationCodeId(new SessionCallback() {
            @Override
            public void handleSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    // optString returns an empty string when the key is missing, and that empty id
                    // is still passed on to load the image.
                    validationCodeId = response.optString("validationCodeId");
                    loadCaptchaImage(validationCodeId);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    codeImage.setImageResource(R.drawable.ic_code_error);
                    codeInput.getEdittext().setText("");
                }
            }

            @Override
            public void handleFailure(int errCode, String responseString) {
                progressBar.setVisibility(View.INVISIBLE);
                codeImage.setImageResource(R.drawable.ic_code_error);
                codeInput.getEdittext().setText("");
            }
        });
    }

    /**
     * Wraps the callback-based image request in an Observable. The raw response is emitted, its
     * bytes are decoded into a Drawable off the main thread, and the result is shown on the main
     * thread.
     */
    private void loadCaptchaImage(String captchaId) {
        Observable.create(new ObservableOnSubscribe<Response>() {
                    @Override
                    public void subscribe(final ObservableEmitter<Response> emitter) throws Exception {
                        new UserApi(null,null).verifyValidationCode(captchaId, new ResponseCallback() {
                            @Override
                            public void onResponse(int statusCode, Response response) {
                                // The base handling runs first; afterwards the raw response is
                                // handed to the stream without reading the body on the callback
                                // thread.
                                super.onResponse(statusCode, response);
                                try {
                                    emitter.onNext(response);
                                } catch (Exception e) {
                                    emitter.onError(e);
                                }
                            }

                            @Override
                            public void onJsonResponse(int statusCode, JSONObject response) {
                            }

                            @Override
                            public void onFailure(int statusCode, OkHttpException e) {
                                // Any request failure becomes a stream error, so onError below
                                // shows the error image and clears the typed code.
                                emitter.onError(new RuntimeException());
                            }
                        });
                    }
                }).observeOn(Schedulers.io())
                .map(new Function<Response, Drawable>() {
                    @Override
                    public Drawable apply(Response response) throws Exception {
                        // Runs on the io scheduler because observeOn precedes map, so the blocking
                        // body read happens off the main thread. An exception from bytes() or
                        // decoding goes to onError.
                        return CommonUtils.decodeDrawable(getResources(), response.body().bytes());
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Drawable>() {
                    @Override
                    public void onNext(Drawable drawable) {
                        // Runs on the main thread thanks to the second observeOn, so it is safe to
                        // touch the views.
                        progressBar.setVisibility(View.INVISIBLE);
                        codeImage.setImageDrawable(drawable);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Base observer handling runs first, then the UI falls back to the error
                        // image and an empty code field, as in the id failure paths.
                        super.onError(e);
                        AntsLog.E("get vcode image error " + e.toString());
                        progressBar.setVisibility(View.INVISIBLE);
                        codeImage.setImageResource(R.drawable.ic_code_error);
                        codeInput.getEdittext().setText("");
                    }
                });
    }

    @Override
    public void onEyeClick() {
        // Both password fields share this listener, so a tap on either reports the same
        // register-screen event.
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_REGISTER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in effect when the window and layout are
        // created.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_user_register);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        emailInput = findView(R.id.etEmail);
        emailInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        passwordInput = findView(com.syvolin.babycam.R.id.etPassword);
        confirmPasswordInput = findView(R.id.etConfirmPassword);
        passwordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        confirmPasswordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});

        codeInput = findView(com.dorvania.yicamera.yilife.R.id.etCode);
        // The cap of 4 matches the exact-length check in isInputValid.
        codeInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        codeImage = findView(R.id.ivCode);
        progressBar = findView(R.id.pbLoading);

        passwordInput.setOnPasswordEyeClickListener(this);
        confirmPasswordInput.setOnPasswordEyeClickListener(this);

        signupButton = findView(R.id.btnSignup);
        // Starts disabled, since every field is empty. Only the text watcher or the agreement
        // toggle can enable it later.
        signupButton.setEnabled(false);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerUser();
            }
        });
        codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshVerificationCode();
            }
        });

        // Agreement checkbox and link
        agreementText = findViewById(R.id.tvAgreement);
        agreementBox = findView(R.id.llUserAgreement);
        agreementBox.setOnClickListener(this);
        // Toggles the selection. With all fields filled, the button follows the new state; with
        // any field empty, it is left as is, because the watcher has already disabled it.
        agreementBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = !agreementBox.isSelected();
                agreementBox.setSelected(selected);
                if (!isAnyFieldEmpty()) {
                    signupButton.setEnabled(selected);
                }
            }
        });
        setupAgreementLink();

        // All four fields share one watcher, so editing any of them re-evaluates the button.
        emailInput.getEdittext().addTextChangedListener(passwordTextWatcher);
        passwordInput.getEdittext().addTextChangedListener(passwordTextWatcher);
        confirmPasswordInput.getEdittext().addTextChangedListener(passwordTextWatcher);
        codeInput.getEdittext().addTextChangedListener(passwordTextWatcher);
        startTime = new Date();
        // Loads the first captcha as soon as the screen opens, so that validationCodeId is set
        // before any sign-up attempt.
        refreshVerificationCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Date endTime = new Date();
        // Milliseconds from onCreate to destruction; the value is reported before startTime is
        // cleared.
        long totalTime = endTime.getTime() - startTime.getTime();
        StatisticHelper.reportUnusedDuration(getApplication(), totalTime);
        startTime = null;
    }
}
