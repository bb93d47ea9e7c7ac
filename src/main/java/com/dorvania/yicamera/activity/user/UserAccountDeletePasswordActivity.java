/*
 * Lets the signed-in user delete their account after typing a password and confirming a dialog.
 * onCreate caches the account name from UserManager, caps the password length and keeps the delete
 * button disabled until the field holds text. A click stores the trimmed password and opens a
 * confirmation dialog. Its right button picks one of two server checks by user type. A successful
 * check hands the cached account to UserManager.restartLogin; a failure shows a message, or an
 * inline field error for the wrong-password code.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;

public class UserAccountDeletePasswordActivity extends SimpleBarRootActivity {
    Button deleteButton;
    /**
     * Captured once in onCreate and passed to restartLogin by both deletion paths, so it holds the
     * account signed in when the screen opened.
     */
    String userAccount;
    /**
     * Set only in confirmDelete, before the dialog appears, and read later by
     * deleteAccountByPassword.
     */
    String password;
    EdittextLayout passwordLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_password);
        setTitle(R.string.account_delete);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        userAccount = UserManager.getInstance().getUserInfo().getAccount();
        deleteButton = findView(R.id.btnDelete);
        passwordLayout = findView(com.syvolin.babycam.R.id.etPassword);
        int passwordLength = getResources().getInteger(R.integer.password_max_length);
        // The cap comes from the password_max_length integer resource, so typed or pasted text
        // beyond it is cut off by the filter.
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(passwordLength)});
        passwordLayout.getEdittext().addTextChangedListener(passwordWatcher);

        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than the Editable argument, and does not trim it, so a field
            // holding only spaces still enables the button.
            String password = passwordLayout.getEdittext().getText().toString();
            if (TextUtils.isEmpty(password)) {
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
        }
    };


    private void confirmDelete() {
        // Trimmed before storing, so leading and trailing spaces never reach checkPassword.
        password = passwordLayout.getEdittext().getText().toString().trim();
        getHelper().showConfirmDialog(R.string.account_hint_deleteConfirm01, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // Only a user type of exactly "20" goes through the password check; any other type
                // takes the account-state path, where the typed password is not used.
                if (UserManager.getInstance().getUserInfo().getUserType().equals("20")) {
                    deleteAccountByPassword();
                } else {
                    requestDeleteAccount();
                }
            }
        });
    }

    private void requestDeleteAccount() {
        showLoading();
        UserManager.getInstance().checkUserState(new Callback2<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean response) {
                dismissLoading();
                // Only a true response continues to restartLogin; false shows the same
                // deletion-failed message as onFailure.
                if (response) {
                    UserManager.getInstance().restartLogin(UserAccountDeletePasswordActivity.this, userAccount);
                } else {
                    getHelper().showMessage(R.string.account_hint_deleteFailed);
                }
            }

            @Override
            public void onFailure(int errorCode, Bundle errorBundle) {
                dismissLoading();
                getHelper().showMessage(R.string.account_hint_deleteFailed);
            }
        });
    }

    private void deleteAccountByPassword() {
        showLoading();
        UserManager.getInstance().checkPassword(password, new Callback2<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean response) {
                dismissLoading();
                // The Boolean response is not examined here, so any success callback leads
                // straight to restartLogin.
                UserManager.getInstance().restartLogin(UserAccountDeletePasswordActivity.this, userAccount);
            }

            @Override
            public void onFailure(int errorCode, Bundle errorBundle) {
                dismissLoading();
                // The wrong-password code is shown on the field itself so the user can retype;
                // every other code gets the general deletion-failed message.
                switch (errorCode) {
                    // wrong password
                    case 20261:
                        passwordLayout.showError(getString(R.string.account_err_password));
                        break;
                    default:
                        getHelper().showMessage(R.string.account_hint_deleteFailed);
                }
            }
        });
    }

}
