/*
 * Confirms a computer login from a scanned code. The token comes from the SCAN_RESULT extra in
 * onCreate. A button click sends it, together with the signed-in user's name, session token and
 * secret, to authenticateToken. On a failed request or a non-success code a toast appears, and the
 * screen finishes after either callback.
 */
package com.dorvania.yicamera.activity.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserScanLoginActivity extends SimpleBarRootActivity {

    private Button loginButton;

    /**
     * Read from the intent extra and passed on as-is, even when the extra is absent and it is
     * null.
     */
    String scanToken;


    public void loginWithScanToken(String token) {
        // The same loading id 10086 is passed to both dismiss calls in the callbacks.
        showLoading(10086);
        UserManager userManager = UserManager.getInstance();
        UserInfo userInfo = userManager.getUserInfo();
        String session = userInfo.loadToken();
        String sessionSecret = userInfo.getTokenSecret();
        UserApi userApi = new UserApi(session, sessionSecret);
        userApi.authenticateToken(userInfo.getUserName(), token, new SessionCallback() {

            @Override
            public void handleFailure(int statusCode, String responseString) {
                // Dismissed only while in the foreground, because onPause already clears all
                // loading indicators.
                if (isForegroundRunning) {
                    dismissLoading(10086);
                }
                AntsLog.d("UserScanLoginActivity", "onYiFailure response=" + responseString);
                getHelper().showToast(R.string.account_login_failed);
                finish();
            }

            @Override
            public void handleSuccess(int statusCode, JSONObject response) {
                if (isForegroundRunning) {
                    dismissLoading(10086);
                }
                AntsLog.d("UserScanLoginActivity", "onYiSuccess response=" + response);
                // A response with no code gives -1 and is handled like any non-success code.
                int code = response.optInt("code", -1);
                if (code != Response.getSuccessCode()) {
                    getHelper().showToast(R.string.account_login_failed);
                }
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            loginWithScanToken(scanToken);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_scan_login);
        setTitle(R.string.account_login_PC);
        setNavigationIcon(R.drawable.scan_login_close);
        scanToken = getIntent().getStringExtra("SCAN_RESULT");
        // Logs only whether a token is present, never its value.
        AntsLog.d("UserScanLoginActivity", "scanToken=" + (scanToken == null ? "null" : "***"));
        loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears loading indicators whenever the screen leaves the foreground, including while a
        // request is still pending.
        dismissAllLoading();
    }
}
