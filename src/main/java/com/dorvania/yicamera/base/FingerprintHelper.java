/*
 * Wraps FingerprintManagerCompat to check whether fingerprint auth can be used, to start a scan
 * and to cancel it. authenticate gives the system a FingerprintAuthListener, which forwards each
 * outcome to the AuthCallback set through setCallback. Events that arrive while no callback is set
 * are dropped. cancelAuthentication stops the scan through the shared CancellationSignal.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Build;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * [指纹操作辅助类]
 */
public class FingerprintHelper {
    private FingerprintManagerCompat fingerprintManager;
    /**
     * Shared by authenticate and cancelAuthentication; null means there is nothing to cancel and a
     * new signal will be made for the next scan.
     */
    private CancellationSignal cancellationSignal;
    private AuthCallback callback;

    public FingerprintHelper(Context context) {
        fingerprintManager = FingerprintManagerCompat.from(context);
    }

    /**
     * 取消验证
     */
    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Cleared because a cancelled signal stays cancelled, and reusing it would end the
            // next scan at once.
            cancellationSignal = null;
        }
    }

    /**
     * 系统支持指纹功能
     */
    public boolean isFingerprintAvailable() {
        // True only on API 23 or later, with a sensor present and at least one enrolled
        // fingerprint.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * [验证回调接口]
     */
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }


    /**
     * 指纹验证监听
     */
    public class FingerprintAuthListener extends FingerprintManagerCompat.AuthenticationCallback {
        /**
         * 指纹识别错误
         */
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // The inner listener reads the outer callback field when each event arrives, so a
            // callback set after authenticate still receives later events.
            if (callback != null) {
                callback.onError(errMsgId, errString);
            }
        }

        /**
         * 指纹识别错误的帮助
         */
        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);

            if (callback != null) {
                callback.onHelp(helpMsgId, helpString);
            }
        }

        /**
         * 指纹认证成功
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            if (callback != null) {
                callback.onSucceeded(result);
            }
        }

        /**
         * 指纹认证失败
         */
        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * [授权方法] 发起指纹验证
     */
    public void authenticate() {
        // Below API 23 nothing starts and no callback ever fires.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        FingerprintHelper.FingerprintAuthListener authListener = new FingerprintHelper.FingerprintAuthListener();

        // Reuses an existing signal, so a second authenticate before cancelling shares it and one
        // cancel applies to both.
        if (cancellationSignal == null) {
            cancellationSignal = new CancellationSignal();
        }
        try {
            CryptoObjectHelper cryptoObject = new CryptoObjectHelper();
            // Flags 0 and a null handler are passed. Any exception while building the crypto
            // object or starting the scan is printed and swallowed, so no callback reports it.
            fingerprintManager.authenticate(cryptoObject.buildCryptoObject(),
                    0, cancellationSignal, authListener, null);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public interface AuthCallback {
        void onSucceeded(FingerprintManagerCompat.AuthenticationResult result);

        void onFailed();

        void onError(int errMsgId, CharSequence errString);

        void onHelp(int helpMsgId, CharSequence helpString);
    }
}
