/*
 * Edits the user's first and last name, prefilled from the cached UserInfo. Save is enabled only
 * when both trimmed names are non-empty and differ from the names loaded at start. saveName
 * repeats the empty checks and sends the names through updateUserProfile. On a success code it
 * caches them, returns RESULT_OK with a "nickname" extra of "first last", and finishes. Any other
 * code, or a transport failure, shows the save-failed toast and leaves the screen open.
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

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.api.UserApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.base.http.Response;
import com.syvolin.base.ui.SimpleBarRootActivity;

import org.json.JSONObject;

public class UserNameChangeActivity extends SimpleBarRootActivity {

    private EdittextLayout firstNameLayout;
    private EdittextLayout lastNameLayout;
    private Button saveButton;

    /**
     * A snapshot of the stored names taken in onCreate; the watcher compares against these, not
     * against the prefilled text.
     */
    private String originalFirstName;
    private String originalLastName;

    private void saveName() {
        final String firstName = firstNameLayout.getEdittext().getText().toString().trim();
        final String lastName = lastNameLayout.getEdittext().getText().toString().trim();
        // Both fields show the same message when empty, and only the first empty field is marked.
        if (TextUtils.isEmpty(firstName)) {
            firstNameLayout.showError(getString(R.string.account_enterUserName));
            return;
        }
        if (TextUtils.isEmpty(lastName)) {
            lastNameLayout.showError(getString(R.string.account_enterUserName));
            return;
        }
        showLoading();
        final UserInfo userInfo = UserManager.getInstance().getUserInfo();
        UserApi userApi = new UserApi(userInfo.loadToken(), userInfo.getTokenSecret());
        userApi.updateUserProfile(userInfo.getUserName(), firstName, lastName, null, null, new SessionCallback() {
            @Override
            public void handleSuccess(int requestCode, JSONObject response) {
                int returnCode = response.optInt("code", -1);
                dismissLoading();
                if (returnCode == Response.getSuccessCode()) {
                    getHelper().showToast(getString(R.string.account_saved));
                    // The local cache is updated only after the server returns the success code.
                    userInfo.setFirstName(firstName);
                    userInfo.setLastName(lastName);
                    Intent intent = new Intent();
                    // For example, first name "A" and last name "B" give "A B".
                    String displayName = String.format("%s %s", firstName, lastName);
                    intent.putExtra("nickname", displayName);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    getHelper().showToast(getString(R.string.account_saveFailed));
                }
            }

            @Override
            public void handleFailure(int code, String response) {
                dismissLoading();
                getHelper().showToast(getString(R.string.account_saveFailed));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_change_name);
        setTitle(getString(R.string.account_userName));

        firstNameLayout = findView(R.id.first_name_et);
        lastNameLayout = findView(R.id.last_name_et);
        firstNameLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                .getInteger(R.integer.nickname_max_length))});
        lastNameLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources()
                .getInteger(R.integer.nickname_max_length))});
        saveButton = findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveName();
            }
        });
        saveButton.setEnabled(false);
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        originalFirstName = userInfo.getFirstName();
        originalLastName = userInfo.getLastName();
        String firstName = userInfo.getFirstName();
        String lastName = userInfo.getLastName();
        // If either stored name is empty, the nickname is shown in the first-name field instead,
        // while the last name is shown as stored.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            firstName = userInfo.getNickname();
        }
        firstNameLayout.getEdittext().setText(firstName);
        firstNameLayout.getEdittext().setSelection(firstName.length());
        lastNameLayout.getEdittext().setText(lastName);
        lastNameLayout.getEdittext().setSelection(lastName.length());

        // Added after setText, so the prefilling does not fire the watcher and the button stays
        // disabled until the user edits a field.
        firstNameLayout.getEdittext().addTextChangedListener(nameWatcher);
        lastNameLayout.getEdittext().addTextChangedListener(nameWatcher);
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String firstName = firstNameLayout.getEdittext().getText().toString().trim();
            String lastName = lastNameLayout.getEdittext().getText().toString().trim();
            if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)
                    || (originalFirstName.equals(firstName) && originalLastName.equals(lastName))) {
                saveButton.setEnabled(false);
            } else {
                saveButton.setEnabled(true);
            }
        }
    };

}
