/*
 * Shows the current user's login-session notices in a pull-to-refresh list grouped under day
 * headings. A header pull fetches sessions from the server page by page into pendingList, writes
 * them to the local login table, reads the first 15 rows back, marks them read and rebuilds
 * displayList. A footer pull reads the next 15 rows from the table the same way. buildDisplayList
 * turns the flat row list into date-title rows and session rows, and the adapter tells them apart
 * by whether note is empty. While displayList is empty the adapter shows a single placeholder
 * item, tracked by isEmptyState.
 */
package com.dorvania.yicamera.activity.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.NotificationManager2;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.LoginSessionInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.db.MessageDbManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.AlertPullToRefresh;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class DeviceLoginMessageActivity extends SimpleBarRootActivity {

    /**
     * Reassigned, never edited in place, on each rebuild; date rows have note set, session rows
     * leave it empty.
     */
    private List<LoginSessionInfo> displayList = new LinkedList<>();          //已显示数据
    /**
     * Its size is the table offset for the next footer page.
     */
    private List<LoginSessionInfo> loginList = new ArrayList<>();                     //查询的数据
    /**
     * Collects server pages across the recursive requests until the last page, then is flushed to
     * the table and cleared.
     */
    private List<LoginSessionInfo> pendingList = new ArrayList<>();        //数据库待插入数据

    private BaseRecyclerAdapter adapter;
    private View contentView;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private AlertPullToRefresh refreshLayout;
    /**
     * True while the placeholder item is shown; onCreateViewHolder sets it and the first non-empty
     * result clears it.
     */
    private boolean isEmptyState = true;
    /**
     * Server paging cursor; 0 starts a new fetch and is reset to 0 after the final page or a
     * failure.
     */
    private int nextCursor = 0;
    /**
     * Seconds, the same unit as loginTime, which is multiplied by 1000 wherever a Calendar or
     * formatter needs it.
     */
    private long endTime = System.currentTimeMillis()/1000;
    // query window covers the last 92 days
    private long startTime = endTime - 7948800;
    /**
     * Read once when the activity is built; its user name keys every table query.
     */
    private UserInfo currentUser = UserManager.getInstance().getUserInfo();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.notification_loginNotice);
        setContentView(R.layout.activity_device_login_message);
        initView();
    }

    /**
     * Starts the window at the time the table returns, so only sessions newer than those stored
     * are fetched; a non-positive value keeps the previous startTime.
     */
    private void refreshLoginMessages() {
        //数据库最新时间
        long updateTime = MessageDbManager.getInstance().getLoginTable().getNextLoginTime(currentUser.getUserName());
        if(updateTime>0){
            startTime = updateTime;
        }
        endTime = System.currentTimeMillis()/1000;
        requestLoginMessages();
    }

    /**
     * Pages by offset: with 30 rows loaded it passes start 30 and end 45.
     */
    private void loadMoreMessages() {
        int end = loginList.size();
        int start = end;
        end += 15;
        List<LoginSessionInfo> messageList = MessageDbManager.getInstance().getLoginTable().queryLoginMessages(currentUser.getUserName(), start, end);
        MessageDbManager.getInstance().getLoginTable().markAsRead(messageList);
        loginList.addAll(messageList);
        // Rebuilding from all of loginList rather than appending keeps one heading per run of
        // same-day rows across page boundaries.
        displayList = buildDisplayList(loginList);
        refreshLayout.onFooterRefreshComplete();
        adapter.notifyDataSetChanged();
    }

    /**
     * Day keys are year*10000 + month*100 + day, so the 7th of month 3 in year Y gives Y*10000 +
     * 307.
     */
    private List<LoginSessionInfo> buildDisplayList(List<LoginSessionInfo> dataList) {
        List<LoginSessionInfo> displayList = new LinkedList<>();
        if (dataList != null && !dataList.isEmpty()) {
            LoginSessionInfo lastMessage = dataList.get(0);
            LoginSessionInfo dateMessage = new LoginSessionInfo();

            Calendar calendar = Calendar.getInstance();
            int todayInt = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
            // Yesterday is taken with Calendar.add so month and year rollover are handled;
            // subtracting keys would not give 1 across a month boundary, which is why yesterday is
            // matched on its own.
            calendar.add(Calendar.DATE, -1);
            int yesterdayInt = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
            calendar.setTimeInMillis(lastMessage.loginTime * 1000L);
            int eventDateTime = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
            // 0 means today and 1 yesterday; any other difference, including a negative one for a
            // future time, falls through to a month/day label.
            int eventDateInt = eventDateTime == yesterdayInt ? 1 : todayInt - eventDateTime;

            if (eventDateInt == 0) {
                dateMessage.note = getString(R.string.album_today);
            } else if (eventDateInt == 1) {
                dateMessage.note = getString(R.string.album_yesterday);
            } else {
                // calendar still holds the first session's time here, so the label shows that
                // session's month and day.
                dateMessage.note = String.format(getString(R.string.system_date), (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DATE) + "");
            }
            displayList.add(dateMessage);
            displayList.add(lastMessage);
            // A heading is added only when the key changes from the previous row, so rows not
            // ordered by day would get repeated headings for the same day.
            for (int i = 1; i < dataList.size(); ++i) {
                LoginSessionInfo alertMessage = dataList.get(i);
                calendar.setTimeInMillis(alertMessage.loginTime * 1000L);
                int alertDateTime = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE);
                if (eventDateTime == alertDateTime) {
                    displayList.add(alertMessage);
                } else {
                    dateMessage = new LoginSessionInfo();
                    eventDateInt = alertDateTime == yesterdayInt ? 1 : todayInt - alertDateTime;
                    if (eventDateInt == 0) {
                        dateMessage.note = getString(R.string.album_today);
                    } else if (eventDateInt == 1) {
                        dateMessage.note = getString(R.string.album_yesterday);
                    } else {
                        dateMessage.note = String.format(getString(R.string.system_date), (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DATE) + "");
                    }
                    displayList.add(dateMessage);
                    displayList.add(alertMessage);
                    // Tracks the day of the latest heading for the next comparison.
                    eventDateTime = alertDateTime;
                }
            }
        }
        return displayList;
    }


    /**
     * Asks the server for pages of 15 within startTime..endTime and calls itself while the
     * callback returns a cursor other than -1 with a non-empty page.
     */
    private void requestLoginMessages() {
        NotificationManager2.getInstance().getLoginInfos("", startTime, endTime, nextCursor, 15, new NotificationManager2.ListResultCallback<List<LoginSessionInfo>>() {
            @Override
            public void onResult(boolean ok, int code, List<LoginSessionInfo> loginSessionInfos, int cursor) {
                if (ok) {
                    pendingList.addAll(loginSessionInfos);
                    AntsLog.d("requestUserLoginMessage","requestUserLoginMessage size:"+loginSessionInfos.size());
                    if(cursor!=-1&&!loginSessionInfos.isEmpty()){
                        nextCursor = cursor;
                        requestLoginMessages();
                    }else{
                        nextCursor = 0;
                        //数据库插入
                        MessageDbManager.getInstance().getLoginTable().insertOrUpdate(pendingList);
                        pendingList.clear();
                        refreshLayout.onHeaderRefreshComplete();
                        //查询数据库
                        loginList = MessageDbManager.getInstance().getLoginTable().queryLoginMessages(currentUser.getUserName(), 0, 15);
                        MessageDbManager.getInstance().getLoginTable().markAsRead(loginList);
                        displayList = buildDisplayList(loginList);
                        if (displayList.isEmpty()) {
                            refreshLayout.setIsFooterLoad(true);
                        } else {
                            // The first non-empty result removes the recycler view's first child,
                            // which while the list was empty is the placeholder, and lets bindItem
                            // fill rows.
                            if (isEmptyState) {
                                isEmptyState = false;
                                if (recyclerView != null)
                                    recyclerView.removeViewAt(0);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Dropping partial pages and the cursor makes the next pull start a fresh
                    // fetch instead of storing an incomplete set; the shown list is left as it
                    // was.
                    nextCursor = 0;
                    pendingList.clear();
                    refreshLayout.onHeaderRefreshComplete();
                }
            }
        });
    }

    /**
     * Footer pulls page through the table and header pulls fetch from the server; the last call
     * puts the layout into header refreshing when the screen opens.
     */
    private void initView() {
        refreshLayout = findView(com.dorvania.yicamera.yilife.R.id.recyclerRefresh);
        refreshLayout.setOnFooterRefreshListener(new AlertPullToRefresh.FooterRefreshListener() {
            @Override
            public void onRefresh(AlertPullToRefresh refreshView) {
                loadMoreMessages();
            }
        });

        refreshLayout.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onRefresh(AlertPullToRefresh refreshView) {
                refreshLoginMessages();
            }
        });
        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BaseRecyclerAdapter(R.layout.item_device_login_message) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                // Binds nothing for the placeholder; its content comes from the inflated layout.
                if (!displayList.isEmpty() && !isEmptyState) {
                    if (getItemViewType(position) == 1) {
                        holder.getTextView(R.id.tvDate).setText(displayList.get(position).note);
                    } else {
                        if (getItemViewType(position) == 0) {
                            LoginSessionInfo mLoginInfo = displayList.get(position);
                            String mDeviceName = mLoginInfo.devName;
                            String mVersionInfo = mLoginInfo.devType;
                            AntsLog.d("DeviceLoginMessageActivity","mLoginInfo.isMobile="+mLoginInfo.enabled);
                            // enabled picks the phone or PC label.
                            String mDeviceTypeString = mLoginInfo.enabled ? DeviceLoginMessageActivity.this.getString(R.string.notification_phone) : DeviceLoginMessageActivity.this.getString(R.string.notification_pc);
                            // If either name or type is missing, the device reads as unknown with
                            // no type label; otherwise it reads "name(type)".
                            if (TextUtils.isEmpty(mDeviceName) || TextUtils.isEmpty(mVersionInfo)){
                                mDeviceName = DeviceLoginMessageActivity.this.getString(R.string.notification_unknowDevice);
                                mDeviceTypeString = "";
                            }else{
                                mDeviceName = mDeviceName + "(" + mVersionInfo + ")";
                            }
                            // Arguments are month-day, 12-hour time, device text and type label,
                            // all from loginTime converted to milliseconds.
                            String message = String.format(DeviceLoginMessageActivity.this.getString(R.string.notification_loginAbnormalHint), DateTimeUtil.formatMonthDay(mLoginInfo.loginTime*1000L), DateTimeUtil.formatTime12h(mLoginInfo.loginTime*1000L), mDeviceName, mDeviceTypeString);
                            holder.getTextView(R.id.tvMessage).setText(message);
                        }
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Returning 1 when empty keeps a row for the placeholder.
                if (displayList.size() != 0) {
                    return displayList.size();
                } else {
                    return 1;
                }
            }

            @Override
            public int getItemViewType(int position) {
                // 0 is a session row; 1 covers date rows and also the placeholder when the list is
                // empty.
                return (displayList.size() != 0 && TextUtils.isEmpty(displayList.get(position).note)) ? 0 : 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Because type 1 means both a date title and the placeholder, the layout is chosen
                // by whether displayList is empty when the holder is created.
                if (displayList.size() != 0) {
                    isEmptyState = false;
                    if (viewType == 0) {
                        contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_login_message, parent, false);
                    } else if (viewType == 1) {
                        contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_general_date_title, parent, false);
                    }
                } else {
                    isEmptyState = true;
                    //无消息
                    contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notification_on_message, parent, false);
                    // Centres the placeholder: margin = half the list height - half the icon
                    // height - text height; a 1200 list, 200 icon and 60 text give 600 - 100 - 60
                    // = 440. A list not yet laid out has height 0, which gives a negative margin.
                    int recyclerViewHeight = recyclerView.getHeight();
                    // measure(0, 0) passes an unspecified size, so each view reports its natural
                    // height.
                    contentView.findViewById(R.id.ivNoMessage).measure(0, 0);
                    contentView.findViewById(R.id.tvNoMessage).measure(0, 0);

                    int ivHeight = contentView.findViewById(R.id.ivNoMessage).getMeasuredHeight();
                    int tvHeight = contentView.findViewById(R.id.tvNoMessage).getMeasuredHeight();

                    int ivTopMargin = recyclerViewHeight / 2 - ivHeight / 2 - tvHeight;

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, ivTopMargin, 0, 0);
                    contentView.findViewById(R.id.ivNoMessage).setLayoutParams(layoutParams);
                }
                // contentView is a shared field overwritten by each holder creation.
                return new SparseViewHolder(contentView);
            }
        };
        recyclerView.setAdapter(adapter);
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setIsFooterLoad(true);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_hint_refreshRelease);
        refreshLayout.setmFooterTextId(R.string.alert_hint_refreshRelease);
        refreshLayout.headerRefreshing();
    }
}
