/*
 * Drives a single PIN entry screen as a small state machine. The intent picks the starting mode,
 * and each full-length entry reported by the password view's onMaxLength callback either moves to
 * the next mode, asks the server to check the PIN, or saves it with bindAccount. Server callbacks
 * then move the mode forward or back, show an error, or finish with a result. In verify mode,
 * wrong attempts are counted in tryCount and persisted per device uid under freeze_try_times and
 * freeze_time_start, so onResume can restore a 30-minute lockout. When the screen is unlocked, a
 * PIN stored for fingerprint use is sent through the same check after the sensor accepts a finger.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.base.FingerprintHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.view.PassWordLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

/**
 * Callers pass the device uid in "uid", the flow in "pincodeType" and a boolean in
 * "openFingerprintType".
 */
@Route(path = "/system/pincodesetting")
public class CameraPincodeSettingActivity extends SimpleBarRootActivity {
    private TextView titleText, errorText;

    /**
     * Holds one of the constants below; updateHeaderText and onMaxLength both switch on it, so any
     * new mode needs a case in each.
     */
    private int mode;
    private DeviceInfo deviceInfo;
    private PassWordLayout passwordLayout;
    /**
     * SET_PINCODE and RESET_PINCODE_SET_INPUT form the two-step set flow: the first entry is kept
     * in newPincode and the second must match it.
     */
    private static final int SET_PINCODE = 10;
    /**
     * The reset flow runs 20 (check current PIN on the server), then 21 (new PIN), then 22
     * (confirm new PIN).
     */
    private static final int RESET_PINCODE_CHECKPINCODE = 20;
    private static final int RESET_PINCODE_SET_INPUT = 11;
    private static final int RESET_PINCODE_RETRIVE_NEWPINCODE_1 =21;
    private static final int RESET_PINCODE_RETRIVE_NEWPINCODE_2 = 22;
    private static final int CLEAR_PINCODE_CLRPINCODE = 30;
    private static final int VERIFY_PINCODE = 40;
    /**
     * Current PIN typed in step 20, sent as the old PIN to bindAccount; the set flow resets it to
     * empty.
     */
    private String oldPincode;
    /**
     * First entry of the new PIN, waiting for its confirmation entry.
     */
    private String newPincode;
    private String deviceUid;
    private Vibrator vibrator;
    /**
     * Vibrator pattern: wait 100 ms, buzz 400 ms, wait 100 ms, buzz 400 ms; the -1 repeat index
     * plays it once.
     */
    private final long[] vibratePattern = {100, 400, 100, 400};
    /**
     * Set in onDestroy so that network callbacks arriving after destruction do not vibrate.
     */
    private boolean destroyed = false;
    /**
     * One-based number of the next verify attempt; the fifth wrong attempt locks input, and the
     * value is mirrored in freeze_try_times.
     */
    private int tryCount = 1;
    private FingerprintHelper fingerprintHelper;
    private PopupWindow fingerprintPopup;
    private TextView popupText;
    /**
     * Set by hard sensor errors so the delayed popup in startFingerprintCheck is not shown
     * afterwards.
     */
    private boolean fingerprintFailed;
    /**
     * Raised just before this activity cancels authentication, so the CANCELED error that may
     * follow is absorbed instead of closing the screen.
     */
    private boolean cancelIgnored;
    /**
     * Read from the intent; when true, startFingerprintCheck skips the sensor and only opens the
     * keyboard.
     */
    private boolean fingerprintOpen;

    /**
     * Called on every mode change: it hides the error, clears the typed digits and sets the
     * toolbar title and prompt for the new mode.
     */
    private void updateHeaderText() {
        errorText.setVisibility(View.GONE);
        clearPincode();
        switch (mode) {
            case SET_PINCODE:
                setTitle(R.string.system_setPIN);
                titleText.setText(R.string.account_regist_password);
                break;
            case RESET_PINCODE_CHECKPINCODE:
                setTitle(R.string.account_password_reset);
                titleText.setText(R.string.account_reset_currentPassword);
                break;
            case RESET_PINCODE_SET_INPUT:
                setTitle(R.string.system_setPIN);
                titleText.setText(R.string.account_regist_confirmPassword);
                break;
            case RESET_PINCODE_RETRIVE_NEWPINCODE_1:
                setTitle(R.string.account_password_reset);
                titleText.setText(R.string.account_retrieve_newPassword);
                break;
            case RESET_PINCODE_RETRIVE_NEWPINCODE_2:
                setTitle(R.string.account_password_reset);
                titleText.setText(R.string.account_retrieve_confiemNewPassword);
                break;
            case CLEAR_PINCODE_CLRPINCODE:
                setTitle(R.string.system_turnoffPIN);
                titleText.setText(R.string.account_regist_password);
                break;
            case VERIFY_PINCODE:
                setTitle(R.string.cameraSetting_security_verifyPIN);
                titleText.setText(R.string.account_regist_password);
                break;
        }
    }

    /**
     * Only attempts fingerprint when the device supports it and a PIN has been stored for this
     * uid; otherwise it opens the keyboard.
     */
    private void startFingerprintCheck() {
        if (fingerprintOpen) {
            toggleKeyboard(true);
            return;
        }
        if (fingerprintHelper == null) {
            fingerprintHelper = new FingerprintHelper(getApplicationContext());
        }
        // A non-empty value under this per-device key is the PIN replayed when a finger is
        // accepted.
        String fingerPrint = PreferenceManager.getInstance().getString("PINCODE_FINGERPRINT" + deviceUid);
        if (fingerprintHelper.isFingerprintAvailable() && !TextUtils.isEmpty(fingerPrint)) {
            AntsLog.d("startFingerprint", "startFingerprint");
            fingerprintHelper.setCallback(new FingerprintListener());
            fingerprintHelper.authenticate();
            // Typing is blocked while the sensor listens; dismissFingerprintPopup turns it back
            // on.
            passwordLayout.setEnabled(false);

            // The popup appears 500 ms later, and an error that arrives within that delay
            // suppresses it.
            doInUI(new Runnable() {
                @Override
                public void run() {
                    if (!fingerprintFailed) { // 指纹出错后不再弹出指纹弹窗
                        showFingerprintPopup();
                    }
                }
            }, 500);
        } else {
            toggleKeyboard(true);
        }
    }

    /**
     * Updates only a popup that is already visible; hints that arrive before it opens are dropped.
     */
    private void showFingerprintHint(int resId) {
        if (fingerprintPopup != null && fingerprintPopup.isShowing()) {
            if (popupText != null) {
                popupText.setText(resId);
            }
        }
    }

    private class FingerprintListener implements FingerprintHelper.AuthCallback {

        @Override
        public void onFailed() {
            // 指纹验证失败
            showFingerprintFailed();
            AntsLog.d("FingerprintListener", "onAuthFailed");
        }

        @Override
        public void onError(int errMsgId, CharSequence errString) {
            handleFingerprintError(errMsgId);
            AntsLog.d("FingerprintListener", "onAuthError");
        }

        @Override
        public void onSucceeded(androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
            if (deviceInfo != null) {
                dismissFingerprintPopup();

                String fingerPrint = PreferenceManager.getInstance().getString("PINCODE_FINGERPRINT" + deviceUid);
                // 指纹识别成功
                passwordLayout.clearPassword();
                passwordLayout.setPassword(fingerPrint);
                verifyPincode(deviceInfo.uid, fingerPrint);
            }
        }

        @Override
        public void onHelp(int helpMsgId, CharSequence helpString) {
            // 显示手指过快的提示信息
            showFingerprintHint(R.string.cameraSetting_pincode_fingerFast);
            AntsLog.d("FingerprintListener", "onAuthHelp");
        }
    }

    /**
     * Uses the pattern above once.
     */
    private void vibrateOnError() {
        if (!destroyed) {
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    private void handleFingerprintError(int errMsgId) {
        // 前几种错误依次贯穿到通用的出错处理
        switch (errMsgId) {
            // Example trace: a LOCKOUT error logs the LOCKOUT, HW_UNAVAILABLE, NO_SPACE, TIMEOUT
            // and UNABLE_TO_PROCESS tags in turn, then gets the shared handling; error codes not
            // listed here are ignored.
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_LOCKOUT");
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_HW_UNAVAILABLE");
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_NO_SPACE");
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_TIMEOUT");
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                fingerprintFailed = true;
                dismissFingerprintPopup();
                // cancelFingerprint raises cancelIgnored, so a CANCELED error that arrives after
                // this cancel does not finish the activity.
                cancelFingerprint();
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_UNABLE_TO_PROCESS");
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED: // Canceled
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_CANCELED");
                // A CANCELED error not preceded by this activity's own cancel closes the screen
                // without calling setResult.
                if (cancelIgnored) {
                    cancelIgnored = false;
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * The helper is dropped after cancelling, so the next startFingerprintCheck builds a new one
     * and handleCheckResult skips its stored-PIN refresh until then.
     */
    private void cancelFingerprint() {
        if (fingerprintHelper != null) {
            cancelIgnored = true;
            fingerprintHelper.cancelAuthentication();
            fingerprintHelper = null;
        }
    }

    private void showFingerprintFailed() {
        // Runs through doInUI so the hint and vibration happen in a posted runnable rather than
        // directly inside the callback.
        doInUI(new Runnable() {
            @Override
            public void run() {
                showFingerprintHint(R.string.cameraSetting_pincode_touchIDFailed);
                vibrateOnError();
            }
        });
    }

    /**
     * A missing or unknown pincodeType falls back to SET_PINCODE; updateHeaderText runs at the end
     * so the title matches the mode before the first input.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        deviceUid = intent.getStringExtra("uid");
        fingerprintOpen = intent.getBooleanExtra("openFingerprintType", false);
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        String pincodeType = intent.getStringExtra("pincodeType");
        if (!TextUtils.isEmpty(pincodeType)) {
            switch (pincodeType) {
                case "setPincode":
                    mode = SET_PINCODE;
                    break;
                case "resetPincode":
                    mode = RESET_PINCODE_CHECKPINCODE;
                    break;
                case "clearPincode":
                    mode = CLEAR_PINCODE_CLRPINCODE;
                    break;
                case "checkPincode":
                    // 校验pincode，只能校验原来的pincode，无法修改
                    mode = VERIFY_PINCODE;
                    break;
                default:
                    mode = SET_PINCODE;
                    break;
            }
        } else {
            mode = SET_PINCODE;
        }
        updateHeaderText();
    }

    /**
     * newOwnerId is the string returned by getStatusInfo in the China region and empty elsewhere;
     * pincode is the value that was checked.
     */
    private void handleCheckResult(boolean success, String newOwnerId, final String pincode) {
        if (success) {
            deviceInfo.ownerId = pincode;
            // 更新本地保存的使用密码解锁的uid密码
            if (RegionManager.isChina()) {
                // Only the China path stores the server-returned value as the local device
                // password.
                DeviceManager.getDeviceManager().updateDevicePassword(deviceInfo.uid, newOwnerId);
            }
            // 校验成功
            finishWithResult(true);

            // A correct PIN clears the lock timer and the attempt counter for this device.
            PreferenceManager.getInstance().putLong("freeze_time_start" + deviceUid, -1);
            PreferenceManager.getInstance().putInt("freeze_try_times" + deviceUid, 1);
            if (fingerprintHelper != null && fingerprintHelper.isFingerprintAvailable()) {
                String fingerPrint = PreferenceManager.getInstance().getString("PINCODE_FINGERPRINT" + deviceInfo.uid);
                // Only replaces a stored fingerprint PIN that already exists and differs; this
                // never enables fingerprint for a device.
                if (!TextUtils.isEmpty(fingerPrint) && !fingerPrint.equals(pincode)) {
                    PreferenceManager.getInstance().putString("PINCODE_FINGERPRINT" + deviceInfo.uid, pincode);
                }
            }
            tryCount = 1;
        } else {
            // 校验失败
            vibrateOnError();
            clearPincode();
            errorText.setVisibility(View.VISIBLE);
            // Only verify mode counts wrong attempts; the other modes show a fixed error and allow
            // unlimited retries.
            if (mode == VERIFY_PINCODE) {
                // 如果是校验模式，则走try次数逻辑
                handleWrongPincode();
            } else {
                errorText.setText(R.string.cameraSetting_pincode_hint_err01);
            }
        }
    }

    /**
     * Used by the reset flow; when the server accepts the current PIN, the screen moves to new-PIN
     * entry and the attempt counters are cleared.
     */
    private void checkOldPincode(String uid, String pincode) {
        showLoading();
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).checkAccount(UserManager.getInstance().getUserInfo().getUserId(), uid, pincode, new Callback2<Boolean>() {
            @Override
            public void onFailure(int code, Bundle bundle) {
                dismissLoading();
                vibrateOnError();
                clearPincode();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.network_connectNetworkFailed);
            }

            @Override
            public void onSuccess(int errorCode, Boolean data) {
                dismissLoading();
                if (data) {
                    // 上一步验证通过，获取输入的pincode，显示下一级输入页面
                    deviceInfo.ownerId = pincode;
                    mode = RESET_PINCODE_RETRIVE_NEWPINCODE_1;
                    updateHeaderText();
                    // 校验成功，错误次数重置
                    PreferenceManager.getInstance().putLong("freeze_time_start" + deviceUid, -1);
                    PreferenceManager.getInstance().putInt("freeze_try_times" + deviceUid, 1);
                    tryCount = 1;
                } else {
                    vibrateOnError();
                    clearPincode();
                    errorText.setVisibility(View.VISIBLE);
                    // One specific server error code selects the share_hint_noCameraRight message
                    // instead of a wrong-PIN message.
                    if (errorCode == 20243) {
                        errorText.setText(R.string.share_hint_noCameraRight);
                    } else {
                        if (mode == VERIFY_PINCODE) {
                            // 如果是校验模式，则走try次数逻辑
                            handleWrongPincode();
                        } else {
                            errorText.setText(R.string.cameraSetting_pincode_hint_err01);
                        }
                    }
                }
            }
        });
    }

    /**
     * The China region asks getStatusInfo and treats the response as a match when errorCode equals
     * the success code; other regions use the Boolean from checkAccount. A network failure shows
     * an error but is not counted as a wrong attempt.
     */
    private void verifyPincode(String uid, final String pincode) {
        if (RegionManager.isChina()) {
            showLoading();
            AntsLog.d("CameraPincodeSettingActivity", "checkPincodeAndUpdatePassword, getDevicePassword");
            HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).getStatusInfo(UserManager.getInstance().getUserInfo().getUserId(), uid, pincode, new Callback2<String>() {
                @Override
                public void onFailure(int code, Bundle bundle) {
                    dismissLoading();
                    showNetworkError();
                }

                @Override
                public void onSuccess(int errorCode, String data) {
                    dismissLoading();
                    handleCheckResult(errorCode == Response.getSuccessCode(), data, pincode);
                }
            });
        } else {
            showLoading();
            AntsLog.d("CameraPincodeSettingActivity", "checkPincodeAndUpdatePassword, checkPincode");
            HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).checkAccount(UserManager.getInstance().getUserInfo().getUserId(), uid, pincode, new Callback2<Boolean>() {
                @Override
                public void onFailure(int code, Bundle bundle) {
                    dismissLoading();
                    showNetworkError();
                }

                @Override
                public void onSuccess(int errorCode, Boolean data) {
                    dismissLoading();
                    handleCheckResult(data, "", pincode);
                }
            });
        }
    }

    /**
     * Example: the first wrong PIN has tryCount 1, so the hint is formatted with (1, 4) and 2 is
     * persisted; the fifth has tryCount 5, so the lock start time is saved, input is disabled and
     * 6 is persisted.
     */
    private void handleWrongPincode() {
        if (tryCount == 5) {
            // 锁定动作：锁定30分钟
            long now = System.currentTimeMillis();
            PreferenceManager.getInstance().putLong("freeze_time_start" + deviceUid, now);

            String lockedHint = getResources().getString(R.string.cameraSetting_pincode_hint_err03);
            errorText.setVisibility(View.VISIBLE);
            // The 30 passed here matches the 30-minute limit checked in showLockedState.
            errorText.setText(String.format(lockedHint, 30));
            errorText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            passwordLayout.clearPassword();
            toggleKeyboard(false);
            passwordLayout.setEnabled(false);
        } else if (tryCount < 5) {
            String attemptsLeftHint = getResources().getString(R.string.cameraSetting_pincode_hint_err02);
            errorText.setText(String.format(attemptsLeftHint, tryCount, 5 - tryCount));
            errorText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
        // Past 5, onMaxLength stops sending entries because its tryCount <= 5 check fails.
        tryCount++;
        PreferenceManager.getInstance().putInt("freeze_try_times" + deviceUid, tryCount);
    }

    /**
     * Clears the digits so the user can retry at once; the mode is not changed.
     */
    private void showNetworkError() {
        vibrateOnError();
        clearPincode();
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.network_connectNetworkFailed);
    }

    /**
     * Clearing is posted through doInUI, so it runs after the current code rather than
     * immediately.
     */
    private void clearPincode() {
        doInUI(new Runnable() {
            @Override
            public void run() {
                passwordLayout.clearPassword();
            }
        });
    }

    /**
     * Re-enables typing even when no popup is showing, which is why failure paths call it as well.
     */
    private void dismissFingerprintPopup() {
        passwordLayout.setEnabled(true);
        if (fingerprintPopup != null && fingerprintPopup.isShowing()) {
            fingerprintPopup.dismiss();
        }
    }

    /**
     * Any result other than success is reported as RESULT_CANCELED.
     */
    private void finishWithResult(boolean success) {
        dismissFingerprintPopup();
        if (success) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first down event of a back press finishes with RESULT_CANCELED; the event is
        // still passed to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            finishWithResult(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onNavigationIconClick(View view) {
        super.onNavigationIconClick(view);
        finishWithResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_pincode_setting);
        titleText = findViewById(R.id.pswProtectionText);
        errorText = findViewById(R.id.pswProtectionError);
        passwordLayout = findViewById(R.id.passwordView);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        passwordLayout.setFocusable(true);
        oldPincode = "";
        newPincode = "";
        // Must run after the views are looked up, because updateHeaderText writes to titleText and
        // errorText.
        parseIntent();
        passwordLayout.setPwdChangeListener(new PassWordLayout.PasswordChangeListener() {
            @Override
            public void onPasswordCleared() {
            }

            @Override
            public void onPasswordChanged(String s) {
            }

            // Every completed entry lands here; the current mode decides whether it is stored,
            // compared, checked on the server or saved.
            @Override
            public void onMaxLength(String s) {
                AntsLog.d("pincode", "onMaxLength");
                // Offline entries are rejected before any mode logic, so the mode and the stored
                // PIN values stay unchanged.
                if (!getHelper().isNetworkAvailable()) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.network_connectNetworkFailed));
                    clearPincode();
                    vibrateOnError();
                    return;
                }
                // Second entry of the set flow: a match saves it with an empty old PIN, and a
                // mismatch returns to first entry.
                if (mode == RESET_PINCODE_SET_INPUT) {
                    if (newPincode.equals(s)) {
                        savePincode(deviceInfo.uid, "", s);
                    } else {
                        mode = SET_PINCODE;
                        vibrateOnError();
                        clearPincode();
                        // The prompt is set directly instead of through updateHeaderText, because
                        // that method would hide the mismatch error shown next.
                        titleText.setText(R.string.account_regist_password);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.cameraSetting_pincode_hint_notMatch);
                    }
                } else if (mode == RESET_PINCODE_RETRIVE_NEWPINCODE_2) {
                    // Confirmation step of the reset flow; a mismatch returns to step 21 and keeps
                    // oldPincode, so the current PIN is not asked for again.
                    if (newPincode.equals(s)) {
                        savePincode(deviceInfo.uid, oldPincode, newPincode);
                    } else {
                        mode = RESET_PINCODE_RETRIVE_NEWPINCODE_1;
                        vibrateOnError();
                        clearPincode();
                        titleText.setText(R.string.account_retrieve_newPassword);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.cameraSetting_pincode_hint_notMatch);
                    }
                } else if (mode == CLEAR_PINCODE_CLRPINCODE) {
                    // Clearing sends the typed PIN as the old PIN and an empty new PIN.
                    savePincode(deviceInfo.uid, s, "");
                } else if (mode == VERIFY_PINCODE) {
                    if (tryCount <= 5) {
                        verifyPincode(deviceInfo.uid, s);
                    }
                } else if (mode == SET_PINCODE) {
                    oldPincode = "";
                    newPincode = s;
                    mode = RESET_PINCODE_SET_INPUT;
                    updateHeaderText();
                } else if (mode == RESET_PINCODE_CHECKPINCODE) {
                    oldPincode = s;
                    newPincode = "";
                    // 检测当前输入的旧密码是否正确
                    checkOldPincode(deviceInfo.uid, s);
                } else if (mode == RESET_PINCODE_RETRIVE_NEWPINCODE_1) {
                    // A new PIN equal to the current one is rejected and the mode stays at step
                    // 21.
                    if (oldPincode.equals(s)) {
                        clearPincode();
                        vibrateOnError();
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.account_err_passwordSame);
                    } else {
                        newPincode = s;
                        mode = RESET_PINCODE_RETRIVE_NEWPINCODE_2;
                        updateHeaderText();
                    }
                }
            }
        });
    }

    /**
     * The popup is inflated once and reused; its close button is routed to onClick, and the
     * background is dimmed to 0.5 and restored to 1 when the popup is dismissed.
     */
    private void showFingerprintPopup() {
        if (fingerprintPopup == null) {
            // 指纹识别弹窗
            View fpView = getLayoutInflater().inflate(R.layout.pop_fingerprint, null);
            fpView.findViewById(R.id.closePopWindow).setOnClickListener(this);
            popupText = fpView.findViewById(R.id.fingerprintText);
            fingerprintPopup = new PopupWindow(fpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fingerprintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    getHelper().setBackgroundAlpha(1f, true);
                }
            });
        }
        fingerprintPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        getHelper().setBackgroundAlpha(0.5F, true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        // Closing the popup cancels the sensor with cancelIgnored set, so the screen stays open
        // and typing is re-enabled.
        if (viewId == R.id.closePopWindow) {
            dismissFingerprintPopup();
            cancelFingerprint();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A paused screen never keeps the sensor running; in verify mode, onResume starts it again
        // through restoreFreezeState.
        cancelFingerprint();
    }

    private void savePincode(String uid, final String oldPincode, final String pincode) {
        showLoading();
        // bindAccount takes the new PIN before the old one.
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).bindAccount(UserManager.getInstance().getUserInfo().getUserId(),
                uid, pincode, oldPincode, new Callback2<Boolean>() {
                    @Override
                    public void onFailure(int code, Bundle bundle) {
                        dismissLoading();
                        // On failure the set flow goes back to first entry and the reset flow goes
                        // back to checking the current PIN; other modes keep their mode.
                        if (mode ==  RESET_PINCODE_SET_INPUT) {
                            mode = SET_PINCODE;
                        } else if (mode == RESET_PINCODE_RETRIVE_NEWPINCODE_2) {
                            mode = RESET_PINCODE_CHECKPINCODE;
                        }
                        updateHeaderText();
                        clearPincode();
                        vibrateOnError();
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.cameraSetting_pincode_hint_err01);
                    }

                    @Override
                    public void onSuccess(int errorCode, Boolean data) {
                        // Only an explicit FALSE is treated as failure and goes through onFailure;
                        // a null data value falls through to success.
                        if (Boolean.FALSE.equals(data)) {
                            onFailure(errorCode, null);
                            return;
                        }
                        dismissLoading();
                        deviceInfo.ownerId = pincode;
                        // An empty pincode comes only from the clear flow and sets firmwareVersion
                        // to 0; any other PIN sets it to 1.
                        if (pincode.equals("")) {
                            deviceInfo.firmwareVersion = 0;
                        } else {
                            deviceInfo.firmwareVersion = 1;
                        }
                        finishWithResult(true);
                    }
                });
    }

    /**
     * Example: after two wrong PINs, 3 is stored, so the hint is formatted with (2, 3), the same
     * text handleWrongPincode showed after the second miss.
     */
    public void restoreFreezeState() {
        tryCount = PreferenceManager.getInstance().getInt("freeze_try_times" + deviceUid, 1);
        long freezeStartTime = PreferenceManager.getInstance().getLong("freeze_time_start" + deviceUid, -1);
        // A stored start time means a lock was set; showLockedState decides whether it has
        // expired.
        if (freezeStartTime != -1) {
            long currTime = System.currentTimeMillis();
            long elapsedMs = currTime - freezeStartTime;
            showLockedState(elapsedMs);
        } else {
            // 恢复解锁状态
            passwordLayout.setEnabled(true);
            // 校验失败
            if (tryCount < 6 && tryCount != 1) {
                String attemptsLeftHint = getResources().getString(R.string.cameraSetting_pincode_hint_err02);
                errorText.setText(String.format(attemptsLeftHint, tryCount - 1, 6 - tryCount));
                errorText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                errorText.setVisibility(View.VISIBLE);
            }
            startFingerprintCheck();
        }
    }

    private void showLockedState(long elapsedMs) {
        // Integer division floors the time: 12.5 elapsed minutes become 12, and the hint shows 30
        // - 12 = 18.
        long minutes = (elapsedMs/(1000 * 60));
        // After 30 minutes the counters are reset and the screen unlocks, just as it does after a
        // correct PIN.
        if (minutes >= 30) {
            // 恢复解锁状态
            PreferenceManager.getInstance().putLong("freeze_time_start" + deviceUid, -1);
            PreferenceManager.getInstance().putInt("freeze_try_times" + deviceUid, 1);
            tryCount = 1;
            passwordLayout.setEnabled(true);
            startFingerprintCheck();
        } else {
            //锁定状态
            passwordLayout.clearPassword();
            // Both the delayed hide and the view's own hideKeyboard are called, so the keyboard is
            // closed while input is locked.
            toggleKeyboard(false);
            passwordLayout.hideKeyboard();
            passwordLayout.setEnabled(false);
            String lockedMinutesHint = getResources().getString(R.string.cameraSetting_pincode_hint_locked);
            errorText.setText(String.format(lockedMinutesHint, 30 - minutes));
            errorText.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both directions run after a 200 ms delay; opening uses the password view's click handler and
     * closing hides the soft input for its window.
     */
    private void toggleKeyboard(final boolean open) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (open) {
            doInUI(new Runnable() {
                @Override
                public void run() {
                    passwordLayout.callOnClick();
                }
            }, 200);
        } else {
            doInUI(new Runnable() {
                @Override
                public void run() {
                    imm.hideSoftInputFromWindow(passwordLayout.getWindowToken(), 0);
                }
            }, 200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Verify mode lets restoreFreezeState choose between the lock message, fingerprint and
        // keyboard; other modes always open the keyboard and enable typing.
        if (mode == VERIFY_PINCODE) {
            restoreFreezeState();
        } else {
            toggleKeyboard(true);
            passwordLayout.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Clears pending callbacks and messages on the activity's handler once the activity is
        // destroyed.
        getHandler().removeCallbacksAndMessages(null);
    }
}
