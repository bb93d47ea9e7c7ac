/*
 * Shows a notification hub with up to three summary rows: the latest device-share invitation, the
 * latest login record and the latest device-state message. Each row opens its detail screen.
 * loadData starts three asynchronous requests, for invitations, paged login sessions and device
 * messages. Each callback stores its results locally, sets its flag in statusArr and calls
 * refreshStatus, and only the last of the three rebuilds the rows. generateItems reads the local
 * databases into three reusable slot records and copies the filled ones into items, which the
 * adapter draws. When items is empty, the adapter draws a single empty-state row instead.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.share.DeviceShareMessageActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.NotificationManager2;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.IntStringRecord;
import com.dorvania.yicamera.bean.LoginSessionInfo;
import com.dorvania.yicamera.bean.MessageInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.dorvania.yicamera.db.MessageDbManager;
import com.dorvania.yicamera.db.MessageManager;
import com.dorvania.yicamera.util.TimeUtils;
import com.dorvania.yicamera.view.RefreshLayout;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Route(path = "/app/my_notification")
public class NotificationActivity extends SimpleBarRootActivity implements RefreshLayout.OnRefreshListener, BaseRecyclerAdapter.ItemClickListener {

    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private RefreshLayout refreshLayout;
    /**
     * Three fixed slots: 0 is the share row, 1 the login row, 2 the device-state row. In each
     * slot, name holds the title, url the subtitle text, path the date label, type the icon
     * drawable, and selected whether the row is highlighted.
     */
    private List<IntStringRecord> itemsStringIds = new ArrayList<>();

    /**
     * The slots from itemsStringIds that currently have content, kept in slot order, so it holds
     * zero to three entries and is what the adapter counts and binds.
     */
    private List<IntStringRecord> items = new ArrayList<>();

    /**
     * Login sessions collected across the pages of one loadLoginInfo round; they are written to
     * the login table only after the last page arrives.
     */
    private List<LoginSessionInfo> loginInfoList = new ArrayList<LoginSessionInfo>();
    private LoginSessionInfo loginInfo;
    /**
     * Both bounds are Unix seconds. loadData moves them before each login request.
     */
    private long endTime = System.currentTimeMillis() / 1000;
    /**
     * 92 * 86400 = 7,948,800 seconds, so the first login query covers the last 92 days.
     */
    private long beginTime = endTime - 92 * (60 * 60 * 24);//系统最早开始
    /**
     * Page cursor for getLoginInfos; it is reset to 0 when a round ends, successfully or not.
     */
    private int nextPage = 0;
    /**
     * True while the empty-state row is shown; bindItem skips binding in that case.
     */
    private boolean showWord = true;
    private LinearLayoutManager layoutManager;
    private Intent intent;
    /**
     * Taken once when the activity is constructed; its user name keys every login-table query
     * below.
     */
    private UserInfo account = UserManager.getInstance().getUserInfo();


    /**
     * Must run before the first generateItems, which indexes slots 0 to 2 directly.
     */
    private void initItems() {
        for (int i = 0; i < 3; i++) {
            itemsStringIds.add(new IntStringRecord(i));
        }
    }

    //从数据库获取邀请列表中排序最前的未处理邀请
    private InvitationInfoInvitee getLatestInvitation() {
        List<InvitationInfoInvitee> invitations = InvitationDbManager.getInstance().getAllInvitations();
        List<InvitationInfoInvitee> pendingInvitations = new ArrayList<>();

        for (int i = 0; i < invitations.size(); i++) {
            if (invitations.get(i).state == 0) {
                pendingInvitations.add(invitations.get(i));
            }
        }
        // Returns null when nothing has state 0; generateItems then falls back to any stored
        // invitation.
        if (!pendingInvitations.isEmpty()) {
            Collections.sort(pendingInvitations, new InvitationInfoInvitee.InviteeComparator());
            return pendingInvitations.get(0);
        }
        return null;
    }

    //三个加载任务（邀请、登录、设备消息）的完成标志
    private int[] statusArr = new int[3];

    /**
     * Synchronized so that the three-flag check and its reset happen under one lock on this
     * activity.
     */
    private synchronized void refreshStatus() {
        // This body runs only after all three requests have reported back. It runs once per round,
        // because the three flags are cleared again here.
        if (statusArr[0] == 1 && statusArr[1] == 1 && statusArr[2] == 1) {
            statusArr[0] = 0;
            statusArr[1] = 0;
            statusArr[2] = 0;
            dismissLoading();
            generateItems();
            // showWord is set to match the new items before notifyDataSetChanged, so bindItem
            // knows whether to bind real rows.
            if (items.size() == 0) {
                showWord = true;
                if (null != recyclerView) {
                    recyclerView.removeAllViews();
                }
            } else {
                showWord = false;
                if (null != recyclerView) {
                    recyclerView.removeViewAt(0);
                }
            }
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
            refreshLayout.updateLastUpdateTime();
        }
    }

    /**
     * Rebuilds items from the local stores on every call. A slot is added only when it has
     * something to show, so each row can be absent independently.
     */
    private void generateItems() {
        items.clear();
        InvitationInfoInvitee mLatestInvitatio = getLatestInvitation();
        itemsStringIds.get(0).name = getString(R.string.share_device_message_share_title);
        // A pending invitation gives a highlighted row with the enabled icon; otherwise the row is
        // unhighlighted with the disabled icon.
        if (null != mLatestInvitatio) {
            itemsStringIds.get(0).selected = true;
            itemsStringIds.get(0).type = R.drawable.device_share_msg_enable;
            itemsStringIds.get(0).url = String.format(getString(R.string.share_hint_accepted), mLatestInvitatio.userName);
            // Stored times are in seconds, and * 1000L converts them to milliseconds in long
            // arithmetic, e.g. 1,700,000,000 becomes 1,700,000,000,000.
            itemsStringIds.get(0).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                    getString(R.string.album_yesterday), mLatestInvitatio.createTime * 1000L);
            items.add(itemsStringIds.get(0));
        } else {
            itemsStringIds.get(0).url = "";
            List<InvitationInfoInvitee> inviteeList = InvitationDbManager.getInstance().getAllInvitations();
            itemsStringIds.get(0).type = R.drawable.device_share_msg_disable;
            itemsStringIds.get(0).selected = false;
            // With no pending invitation, the subtitle and date come from the last element of
            // getAllInvitations. With no invitations at all, the share row is left out.
            if (inviteeList.size() != 0) {
                itemsStringIds.get(0).url = String.format(getString(R.string.share_hint_accepted), inviteeList.get(inviteeList.size() - 1).userName);
                itemsStringIds.get(0).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                        getString(R.string.album_yesterday), inviteeList.get(inviteeList.size() - 1).createTime * 1000L);
                items.add(itemsStringIds.get(0));
            }
        }

        LoginSessionInfo loginSession = MessageDbManager.getInstance().getLoginTable().getLatest(account.getUserName());
        itemsStringIds.get(1).name = getString(R.string.notification_loginNotice);
        if (null != loginSession) {
            // Status 0 highlights the login row; any other status shows it dimmed.
            if (loginSession.status == 0) {
                itemsStringIds.get(1).selected = true;
            } else {
                itemsStringIds.get(1).selected = false;
            }
            itemsStringIds.get(1).type = R.drawable.device_login_msg_enable;
            String devName = loginSession.devName;
            String devType = loginSession.devType;
            String devDescription;
            String alertLoginString;
            // If either the name or the type is empty, the text falls back to the unknown-device
            // string with an empty login kind. Otherwise it is "name(type)", e.g. "Tab" and "X1"
            // give "Tab(X1)", and enabled picks the phone or PC wording.
            if (TextUtils.isEmpty(devName) || TextUtils.isEmpty(devType)) {
                devDescription = getString(R.string.notification_unknowDevice);
                alertLoginString = "";
            } else {
                devDescription = devName + "(" + devType + ")";
                alertLoginString = loginSession.enabled ? getString(R.string.notification_phone) : getString(R.string.notification_pc);
            }
            // Format arguments in order: month-day, 12-hour time, device description, login kind.
            String alertString = String.format(getString(R.string.notification_loginAbnormalHint),
                    TimeUtils.formatMonthDay(loginSession.loginTime * 1000L), TimeUtils.formatTime12h(loginSession.loginTime * 1000L),
                    devDescription, alertLoginString);
            itemsStringIds.get(1).url = alertString;
            itemsStringIds.get(1).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                    getString(R.string.album_yesterday), loginSession.loginTime * 1000L);
            items.add(itemsStringIds.get(1));
        } else {
            itemsStringIds.get(1).url = "";
            itemsStringIds.get(1).selected = false;
            itemsStringIds.get(1).type = R.drawable.device_login_msg_disable;
            loginInfo = MessageDbManager.getInstance().getLoginTable().getLatest(account.getUserName());
            if (null != loginInfo) {
                String devName = loginInfo.devName;
                String devType = loginInfo.devType;
                String devDescription;
                String alertLoginString;
                if (TextUtils.isEmpty(devName) || TextUtils.isEmpty(devType)) {
                    devDescription = getString(R.string.notification_unknowDevice);
                    alertLoginString = "";
                } else {
                    devDescription = devName + "(" + devType + ")";
                    alertLoginString = loginInfo.enabled ? getString(R.string.notification_phone) : getString(R.string.notification_pc);
                }
                String alertString = String.format(getString(R.string.notification_loginAbnormalHint),
                        TimeUtils.formatMonthDay(loginInfo.loginTime * 1000L), TimeUtils.formatTime12h(loginInfo.loginTime * 1000L),
                        devDescription, alertLoginString);
                itemsStringIds.get(1).url = alertString;
                itemsStringIds.get(1).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                        getString(R.string.album_yesterday), loginInfo.loginTime * 1000L);
                items.add(itemsStringIds.get(1));
            }
        }


        // The 1 matches the third argument that loadDeviceMessageData passes to requestMessages.
        MessageInfo messageInfo = MessageManager.Companion.getInstance().getLatestMessage(1);
        itemsStringIds.get(2).name = getString(R.string.system_deviceRemind);
        itemsStringIds.get(2).type = R.drawable.device_state_msg_enable;

        // Without a message the device-state row is left out. When one exists, read == 0
        // highlights the row, and the icon stays the enabled one either way.
        if (null != messageInfo) {
            if (messageInfo.getRead() == 0) {
                itemsStringIds.get(2).selected = true;
            } else {
                itemsStringIds.get(2).selected = false;
            }
            String messageString = "";

            // The device can be missing locally; every template below then gets an empty nickname.
            DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(messageInfo.getUid());
            itemsStringIds.get(2).uid = messageInfo.getUid();
            // The sub-type picks the subtitle template. 6 and 7 share the battery text prefixed
            // with "nickname：", and any other sub-type still adds the row with an empty subtitle.
            switch (messageInfo.getSubType()) {
                case 0:
                    messageString = String.format(getString(R.string.notification_offline), deviceInfo != null ? deviceInfo.nickName : "");
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));
                    break;

                case 5:
                    messageString = String.format(getString(R.string.notification_w10_wastingPowerHigh01), deviceInfo != null ? deviceInfo.nickName : "");
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));
                    break;

                case 1:

                    // This template expects at least three extra values, used in order 0, 1, 2.
                    List<String> valuesList = messageInfo.getExtraValues();
                    messageString = String.format(getString(R.string.notification_w10_wastingPowerHint02), deviceInfo != null ? deviceInfo.nickName : "", valuesList.get(0), valuesList.get(1), valuesList.get(2));
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));
                    break;
                case 3:

                    messageString = String.format(getString(R.string.notification_W10_temperatureHigh), deviceInfo != null ? deviceInfo.nickName : "");
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));
                    break;

                case 4:

                    messageString = String.format(getString(R.string.notification_W10_temperatureLow), deviceInfo != null ? deviceInfo.nickName : "");
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));

                    break;

                case 2:

                    messageString = String.format(getString(R.string.notification_networkSpeed_low), deviceInfo != null ? deviceInfo.nickName : "");
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));

                    break;
                case 6:
                case 7:

                    messageString = new StringBuilder().append(deviceInfo != null ? deviceInfo.nickName + "：" : "").append(getString(R.string.notification_battery_power)).toString();
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));
                    break;

                default:
                    itemsStringIds.get(2).url = messageString;
                    itemsStringIds.get(2).path = TimeUtils.formatRelativeDay(getString(R.string.album_today),
                            getString(R.string.album_yesterday), messageInfo.getTime() * 1000L);
                    items.add(itemsStringIds.get(2));
                    break;
            }

        }

        if (items.size() != 0) {
            showWord = false;
        } else {
            showWord = true;
        }
    }

    /**
     * Shows the loading indicator, which refreshStatus dismisses once all three requests report.
     * The device and invitation requests start first. The login window is computed just before
     * loadLoginInfo, because that call reads beginTime and endTime.
     */
    private void loadData() {
        showLoading();
        loadDeviceMessageData();
        loadInviteData();
        // A positive value from the login table becomes the new lower bound, so later refreshes
        // ask only from that point on instead of from 92 days back.
        long nextLoginTime = MessageDbManager.getInstance().getLoginTable().getNextLoginTime(account.getUserName());
        if (nextLoginTime > 0) {
            beginTime = nextLoginTime;
        }
        endTime = System.currentTimeMillis() / 1000;

        loadLoginInfo();
    }


    /**
     * Flag 0 is set on failure too, so a failed invitation request does not stop the round from
     * completing. Invitations are saved only on success.
     */
    private void loadInviteData() {
        final DeviceShareManager deviceShareManager = DeviceShareManager.getInstance();
        deviceShareManager.getDeviceShareInvitationsByInvitee(new DeviceShareManager.ResultCallback<List<InvitationInfoInvitee>>() {
            @Override
            public void onResult(boolean success, int stateCode, List<InvitationInfoInvitee> invitations) {
                if (success) {
                    saveInvitations(invitations);
                }
                statusArr[0] = 1;
                refreshStatus();
            }
        });
    }

    private void loadDeviceMessageData() {
        // Shadows the endTime field; this request uses its own window.
        long endTime = System.currentTimeMillis() / 1000;
        long startTime = MessageManager.Companion.getInstance().getLatestMessageTime();
        // One second past the newest stored message, so that message is not requested again. With
        // nothing stored, the window goes back 3 * 30 * 86400 = 7,776,000 seconds (90 days).
        if (startTime > 0) {
            startTime += 1;
        } else {
            startTime = endTime - 3 * 30 * 60 * 60 * 24;
        }
        MessageManager.Companion.getInstance().requestMessages(startTime, endTime, 1, 20, true, new Callback2<List<MessageInfo>>() {
            @Override
            public void onSuccess(int statusCode, List<MessageInfo> data) {
                statusArr[2] = 1;
                refreshStatus();
            }

            @Override
            public void onFailure(int errorCode, Bundle data) {
                statusArr[2] = 1;
                AntsLog.E("get device state message error " + errorCode);
                refreshStatus();
            }
        });
    }

    /**
     * Requests pages of up to 15 login sessions and calls itself with nextCursor until the cursor
     * is -1 or a page comes back empty. For example, cursors 15 and then -1 mean two requests, and
     * flag 1 is set after the second.
     */
    private void loadLoginInfo() {
        NotificationManager2.getInstance().getLoginInfos("", beginTime, endTime, nextPage, 15,
                new NotificationManager2.ListResultCallback<List<LoginSessionInfo>>() {
                    @Override
                    public void onResult(boolean success, int stateCode, List<LoginSessionInfo> resultList, int nextCursor) {
                        if (success) {
                            if (!resultList.isEmpty()) {
                                // generateItems later sets selected again from the stored login
                                // status.
                                itemsStringIds.get(1).selected = true;
                            }
                            loginInfoList.addAll(resultList);
                            // An empty page also ends the loop, even if the cursor is not -1.
                            if (nextCursor != -1 && !resultList.isEmpty()) {
                                nextPage = nextCursor;
                                loadLoginInfo();
                            } else {
                                nextPage = 0;
                                // All pages of the round go to the login table in one
                                // insertOrUpdate call, before the flag is set.
                                MessageDbManager.getInstance().getLoginTable().insertOrUpdate(loginInfoList);
                                loginInfoList.clear();
                                statusArr[1] = 1;
                                refreshStatus();

                            }
                        } else {
                            // On failure, pages already collected this round are discarded and
                            // nothing is written.
                            nextPage = 0;
                            loginInfoList.clear();
                            statusArr[1] = 1;
                            refreshStatus();
                        }
                    }
                });

    }

    /**
     * A null list leaves the stored invitations untouched. Otherwise the table is cleared and
     * replaced with the incoming list.
     */
    private void saveInvitations(List<InvitationInfoInvitee> invitations) {
        if (invitations != null) {
            List<InvitationInfoInvitee> oldInvitations = InvitationDbManager.getInstance().getAllInvitations();
            for (int k = 0; k < invitations.size(); k++) {
                String updateMessage = invitations.get(k).cameraUid;
                // Invitations whose type is not 1 are forced to state 1, so getLatestInvitation,
                // which looks for state 0, never picks them.
                if (invitations.get(k).type != 1)
                    invitations.get(k).state = 1;
                for (int j = 0; j < oldInvitations.size(); j++) {
                    // For a type 1 invitation, the stored state of the same cameraUid is carried
                    // over, and the last matching stored entry wins. For example, a stored state 1
                    // keeps a re-fetched invitation from showing as pending again.
                    if (updateMessage.equals(oldInvitations.get(j).cameraUid) && invitations.get(k).type == 1) {
                        invitations.get(k).state = oldInvitations.get(j).state;
                    }
                }
            }
            InvitationDbManager.getInstance().clearInvitations();
            InvitationDbManager.getInstance().saveInvitations(invitations);
        }
    }

    private void initView() {
        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter draws a placeholder: getItemCount reports 1 when items is empty.
        // onCreateViewHolder picks its layout from items at creation time rather than from
        // viewType, and sets showWord to match.
        adapter = new BaseRecyclerAdapter(R.layout.item_device_message_main) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                if (items.size() != 0 && holder != null && !showWord) {
                    ImageView leftIcon = holder.getImageView(R.id.ivLeft);
                    TextView tvTitle = holder.getTextView(com.syvolin.cloud.R.id.tvTitle);
                    TextView tvSubTitle = holder.getTextView(R.id.tvSubTitle);
                    TextView tvDate = holder.getTextView(R.id.tvDate);
                    // The first row hides its bottom divider only when more rows follow; a single
                    // row keeps it.
                    if (position == 0 && items.size() != 1) {
                        holder.findView(R.id.lineBottomDeviceMsg).setVisibility(View.INVISIBLE);
                    } else {
                        holder.findView(R.id.lineBottomDeviceMsg).setVisibility(View.VISIBLE);
                    }
                    if (leftIcon != null) {
                        leftIcon.setBackgroundResource(items.get(position).type);
                    }
                    if (tvTitle != null) {
                        tvTitle.setText(items.get(position).name);
                    }
                    if (tvSubTitle != null) {
                        tvSubTitle.setText(items.get(position).url);
                    }
                    if (tvDate != null) {
                        tvDate.setText(items.get(position).path);
                    }
                    // Highlighted rows get black title and date text with a color_FF9238 subtitle;
                    // all other rows use black50 throughout.
                    if (items.get(position).selected == true) {
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.black));
                        }
                        if (tvSubTitle != null) {
                            tvSubTitle.setTextColor(getResources().getColor(R.color.color_FF9238));
                        }
                        if (tvDate != null) {
                            tvDate.setTextColor(getResources().getColor(R.color.black));
                        }
                    } else {
                        if (tvTitle != null) {
                            tvTitle.setTextColor(getResources().getColor(R.color.black50));
                        }
                        if (tvSubTitle != null) {
                            tvSubTitle.setTextColor(getResources().getColor(R.color.black50));
                        }
                        if (tvDate != null) {
                            tvDate.setTextColor(getResources().getColor(R.color.black50));
                        }
                    }
                }
            }

            @Override
            public int getItemCount() {
                if (0 != items.size()) {
                    return items.size();
                } else {
                    return 1;
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (items.size() == 0) {
                    showWord = true;
                    View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notification_on_message, parent, false);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The no-message image is set to wrap its content, inside LinearLayout
                    // parameters.
                    View imageView = emptyView.findViewById(R.id.ivNoMessage);
                    imageView.setLayoutParams(lp);
                    return new SparseViewHolder(emptyView);
                } else {
                    showWord = false;
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_message_main, parent, false);
                    return new SparseViewHolder(view);
                }
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.system_notificition);
        setContentView(R.layout.activity_notification);
        initItems();
        generateItems();
        initView();
        intent = this.getIntent();
        if (intent != null) {
            // A push extra of type "share" or "login" retargets this same intent to the matching
            // detail screen, so its extras go along. The hub itself still loads afterwards.
            if (intent.getSerializableExtra("DEVICE_PUSH_MESSAGE") != null) {
                DeviceMessagePushInfo deviceMessagePushInfo = (DeviceMessagePushInfo) intent.getSerializableExtra("DEVICE_PUSH_MESSAGE");
                if (deviceMessagePushInfo.getType().equals("share")) {
                    intent.setClass(this, DeviceShareMessageActivity.class);
                    startActivity(intent);
                } else if (deviceMessagePushInfo.getType().equals("login")) {
                    intent.setClass(this, DeviceLoginMessageActivity.class);
                    startActivity(intent);
                }
            }
        }
        loadData();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The bounds check ignores taps on the empty-state row, whose position 0 is not in items.
        if (items.size() > position) {
            // Clears the highlight only in memory; generateItems rebuilds it from the stores on
            // the next resume.
            items.get(position).selected = false;
            if (items.size() != 0 && items.get(position).index == 0) {
                intent = new Intent(NotificationActivity.this, DeviceShareMessageActivity.class);
                startActivity(intent);
            } else if (items.size() != 0 && items.get(position).index == 1) {
                intent = new Intent(NotificationActivity.this, DeviceLoginMessageActivity.class);
                startActivity(intent);
            } else if (items.size() != 0 && items.get(position).index == 2) {
                intent = new Intent(NotificationActivity.this, DeviceStateMessageActivity.class);
                startActivity(intent);
            }
        }

    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        generateItems();
        adapter.notifyDataSetChanged();
    }

}
