/*
 * Shows the signed-in user's icon and account name and starts account deletion. Data comes from
 * UserManager's current UserInfo, read in onCreate. The delete button branches on
 * RegionFlags.hasRegionalServer and, when that is set, on whether CloudManager reports a service.
 * With a service the user only gets a message dialog; otherwise the delete warning screen opens.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.view.CircularImageView;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

public class UserCurrentAccountActivity extends SimpleBarRootActivity {
    private CircularImageView userIconView;
    private LabelLayout accountLabel;
    private Button deleteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_current_account);

        setTitle(R.string.account_current);

        setBaseLineTitleBarColor(getResources().getColor(R.color.windowBackground));

        // This id comes from the com.syvolin.yiplayer R class and must match the view in this
        // layout.
        userIconView = findViewById(com.syvolin.yiplayer.R.id.ivUserIcon);
        accountLabel = findViewById(R.id.llCurrentAccount);
        deleteButton = findViewById(R.id.btnAccountDelete);
        refreshUserIcon();
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        // A user type of "20" shows the email in the label; any other type shows the user name.
        boolean isTourist = userInfo.getUserType().equals("20");
        accountLabel.getDescriptionView().setText(isTourist ? userInfo.getEmail() : userInfo.getUserName());
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a regional server, the cloud-service check is skipped and the warning
                // screen opens directly.
                if (RegionFlags.hasRegionalServer) {
                    onDeleteAccountClick();
                } else {
                    toActivity(UserAccountDeleteWarningActivity.class);
                }
            }
        });
    }


    private void onDeleteAccountClick() {
        //判断是否有CloudService
        if (CloudManager.getInstance().isHasService()) {
            // The dialog's listener takes no action on either button, so deletion does not
            // continue from here.
            showDeleteRelatedDialog();
        } else {
            toActivity(UserAccountDeleteWarningActivity.class);
        }
    }

    private void refreshUserIcon() {
        UserInfo user = UserManager.getInstance().getUserInfo();
        String userIcon = user.getIcon();
        AntsLog.d("UserCurrentAccountActivity", "refreshUserInfoLocal userIcon=" + userIcon);
        // An empty or null icon URL leaves the view as the layout draws it; otherwise the image is
        // loaded center-cropped, with ic_user_def passed along.
        if (!TextUtils.isEmpty(userIcon)) {
            ImageLoader.displayCenterCrop(this, userIcon, userIconView, R.drawable.ic_user_def);
        }
    }

    private void showDeleteRelatedDialog() {
        getHelper().showMessageDialog(R.string.account_hint_deleteRelate, R.string.ok, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {

            }
        });
    }
}
