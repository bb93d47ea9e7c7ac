package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.CustomUrlActivity;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.album.AlbumActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceSharePreviewActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareQRCodeScanActivity;
import com.dorvania.yicamera.activity.login.WelcomeGuideActivity;
import com.dorvania.yicamera.activity.login.WelcomeVideoActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.activity.smartservice.SmartServiceActivity;
import com.dorvania.yicamera.activity.user.FeedbackActivity;
import com.dorvania.yicamera.activity.user.TransferActivity;
import com.dorvania.yicamera.activity.user.UserBrushWelcomeActivity;
import com.dorvania.yicamera.activity.user.UserDetailActivity;
import com.dorvania.yicamera.activity.user.UserSettingActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.dorvania.yicamera.util.ImageLoader;
import com.syvolin.base.ui.BaseUiFragment;

import java.util.List;

/**
 * The My tab of MainActivity: the signed-in user's name and picture, and the entries to the
 * account, message, album, transfer, feedback, firmware, guide, scan-to-login, smart-service,
 * share-preview, server-address and settings screens. A pending device-share invitation puts a dot on the messages row and on the tab.
 */
public class UserProfileFragment extends BaseUiFragment implements View.OnClickListener {
    private ImageView userIconView;
    private TextView userNameView;
    private TextView userAccountView;
    private View messageDotView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userIconView = view.findViewById(R.id.ivUserIcon);
        userNameView = view.findViewById(R.id.tvUserName);
        userAccountView = view.findViewById(R.id.tvUserAccount);
        messageDotView = view.findViewById(R.id.ivMessageDot);
        int[] rows = {R.id.llUserInfo, R.id.llMessages, R.id.llAlbum, R.id.llTransfer, R.id.llFeedback,
                R.id.llFirmware, R.id.llWelcome, R.id.llWelcomeVideo, R.id.llScanLogin, R.id.llSmartService, R.id.llSharePreview,
                R.id.llServerUrl, R.id.llSettings};
        for (int row : rows) {
            view.findViewById(row).setOnClickListener(this);
        }
        refreshUserInfo();
        refreshMessageState();
        updateMainActivity();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshUserInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserInfo();
        refreshMessageState();
    }

    /**
     * Shows the name as the profile screen does ("first last" for type "20" users with both, else the nickname; the
     * e-mail or phone account when there is none), the e-mail or else phone account (no line for an account with
     * neither, such as a Xiaomi or Facebook sign-in), and the picture.
     */
    public void refreshUserInfo() {
        if (getView() == null) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String account = TextUtils.isEmpty(userInfo.getEmail()) ? userInfo.getMobile() : userInfo.getEmail();
        String name = userInfo.getNickname();
        if ("20".equals(userInfo.getUserType()) && !TextUtils.isEmpty(userInfo.getFirstName())
                && !TextUtils.isEmpty(userInfo.getLastName())) {
            name = userInfo.getFirstName() + " " + userInfo.getLastName();
        }
        userNameView.setText(TextUtils.isEmpty(name) ? account : name);
        userAccountView.setText(account);
        userAccountView.setVisibility(TextUtils.isEmpty(account) ? View.GONE : View.VISIBLE);
        ImageLoader.displayWithPlaceholder(getContext(), userInfo.getIcon(), userIconView, R.drawable.ic_user_def);
    }

    /**
     * The messages row carries a dot while an invitation waits unread.
     */
    public void refreshMessageState() {
        if (getView() == null) {
            return;
        }
        messageDotView.setVisibility(hasUnreadMessage() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the unread state on to the My tab of MainActivity.
     */
    public void updateMainActivity() {
        refreshMessageState();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setMyTabDot(hasUnreadMessage());
        }
    }

    private boolean hasUnreadMessage() {
        List<InvitationInfoInvitee> invitations = InvitationDbManager.getInstance().getAllInvitations();
        if (invitations != null) {
            for (InvitationInfoInvitee invitation : invitations) {
                if (invitation.read == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Class<?> target = null;
        if (id == R.id.llUserInfo) {
            target = UserDetailActivity.class;
        } else if (id == R.id.llMessages) {
            target = NotificationActivity.class;
        } else if (id == R.id.llAlbum) {
            target = AlbumActivity.class;
        } else if (id == R.id.llTransfer) {
            target = TransferActivity.class;
        } else if (id == R.id.llFeedback) {
            target = FeedbackActivity.class;
        } else if (id == R.id.llFirmware) {
            target = UserBrushWelcomeActivity.class;
        } else if (id == R.id.llWelcome) {
            target = WelcomeGuideActivity.class;
        } else if (id == R.id.llWelcomeVideo) {
            target = WelcomeVideoActivity.class;
        } else if (id == R.id.llScanLogin) {
            target = DeviceShareQRCodeScanActivity.class;
        } else if (id == R.id.llSmartService) {
            target = SmartServiceActivity.class;
        } else if (id == R.id.llSharePreview) {
            target = DeviceSharePreviewActivity.class;
        } else if (id == R.id.llServerUrl) {
            target = CustomUrlActivity.class;
        } else if (id == R.id.llSettings) {
            target = UserSettingActivity.class;
        }
        if (target != null) {
            startActivity(new Intent(getContext(), target));
        }
    }
}
