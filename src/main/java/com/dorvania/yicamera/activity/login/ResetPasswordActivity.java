/*
 * Starts a password reset for an email account, guarded by an image verification code. onCreate
 * binds the views, limits the code to 4 characters and calls loadVerifyCode. That call fetches a
 * validationCodeId, and showVerifyCodeImage then downloads and decodes the matching image; tapping
 * the image repeats both steps. submitReset sends the email, the typed code and the current
 * validationCodeId. Success opens ResetPasswordActivity2 with the email, while any error marks a
 * field or shows a toast and loads a fresh code image, so validationCodeId is the state shared
 * between loading and submitting.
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

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.StringValidator;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Response;

import org.json.JSONObject;

public class ResetPasswordActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private EdittextLayout emailLayout;
    private EdittextLayout codeLayout;
    private ProgressBar loadingProgress;
    private ImageView codeImage;
    private Button resetButton;
    /**
     * Id of the code image currently on screen; each successful loadVerifyCode replaces it, and
     * the reset request sends it. It stays null until the first id arrives.
     */
    private String validationCodeId;

    /**
     * Enables Reset only while both the email and code fields are non-empty; format and length
     * checks wait for validateInput.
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
            if (TextUtils.isEmpty(emailLayout.getEdittext().getText().toString()) || TextUtils.isEmpty(codeLayout.getEdittext().getText().toString())) {
                resetButton.setEnabled(false);
            } else {
                resetButton.setEnabled(true);
            }
        }
    };

    /**
     * Returns the message to show, or null when the account is a valid email. Empty input gets the
     * enter-account message before the format check runs.
     */
    private String getAccountError(String account) {
        if (TextUtils.isEmpty(account)) {
            return getString(R.string.account_login_enterAccount);
        }
        if (!StringValidator.isValidEmail(account)) {
            return getString(R.string.account_err_accountFormat);
        }
        return null;
    }

    private boolean validateInput() {
        String error = getAccountError(emailLayout.getEdittext().getText().toString().trim());
        if (error != null) {
            emailLayout.showError(error);
            return false;
        }
        // The code must be exactly 4 characters after trimming, matching the 4-character filter
        // set in onCreate; for example, "12 " trims to 2 characters and is rejected.
        if (codeLayout.getEdittext().getText().toString().trim().length() != 4) {
            codeLayout.showError(getString(R.string.account_err_verifyCode));
            return false;
        }
        return true;
    }

    /**
     * Every path ends with loadVerifyCode, so after any failure, including a wrong code (40120), a
     * new image and validationCodeId replace the old ones. The default toast appends the raw code
     * to the network message.
     */
    private void handleResetError(int errCode) {
        switch (errCode) {
            case 20253:
                emailLayout.showError(getString(R.string.account_err_inexistence));
                break;
            case 40110:
                emailLayout.showError(getString(R.string.account_err_nonactivated));
                break;
            case 40120:
                codeLayout.showError(getString(R.string.account_err_verifyCode));
                break;
            default:
                getHelper().showToast(getString(R.string.account_err_network) + errCode);
                break;
        }
        loadVerifyCode();
    }

    /**
     * Uses the validationCodeId from the latest loadVerifyCode. A handleSuccess whose body code is
     * not the success code (or is missing, read as -1) takes the same error path as a transport
     * failure.
     */
    private void submitReset() {
        if (!validateInput()) return;
        showLoading();
        final String email = emailLayout.getEdittext().getText().toString().trim();
        String code = codeLayout.getEdittext().getText().toString().trim();

        new UserApi(null, null).requestResetPassword(email, code, validationCodeId, new SessionCallback() {
            @Override
            public void handleSuccess(int statusCode, JSONObject response) {
                dismissLoading();
                int code = response.optInt("code", -1);
                if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                    Intent intent = new Intent();
                    intent.putExtra("LOGIN_EMAIL", email);
                    intent.setClass(ResetPasswordActivity.this, ResetPasswordActivity2.class);
                    startActivity(intent);
                    // finish() keeps this step out of the back stack once the server has accepted
                    // the reset request.
                    finish();
                } else {
                    handleResetError(code);
                }
            }

            @Override
            public void handleFailure(int errCode, String responseBody) {
                dismissLoading();
                handleResetError(errCode);
            }
        });
    }

    /**
     * The first of two requests: this one obtains a validationCodeId, then showVerifyCodeImage
     * loads its image. On a null body or a failure, the progress bar is hidden, the error image is
     * shown and the typed code is cleared, while validationCodeId keeps its previous value.
     */
    private void loadVerifyCode() {
        loadingProgress.setVisibility(View.VISIBLE);
        new UserApi(null, null).getValidationCodeId(new SessionCallback() {
            @Override
            public void handleSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    validationCodeId = response.optString("validationCodeId");
                    showVerifyCodeImage(validationCodeId);
                } else {
                    loadingProgress.setVisibility(View.INVISIBLE);
                    codeImage.setImageResource(R.drawable.ic_code_error);
                    codeLayout.getEdittext().setText("");
                }
            }

            @Override
            public void handleFailure(int errCode, String responseBody) {
                loadingProgress.setVisibility(View.INVISIBLE);
                codeImage.setImageResource(R.drawable.ic_code_error);
                codeLayout.getEdittext().setText("");
            }
        });
    }

    /**
     * Wraps the callback-based verifyValidationCode in an Observable: onResponse emits the raw
     * okhttp Response, and onFailure emits an error. observeOn(Schedulers.io()) moves the map,
     * which reads the body bytes and decodes them, off the main thread. The second observeOn
     * delivers the Drawable or the error on the main thread, where views may be changed.
     */
    private void showVerifyCodeImage(final String validationId) {
        Observable.create(new ObservableOnSubscribe<Response>() {
            @Override
            public void subscribe(final ObservableEmitter<Response> emitter) throws Exception {
                new UserApi(null, null).verifyValidationCode(validationId, new ResponseCallback() {
                    @Override
                    public void onJsonResponse(int statusCode, JSONObject response) {
                    }

                    @Override
                    public void onResponse(int statusCode, Response response) {
                        super.onResponse(statusCode, response);
                        try {
                            emitter.onNext(response);
                        } catch (Exception e) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, OkHttpException error) {
                        emitter.onError(new RuntimeException());
                    }
                });
            }
        }).observeOn(Schedulers.io()).map(new Function<Response, Drawable>() {
            @Override
            public Drawable apply(Response response) throws Exception {
                // Reads the whole body into memory; an exception thrown while reading or decoding
                // goes to onError below.
                return CommonUtils.decodeDrawable(getResources(), response.body().bytes());
            }
        })
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Drawable>() {
                    @Override
                    public void onNext(Drawable drawable) {
                        loadingProgress.setVisibility(View.INVISIBLE);
                        codeImage.setImageDrawable(drawable);
                    }

                    // Uses the same fallback as a failed loadVerifyCode, showing the error image
                    // and clearing the code field, and also logs the error.
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        AntsLog.E("get vcode image error " + e.toString());
                        loadingProgress.setVisibility(View.INVISIBLE);
                        codeImage.setImageResource(R.drawable.ic_code_error);
                        codeLayout.getEdittext().setText("");
                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme comes before super.onCreate so that the theme applies when the window and its
        // views are created.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        loadingProgress = findViewById(R.id.pbLoading);
        codeImage = findViewById(R.id.ivCode);
        emailLayout = findViewById(R.id.etEmail);
        codeLayout = findViewById(com.dorvania.yicamera.yilife.R.id.etCode);

        InputFilter emailLengthFilter =
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length));
        emailLayout.getEdittext().setFilters(new InputFilter[]{emailLengthFilter});
        // Caps the code field at 4 characters, the exact length that validateInput requires.
        InputFilter passwordLengthFilter = new InputFilter.LengthFilter(4);
        codeLayout.getEdittext().setFilters(new InputFilter[]{passwordLengthFilter});
        codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadVerifyCode();
            }
        });

        resetButton = findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReset();
            }
        });

        emailLayout.getEdittext().addTextChangedListener(inputWatcher);
        codeLayout.getEdittext().addTextChangedListener(inputWatcher);

        // Reset starts disabled because both fields are empty. The first code image is requested
        // last, once every view it touches is bound.
        resetButton.setEnabled(false);
        loadVerifyCode();
    }
}
