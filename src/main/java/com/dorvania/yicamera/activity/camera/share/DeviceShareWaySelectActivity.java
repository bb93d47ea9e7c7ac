/*
 * Lets the user choose how to share a camera: by QR code, by account, or by a one-tap invite to a
 * friend already shared with. onCreate reads the device "uid" from the launching intent, wires the
 * two choice rows and then asks DeviceShareManager for the friend list. The friend list adapter is
 * only built once a non-empty list arrives, and it shows a title row plus at most five friends.
 * Each invite sends a share message for this uid and turns the failure code into a matching hint.
 * The two choice rows forward the same intent, extras included, to the next screen.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareSearchUserInfo;
import com.dorvania.yicamera.bean.deviceshare.ShareLinkInfo;
import com.dorvania.yicamera.bean.deviceshare.SharedUserInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.ImageLoader;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import java.util.List;

public class DeviceShareWaySelectActivity extends SimpleBarRootActivity {
    private static final String TAG = "DeviceShareWaySelectActivity";
    RelativeLayout qrCodeLayout;
    RelativeLayout accountLayout;
    /**
     * Kept from getIntent() so that onClick can retarget this same object with setClass; the
     * extras it arrived with, such as "uid", therefore reach the QR code and account screens.
     */
    private Intent intent;
    String deviceUid;
    /**
     * Read only after a successful invite, to decide whether this screen closes itself.
     */
    boolean finishWhenDone;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIcon(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_device_share_way_select);
        setTitle(R.string.share_chooseSharingMethod);
        intent = getIntent();
        deviceUid=intent.getStringExtra("uid");
        DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        // initView must come first: showFriendList uses the recyclerView field that initView fills
        // in.
        initView();
        loadShareFriends();
    }
    private void showAccountExistedHint() {
        getHelper().showConfirmDialog(R.string.share_hint_accountExisted,false,null);

    }
    private void loadShareFriends() {
        // The callback dismisses this indicator on success and on failure alike, so every request
        // ends with the indicator gone.
        showLoading();
        DeviceShareManager.getInstance().getDeviceShareFriends(new DeviceShareManager.ResultCallback<List<SharedUserInfo>>() {
            @Override
            public void onResult(boolean success, int resultCode, List<SharedUserInfo> result) {
                dismissLoading();
                if (success) {
                    showFriendList(result);
                } else {
                    getHelper().showMessage(R.string.networlk_failed_getInfo);
                }
            }
        });
    }
    private void showFriendList(final List<SharedUserInfo> friends) {
        // With no friends no adapter is set, so the list area stays empty and not even the title
        // row is drawn.
        if (friends == null || friends.size() == 0) {
            return;
        }
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Row 0 uses the title layout and rows 1 and up use the friend layout; the view type
        // chosen in getItemViewType picks the layout in onCreateViewHolder.
        adapter = new BaseRecyclerAdapter(R.layout.item_device_share_friends) {

            @Override
            public void bindItem(BaseRecyclerAdapter.SparseViewHolder holder, int position) {
                // Position 0 is the title row; friends start at position 1.
                if (position != 0) {
                    // Friend rows are shifted by the title row, so row 3 shows friends.get(2).
                    String nickName = friends.get(position - 1).getNickName();
                    String userId = friends.get(position - 1).getUserId();
                    String imgPath = friends.get(position - 1).getImage();
                    AntsLog.d(TAG, friends.get(position - 1) + "");
                    holder.getTextView(R.id.tvUserNickName).setText(nickName);
                    holder.getTextView(R.id.tvUserId).setText(userId);
                    loadUserIcon(holder.getImageView(com.syvolin.yiplayer.R.id.ivUserIcon), imgPath);
                    // A fresh object is built per bound row and captured by the listener, so each
                    // invite button sends its own row's user id rather than the id of whichever
                    // row was bound last.
                    final DeviceShareSearchUserInfo userInfo = new DeviceShareSearchUserInfo();
                    userInfo.setImage(imgPath);
                    userInfo.setUserId(userId);
                    userInfo.setNickName(nickName);
                    holder.getButton(R.id.btnOneKeyInvite).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            inviteUser(userInfo, deviceUid);
                        }
                    });
                    // Only the last shown row draws the bottom line.
                    if (position == getItemCount() - 1)
                        holder.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public int getItemCount() {
                // The count is the title row plus at most five friends: 3 friends give 4 rows,
                // while 5 or 7 friends both give 6 rows, so friends past the fifth are never
                // shown.
                int size = 0;
                if (friends.size() < 5) {
                    size = friends.size() + 1;
                } else
                    size =6;
                return size;
            }
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Types 0 and 1 are the only values getItemViewType returns, so the fall-through
                // to the base class is reached only for other types.
                if (viewType == 0) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_share_friends_title, parent, false);
                    return new BaseRecyclerAdapter.SparseViewHolder(itemView);
                } else if (viewType == 1) {
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_share_friends, parent, false);
                    return new BaseRecyclerAdapter.SparseViewHolder(itemView);
                } else
                    return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public int getItemViewType(int position) {
                if (position == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }
    private void inviteUser(DeviceShareSearchUserInfo userInfo, String uid) {
        showLoading();
        // Passes this screen's device uid and the chosen friend's user id; the ShareLinkInfo in
        // the result is not used here.
        DeviceShareManager.getInstance().sendDeviceShareMessage(uid, null, null, 2, userInfo.getUserId(), new DeviceShareManager.ResultCallback<ShareLinkInfo>() {
            @Override
            public void onResult(boolean success, int resultCode, ShareLinkInfo linkInfo) {
                dismissLoading();
                if (success) {
                    getHelper().showMessage(R.string.share_hint_shareNotificationSuccessful);
                    // With finishWhenDone false the screen stays open, so further friends can be
                    // invited.
                    if (finishWhenDone)
                        finish();
                } else {
                    // Three known failure codes get their own feedback: 41412 opens the
                    // account-existed dialog, 41413 and 41402 show their own messages, and any
                    // other code shows the generic failure message.
                    if (41412 == resultCode) {
                        showAccountExistedHint();
                    } else if (41413 == resultCode) {
                        getHelper().showMessage(R.string.share_hint_existedSharing);
                    } else if (resultCode == 41402) {
                        getHelper().showMessage(R.string.share_hint_MaxNumber);
                    } else {
                        getHelper().showMessage(R.string.share_hint_shareNotificationFailed);
                    }
                }
            }
        });
    }
    private void loadUserIcon(final ImageView iconView, String url) {
        // A null or empty URL skips the load, and the view keeps whatever image it already shows.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.displayCenterCrop(this, url, iconView, R.drawable.ic_user_def);
        }
    }
    private void initView() {
        qrCodeLayout= findView(R.id.with_qr_code_rl);
        accountLayout= findView(R.id.with_account_rl);
        recyclerView= findView(com.syvolin.babycam.R.id.recyclerView);
        // Both rows use this activity as their listener, so taps are routed to onClick below.
        qrCodeLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
    }
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.with_qr_code_rl:
               // setClass changes the stored intent in place, so the later account branch gets the
               // same extras with only the target class changed.
               intent.setClass(this,DeviceShareQRCodeActivityGen.class);
               startActivity(intent);
               break;
            case R.id.with_account_rl:
                intent.setClass(this,DeviceShare2YiAccountActivity.class);
                startActivity(intent);
                break;
            default:
                break;

        }
    }
}
