/*
 * Shows who a camera is shared with, plus the invitations still pending, in one RecyclerView whose
 * rows are computed from two lists. onResume and pull-to-refresh call loadInvitations, which sends
 * two independent server requests. One callback replaces inviters and refilters
 * unacceptedInviters; the other replaces shareDetails; each then notifies the adapter, so the list
 * can redraw once per response. getItemViewType, getItemCount, bindItem and onItemClick all derive
 * row positions from the sizes of shareDetails and unacceptedInviters, so any change to the layout
 * must be made in all four. Tapping an accepted share opens DeviceShareDetailActivity; tapping a
 * pending invitation offers to cancel it and reloads the list on success.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.deviceshare.BitFlags;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInviter;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.view.RefreshLayout;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.DividerItemDecoration;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own adapter item-click listener and refresh listener, so row taps and
 * pull-to-refresh both route back into this activity.
 */
public class DeviceShareActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener, RefreshLayout.OnRefreshListener {
    private static final String TAG = "DeviceShareActivity";
    private String deviceUid;
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private DeviceInfo deviceInfo;
    private BaseRecyclerAdapter adapter;
    /**
     * Replaced wholesale by each successful invitations response, never edited in place.
     */
    private List<InvitationInfoInviter> inviters = new ArrayList<>();
    /**
     * Replaced by each successful share-details response; its size decides where every later row
     * sits.
     */
    private List<DeviceShareDetail> shareDetails = new ArrayList<>();
    /**
     * Derived from inviters by filterUnacceptedInviters; cleared and refilled on each refresh
     * rather than replaced.
     */
    private List<InvitationInfoInviter> unacceptedInviters = new ArrayList<>();
    /**
     * Set in onCreate and read in onDestroy to measure how long the screen stayed open.
     */
    private Date startTime;

    /**
     * Keeps only inviters whose type is 2 and whose state is anything but 2. State 2 is also the
     * value for which showCancelInvitationDialog does nothing, so every listed invitation can be
     * cancelled.
     */
    private void filterUnacceptedInviters() {
        unacceptedInviters.clear();
        for (InvitationInfoInviter inviter : inviters) {
            if (inviter.state != 2 && inviter.type == 2) {
                unacceptedInviters.add(inviter);
            }
        }
    }

    private void initRecyclerView() {
        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Passes the accepted-share row layout to the base adapter, which builds type 3 rows
        // through the super calls below.
        adapter = new BaseRecyclerAdapter(R.layout.item_device_share_list_accepted) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Types 1, 2, 4 and 5 each inflate their own layout; any other type falls through
                // to the base adapter's row.
                if (viewType == 2) {
                    View view = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_device_share_empty, parent, false);
                    return new SparseViewHolder(view);
                } else if (viewType == 1) {
                    View view = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_device_share_header, parent, false);
                    return new SparseViewHolder(view);
                } else if (viewType == 4) {
                    View view = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.item_device_share_list_unaccepted_header, parent, false);
                    return new SparseViewHolder(view);
                } else if (viewType == 5) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_share_list_unaccepted, parent, false);
                    return new SparseViewHolder(view);
                }
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                if (getItemViewType(position) == 1) {
                    SparseViewHolder viewHolder = (SparseViewHolder) holder;

                    // The header row's share button opens the share-method picker.
                    viewHolder.findView(R.id.llShareDevice).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openWaySelect();
                        }
                    });
                    // deviceInfo is non-null here because onCreate finishes the activity before
                    // building the adapter when the device is unknown.
                    viewHolder.getTextView(R.id.tvCameraName).setText(String.format(getString(R.string.share_hint_shared), deviceInfo.nickName));

                } else if (getItemViewType(position) == 3) {
                    super.onBindViewHolder(holder, position);
                } else if (getItemViewType(position) == 5) {
                    SparseViewHolder viewHolder = (SparseViewHolder) holder;
                    // The delete button forwards to the same onItemClick path as a row tap, using
                    // the position captured when this row was bound.
                    viewHolder.findView(R.id.ibDeviceShareInvitationDelete).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceShareActivity.this.onItemClick(recyclerView.getChildAt(position), position);
                        }
                    });
                    bindItem(viewHolder, position);
                }
            }

            // 1: header, 2: empty, 3: accepted share, 4: unaccepted header, 5: unaccepted invitation
            @Override
            public int getItemViewType(int position) {
                if (position == 0) {
                    return 1;
                }
                if (shareDetails.size() == 0) {
                    if (position == 1) {
                        return 2;
                    } else if (position == 2) {
                        return 4;
                    } else {
                        return 5;
                    }
                } else {
                    if (position <= shareDetails.size()) {
                        return 3;
                    } else {
                        if (position == shareDetails.size() + 1) {
                            return 4;
                        } else {
                            return 5;
                        }
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Must agree with getItemViewType. Worked cases: nothing at all gives 2 (header
                // and empty placeholder); no shares and 2 invitations gives 5; 2 shares and no
                // invitations gives 3; 2 shares and 3 invitations gives 7. The pending header is
                // only counted when there is at least one invitation.
                if (shareDetails.size() == 0) {
                    if (unacceptedInviters.size() == 0) {
                        return 2;
                    } else {
                        return 3 + unacceptedInviters.size();
                    }
                } else {
                    if (unacceptedInviters.size() == 0) {
                        return 1 + shareDetails.size();
                    } else {
                        return shareDetails.size() + unacceptedInviters.size() + 2;
                    }
                }
            }

            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                if (getItemViewType(position) == 3) {
                    // Subtracts 1 to skip the header row, so position 1 maps to shareDetails[0].
                    DeviceShareDetail shareDetail = shareDetails.get(position - 1);
                    holder.getTextView(R.id.tvNickname).setText(shareDetail.nickName);
                    ImageLoader.displayCenterCrop(DeviceShareActivity.this, shareDetail.image, holder.getImageView(R.id.ivAvatar), R.drawable.ic_user_def);
                    // Times are stored in seconds and multiplied by 1000 to get the milliseconds
                    // the formatter takes.
                    String strExpirationDate = String.format(getString(R.string.share_invitedDate), DateTimeUtil.formatFullDateTime(shareDetail.sharedTime * 1000L));
                    String strLastView;
                    // A share that has never been accessed shows its invited date in place of the
                    // visit count and last-view time.
                    if (shareDetail.accessCount != 0) {
                        strLastView = String.format(getString(R.string.share_times), shareDetail.accessCount, DateTimeUtil.formatFullDateTime(shareDetail.lastAccessTime * 1000L));

                    } else {
                        strLastView = strExpirationDate;
                    }
                    holder.getTextView(R.id.tvInvitationState).setText(strLastView);
                    // An empty permission counts as 0. Otherwise it must hold a decimal integer
                    // string; Integer.parseInt throws NumberFormatException for non-numeric text.
                    BitFlags permissions = BitFlags.decode(TextUtils.isEmpty(shareDetail.accessRight) ? 0 : Integer.parseInt(shareDetail.accessRight));
                    Objects.requireNonNull(permissions);
                    // The live-view label is shown for every accepted share, whatever its flags.
                    holder.getTextView(R.id.device_share_right_p2p).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.device_share_right_p2p).setText(R.string.share_viewLive);
                    if (permissions.flagOne == 1) {
                        holder.getTextView(R.id.device_share_right_view).setVisibility(View.VISIBLE);
                        holder.getTextView(R.id.device_share_right_view).setText(R.string.share_historyVideo);
                    } else {
                        holder.getTextView(R.id.device_share_right_view).setVisibility(View.GONE);
                    }
                    if (permissions.flagTwo == 1) {
                        holder.getTextView(R.id.device_share_right_control).setVisibility(View.VISIBLE);
                        holder.getTextView(R.id.device_share_right_control).setText(R.string.share_controlAuthority);
                    } else {
                        holder.getTextView(R.id.device_share_right_control).setVisibility(View.GONE);
                    }
                    if (permissions.flagThree == 1) {
                        holder.getTextView(R.id.device_share_right_event).setVisibility(View.VISIBLE);
                        holder.getTextView(R.id.device_share_right_event).setText(R.string.share_receiveMessage);
                    } else {
                        holder.getTextView(R.id.device_share_right_event).setVisibility(View.GONE);
                    }
                } else if (getItemViewType(position) == 5) {
                    InvitationInfoInviter inviter;
                    if (shareDetails.size() == 0) {
                        // With no shares, rows 0 to 2 are the header, the empty placeholder and
                        // the pending header, so position 3 maps to index 0.
                        inviter = unacceptedInviters.get(position - 3);
                    } else {
                        // Skips the header, the n share rows and the pending header. With 2
                        // shares, position 4 maps to index 0.
                        inviter = unacceptedInviters.get(position - shareDetails.size() - 2);
                    }
                    holder.getTextView(R.id.tvNickname).setText(inviter.nickName);
                    ImageLoader.displayCenterCrop(DeviceShareActivity.this, inviter.image, holder.getImageView(R.id.ivAvatar), R.drawable.ic_user_def);
                    // The invited-date text is the default; states 1, 4 and 5 replace it with
                    // their own messages.
                    String strInvitationState = String.format(getString(R.string.share_invitedDate), DateTimeUtil.formatFullDateTime(inviter.createdTime * 1000L));
                    if (inviter.state == 1) {
                        strInvitationState = String.format(getString(R.string.share_waitingAccept), DateTimeUtil.formatDateOnly(inviter.createdTime * 1000L));
                    } else if (inviter.state == 4) {
                        strInvitationState = getString(R.string.share_hint_denied);
                    } else if (inviter.state == 5) {
                        strInvitationState = String.format(getString(R.string.share_hint_inviteTimeout), DateTimeUtil.formatDateOnly(inviter.createdTime * 1000L));
                    }
                    holder.getTextView(R.id.tvInvitationState).setText(strInvitationState);
                }
            }

        };
        adapter.setOnItemClickListener(this);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, getResources().getColor(R.color.line_color)));
        recyclerView.setAdapter(adapter);
    }

    private void openWaySelect() {
        // Reuses the launching intent, so its extras, including "uid", carry over to the next
        // screen.
        Intent intent = getIntent();
        intent.setClass(this, DeviceShareWaySelectActivity.class);
        startActivity(intent);

    }

    /**
     * On success it reloads the list with the loading indicator shown. On failure it only logs,
     * and the list stays as it was.
     */
    private void removeInvitation(String invitationId) {
        showLoading();
        DeviceShareManager.getInstance().removeDeviceShareInvitation(invitationId, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean isSuccess, int errCode, Boolean result) {
                dismissLoading();
                if (isSuccess) {
                    AntsLog.d(TAG, " " + "remove invitation successfully");
                    loadInvitations(true);
                } else {
                    AntsLog.d(TAG, " " + "remove invitation failed");
                }
            }
        });
    }

    /**
     * isShow chooses whether the full loading indicator appears. Pull-to-refresh passes false
     * because the refresh layout already shows progress.
     */
    private void loadInvitations(boolean isShow) {
        if (!getHelper().isNetworkAvailable()) {
            getHelper().showMessage(R.string.network_connectNetworkFailed);
            return;
        }
        if (isShow) {
            showLoading();
        }

        // Both requests run independently and each callback calls dismissLoading, so the indicator
        // is hidden by whichever response arrives first.
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInviter(deviceUid, new DeviceShareManager.ResultCallback<List<InvitationInfoInviter>>() {
            @Override
            public void onResult(boolean success, int errCode, List<InvitationInfoInviter> result) {
                dismissLoading();
                // On failure or a null result the previous lists are kept, but the adapter is
                // still notified and the refresh state is still ended.
                if (success && result != null) {
                    // inviters must be assigned before filtering, because filterUnacceptedInviters
                    // reads this field.
                    inviters = result;
                    filterUnacceptedInviters();
                }
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                refreshLayout.updateLastUpdateTime();
            }
        });
        DeviceShareManager.getInstance().getDeviceShareDetails(deviceUid, new DeviceShareManager.ResultCallback<List<DeviceShareDetail>>() {
            @Override
            public void onResult(boolean success, int errCode, List<DeviceShareDetail> result) {
                dismissLoading();
                if (success && result != null) {
                    shareDetails = result;

                }
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                refreshLayout.updateLastUpdateTime();
            }
        });
    }

    /**
     * Does nothing for state 2. For any other state it asks for confirmation, and the right button
     * starts the removal before dismissing the dialog.
     */
    private void showCancelInvitationDialog(final InvitationInfoInviter inviter) {
        AntsLog.d(TAG, " " + "resolveOnItemClick: " + inviter.nickName);
        if (inviter.state != 2) {
            getHelper().showConfirmDialog(R.string.share_hint_cancelInvitation, R.string.cancel, R.string.ok,
                    new OnDialogButtonClickListener() {
                        @Override
                        public void onDialogLeftBtnClick(SimpleDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onDialogRightBtnClick(SimpleDialog dialog) {
                            removeInvitation(inviter.id);
                            dialog.dismiss();
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.share_device));
        setContentView(R.layout.activity_device_share);
        // The device is looked up by the "uid" extra. If it is not found locally, a toast is shown
        // and the screen closes.
        deviceUid = getIntent().getStringExtra("uid");
        deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        // Set before the early return so onDestroy, which still runs after finish(), has a start
        // time to subtract from.
        startTime = new Date();
        if (deviceInfo == null) {
            getHelper().showToast(R.string.others_noDevice);
            finish();
            return;
        }
        initRecyclerView();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Elapsed milliseconds between onCreate and destruction.
        long duration = new Date().getTime() - startTime.getTime();
        StatisticHelper.reportUnusedCount(getApplication(), duration);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Rows 1..n open the detail screen for shareDetails[position-1], passing the device uid
        // and the parcelable share.
        if (shareDetails.size() != 0 && position <= shareDetails.size()) {
            DeviceShareDetail shareDetail = shareDetails.get(position - 1);
            Intent intent = new Intent(this, DeviceShareDetailActivity.class);
            intent.putExtra("uid", deviceUid);
            intent.putExtra("DEVICE_SHARE_INVITATION_INFO", shareDetail);
            startActivity(intent);
        }

        // With no shares, invitations begin at position 3.
        if (shareDetails.size() == 0 && unacceptedInviters.size() != 0) {
            if (position > 2) {
                showCancelInvitationDialog(unacceptedInviters.get(position - 3));
            }
        }
        // With n shares, invitations begin at position n+2. For n=2, position 4 maps to index 0.
        if (shareDetails.size() != 0 && unacceptedInviters.size() != 0) {
            if (position > shareDetails.size() + 1) {
                showCancelInvitationDialog(unacceptedInviters.get(position - shareDetails.size() - 2));
            }

        }


    }

    @Override
    public void onRefresh() {
        // Reloads without the full loading indicator; the refresh layout ends its own spinner in
        // the callbacks.
        loadInvitations(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads every time the screen returns, so changes made on the detail or share screens
        // show up here.
        loadInvitations(true);
    }

}
