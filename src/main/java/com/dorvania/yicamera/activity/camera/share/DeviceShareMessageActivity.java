/*
 * Lists the device-share invitations this account has received, grouped under day titles, and
 * opens a pending one so the user can answer it. When the screen opens normally (mode 0),
 * invitations come from the local store. When it is launched with a DEVICE_PUSH_MESSAGE extra
 * (mode 1), they are fetched from the server on each resume, and pull-to-refresh fetches them in
 * either mode. Server results pass through saveInvitees into the store, are read back and go
 * through groupByDate, which builds the flat list of title and invitation rows that the adapter
 * shows. The noMessage flag is set when view holders are created and tells bindItem whether the
 * single empty placeholder row is on screen.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.db.InvitationDbManager;
import com.dorvania.yicamera.util.ImageLoader;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.CircularImageView;
import com.dorvania.yicamera.view.RefreshLayout;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceShareMessageActivity extends SimpleBarRootActivity implements RefreshLayout.OnRefreshListener, BaseRecyclerAdapter.ItemClickListener {
    /**
     * Holds the view most recently inflated in onCreateViewHolder; it is only used to build the
     * holder returned there.
     */
    private View currentItemView;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private BaseRecyclerAdapter adapter;
    private LinearLayoutManager layoutManager;
    private List<InvitationInfoInvitee> inviteeList = new ArrayList<>();

    // 0 在分享列表页面进 1 推送进
    private int mode = 0;
    /**
     * True while the placeholder row is the one shown; bindItem skips all binding while it is set,
     * and both onCreateViewHolder and loadMessages update it.
     */
    private boolean noMessage = true;

    /**
     * Builds the refresh layout, the list and the adapter. In mode 1 the list starts empty, so the
     * placeholder shows until loadMessages fills it in onResume.
     */
    private void initView() {
        if (mode == 0)
            inviteeList = groupByDate(InvitationDbManager.getInstance().getAllInvitations());
        refreshLayout = findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BaseRecyclerAdapter(R.layout.item_device_share_message) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                // Title rows and placeholder rows have no invitation data, so this guard and the
                // view-type checks below keep bindItem from reading fields that are not there.
                if (inviteeList.size() == 0 || holder == null || noMessage)
                    return;


                if (getItemViewType(position) == 1) {
                    holder.getTextView(R.id.tvDate).setText(inviteeList.get(position).dateTitle);
                } else if (getItemViewType(position) == 0) {
                    InvitationInfoInvitee item = inviteeList.get(position);
                    Calendar lastCalendar = Calendar.getInstance();
                    // createTime is in seconds and is scaled to milliseconds for Date; the long
                    // literal keeps the product from overflowing int.
                    lastCalendar.setTime(new Date(item.createTime * 1000l));
                    int mTime = lastCalendar.get(Calendar.YEAR) * 10000 + (lastCalendar.get(Calendar.MONTH) + 1) * 100 + (lastCalendar.get(Calendar.DAY_OF_MONTH));
                    AntsLog.d("DeviceShareMessageActivity", "mTime=" + mTime);
                    holder.getTextView(R.id.tvUserNickName).setText(item.userName);

                    // Unread invitations (read 0) get the unread color on the nickname, and every
                    // other value gets black.
                    if (item.read == 0) {
                        holder.getTextView(R.id.tvUserNickName).setTextColor(getResources().getColor(R.color.alert_time_unread));
                    } else {
                        holder.getTextView(R.id.tvUserNickName).setTextColor(getResources().getColor(R.color.black));
                    }

                    CircularImageView userIcon = holder.findView(com.syvolin.yiplayer.R.id.ivUserIcon);
                    loadUserIcon(userIcon, item.userImg);


                    // 2 已接受，3 已取消，4 已拒绝，其他为待处理
                    if (item.state == 2) {
                        // A finished invitation shows its result text and hides the indicator; a
                        // pending one hides the text and shows the indicator, which marks it as
                        // tappable in onItemClick.
                        holder.getTextView(R.id.tvResult).setText(getString(R.string.system_accepted));
                        holder.getTextView(R.id.tvResult).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.INVISIBLE);
                    } else if (item.state == 3) {
                        holder.getTextView(R.id.tvResult).setText(getString(R.string.system_cancelled));
                        holder.getTextView(R.id.tvResult).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.INVISIBLE);
                    } else if (item.state == 4) {
                        holder.getTextView(R.id.tvResult).setText(getString(R.string.system_refused));
                        holder.getTextView(R.id.tvResult).setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.INVISIBLE);
                    } else {
                        holder.getTextView(R.id.tvResult).setVisibility(View.INVISIBLE);
                        holder.getImageView(R.id.ivIndicator).setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public int getItemCount() {
                // Reports one row for an empty list, so there is always a row for the placeholder
                // view type 2.
                return inviteeList.size() != 0 ? inviteeList.size() : 1;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 2 is the empty placeholder and type 1 a date title. Checking the size first
                // keeps get() off an empty list.
                return inviteeList.size() == 0 ? 2 : !TextUtils.isEmpty(inviteeList.get(position).dateTitle) ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each view type has its own layout: 0 is an invitation row, 1 is a date title and
                // 2 is the no-message placeholder.
                if (viewType != 2) {
                    noMessage = false;
                    if (viewType == 0) {
                        currentItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_share_message, parent, false);
                    } else {
                        currentItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_general_date_title, parent, false);
                    }
                } else {
                    noMessage = true;
                    currentItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notification_on_message, parent, false);
                    LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Pushes the no-message image 224 dp down from the top of the placeholder
                    // layout.
                    mLayoutParams.setMargins(0, ScreenUtils.dpToPx(224.0F), 0, 0);
                    currentItemView.findViewById(R.id.ivNoMessage).setLayoutParams(mLayoutParams);
                }
                return new SparseViewHolder(currentItemView);
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void loadUserIcon(ImageView userIconImageView, String avatarUrl) {
        // An empty URL shows the default icon.
        if (!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.displayCenterCrop(this, avatarUrl, userIconImageView, R.drawable.ic_user_def);
        } else {
            userIconImageView.setImageResource(R.drawable.ic_user_def);
        }
    }

    /**
     * Fetches the invitee's invitations from the server. On success it stores them, rebuilds the
     * grouped list from the store and refreshes the adapter; on failure the current list stays as
     * it is. In both cases the refresh spinner stops.
     */
    private void loadMessages() {
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(new DeviceShareManager.ResultCallback<List<InvitationInfoInvitee>>() {
            @Override
            public void onResult(boolean isOk, int error, List<InvitationInfoInvitee> result) {
                if (isOk) {
                    saveInvitees(result);
                    List<InvitationInfoInvitee> allInvitations = InvitationDbManager.getInstance().getAllInvitations();
                    inviteeList = groupByDate(allInvitations);
                    // When leaving the empty state, the placeholder row is replaced on
                    // rebinding with real items.
                    if (noMessage && allInvitations.size() != 0) {
                        noMessage = false;
                    }
                    if (allInvitations.size() == 0) {
                        // With no invitations left, the laid-out rows are removed before the
                        // notify, and noMessage is set so that bindItem does nothing for the
                        // placeholder.
                        layoutManager.removeAllViews();
                        noMessage = true;
                    }
                    adapter.notifyDataSetChanged();
                }
                // This runs whatever the result, so a failed request still ends the refresh
                // animation.
                refreshLayout.setRefreshing(false);
                refreshLayout.updateLastUpdateTime();
            }
        });
    }

    /**
     * Replaces the whole stored table with the server list; a null list leaves it untouched.
     * Finished invitations (state other than 1) are always stored as read. Pending ones take the
     * read flag of a stored entry with the same id, if there is one, so an opened invitation does
     * not turn unread again.
     */
    private void saveInvitees(List<InvitationInfoInvitee> invitationList) {
        if (invitationList != null) {
            // The stored read flags are read here, before clearInvitations below, because clearing
            // first would lose them and every pending invitation would turn unread again.
            List<InvitationInfoInvitee> stored = InvitationDbManager.getInstance().getAllInvitations();
            if (stored == null)
                stored = new ArrayList<>();
            for (int i = 0; i < invitationList.size(); i++) {
                String id = invitationList.get(i).invitationId;
                // 1 为待处理
                if (invitationList.get(i).state != 1)
                    invitationList.get(i).read = 1;
                for (int j = 0; j < stored.size(); j++) {
                    if (id.equals(stored.get(j).invitationId) && invitationList.get(i).state == 1)
                        invitationList.get(i).read = stored.get(j).read;
                }
            }
            // The clear comes before the save, so invitations the server no longer returns drop
            // out of the store.
            InvitationDbManager.getInstance().clearInvitations();
            InvitationDbManager.getInstance().saveInvitations(invitationList);
        }
    }


    /**
     * Walks the input from its last element to its first, so the output order is the reverse of
     * the stored order. A title row, which has only dateTitle set, is added whenever an item's day
     * key differs from the previous item's. For example, with keys A, A, B the output is title A,
     * a, a, title B, b; if the same day shows up again later, it gets a second title. Empty or
     * null input gives an empty list.
     */
    private List<InvitationInfoInvitee> groupByDate(List<InvitationInfoInvitee> invitations) {
        List<InvitationInfoInvitee> inviteeList = new ArrayList<>();
        if (invitations == null || invitations.isEmpty() || invitations.size() == 0)
            return inviteeList;

        InvitationInfoInvitee lastInvitee = invitations.get(invitations.size() - 1);
        InvitationInfoInvitee title = new InvitationInfoInvitee();
        Calendar currentDate = Calendar.getInstance();
        Calendar lastCalendar = Calendar.getInstance();
        Calendar curCalendar = Calendar.getInstance();
        // The day key is year*10000 + month*100 + day, with Calendar's 0-based month moved up by
        // one; month 3 day 5 gives a key whose last four digits are 0305, so two keys are equal
        // exactly when the day is the same.
        int mCurrentTime = currentDate.get(Calendar.YEAR) * 10000 + (currentDate.get(Calendar.MONTH) + 1) * 100 + (currentDate.get(Calendar.DAY_OF_MONTH));
        // Moving currentDate back one day gives yesterday's key, and Calendar rolls over month and
        // year ends correctly.
        currentDate.add(Calendar.DATE, -1);
        int mYesterday = currentDate.get(Calendar.YEAR) * 10000 + (currentDate.get(Calendar.MONTH) + 1) * 100 + (currentDate.get(Calendar.DAY_OF_MONTH));
        lastCalendar.setTimeInMillis(lastInvitee.createTime * 1000L);
        int mTime = lastCalendar.get(Calendar.YEAR) * 10000 + (lastCalendar.get(Calendar.MONTH) + 1) * 100 + (lastCalendar.get(Calendar.DAY_OF_MONTH));
        AntsLog.d("DeviceShareMessageActivity", "mTime=" + mTime + " mCurrentTime=" + mCurrentTime);
        // Yesterday is compared by its own key, since across a month boundary the key jumps
        // (301 - 228 = 73).
        if (mCurrentTime - mTime == 0) {
            title.dateTitle = getString(R.string.album_today);
        } else if (mTime == mYesterday) {
            title.dateTitle = getString(R.string.album_yesterday);
        } else {
            String format = String.format(getString(R.string.system_date), lastCalendar.get(Calendar.MONTH) + 1 + "", lastCalendar.get(Calendar.DAY_OF_MONTH) + "");
            title.dateTitle = format;
        }
        inviteeList.add(title);
        inviteeList.add(lastInvitee);

        // The last element was placed above, so the loop starts one before it; mTime holds the key
        // of the previous group, and each new group replaces it.
        for (int i = invitations.size() - 2; i >= 0; i--) {
            InvitationInfoInvitee invitationInfo = invitations.get(i);
            curCalendar.setTimeInMillis(invitationInfo.createTime * 1000l);
            int tmpTime = curCalendar.get(Calendar.YEAR) * 10000 + (curCalendar.get(Calendar.MONTH) + 1) * 100 + (curCalendar.get(Calendar.DAY_OF_MONTH));
            // An item from the same day as the previous one is appended with no new title.
            if (mTime - tmpTime == 0) {
                inviteeList.add(invitationInfo);
            } else {
                InvitationInfoInvitee dateTitle = new InvitationInfoInvitee();
                if (mCurrentTime - tmpTime == 0) {
                    dateTitle.dateTitle = getString(R.string.album_today);
                } else if (tmpTime == mYesterday) {
                    dateTitle.dateTitle = getString(R.string.album_yesterday);
                } else {
                    String format = String.format(getString(R.string.system_date), curCalendar.get(Calendar.MONTH) + 1 + "", curCalendar.get(Calendar.DAY_OF_MONTH) + "");
                    dateTitle.dateTitle = format;
                }
                inviteeList.add(dateTitle);
                inviteeList.add(invitationInfo);
                mTime = tmpTime;
            }
        }
        return inviteeList;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 is the result screen opened from onItemClick; a RESULT_OK from it closes
        // this list as well.
        if (requestCode == 100 && resultCode == RESULT_OK) {// 分享成功结果
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.share_device_message_share_title);
        setContentView(R.layout.activity_device_share_message);
        Intent intent = getIntent();
        // Any non-null DEVICE_PUSH_MESSAGE extra selects mode 1, so that loadMessages runs on each
        // resume instead of reading the store once in initView.
        if (intent != null && intent.getSerializableExtra("DEVICE_PUSH_MESSAGE") != null) {
            mode = 1;
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume in mode 1, the list is fetched again after coming back
        // from the result screen.
        if (mode == 1)
            loadMessages();
    }

    @Override
    public void onRefresh() {
        loadMessages();
    }

    @Override
    public void onItemClick(View view, int position) {
        int id = view.getId();
        AntsLog.d("DeviceShareMessageActivity", "R.id.tvDate=" + Integer.toHexString(R.id.tvDate) + " id=" + Integer.toHexString(id));

        // Taps on a date title's text are ignored.
        if (R.id.tvDate != id) {
            // The bounds check stops the placeholder row, at position 0 of an empty list, from
            // indexing the list. Only invitation rows (no dateTitle) that are still pending (state
            // 1) open the result screen.
            if (position < inviteeList.size() && TextUtils.isEmpty(inviteeList.get(position).dateTitle) && inviteeList.get(position).state == 1) {
                adapter.notifyDataSetChanged();
                InvitationInfoInvitee invitationInfo = inviteeList.get(position);
                // The read flag is changed both on the in-memory item and in the store, so the
                // next saveInvitees carries it over for this pending invitation.
                invitationInfo.read = 1;
                InvitationDbManager.getInstance().updateRead(invitationInfo.invitationId, invitationInfo.read);
                Intent intent = new Intent(DeviceShareMessageActivity.this, DeviceShareResultActivity.class);
                intent.putExtra("DEVICE_SHARE_WAY", "DEVICE_SHARE_WAY_ACCOUNT");
                intent.putExtra("DEVICE_SHARE_MESSAGE_ID", invitationInfo.invitationId);
                intent.putExtra("DEVICE_SHARE_TOKEN", invitationInfo.inviteToken);
                intent.putExtra("DEVICE_SHARE_OWNER_NAME", invitationInfo.userName);
                startActivityForResult(intent, 100);
            }
        }
    }
}
