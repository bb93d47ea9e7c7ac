/*
 * First step of account deletion: the user picks one of five reasons, and tapping Next reports the
 * reason. What happens next depends on needPassword, which is derived from the user type. One
 * branch opens the password screen. The other shows a confirmation dialog and then calls
 * UserManager.checkUserState, which restarts login with the saved email when it reports true.
 * selectReason keeps deleteReason and the row icons in step, and onCreate selects reason 1 before
 * any click.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.facebook.login.LoginManager;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.log.AntsLog;

public class UserAccountDeleteFeedbackActivity extends SimpleBarRootActivity {
    LabelLayout reasonLayout1, reasonLayout2, reasonLayout3, reasonLayout4, reasonLayout5;
    Button nextButton;
    UserInfo userInfo;
    /**
     * Holds the chosen reason, 1 to 5, matching the five reason rows. It defaults to 1.
     */
    int deleteReason = 1;
    /**
     * True only for user type "20". Other types skip the password screen, and their button shows
     * the delete label.
     */
    private boolean needPassword = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_feedback);
        setTitle(R.string.account_delete);
        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));
        reasonLayout1 = findView(R.id.llDeleteReason1);
        reasonLayout2 = findView(R.id.llDeleteReason2);
        reasonLayout3 = findView(R.id.llDeleteReason3);
        reasonLayout4 = findView(R.id.llDeleteReason4);
        reasonLayout5 = findView(R.id.llDeleteReason5);
        nextButton = findView(R.id.btnNext);
        nextButton.setOnClickListener(this);
        reasonLayout1.setOnClickListener(this);
        reasonLayout2.setOnClickListener(this);
        reasonLayout3.setOnClickListener(this);
        reasonLayout4.setOnClickListener(this);
        reasonLayout5.setOnClickListener(this);
        selectReason(1);
        userInfo = UserManager.getInstance().getUserInfo();
        needPassword = "20".equals(userInfo.getUserType());
        if (!needPassword) {
            nextButton.setText(R.string.account_delete);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnNext:
                // The reason is reported on every tap of Next, before either branch. It is
                // therefore sent even if the user then cancels the dialog or leaves the password
                // screen.
                sendFeedback();
                if (needPassword) {
                    toActivity(UserAccountDeletePasswordActivity.class);
                } else {
                    getHelper().showTwoButtonDialog(R.string.account_hint_deleteConfirm01, R.string.cancel, R.string.ok, new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {
                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            deleteAccount();
                        }
                    });
                }
                break;
            case R.id.llDeleteReason1:
                selectReason(1);
                break;
            case R.id.llDeleteReason2:
                selectReason(2);
                break;
            case R.id.llDeleteReason3:
                selectReason(3);
                break;
            case R.id.llDeleteReason4:
                selectReason(4);
                break;
            case R.id.llDeleteReason5:
                selectReason(5);
                break;
        }
    }

    private void deleteAccount() {
        showLoading();
        // The email is read before the asynchronous check, so the callback passes this value to
        // restartLogin.
        final String email = UserManager.getInstance().getUserInfo().getEmail();
        // For user type "9", the Facebook login session is also ended before the check.
        if ("9".equals(UserManager.getInstance().getUserInfo().getUserType())) {
            LoginManager.getInstance().logOut();
        }
        UserManager.getInstance().checkUserState(new com.dorvania.yicamera.alert.api.Callback2<Boolean>() {
            @Override
            public void onFailure(int errorCode, Bundle data) {
                dismissLoading();
                getHelper().showMessage(R.string.account_hint_deleteFailed);
            }

            @Override
            public void onSuccess(int code, Boolean data) {
                dismissLoading();
                // Login restarts only when the check returns true. A false result and a failed
                // request both show the same delete-failed message.
                if (data) {
                    UserManager.getInstance().restartLogin(UserAccountDeleteFeedbackActivity.this, email);
                } else {
                    getHelper().showMessage(R.string.account_hint_deleteFailed);
                }
            }
        });
    }

    /**
     * The selected row is marked by disabling its icon, and every other icon is enabled. A value
     * outside 1 to 5 is still stored but leaves the icons unchanged.
     */
    private void selectReason(int reason) {
        deleteReason = reason;
        switch (reason) {
            case 1:
                reasonLayout1.getIconView().setEnabled(false);
                reasonLayout2.getIconView().setEnabled(true);
                reasonLayout3.getIconView().setEnabled(true);
                reasonLayout4.getIconView().setEnabled(true);
                reasonLayout5.getIconView().setEnabled(true);
                break;
            case 2:
                reasonLayout1.getIconView().setEnabled(true);
                reasonLayout2.getIconView().setEnabled(false);
                reasonLayout3.getIconView().setEnabled(true);
                reasonLayout4.getIconView().setEnabled(true);
                reasonLayout5.getIconView().setEnabled(true);
                break;
            case 3:
                reasonLayout1.getIconView().setEnabled(true);
                reasonLayout2.getIconView().setEnabled(true);
                reasonLayout3.getIconView().setEnabled(false);
                reasonLayout4.getIconView().setEnabled(true);
                reasonLayout5.getIconView().setEnabled(true);
                break;
            case 4:
                reasonLayout1.getIconView().setEnabled(true);
                reasonLayout2.getIconView().setEnabled(true);
                reasonLayout3.getIconView().setEnabled(true);
                reasonLayout4.getIconView().setEnabled(false);
                reasonLayout5.getIconView().setEnabled(true);
                break;
            case 5:
                reasonLayout1.getIconView().setEnabled(true);
                reasonLayout2.getIconView().setEnabled(true);
                reasonLayout3.getIconView().setEnabled(true);
                reasonLayout4.getIconView().setEnabled(true);
                reasonLayout5.getIconView().setEnabled(false);
                break;
        }
    }

    private void sendFeedback() {
        AntsLog.d("UserAccountDeleteFeedbackActivity", "sendFeedback deleteReason=" + deleteReason);
        // The numeric reason is passed on unchanged, so the report uses the same 1 to 5 numbering
        // as the rows.
        StatisticHelper.reportDeleteAccount(UserAccountDeleteFeedbackActivity.this, deleteReason);
    }
}
