/*
 * Runs the international sign-in screen, covering email and password login plus Facebook and
 * Xiaomi third-party login. Email login starts in login(), and both third-party flows end in
 * loginThirdParty(). Before the account call, each path may first ask the cloud for the user's
 * region and switch RegionManager's server. After a successful login, loadAgreementConfig() runs,
 * then submitLoginAgreement(), then goToMain(). Several SharedPreferences keys are shared across
 * these steps: "LoginSelectedCountry", "ManualChangeServer", "LoginServer" and
 * "LAST_USER_ACCOUNT". These keys, together with RegionManager's static isInitialized flag, decide
 * which path the next login takes.
 */
package com.dorvania.yicamera.activity.login;

import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.AppInitializer;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.AgreementManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config.UserAgreementConfig;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.util.KeyboardVisibilityListener;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.util.StringValidator;
import com.dorvania.yicamera.view.EdittextLayout;
import com.dorvania.yicamera.view.H5LinkMovementMethod;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.syvolin.base.http.Response;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.cloud.constants.CloudConstants;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the password-eye listener only to report a statistic. All other clicks come through
 * onClick for the views that register this activity as their listener.
 */
public class LoginPlatformInternationalActivity extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {
    // Xiaomi open platform app id
    private static final long XIAOMI_APP_ID = 0L;

    private RelativeLayout facebookLoginItem;
    private RelativeLayout xiaomiLoginItem;
    private LinearLayout signUpLayout;
    private TextView forgotPasswordText;
    /**
     * Rebuilt on every setupLoginMethods call, so it always matches the layout chosen for the
     * current region.
     */
    RelativeLayout.LayoutParams loginMethodParams;
    private RelativeLayout loginMethodLayout;
    private EdittextLayout emailInput;
    private TextView signInButton;
    private EdittextLayout passwordInput;
    private TextView countryText;
    LinearLayout thirdLoginRow;
    /**
     * Shared by both third-party items. The weight of 1.0 splits a row's width equally when two
     * items sit side by side.
     */
    private LinearLayout.LayoutParams thirdLoginItemParams;
    /**
     * Filled lazily by isChineseLocale on its first call, so later calls reuse the locale read at
     * that time.
     */
    private Locale currentLocale;
    private View userAgreementLayout;
    private TextView userAgreementText;
    private KeyboardVisibilityListener keyboardListener;
    /**
     * Logo height chosen in initView for the device. NORMAL mode restores it after the keyboard
     * closes.
     */
    private int logoHeight;
    private LinearLayout loginLayout;
    private RelativeLayout logoLayout;
    /**
     * Counts delayed retries of loginThirdParty after error -10003. It lives on the activity and
     * is not reset in this class, so at most two retries are shared across all third-party
     * attempts of this instance.
     */
    int loginRetryCount = 0;

    /**
     * The two layouts updateLayoutForStatus switches between: keyboard hidden or keyboard shown.
     */
    private enum PageStatus {
        NORMAL,
        WITH_KEYBOARD
    }

    /**
     * First post-login step. It shows the loading indicator, which stays up through
     * submitLoginAgreement until one of its outcomes dismisses it. A config fetch failure ends the
     * flow here with a toast.
     */
    final void loadAgreementConfig() {
        showLoading();
        AgreementManager.getInstance().fetchAgreementConfig(new AgreementManager.ConfigCallback() {
            @Override
            public void onSuccess(UserAgreementConfig agreementConfig) {
                // The fetched config is not used here; a successful fetch is only the signal to go
                // on to submitting the agreement.
                submitLoginAgreement();
            }

            @Override
            public void onFailure() {
                dismissLoading();
                showErrorMessage(R.string.account_login_failed);
            }
        });
    }

    /**
     * Submits the agreement after a successful account login. Any failure, or a false result, logs
     * the user out again, so the session is never left half set up.
     */
    private void submitLoginAgreement() {
        AgreementManager.getInstance().submitAgreement(1, new Callback2<Boolean>() {
            @Override
            public void onFailure(int errCode, Bundle data) {
                dismissLoading();
                UserManager.getInstance().logout(LoginPlatformInternationalActivity.this);
                showErrorMessage(R.string.account_login_failed);
            }

            @Override
            public void onSuccess(int code, Boolean data) {
                // Only an explicit true continues. A false result goes to the else branch, which
                // logs out just like a transport failure.
                if (data) {
                    AppInitializer.getInstance().restartServices();
                    // The cloud new-user check must finish before leaving the screen. Both onNext
                    // and onError call goToMain, so its result never blocks navigation.
                    CloudManager.getInstance().checkCloudNewUser(CloudConstants.CloudConfigManager.getDefaultCloudCode())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseObserver<Boolean>() {
                                @Override
                                public void onNext(Boolean aBoolean) {
                                    dismissLoading();
                                    goToMain();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failed cloud check is passed to the base observer but is
                                    // not treated as a login failure.
                                    super.onError(e);
                                    dismissLoading();
                                    goToMain();
                                }
                            });
                } else {
                    // The server answered but refused the agreement. The fresh session is dropped
                    // so the user stays logged out on this screen.
                    dismissLoading();
                    UserManager.getInstance().logout(LoginPlatformInternationalActivity.this);
                    showErrorMessage(R.string.account_login_failed);
                }
            }
        });
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, so only one error is shown at
     * a time. The agreement checkbox is checked first, then the email format, then that the
     * password is non-empty.
     */
    private boolean isInputValid() {
        if (!userAgreementLayout.isSelected()) {
            getHelper().showToast(R.string.account_login_disagreement);
            return false;
        }
        String email = emailInput.getEdittext().getText().toString().trim();
        if (!StringValidator.isValidEmail(email)) {
            emailInput.showError(getString(R.string.account_err_accountFormat));
            return false;
        }
        // The password is not trimmed, so a password of only spaces passes this check.
        String password = passwordInput.getEdittext().getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordInput.showError(getString(R.string.account_regist_password));
            return false;
        }
        return true;
    }

    /**
     * Treats -1 as "no message". Any other resource id is shown as a toast.
     */
    final void showErrorMessage(int messageResId) {
        if (messageResId != -1) {
            getHelper().showToast(messageResId);
        }
    }

    /**
     * Receives Facebook login results through onActivityResult. Without that forwarding,
     * facebookCallback would never be called.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private String[] facebookPermissions = {"email", "public_profile"};
    /**
     * Handles the result of logInWithReadPermissions. On success, the new token goes into the same
     * Graph profile lookup used when a token already exists.
     */
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AntsLog.d("LoginPlatformInternationalActivity", " doFacebookLogin: onSuccess " + loginResult.getAccessToken());
            loginWithFacebookToken(loginResult.getAccessToken());
        }

        @Override
        public void onCancel() {
            // A cancelled Facebook login is only logged, with no message to the user.
            AntsLog.d("LoginPlatformInternationalActivity", " doFacebookLogin: onCancel");
        }

        @Override
        public void onError(FacebookException exception) {
            AntsLog.d("LoginPlatformInternationalActivity", " doFacebookLogin: onError: " + exception.getMessage());
            showErrorOnUi(exception.getMessage());
        }
    };

    /**
     * Reuses a current, unexpired Facebook token and skips the login dialog. Otherwise it
     * registers the callback and asks for the email and public_profile permissions.
     */
    private void doFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        AntsLog.d("LoginPlatformInternationalActivity", "doFacebookLogin --> Facebook isLoggedIn: " + isLoggedIn);
        // A token that exists but has expired counts as not logged in, so it goes through the
        // login dialog again.
        if (isLoggedIn) {
            loginWithFacebookToken(accessToken);
        } else {
            // The callback is registered right before each login request, so facebookCallback
            // handles the result delivered through callbackManager.
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(facebookPermissions));
        }
    }

    /**
     * Starts Xiaomi OAuth for an access token.
     */
    private void startXiaomiLogin() {
        XiaomiOAuthFuture future = new XiaomiOAuthorize()
                .setAppId(XIAOMI_APP_ID)
                .setRedirectUrl("http://www.auth.example/authLogin/redirect")
                .startGetAccessToken(this);
        // The future is resolved off the main thread by waitForXiaomiResult, which then chains to
        // the profile request.
        waitForXiaomiResult(future);
    }

    /**
     * Opens the separate user login screen with request code 1010. The result comes back through
     * onActivityResult.
     */
    private void openUserLogin() {
        Intent intent = new Intent();
        intent.setClass(this, UserLoginActivity.class);
        startActivityForResult(intent, 1010);
    }

    /**
     * Enables sign-in only when the agreement is selected and both fields are non-empty. No
     * trimming is done, so an email of only spaces still enables the button, and isInputValid then
     * rejects it.
     */
    private void updateLoginButton() {
        if (userAgreementLayout.isSelected() && !TextUtils.isEmpty(emailInput.getEdittext().getText().toString())
                && !TextUtils.isEmpty(passwordInput.getEdittext().getText().toString())) {
            signInButton.setEnabled(true);
        } else {
            signInButton.setEnabled(false);
        }
    }

    /**
     * Only afterTextChanged is used, to recompute the sign-in button state after every edit of
     * either field.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    };

    /**
     * Maps known account error codes to a field-level error on the right input. Every other code,
     * including network failures, falls back to a generic toast. The code is always logged.
     */
    private void handleLoginError(int errorCode) {
        switch (errorCode) {
            case 40110: // Not activated
                emailInput.showError(getString(R.string.account_err_nonactivated));
                break;
            case 20253: // Not existing
                emailInput.showError(getString(R.string.account_err_inexistence));
                break;
            case 20261: // Password is wrong
                passwordInput.showError(getString(R.string.account_err_password));
                break;
            // Any code not listed above ends up here, so a new server code shows the network error
            // text until a case is added for it.
            default:
                getHelper().showToastMessage(getString(R.string.account_err_network));
        }
        AntsLog.d("LoginPlatformInternationalActivity", "Error code: " + errorCode);
    }


    /**
     * True only for country "CN" with language "zh". Both branches run the same test; the first
     * also caches the configuration locale into currentLocale.
     */
    private boolean isChineseLocale() {
        if (currentLocale == null) {
            currentLocale = getResources().getConfiguration().locale;
            return ("CN".equals(currentLocale.getCountry()) && currentLocale.getLanguage().equals(new Locale("zh").getLanguage()));
        } else {
            return ("CN".equals(currentLocale.getCountry()) && currentLocale.getLanguage().equals(new Locale("zh").getLanguage()));
        }
    }

    /**
     * Dispatches the type chosen in showAgreementDialog: 3 opens the user login screen, 0 starts
     * Xiaomi, 1 starts Facebook. Any other value does nothing.
     */
    private void handleMethodClick(int type) {
        if (type == 3) {
            openUserLogin();
        } else if (type == 0) {
            startXiaomiLogin();
        } else if (type == 1) {
            doFacebookLogin();
        }
    }

    /**
     * Resizes the logo, the bottom margin of the login block and the button's top margin. When the
     * keyboard is shown, the form moves up above it.
     */
    private void updateLayoutForStatus(PageStatus pageStatus, int keyboardHeight) {
        RelativeLayout.LayoutParams loginLayoutParams = (RelativeLayout.LayoutParams) loginLayout
                .getLayoutParams();
        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
        LinearLayout.LayoutParams confirmButtonParams = (LinearLayout.LayoutParams) signInButton
                .getLayoutParams();
        switch (pageStatus) {
            case NORMAL:
                // Restores the device-specific height computed in initView, not the with-keyboard
                // dimension.
                logoLayoutParams.height = logoHeight;
                logoLayout.setLayoutParams(logoLayoutParams);

                loginLayoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.login_view_bottom_margin);
                loginLayout.setLayoutParams(loginLayoutParams);

                confirmButtonParams.topMargin = (int) getResources().getDimension(R.dimen.login_btn_top_margin);
                signInButton.setLayoutParams(confirmButtonParams);

                forgotPasswordText.setVisibility(View.VISIBLE);
                break;
            case WITH_KEYBOARD:
                // A smaller logo makes room for the form above the keyboard.
                logoLayoutParams.height = (int) getResources().getDimension(R.dimen.login_logo_height_with_keyboard);
                logoLayout.setLayoutParams(logoLayoutParams);

                // The margin is the keyboard height plus a dimen. For example, an 800 px keyboard
                // plus a 40 px dimen gives a bottom margin of 840 px.
                loginLayoutParams.bottomMargin = keyboardHeight + (int) getResources().getDimension(R.dimen.login_view_bottom_margin_with_keyboard);
                // The extra margin applies on the legacy device check or when the screen is under
                // 600 dp tall. For example, 960 px / 2.0 density = 480 dp, which qualifies; 1920 /
                // 3.0 = 640 dp does not.
                if (ScreenUtils.isHuaweiLegacy() || ScreenUtils.screenHeight / ScreenUtils.density < 600) {
                    loginLayoutParams.bottomMargin += (int) getResources().getDimension(R.dimen.login_view_bottom_margin_with_keyboard_extra);
                }
                loginLayout.setLayoutParams(loginLayoutParams);

                confirmButtonParams.topMargin = (int) getResources().getDimension(R.dimen.login_btn_top_margin_with_keyboard);
                signInButton.setLayoutParams(confirmButtonParams);

                // The forgot-password link is hidden while the keyboard is up and shown again in
                // NORMAL mode.
                forgotPasswordText.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Email login. It validates input, then either resolves the user's region first or logs in
     * straight away on the default server. On success, it hands off to the agreement flow and may
     * report the region back to the cloud.
     */
    private void login() {
        if (!isInputValid()) {
            return;
        }
        // The values are read again after validation, so the trimmed email used by isInputValid is
        // the one sent.
        String email = emailInput.getEdittext().getText().toString().trim();
        String password = passwordInput.getEdittext().getText().toString();
        // The indicator stays up across the region query. It is dismissed in each login callback,
        // then shown again by loadAgreementConfig on success.
        showLoading();

        // A region lookup is needed when RegionManager was never initialized, or when the current
        // country differs from the one saved at the last successful login.
        if (!RegionManager.isInitialized || !RegionManager.getCurrentLocale().code.equals(PreferenceManager.getInstance().getString("LoginSelectedCountry"))) {
            // Asks the cloud which region this email belongs to under the current country code.
            CloudApi.queryUserRegion(email, RegionManager.getCountryCode()).subscribe(new SafeObserver<JSONObject>() {
                @Override
                public void onSafeFailure(OkHttpException e) {
                    AntsLog.E("get login country error " + e.toString());
                    // A failed region lookup does not stop login; it continues on whatever server
                    // RegionManager already has.
                    UserManager.getInstance().loginYiAccount(email, password, new Callback2<Boolean>() {

                        @Override
                        public void onFailure(int errCode, Bundle data) {
                            dismissLoading();
                            handleLoginError(errCode);
                        }

                        @Override
                        public void onSuccess(int code, Boolean data) {
                            dismissLoading();
                            // The success callback can still carry an error code, so only the
                            // success code continues the flow. Any other code goes to
                            // handleLoginError.
                            if (code == Response.getSuccessCode()) {
                                // Cleared after a successful login, so the next login on this
                                // screen runs the region lookup again.
                                RegionManager.isInitialized = false;

                                // Records the country this login used. The check at the top of
                                // login() compares against it next time.
                                PreferenceManager.getInstance().putString("LoginSelectedCountry", RegionManager.getCurrentLocale().code);
                                loadAgreementConfig();

                                // Reports the region back only when a server was chosen
                                // explicitly, either by an earlier lookup or elsewhere under this
                                // flag.
                                if (PreferenceManager.getInstance().getBoolean("ManualChangeServer", false)) {
                                    String server = RegionManager.getServer();
                                    // The server name is mapped back for reporting. For example,
                                    // RegionManager "SEA" is sent as "TW", the reverse of the
                                    // mapping applied when the lookup result is read.
                                    if ("SEA".equals(server))
                                        server = "TW";
                                    String finalServer = server;
                                    // This branch reports the typed email as the account, while
                                    // the other branches use the account from UserManager.
                                    CloudApi.setUserRegion(email, RegionManager.getCountryCode(), server, UserManager.getInstance().getUserInfo().getNickname()).subscribe(new SafeObserver<JSONObject>() {
                                        @Override
                                        public void onSafeFailure(OkHttpException e) {
                                            AntsLog.E("set login failed country = " + RegionManager.getCountryCode() + " server = " + finalServer + " " + e.toString());
                                        }

                                        @Override
                                        public void onSafeResponse(JSONObject jsonObject) {
                                            AntsLog.D("set login success country = " + RegionManager.getCountryCode() + " server = " + finalServer);
                                        }
                                    });
                                }
                            } else {
                                handleLoginError(code);
                            }
                        }
                    });
                }

                @Override
                public void onSafeResponse(JSONObject jsonObject) {
                    // The lookup result is parsed defensively. Any parse or format problem is
                    // logged and login still goes ahead on the current server.
                    try {
                        AntsLog.E("get login region = " + jsonObject.toString());
                        JSONObject data = jsonObject.optJSONObject("data");
                        // The returned region is applied only when its country matches the current
                        // country code; otherwise the server is left unchanged.
                        if (RegionManager.getCountryCode().equals(data.optString("country"))) {
                            String region = data.getString("region");
                            // For example, a lookup returning region "TW" switches RegionManager
                            // to "SEA", and "SEA" is saved as "LoginServer".
                            if ("TW".equals(region)) {
                                region = "SEA";
                            }
                            // This switches the server before loginYiAccount runs, so the login
                            // request goes to the looked-up region. It also marks the server as
                            // manually chosen.
                            RegionManager.changeServer(region);
                            PreferenceManager.getInstance().putString("LoginServer", region);
                            PreferenceManager.getInstance().putBoolean("ManualChangeServer", true);
                        }
                    } catch (Exception e) {
                        AntsLog.E("get login country result failed " + e.toString());
                    }
                    UserManager.getInstance().loginYiAccount(email, password, new Callback2<Boolean>() {

                        @Override
                        public void onFailure(int errCode, Bundle data) {
                            dismissLoading();
                            handleLoginError(errCode);
                        }

                        @Override
                        public void onSuccess(int code, Boolean data) {
                            dismissLoading();
                            if (code == Response.getSuccessCode()) {
                                // Here the flag is cleared before loadAgreementConfig and the
                                // saved country is written after it; the other branches write the
                                // country first.
                                RegionManager.isInitialized = false;
                                loadAgreementConfig();
                                PreferenceManager.getInstance().putString("LoginSelectedCountry", RegionManager.getCurrentLocale().code);

                                if (PreferenceManager.getInstance().getBoolean("ManualChangeServer", false)) {
                                    String server = RegionManager.getServer();
                                    if ("SEA".equals(server))
                                        server = "TW";
                                    String finalServer = server;
                                    // Reports the account that UserManager now holds, not the raw
                                    // input.
                                    CloudApi.setUserRegion(UserManager.getInstance().getUserInfo().getAccount(), RegionManager.getCountryCode(), server, UserManager.getInstance().getUserInfo().getNickname()).subscribe(new SafeObserver<JSONObject>() {
                                        @Override
                                        public void onSafeFailure(OkHttpException e) {
                                            AntsLog.E("set login failed country = " + RegionManager.getCountryCode() + " server = " + finalServer + " " + e.toString());
                                        }

                                        @Override
                                        public void onSafeResponse(JSONObject jsonObject) {
                                            AntsLog.D("set login success country = " + RegionManager.getCountryCode() + " server = " + finalServer);
                                        }
                                    });
                                }
                            } else {
                                handleLoginError(code);
                            }
                        }
                    });
                }
            });
        } else {
            // This branch runs when the region is already initialized and the country is unchanged
            // since the last login.
            AntsLog.E("current country = " + RegionManager.getCurrentLocale().code + " login country = " + PreferenceManager.getInstance().getString("LoginSelectedCountry"));
            // Resets to RegionManager's default server, dropping any server switch left by an
            // earlier lookup.
            RegionManager.changeServer(RegionManager.defaultServer);
            UserManager.getInstance().loginYiAccount(email, password, new Callback2<Boolean>() {
                @Override
                public void onFailure(int errCode, Bundle data) {
                    dismissLoading();
                    handleLoginError(errCode);
                }

                @Override
                public void onSuccess(int code, Boolean data) {
                    dismissLoading();
                    // Unlike the other branches, isInitialized is not cleared here on success; it
                    // is cleared only if the region report succeeds.
                    if (code == Response.getSuccessCode()) {
                        loadAgreementConfig();
                        PreferenceManager.getInstance().putString("LoginSelectedCountry", RegionManager.getCurrentLocale().code);
                        if (PreferenceManager.getInstance().getBoolean("ManualChangeServer", false)) {
                            String server = RegionManager.getServer();
                            if ("SEA".equals(server))
                                server = "TW";
                            String finalServer = server;
                            CloudApi.setUserRegion(UserManager.getInstance().getUserInfo().getAccount(), RegionManager.getCountryCode(), server, UserManager.getInstance().getUserInfo().getNickname()).subscribe(new SafeObserver<JSONObject>() {
                                @Override
                                public void onSafeFailure(OkHttpException e) {
                                    AntsLog.E("set login failed country = " + RegionManager.getCountryCode() + " server = " + finalServer + " " + e.toString());
                                }

                                @Override
                                public void onSafeResponse(JSONObject jsonObject) {
                                    // Cleared only when the region report succeeds, which forces a
                                    // region lookup on the next login.
                                    RegionManager.isInitialized = false;
                                    AntsLog.D("set login success country = " + RegionManager.getCountryCode() + " server = " + finalServer);
                                }
                            });
                        }
                    } else {
                        handleLoginError(code);
                    }
                }
            });
        }
    }

    /**
     * Binds views, applies device-specific sizing, builds the third-party login items, and wires
     * listeners and the keyboard watcher. It runs once from onCreate.
     */
    private void initView() {
        loginLayout = findView(R.id.llLogin);
        logoLayout = findView(R.id.rlLogo);
        // Uses the smaller logo dimension on the other legacy device check, the legacy device
        // check, or screens under 600 dp tall. updateLayoutForStatus reuses this value in NORMAL
        // mode.
        logoHeight = (int) getResources().getDimension(ScreenUtils.isHtc() || ScreenUtils.isHuaweiLegacy() || ScreenUtils.screenHeight / ScreenUtils.density < 600 ? R.dimen.login_logo_height_htc : R.dimen.login_logo_height);
        RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
        logoLayoutParams.height = logoHeight;
        logoLayout.setLayoutParams(logoLayoutParams);
        // Uses the same short-screen test as updateLayoutForStatus and moves the country selector
        // to its with-status-bar top margin.
        if (ScreenUtils.isHuaweiLegacy() || ScreenUtils.screenHeight / ScreenUtils.density < 600) {
            LinearLayout countryLayout = findView(R.id.countryLayout);
            RelativeLayout.LayoutParams countryLayoutParams = (RelativeLayout.LayoutParams) countryLayout.getLayoutParams();
            countryLayoutParams.topMargin = (int) getResources().getDimension(R.dimen.login_area_select_top_margin_with_status_bar);
            countryLayout.setLayoutParams(countryLayoutParams);
        }

        // Both items come from the same layout with a null parent. They get their layout params
        // when setupLoginMethods adds them.
        facebookLoginItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.third_login_item, null);
        xiaomiLoginItem = (RelativeLayout) getLayoutInflater().inflate(R.layout.third_login_item, null);
        loginMethodLayout = findView(R.id.rlLoginMethod);
        countryText = findView(R.id.showCountryText);
        forgotPasswordText = findView(R.id.tvForgotPassword);
        signUpLayout = findView(R.id.llSignUp);
        signInButton = findView(R.id.btnSignIn);
        emailInput = findView(R.id.etEmail);
        // The password field id is taken from com.syvolin.babycam.R, not from this package's R
        // class.
        passwordInput = findView(com.syvolin.babycam.R.id.etPassword);
        userAgreementText = findView(R.id.tvUserAgreement);
        userAgreementLayout = findView(R.id.llUserAgreement);

        ((ImageView) facebookLoginItem.findViewById(R.id.logo_iv)).setImageDrawable(getResources().getDrawable(R.drawable.facebook_logo));
        ((ImageView) xiaomiLoginItem.findViewById(R.id.logo_iv)).setImageDrawable(getResources().getDrawable(R.drawable.xiaomi_logo));
        ((TextView) facebookLoginItem.findViewById(R.id.desc_tv)).setText(R.string.account_login_facebook);
        ((TextView) xiaomiLoginItem.findViewById(R.id.desc_tv)).setText(R.string.accounr_xiaomi_login_des);
        facebookLoginItem.findViewById(R.id.content_rl).setBackgroundResource(R.drawable.bg_facebook_login);
        xiaomiLoginItem.findViewById(R.id.content_rl).setBackgroundResource(R.drawable.bg_mi_login);
        // Width wraps content with a weight of 1.0, so two items in the horizontal row share its
        // width equally.
        thirdLoginItemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // A row built in code that holds the third-party items for regions that show more than
        // one, or a full-width item.
        thirdLoginRow = new LinearLayout(this);
        thirdLoginRow.setOrientation(LinearLayout.HORIZONTAL);
        setupLoginMethods();
        // The country label picks the Chinese or English name of the current RegionManager locale,
        // based on isChineseLocale.
        countryText.setText(isChineseLocale() ? RegionManager.getCurrentLocale().chinese : RegionManager.getCurrentLocale().english);
        // Starts disabled. The text watcher and the agreement toggle enable it once the conditions
        // in updateLoginButton hold.
        signInButton.setEnabled(false);
        setupListeners();
        setupAgreement();

        // Switches layouts whenever the keyboard shows or hides under the root view. onDestroy
        // detaches this listener.
        keyboardListener = new KeyboardVisibilityListener(findView(R.id.root_view), new KeyboardVisibilityListener.OnKeyboardStateListener() {
            @Override
            public void onKeyboardStateChanged(boolean visible, int keyboardSize) {
                updateLayoutForStatus(visible ? PageStatus.WITH_KEYBOARD : PageStatus.NORMAL, keyboardSize);
            }
        });
    }

    /**
     * Fetches the Facebook profile for the token and passes it to loginThirdParty. A missing
     * profile object becomes an error toast, preferring the Graph error message when there is one.
     */
    private void loginWithFacebookToken(final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        AntsLog.d("LoginPlatformInternationalActivity", " GraphRequest.newMeRequest  onCompleted: " + object);
                        // A null object means the Graph call failed, so the else branch reports
                        // the error and no login is attempted.
                        if (object != null) {
                            String platformUserId = object.optString("id");
                            String nick = object.optString("name");
                            String email = object.optString("email");
                            // The avatar URL comes from the nested picture.data.url field
                            // requested in the fields parameter below.
                            String imgUrl = object.optJSONObject("picture").optJSONObject("data").optString("url");
                            String accessTokenString = accessToken.getToken();

                            // Ignore macKey and macAlgorithm when login
                            String expiresIn = String.valueOf(accessToken.getExpires().getTime() - System.currentTimeMillis());
                            // expiresIn is the token's remaining lifetime in milliseconds. For
                            // example, a token expiring one hour from now gives "3600000".
                            // Platform "9" is what this flow passes; secret, macKey and
                            // macAlgorithm are null.
                            loginThirdParty("9", platformUserId, nick, imgUrl, accessTokenString, null, expiresIn, null, null, email);
                        } else {
                            // Default text, used when the response carries no Graph error message.
                            String msg = getString(R.string.account_login_failed);
                            if (response != null && response.getError() != null) {
                                msg = response.getError().getErrorMessage();
                            }
                            showErrorOnUi(msg);
                        }
                    }
                });
        // Requests only these four fields. The callback above reads exactly these, including the
        // nested picture URL.
        Bundle bundle = new Bundle();
        String fields = "id,name,email,picture";
        bundle.putString("fields", fields);
        request.setParameters(bundle);
        // Runs asynchronously. The callback uses showErrorOnUi for errors, which posts to the UI
        // thread.
        request.executeAsync();
    }


    /**
     * Caps field lengths from integer resources and routes view clicks to onClick. Each
     * third-party item opens the agreement dialog before any login starts.
     */
    private void setupListeners() {
        // For example, if email_max_length is 50, typing past 50 characters is blocked by the
        // filter.
        emailInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        passwordInput.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        passwordInput.setOnPasswordEyeClickListener(this);
        signUpLayout.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        countryText.setOnClickListener(this);
        // Type 1 reaches doFacebookLogin through handleMethodClick after the user agrees.
        facebookLoginItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreementDialog(1);
            }
        });
        // Type 0 reaches startXiaomiLogin through handleMethodClick after the user agrees.
        xiaomiLoginItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAgreementDialog(0);
            }
        });
        EditText edittext = emailInput.getEdittext();
        // The watchers are attached before the saved account is filled in, so the prefill itself
        // triggers updateLoginButton.
        edittext.addTextChangedListener(inputWatcher);
        passwordInput.getEdittext().addTextChangedListener(inputWatcher);
        // Prefills the last used account. handleDeleteSuccessIntent runs earlier in onCreate and
        // clears it after an account deletion.
        edittext.setText(PreferenceManager.getInstance().getString("LAST_USER_ACCOUNT"));
        // Puts the cursor after the prefilled text.
        edittext.setSelection(edittext.getText().length());
    }

    /**
     * Rebuilds the third-party area from the current region; onNewIntent calls it again. Both
     * containers are emptied first, because Android refuses to add a view that still has a parent.
     */
    private void setupLoginMethods() {
        thirdLoginRow.removeAllViews();
        loginMethodLayout.removeAllViews();
        thirdLoginRow.setOrientation(LinearLayout.HORIZONTAL);
        // Taiwan shows a full-width row with Xiaomi then Facebook, Korea shows a row with Facebook
        // only, and every other region shows Facebook alone.
        if (RegionManager.isTaiwan()) {
            loginMethodParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            thirdLoginRow.addView(xiaomiLoginItem, thirdLoginItemParams);
            thirdLoginRow.addView(facebookLoginItem, thirdLoginItemParams);
            loginMethodLayout.addView(thirdLoginRow, loginMethodParams);
        } else if (RegionManager.isKorea()) {
            loginMethodParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            thirdLoginRow.addView(facebookLoginItem, thirdLoginItemParams);
            loginMethodLayout.addView(thirdLoginRow, loginMethodParams);
        } else {
            // Outside the two listed regions, the Facebook item is added directly, 175 dp wide and
            // centered, without the row.
            loginMethodParams = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(175.0F), RelativeLayout.LayoutParams.WRAP_CONTENT);
            loginMethodParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loginMethodLayout.addView(facebookLoginItem, loginMethodParams);
        }
    }

    /**
     * Opens the agreement or privacy page for a link tapped in the agreement text.
     * H5LinkMovementMethod holds the tapped link's key until this method clears it.
     */
    private void showUserAgreement() {
        final String url = H5LinkMovementMethod.getInstance().getUrl();
        // With no pending link key, nothing happens; the click was not on one of the links.
        if (!TextUtils.isEmpty(url)) {
            showLoading();
            AgreementManager.getInstance().fetchAgreementConfig(new AgreementManager.ConfigCallback() {
                   @Override
                   public void onSuccess(UserAgreementConfig agreementConfig) {
                       dismissLoading();
                       // The text is rebuilt from the fetched URLs before opening the page, so the
                       // spans always point to the current config.
                       if (!TextUtils.isEmpty(url) && agreementConfig!=null) {
                           userAgreementText.setText(Html.fromHtml(getString(R.string.account_login_agreement, agreementConfig.agreementUrl, agreementConfig.privacyUrl)));
                           AgreementManager.getInstance().replaceUrlSpans(userAgreementText);
                           String openUrl;
                           // The key "agreement" opens the agreement URL; any other key opens the
                           // privacy URL.
                           if (url.equals("agreement"))
                               openUrl = agreementConfig.agreementUrl;
                           else
                               openUrl = agreementConfig.privacyUrl;
                           H5Activity.openUrl(LoginPlatformInternationalActivity.this, openUrl);
                       }
                       // The key is cleared after every successful fetch, even when the config is
                       // null, so a later tap is not mistaken for this one. On failure the key
                       // stays set.
                       H5LinkMovementMethod.getInstance().setUrl(null);
                   }

                   @Override
                   public void onFailure() {
                       dismissLoading();
                       getHelper().showToast(R.string.network_getDataFailed);
                   }
               }
            );
        }
    }

    /**
     * Runs before initView in onCreate. When the start intent reports a deleted account, it clears
     * the saved account so setupListeners prefills nothing, then shows a one-button notice.
     * Neither dialog button does anything beyond closing.
     */
    private void handleDeleteSuccessIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("user_account_delete_success") != null) {
                String account = intent.getStringExtra("user_account_delete_success");
                // Must happen before setupListeners reads "LAST_USER_ACCOUNT", which the call
                // order in onCreate guarantees.
                PreferenceManager.getInstance().putString("LAST_USER_ACCOUNT", "");
                getHelper().showFullDialog(null, String.format(getString(R.string.account_hint_deleteSuccessful), account), 1, getString(R.string.ok), false, new OnDialogButtonClickListener() {
                    @Override
                    public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {

                    }

                    @Override
                    public void onDialogRightBtnClick(SimpleDialog simpleDialog) {

                    }
                });
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so Facebook callbacks can call it from any thread.
     */
    private void showErrorOnUi(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                getHelper().showToastMessage(msg);
            }
        });
    }

    /**
     * Shows the agreement prompt before a third-party login. Only the agree button continues, with
     * the same type the item's listener passed in.
     */
    private void showAgreementDialog(final int type) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_user_agreement, null);
        TextView agreementView = dialogView.findViewById(R.id.tvThirdUserAgreement);
        // The agreement text inside the dialog is handled by onClick as tvThirdUserAgreement,
        // which opens the tapped page through showUserAgreement.
        agreementView.setOnClickListener(this);
        AgreementManager.getInstance().setAgreementText(agreementView, R.string.account_login_agreementHint);
        getHelper().showViewDialog(dialogView, R.string.account_login_agreementCancel, R.string.account_login_agreementAgree, new OnDialogButtonClickListener() {

            @Override
            public void onDialogRightBtnClick(SimpleDialog simpleDialog) {
                // The login method starts only after the user agrees. Cancel does nothing and
                // leaves the screen as it was.
                handleMethodClick(type);
            }

            @Override
            public void onDialogLeftBtnClick(SimpleDialog simpleDialog) {
            }
        });
    }

    @Override
    public void onEyeClick() {
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_LOGIN);
    }

    /**
     * Forwards every result to the Facebook CallbackManager, including request code 1010 from
     * openUserLogin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles clicks for the views that registered this activity as their listener. Sign-up and
     * forgot-password also report a statistics event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSignUp:
                toActivity(UserRegisterActivity.class);
                StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.REGISTER);
                break;
            case R.id.tvForgotPassword:
                toActivity(ResetPasswordActivity.class);
                StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.FORGOT_PASSWORD);
                break;
            case R.id.btnSignIn:
                login();
                break;
            case R.id.showCountryText:
                toActivity(LoginAreaSelectActivity.class);
                break;
            // Toggles the agreement selection, which isInputValid and updateLoginButton both read,
            // then refreshes the button state.
            case R.id.llUserAgreement: {
                boolean isSelected = userAgreementLayout.isSelected();
                userAgreementLayout.setSelected(!isSelected);
                updateLoginButton();
            }
            break;
            // Both the screen's agreement text and the dialog's agreement text open the tapped
            // page.
            case R.id.tvUserAgreement:
            case R.id.tvThirdUserAgreement:
                showUserAgreement();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_platform_international);
        hideTitleBar(true);
        // Must come before initView so the cleared saved account is what gets prefilled.
        handleDeleteSuccessIntent();
        initView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the keyboard watcher so it stops calling updateLayoutForStatus after the
        // activity is gone.
        if (keyboardListener != null)
            keyboardListener.detach();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-applies RegionManager's current state when the activity is reused with a new intent:
        // it rebuilds the third-party methods and the country label.
        setupLoginMethods();
        // This test checks only the configuration country "CN", not the cached locale and language
        // used by isChineseLocale.
        countryText.setText(getResources().getConfiguration().locale.getCountry().equals("CN") ? RegionManager.getCurrentLocale().chinese : RegionManager.getCurrentLocale().english);
        AgreementManager.getInstance().setLoginAgreement(userAgreementText);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Shared back end for Facebook (platform "9") and Xiaomi (platform "1") login. It follows the
     * same region logic as login(), with a delayed retry on error -10003 and a special message for
     * code 30301.
     */
    protected void loginThirdParty(final String platform, final String userId, final String nickname,
                                   final String headerUrl, final String accessToken, final String secret,
                                   final String expiredTime, final String macKey, final String macAlgorithm,
                                   final String email) {
        // Uses the indicator with argument 1, which is paired with dismissLoading(1) in the
        // callbacks below, apart from loadAgreementConfig's own indicator.
        showLoading(1);
        // Same trigger as login(): the region is not initialized, or the country has changed since
        // the last saved successful login.
        if (!RegionManager.isInitialized || !RegionManager.getCurrentLocale().code.equals(PreferenceManager.getInstance().getString("LoginSelectedCountry"))) {
            // The region is looked up by the platform user id instead of an email.
            CloudApi.queryUserRegion(userId, RegionManager.getCountryCode()).subscribe(new SafeObserver<JSONObject>() {
                @Override
                public void onSafeFailure(OkHttpException e) {
                    AntsLog.E("get login country error " + e.toString());
                    UserManager.getInstance().loginAccount(platform, userId, nickname, headerUrl, accessToken, secret, expiredTime, macKey, macAlgorithm, email, new Callback2<Boolean>() {
                        @Override
                        public void onFailure(int errCode, Bundle data) {
                            // Retry a cleared token at most twice after a short delay
                            if (errCode == -10003 && loginRetryCount < 2) {
                                loginRetryCount++;
                                // Re-runs this whole method after 2000 ms with the same arguments.
                                // Returning without dismissLoading keeps the indicator up across
                                // the retry.
                                doInUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginThirdParty(platform, userId, nickname, headerUrl, accessToken, secret, expiredTime, macKey, macAlgorithm, email);
                                    }
                                }, 2000);
                                return;
                            } else {
                                // Reached on any other error, or on -10003 once two retries have
                                // been used.
                                dismissLoading(1);
                                showErrorMessage(R.string.account_login_failed);
                            }
                        }

                        @Override
                        public void onSuccess(int code, Boolean data) {
                            dismissLoading(1);
                            // Outcomes other than success either show the hint for code 30301 or a
                            // generic failure. The indicator is dismissed first in every case.
                            if (code == Response.getSuccessCode()) {
                                RegionManager.isInitialized = false;

                                PreferenceManager.getInstance().putString("LoginSelectedCountry", RegionManager.getCurrentLocale().code);
                                loadAgreementConfig();
                                if (PreferenceManager.getInstance().getBoolean("ManualChangeServer", false)) {
                                    String server = RegionManager.getServer();
                                    if ("SEA".equals(server))
                                        server = "TW";
                                    String finalServer = server;
                                    // Reports the platform user id and the nickname received from
                                    // the platform.
                                    CloudApi.setUserRegion(userId, RegionManager.getCountryCode(), server, nickname).subscribe(new SafeObserver<JSONObject>() {
                                        @Override
                                        public void onSafeFailure(OkHttpException e) {
                                            AntsLog.E("set login failed country = " + RegionManager.getCountryCode() + " server = " + finalServer + " " + e.toString());
                                        }

                                        @Override
                                        public void onSafeResponse(JSONObject jsonObject) {
                                            AntsLog.D("set login success country = " + RegionManager.getCountryCode() + " server = " + finalServer);
                                        }
                                    });
                                }
                            } else if (code == 30301) {
                                //需特殊处理小米无账号
                                showErrorMessage(R.string.account_login_MIHint);
                            } else {
                                showErrorMessage(R.string.account_login_failed);
                            }
                        }
                    });
                }

                @Override
                public void onSafeResponse(JSONObject jsonObject) {
                    try {
                        JSONObject data = jsonObject.optJSONObject("data");
                        // Same region handling as login(): a matching country switches the server,
                        // a returned "TW" is stored as "SEA", and the server is marked as manually
                        // chosen.
                        if (RegionManager.getCountryCode().equals(data.optString("country"))) {
                            String region = data.getString("region");
                            if ("TW".equals(region)) {
                                region = "SEA";
                            }
                            RegionManager.changeServer(region);
                            PreferenceManager.getInstance().putString("LoginServer", region);
                            PreferenceManager.getInstance().putBoolean("ManualChangeServer", true);
                        }
                    } catch (Exception e) {
                        AntsLog.E("get login country result failed " + e.toString());
                    }
                    // Runs whether or not the lookup result could be used.
                    UserManager.getInstance().loginAccount(platform, userId, nickname, headerUrl, accessToken, secret, expiredTime, macKey, macAlgorithm, email, new Callback2<Boolean>() {
                        @Override
                        public void onFailure(int errCode, Bundle data) {

                            // Same retry rule as the lookup-failure branch, sharing the same
                            // loginRetryCount.
                            if (errCode == -10003 && loginRetryCount < 2) {
                                loginRetryCount++;
                                doInUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        loginThirdParty(platform, userId, nickname, headerUrl, accessToken, secret, expiredTime, macKey, macAlgorithm, email);
                                    }
                                }, 2000);
                                return;
                            } else {
                                dismissLoading(1);
                                showErrorMessage(R.string.account_login_failed);
                            }

                        }

                        @Override
                        public void onSuccess(int code, Boolean data) {
                            dismissLoading(1);
                            if (code == Response.getSuccessCode()) {
                                RegionManager.isInitialized = false;

                                PreferenceManager.getInstance().putString("LoginSelectedCountry", RegionManager.getCurrentLocale().code);
                                loadAgreementConfig();
                                if (PreferenceManager.getInstance().getBoolean("ManualChangeServer", false)) {
                                    String server = RegionManager.getServer();
                                    if ("SEA".equals(server))
                                        server = "TW";
                                    String finalServer = server;
                                    CloudApi.setUserRegion(userId, RegionManager.getCountryCode(), server, nickname).subscribe(new SafeObserver<JSONObject>() {
                                        @Override
                                        public void onSafeFailure(OkHttpException e) {
                                            AntsLog.E("set login failed country = " + RegionManager.getCountryCode() + " server = " + finalServer + " " + e.toString());
                                        }

                                        @Override
                                        public void onSafeResponse(JSONObject jsonObject) {
                                            AntsLog.D("set login success country = " + RegionManager.getCountryCode() + " server = " + finalServer);
                                        }
                                    });
                                }
                            } else if (code == 30301) {
                                //需特殊处理小米无账号
                                showErrorMessage(R.string.account_login_MIHint);
                            } else {
                                showErrorMessage(R.string.account_login_failed);
                            }

                        }
                    });
                }
            });
        } else {
            // With the region known and the country unchanged, logs in on the default server.
            RegionManager.changeServer(RegionManager.defaultServer);
            UserManager.getInstance().loginAccount(platform, userId, nickname, headerUrl, accessToken, secret, expiredTime, macKey, macAlgorithm, email, new Callback2<Boolean>() {
                @Override
                public void onFailure(int errCode, Bundle data) {

                    // The retry calls loginThirdParty again, which re-checks the region condition,
                    // so a retry may take a different branch if the region state changed
                    // meanwhile.
                    if (errCode == -10003 && loginRetryCount < 2) {
                        loginRetryCount++;
                        doInUI(new Runnable() {
                            @Override
                            public void run() {
                                loginThirdParty(platform, userId, nickname, headerUrl, accessToken, secret, expiredTime, macKey, macAlgorithm, email);
                            }
                        }, 2000);
                        return;
                    } else {
                        dismissLoading(1);
                        showErrorMessage(R.string.account_login_failed);
                    }
                }

                @Override
                public void onSuccess(int code, Boolean data) {
                    dismissLoading(1);
                    if (code == Response.getSuccessCode()) {
                        RegionManager.isInitialized = false;

                        PreferenceManager.getInstance().putString("LoginSelectedCountry", RegionManager.getCurrentLocale().code);
                        loadAgreementConfig();
                        if (PreferenceManager.getInstance().getBoolean("ManualChangeServer", false)) {
                            String server = RegionManager.getServer();
                            if ("SEA".equals(server))
                                server = "TW";
                            String finalServer = server;
                            // This branch reports the nickname stored in UserManager, not the one
                            // passed in.
                            CloudApi.setUserRegion(userId, RegionManager.getCountryCode(), server, UserManager.getInstance().getUserInfo().getNickname()).subscribe(new SafeObserver<JSONObject>() {
                                @Override
                                public void onSafeFailure(OkHttpException e) {
                                    AntsLog.E("set login failed country = " + RegionManager.getCountryCode() + " server = " + finalServer + " " + e.toString());
                                }

                                @Override
                                public void onSafeResponse(JSONObject jsonObject) {
                                    AntsLog.D("set login success country = " + RegionManager.getCountryCode() + " server = " + finalServer);
                                }
                            });
                        }
                    } else if (code == 30301) {
                        //需特殊处理小米无账号
                        showErrorMessage(R.string.account_login_MIHint);
                    } else {
                        showErrorMessage(R.string.account_login_failed);
                    }
                }
            });
        }
    }

    /**
     * Second Xiaomi step. It calls the "/user/profile" open API with the access token and MAC
     * values from the OAuth step, and the token data is carried along to the final login.
     */
    protected void startXiaomiProfileRequest(String accessToken, String macKey, String macAlgorithm, String expiresIn) {
        XiaomiOAuthFuture future = new XiaomiOAuthorize()
                .callOpenApi(this, XIAOMI_APP_ID, "/user/profile",
                        accessToken, macKey, macAlgorithm);
        fetchXiaomiUserInfo(future, accessToken, macKey, macAlgorithm, expiresIn);
    }

    /**
     * Finishing the activity removes the login screen from the back stack once the main screen
     * starts.
     */
    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Makes the checkbox row and the agreement text clickable and renders the agreement text with
     * its links.
     */
    private void setupAgreement() {
        userAgreementLayout.setOnClickListener(this);
        AgreementManager.getInstance().setLoginAgreement(userAgreementText);
        userAgreementText.setOnClickListener(this);
    }

    /**
     * Resolves the OAuth future in an AsyncTask: getResult runs in doInBackground, and
     * onPostExecute handles the result on the main thread.
     */
    private void waitForXiaomiResult(final XiaomiOAuthFuture xiaomiOAuthFuture) {
        AsyncTask<Void, Void, XiaomiOAuthResults> task = new AsyncTask<Void, Void, XiaomiOAuthResults>() {
            Exception e;

            @Override
            protected XiaomiOAuthResults doInBackground(Void... params) {
                try {
                    // Every exception is stored in e and null is returned, so onPostExecute
                    // decides what to show.
                    return (XiaomiOAuthResults) xiaomiOAuthFuture.getResult();
                } catch (XMAuthericationException ex) {
                    e = ex;
                } catch (OperationCanceledException ex) {
                    e = ex;
                } catch (Exception ex) {
                    e = ex;
                }
                return null;
            }


            @Override
            protected void onPostExecute(XiaomiOAuthResults result) {
                // A token result continues to the profile request; a null result means the OAuth
                // step failed or was cancelled.
                if (result != null) {
                    startXiaomiProfileRequest(result.getAccessToken(), result.getMacKey(), result.getMacAlgorithm(), result.getExpiresIn());
                } else {
                    boolean isCancel = false;
                    if (e != null) {
                        // A cancellation by the user is treated as silent, with no failure toast.
                        isCancel = (e instanceof OperationCanceledException);
                        AntsLog.d("LoginPlatformInternationalActivity", "waitAndShowFutureResult Exception:" + e.toString());
                    }
                    // A null result with no stored exception also counts as a failure and shows
                    // the toast.
                    if (!isCancel) {
                        getHelper().showToast(R.string.account_login_failed);
                    }
                }
            }
        };
        task.execute();

    }

    /**
     * Resolves the profile future in an AsyncTask, parses the JSON response and starts the
     * platform "1" login. The indicator shown in onPreExecute is dismissed when the result
     * arrives.
     */
    private void fetchXiaomiUserInfo(final XiaomiOAuthFuture future, final String accessToken, final String macKey,
                                     final String macAlgorithm, final String expiresIn) {
        new AsyncTask<Void, Void, String>() {
            Exception e;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // Blocking is safe here because this runs in doInBackground. Any exception is
                    // kept in e for onPostExecute.
                    return (String) future.getResult();
                } catch (XMAuthericationException ex) {
                    e = ex;
                } catch (Exception ex) {
                    e = ex;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Dismissed before parsing; loginThirdParty then shows its own indicator.
                dismissLoading();
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // Only code 0 proceeds. A missing code counts as -1, and any non-zero code
                        // ends quietly with no message.
                        if (json.optInt("code", -1) == 0) {
                            JSONObject data = json.optJSONObject("data");
                            String nickname = data.optString("miliaoNick");
                            String platformId = data.optString("userId");
                            String imgUrl = data.optString("miliaoIcon_320");
                            // Passes empty strings for secret and email, and the MAC values from
                            // the OAuth step.
                            loginThirdParty("1", platformId, nickname, imgUrl, accessToken, "", expiresIn, macKey, macAlgorithm, "");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    if (e != null) {
                        AntsLog.d("LoginPlatformInternationalActivity", "waitAndShowFutureResult Exception:" + e.toString());
                    } else {
                        AntsLog.d("LoginPlatformInternationalActivity", "waitAndShowFutureResult done and ... get no result");
                    }
                    // Shown for both a stored exception and an empty result.
                    getHelper().showToast(R.string.account_login_failed);
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }
        }.execute();
    }
}
