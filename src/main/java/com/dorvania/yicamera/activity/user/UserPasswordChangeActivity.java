/*
 * Screen for changing the signed-in user's password. Three length-limited fields share one
 * watcher, which enables Save only when all three are non-empty. Save runs local validation first,
 * then sends the old and new passwords through UserApi using the stored user's token pair.
 * Validation and server errors appear on the field they concern or as a general message. On
 * success a result screen opens with a confirmation text and this screen closes. The watcher and
 * validation both read the layout fields, so onCreate must bind the views before either runs.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.login.ShowResultActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.util.StringValidator;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;

import org.json.JSONObject;

public class UserPasswordChangeActivity extends SimpleBarRootActivity implements EdittextLayout.OnPasswordEyeClickListener {
    private EdittextLayout oldPasswordLayout;  //旧密码
    private EdittextLayout newPasswordLayout;  //新密码1
    private EdittextLayout confirmPasswordLayout;  //确认密码（新密码2）
    private Button saveButton;
    /**
     * Shared by all three fields. It ignores which field changed and re-checks all three on every
     * edit, so the Save state always follows the current values.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Empty here means zero characters. Whitespace-only input counts as filled and is left
            // to isInputValid and the server.
            if (TextUtils.isEmpty(oldPasswordLayout.getEdittext().getText().toString()) ||
                    TextUtils.isEmpty(newPasswordLayout.getEdittext().getText().toString()) ||
                    TextUtils.isEmpty(confirmPasswordLayout.getEdittext().getText().toString())) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
        }
    };

    /**
     * Checks run in a fixed order and stop at the first failure, showing one error on the field it
     * concerns. The order is: old password present, a sameness check against the old password, new
     * password format, then strength (China region only), then new and confirmation matching.
     * Returns true only when every check passes.
     */
    private boolean isInputValid() {
        String oldPassword = oldPasswordLayout.getEdittext().getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordLayout.showError(getString(R.string.account_regist_password));
            return false;
        }

        String newPassword = newPasswordLayout.getEdittext().getText().toString();
        String confirmPassword = confirmPasswordLayout.getEdittext().getText().toString();
        if (confirmPassword.equals(oldPassword)) {
            newPasswordLayout.showError(getString(R.string.account_err_passwordSame));
            return false;
        } else if (StringValidator.isValidPassword(newPassword)) {
            // -1 表示弱密码
            if (RegionManager.isChina() && StringValidator.checkPasswordStrength(newPassword) == -1) {
                newPasswordLayout.showError(getString(R.string.account_yi_user_password_weak));
                return false;
            }
            if (!newPassword.equals(confirmPassword)) {
                confirmPasswordLayout.showError(getString(R.string.account_err_enterNotMatch));
                return false;
            } else {
                return true;
            }
        } else {
            newPasswordLayout.showError(getString(R.string.account_err_passwordFormt));
            // Only a format failure is reported to statistics. Other validation failures are shown
            // but not reported.
            StatisticHelper.reportInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            return false;
        }
    }

    /**
     * Receives codes from both the transport failure path (HTTP status) and the response body's
     * code field. Code 20261 marks the old-password field; any other code, including -1 from a
     * body without a code, shows the generic network message through the helper.
     */
    private void onChangeError(int errCode) {
        switch (errCode) {
            case 20261:  //旧密码错误
                oldPasswordLayout.showError(getString(R.string.account_err_password));
                break;
            default:
                getHelper().showMessage(getString(R.string.account_err_network));
        }
    }

    /**
     * Validation runs before showLoading, so a rejected form never shows the loading indicator.
     * Both callback paths dismiss loading before acting.
     */
    private void submitChange() {
        if (!isInputValid()) {
            return;
        }

        showLoading();

        // Assumes UserManager holds a signed-in user. Its info supplies the token pair for the API
        // client and the user name sent with the request.
        UserInfo info = UserManager.getInstance().getUserInfo();
        UserApi userAccountApi = new UserApi(info.loadToken(), info.getTokenSecret());
        userAccountApi.changePassword(info.getUserName(), oldPasswordLayout.getEdittext().getText().toString(),
                newPasswordLayout.getEdittext().getText().toString(), new SessionCallback() {
                    @Override
                    public void handleFailure(int statusCode, String error) {
                        dismissLoading();
                        onChangeError(statusCode);
                    }

                    @Override
                    public void handleSuccess(int statusCode, JSONObject response) {
                        // A success callback can still carry a failed operation, so the body's
                        // code decides the outcome. A body without a code yields -1.
                        int status = response.optInt("code", -1);
                        dismissLoading();
                        if (status == Response.getSuccessCode()) {
                            // ShowResultActivity receives the message under the key text1. Calling
                            // finish removes this form, so Back does not return to it.
                            Intent intent = new Intent();
                            intent.putExtra("text1", getString(R.string.account_password_resetSuccessful));
                            intent.setClass(UserPasswordChangeActivity.this, ShowResultActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            onChangeError(status);
                        }
                    }
                });
    }

    /**
     * The same statistics event is sent whichever of the three fields was tapped, since this
     * activity listens to all of them.
     */
    @Override
    public void onEyeClick() {
        StatisticHelper.reportPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_UPDATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_change_password);
        setTitle(getString(R.string.account_password_reset));
        oldPasswordLayout = findViewById(R.id.etOldPassword);
        // Every field gets the same maximum length from resources. setFilters replaces the
        // EditText's existing filter list, and the cap applies to both typing and pasting.
        oldPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        newPasswordLayout = findViewById(R.id.etNewPassword1);
        newPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        confirmPasswordLayout = findViewById(R.id.etNewPassword2);
        confirmPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitChange();
            }
        });
        // Starts disabled because the fields start empty and the watcher only fires on later
        // edits.
        saveButton.setEnabled(false);
        oldPasswordLayout.getEdittext().addTextChangedListener(passwordTextWatcher);
        newPasswordLayout.getEdittext().addTextChangedListener(passwordTextWatcher);
        confirmPasswordLayout.getEdittext().addTextChangedListener(passwordTextWatcher);
        oldPasswordLayout.setOnPasswordEyeClickListener(this);
        newPasswordLayout.setOnPasswordEyeClickListener(this);
        confirmPasswordLayout.setOnPasswordEyeClickListener(this);

        TextView passwordFormatText = findView(R.id.passwordFormatText);
        // The hint follows the region rule: only the China region also enforces the strength check
        // in isInputValid.
        if (RegionManager.isChina()) {
            passwordFormatText.setText(R.string.account_regist_passwordFormat);
        } else {
            passwordFormatText.setText(R.string.account_yi_user_password_format);
        }
    }
}
