/*
 * Shows a paged list of alert messages for one day and lets the user narrow it by device, by alert
 * type and by date through drop-down popups. The device and type filters share one popup, ListView
 * and FilterAdapter; the filterReloadNeeded flag records which of the two lists filterItems holds,
 * and onItemClick reads it to decide whether a tap sets selectedDeviceId or typeIds. Each filter
 * change, pull gesture or scroll to the bottom updates startTime, endTime and pageNum and then
 * calls the subclass's loadData or reloadData. The subclass hands results back through
 * onDataLoaded, which fills items via appendItems and updates the footer and empty views.
 * resetFilters needs the views from initViews, since it sets the first day window, builds the
 * device list and starts the first refresh.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.ui.BaseUiFragment;
import com.syvolin.base.view.AlertPullToRefresh;
import com.syvolin.base.view.CalendarPopupWindow;
import com.syvolin.base.view.calendar.CalendarDay;
import com.syvolin.base.view.calendar.MaterialCalendarView;
import com.syvolin.base.view.calendar.OnDateChangedListener2;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays messages in a list filtered by the user-selected device, alert type and date.
 */
public abstract class BaseMessageFragment<T> extends BaseUiFragment implements View.OnClickListener, AdapterView.OnItemClickListener, BaseRecyclerAdapter.ItemClickListener, BaseRecyclerAdapter.ItemLongClickListener {

    /**
     * Message list; a position reaching the click handlers is one past its index in items, since
     * position 0 is never treated as a message.
     */
    protected RecyclerView alertList;
    protected TextView understandFeatureText, noMessageText;
    private TextView typeText, dynamicText, timeText, noCameraText;
    protected View noNetworkView;
    public View noMessageView;
    private ListView typeListView;
    private CalendarPopupWindow typePopup, calendarPopup;
    private MaterialCalendarView calendarView;
    private View dividerView;
    protected AlertPullToRefresh pullToRefresh;
    /**
     * Arrow icons on the three filter labels: the push arrow while that label's popup is open, the
     * pull arrow once any popup is dismissed.
     */
    private Drawable pushArrowDrawable, pullArrowDrawable;
    protected LinearLayout emptyContainer;

    /**
     * Rows shown by the shared filter popup as (label, id) pairs; the id is a device id in the
     * device list and a decimal alert type in the type list.
     */
    protected List<Pair<String, String>> filterItems = new ArrayList<>();
    protected BaseMessageFragment<T>.FilterAdapter filterAdapter;
    /**
     * Highlighted row in the device list; selectedTypeIndex plays the same part for the type list.
     */
    protected int selectedFilterIndex;
    /**
     * Millisecond bounds of the day being shown, from 00:00:00 to 23:59:59 of one date, parsed
     * from a compact date plus a time suffix.
     */
    protected long startTime, endTime;

    /**
     * Messages currently listed; cleared when page 0 arrives and extended by appendItems for later
     * pages.
     */
    public List<T> items = new ArrayList<>();
    protected List<T> selectedItems = new ArrayList<>();
    /**
     * Total that onCountChanged reports alongside the size of selectedItems.
     */
    protected List<T> allItems = new ArrayList<>();
    protected HeaderRecyclerAdapter messageAdapter;
    /**
     * filterReloadNeeded is true while filterItems holds devices and false while it holds alert
     * types; noMoreData is set when the last page came back short; scrollToTopNeeded makes the
     * next onDataLoaded jump to the top.
     */
    private boolean filterReloadNeeded, noMoreData, scrollToTopNeeded;
    /**
     * Page to request next; 0 means the first page of the current window, which makes onDataLoaded
     * replace rather than extend items.
     */
    protected int pageNum = 0;
    protected int selectedTypeIndex;
    /**
     * Alert type ids for a query; starts as -1, the id given to the all-activities row, and later
     * holds a chosen type together with its paired ids.
     */
    protected List<Integer> typeIds = new ArrayList<>();
    protected String selectedDeviceId = "";
    protected ParentCallback callback;
    /**
     * popupEnabled being false makes the next tap on a filter label skip its popup and only set
     * the flag back to true.
     */
    protected boolean headerRefreshEnabled = true, footerRefreshEnabled = true, popupEnabled = true;

    /**
     * Device id to display name; feeds the device filter, getDeviceIds and getDeviceName, and
     * resetFilters treats an empty map as having no cameras.
     */
    protected Map<String, String> deviceNames = new HashMap<>();
    /**
     * Devices known at construction; onCreate may replace an empty list with the saved one and
     * resetFilters reloads it.
     */
    protected List<DeviceInfo> devices = DeviceManager.getInstance().getAllDevices();

    /**
     * Hooks through which the hosting screen follows loading, selection counts, filter taps,
     * empty-state changes and item taps.
     */
    public interface ParentCallback {
        void onLoadingChanged(boolean loading);

        void onCountChanged(int countAll, int countSelected);

        void onBeforeFilter();

        void onEmptyChanged();

        void onReset();

        void onItemTapped();
    }

    /**
     * Selects a filter row as if tapped; onItemClick ignores the view argument, so getChildAt
     * returning null for a row off screen does no harm. typeListView must already exist, so
     * initViews has to have run.
     */
    public void selectFilterItem(int position) {
        ListView listView = typeListView;
        onItemClick(listView, listView.getChildAt(position), position, filterAdapter.getItemId(position));
    }

    /**
     * Sets the subclass's loading indicator, then redraws through refreshUi; no items are selected
     * here.
     */
    public void selectAll(boolean isBusy) {
        setLoadingIndicator(isBusy);
        refreshUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the device list only when the bundle has one and the manager returned none; the
        // cast expects the saved value to be an ArrayList of DeviceInfo.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("devices")) {
                if (devices.size() == 0) {
                    devices = (ArrayList<DeviceInfo>) savedInstanceState.getSerializable("devices");
                }
            }
        }
        // The -1 matches the all-activities row, so the first query covers every type.
        typeIds.add(-1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root layout params from the XML are not applied.
        View view = inflater.inflate(R.layout.fragment_message, null);
        initViews(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    protected void initViews(View view) {
        pushArrowDrawable = getResources().getDrawable(R.drawable.alert_push_next);
        pullArrowDrawable = getResources().getDrawable(R.drawable.alert_pull_next);
        // setCompoundDrawables draws with the bounds as given, so both arrows need bounds before
        // use; both take the push arrow's size.
        pushArrowDrawable.setBounds(0, 0, pushArrowDrawable.getIntrinsicWidth(), pushArrowDrawable.getIntrinsicHeight());
        pullArrowDrawable.setBounds(0, 0, pushArrowDrawable.getIntrinsicWidth(), pushArrowDrawable.getIntrinsicHeight());

        noMessageView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_no_message, null);
        // Empty-state view fills the screen height less 220 dp; e.g. on a 2000 px tall screen at
        // 3x density it gets 2000 - 660 = 1340 px.
        noMessageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (ScreenUtils.screenHeight - ScreenUtils.dpToPx(220.0F))));
        // Wrapper with RecyclerView params so the empty view can sit as a list row; subclasses
        // read emptyContainer.
        emptyContainer = new LinearLayout(getActivity());
        emptyContainer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emptyContainer.addView(noMessageView);

        noMessageText = (TextView) noMessageView.findViewById(R.id.alertNoMessageText);
        understandFeatureText = noMessageView.findViewById(R.id.understandFeatureText);
        understandFeatureText.setOnClickListener(this);
        typeText = view.findViewById(com.dorvania.yicamera.yilife.R.id.cameraTypeText);
        dynamicText = view.findViewById(com.dorvania.yicamera.yilife.R.id.cameraDynamic);
        timeText = view.findViewById(com.dorvania.yicamera.yilife.R.id.cameraCurrentTime);
        noCameraText = view.findViewById(com.dorvania.yicamera.yilife.R.id.alertNoCamera);
        dividerView = view.findViewById(com.dorvania.yicamera.yilife.R.id.horizontalLineView);
        noNetworkView = view.findViewById(R.id.noNetworkRelative);
        alertList = view.findViewById(com.dorvania.yicamera.yilife.R.id.cameraAlertList);
        pullToRefresh = view.findViewById(com.dorvania.yicamera.yilife.R.id.alertPullToRefresh);
        alertList.setLayoutManager(new LinearLayoutManager(mActivity));
        // A zero change duration makes item updates redraw at once instead of cross-fading.
        alertList.getItemAnimator().setChangeDuration(0L);
        // Pulling down reloads page 0, pulling up loads more or moves to the adjacent day, and the
        // header text depends on whether today is shown.
        pullToRefresh.setOnHeaderRefreshListener(new HeaderRefreshListener());
        pullToRefresh.setOnFooterRefreshListener(new FooterRefreshListener());
        pullToRefresh.setonHeaderUpdateTextListener(new HeaderTextListener());

        View typePopupView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_message_popupwindow, null);
        View calendarPopupView = LayoutInflater.from(getActivity()).inflate(R.layout.cl_imageindex_calendar_popupwindow, null);
        LinearLayout typeContentLl = typePopupView.findViewById(R.id.content_ll);
        RelativeLayout.LayoutParams typeParams = (RelativeLayout.LayoutParams) typeContentLl.getLayoutParams();
        // Bottom margin keeps the popup content above the navigation bar; the calendar popup below
        // gets the same.
        typeParams.setMargins(0, 0, 0, ScreenUtils.navigationBarHeight);
        typeContentLl.setLayoutParams(typeParams);
        View contentLl = calendarPopupView.findViewById(R.id.content_ll);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLl.getLayoutParams();
        params.setMargins(0, 0, 0, ScreenUtils.navigationBarHeight);
        contentLl.setLayoutParams(params);

        calendarView = calendarPopupView.findViewById(R.id.calendarView);
        typeListView = typePopupView.findViewById(R.id.cameraTypeList);
        // Both popups come from one builder, so they share the touch-to-dismiss and arrow-reset
        // behaviour.
        typePopup = getPopWindowByView(typePopupView);
        calendarPopup = getPopWindowByView(calendarPopupView);

        filterAdapter = new FilterAdapter(getActivity());
        typeListView.setAdapter(filterAdapter);

        calendarView.setShowOtherDates(true);
        noNetworkView.setVisibility(View.GONE);
        // Label starts at today until a load or a date pick rewrites it.
        timeText.setText(DateTimeUtil.formatMonthDayShort(new Date().getTime()));

        typeText.setOnClickListener(this);
        dynamicText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        typeListView.setOnItemClickListener(this);
        calendarView.setOnDateChangedListener(new DateChangedListener());
        view.findViewById(R.id.noNetworkDeleteImage).setOnClickListener(this);
    }

    private CalendarPopupWindow getPopWindowByView(View view) {
        final CalendarPopupWindow popup = new CalendarPopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // A focusable popup with a non-null background closes on outside touches on platform
        // versions that need a background for that.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.popAlertAnimation);
        // Any touch that reaches the popup's root view closes it; returning false lets the event
        // go on to other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Resets all three arrows, not only the one that opened this popup, since the
                // shared type popup can be opened by either of two labels.
                typeText.setCompoundDrawables(null, null, pullArrowDrawable, null);
                dynamicText.setCompoundDrawables(null, null, pullArrowDrawable, null);
                timeText.setCompoundDrawables(null, null, pullArrowDrawable, null);
            }
        });
        return popup;
    }

    public void setCallback(ParentCallback callback) {
        this.callback = callback;
    }

    /**
     * A page under 20 items is taken as the last; e.g. 13 results set noMoreData and the footer
     * flag, while 20 keep paging on. Null or empty results count as 0 and also end paging.
     */
    private void updateFooterState(int count) {
        if (count < 20) {
            noMoreData = true;
            pullToRefresh.setIsFooterLoad(true);
        } else {
            noMoreData = false;
            pullToRefresh.setIsFooterLoad(false);
        }
    }

    /**
     * Called by subclasses with one page of results; page 0 replaces the list and clears the
     * selection, later pages append.
     */
    protected void onDataLoaded(List<T> items) {
        AntsLog.d("BaseMessageFragment", "onSuccessUpdateView pageNum:" + pageNum);
        final int count = (items == null ? 0 : items.size());
        if (pageNum == 0) {
            this.items.clear();
            selectedItems.clear();
        }
        appendItems(items);
        // Set by date picks, filter picks and footer day switches so a new day starts at the top.
        if (scrollToTopNeeded) {
            scrollToTopNeeded = false;
            alertList.scrollToPosition(0);
        }
        // Syncs the label and calendar to endTime, which a pull or footer day switch may have
        // moved.
        timeText.setText(DateTimeUtil.formatMonthDayShort(endTime));
        calendarView.setSelectedDate(DateTimeUtil.toCalendarDay(endTime));

        updateFooterState(count);
        updateEmptyView();
    }

    protected abstract void appendItems(List<T> newEvents);

    /**
     * While loading, long-press selection and scroll paging are detached and the pulls and filter
     * labels disabled; afterwards they are restored and the indicator hidden.
     */
    public void setLoadingState(boolean loading) {
        if (loading) {
            if (messageAdapter != null) {
                messageAdapter.setOnItemLongClickListener(null);
            }
            alertList.setOnScrollListener(null);
            if (selectedItems.isEmpty() && callback != null) {
                callback.onLoadingChanged(false);
            }
        } else {
            setLoadingIndicator(false);
            // A new scroll listener replaces any earlier one, so only one listener pages at a
            // time.
            alertList.setOnScrollListener(new LoadMoreScrollListener());
            if (messageAdapter != null) {
                messageAdapter.setOnItemLongClickListener(this);
            }
        }
        pullToRefresh.setIsHeaderLoad(!loading);
        pullToRefresh.setIsFooterLoad(!loading);
        typeText.setEnabled(!loading);
        dynamicText.setEnabled(!loading);
        timeText.setEnabled(!loading);
        refreshUi();
    }

    /**
     * Calls the subclass hook before showing the empty view so it can set its content; the list is
     * invalidated and relaid out so the visibility change shows.
     */
    protected void updateEmptyView() {
        if (items.size() > 0) {
            noMessageView.setVisibility(View.GONE);
        } else {
            onShowEmptyView();
            noMessageView.setVisibility(View.VISIBLE);
        }
        if (callback != null) {
            callback.onEmptyChanged();
        }
        alertList.invalidate();
        alertList.requestLayout();
    }

    private final class HeaderRefreshListener implements AlertPullToRefresh.OnHeaderRefreshListener {
        @Override
        public void onHeaderRefresh(AlertPullToRefresh refreshView) {
            // Runs 100 ms later on the view's queue; the window is recomputed from the calendar's
            // selected date passed through getAdjacentDay(true, ...), then devices are reset
            // before reloadData.
            pullToRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pageNum = 0;
                    // endTime takes the 235959 suffix and startTime the 000000 suffix of the same
                    // compact day, bounding one whole day.
                    endTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getAdjacentDay(true, calendarView.getSelectedDate()) + "235959");
                    startTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getAdjacentDay(true, calendarView.getSelectedDate()) + "000000");
                    resetDevices();
                    reloadData();
                }

            }, 100L);
        }
    }

    protected abstract void refreshUi();

    protected abstract void loadData(boolean pullToRefresh);

    protected abstract void reloadData();

    protected abstract void addSelectedItem(T item);

    protected abstract void setLoadingIndicator(boolean show);

    protected abstract void resetDevices();

    protected abstract void onItemClicked(T item, int position);

    protected abstract void onShowEmptyView();

    private final class FooterRefreshListener implements AlertPullToRefresh.OnFooterRefreshListener {
        @Override
        public void onFooterRefresh(AlertPullToRefresh refreshView) {
            pullToRefresh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only when the current day is exhausted does the footer move to the day from
                    // getAdjacentDay(false, ...), restart at page 0 and scroll to top; otherwise
                    // it loads the next page of the same day.
                    if (noMoreData) {
                        pageNum = 0;
                        scrollToTopNeeded = true;
                        endTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getAdjacentDay(false, calendarView.getSelectedDate()) + "235959");
                        startTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getAdjacentDay(false, calendarView.getSelectedDate()) + "000000");
                    }
                    loadData(true);
                }

            }, 100L);
        }
    }

    private final class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Needs more than one attached child, so a list showing a single row does not page.
            // canScrollVertically(1) being false means the bottom is reached; each scroll event
            // there with noMoreData false calls loadData, and setLoadingState removes this
            // listener while loading.
            if (recyclerView.getChildCount() > 1) {
                if (!noMoreData) {
                    boolean scrollToBottom = !recyclerView.canScrollVertically(1);
                    if (scrollToBottom) {
                        loadData(true);
                    }
                }
            }
        }
    }

    /**
     * 长按条目, 进入多选状态
     */
    @Override
    public void onItemLongClick(View v, int position) {
        // Position 0 is not a message; position n maps to items index n - 1, e.g. 3 selects
        // items.get(2).
        if (position > 0) {
            if (callback != null) {
                callback.onItemTapped();
            }
            onItemSelected(items.get(position - 1));
        }

    }

    @Override
    public void onItemClick(View v, int position) {
        // Same offset as long press: position 1 opens items.get(0) and passes the zero-based index
        // 0.
        if (position > 0) {
            int index = position - 1;
            onItemClicked(items.get(index), index);
        }
    }

    /**
     * The first selection tells the host before adding, while selectedItems is still empty; the
     * count is then reported against allItems.
     */
    protected void onItemSelected(T event) {
        if (selectedItems.isEmpty() && callback != null) {
            callback.onLoadingChanged(false);
        }
        addSelectedItem(event);
        if (callback != null) {
            callback.onCountChanged(allItems.size(), selectedItems.size());
        }
    }

    @Override
    public void onClick(View v) {
        // Each filter label notifies the host, closes the other popup and opens its own, unless
        // popupEnabled was cleared, in which case this tap only re-arms it.
        switch (v.getId()) {
            case com.dorvania.yicamera.yilife.R.id.cameraTypeText:
                if (callback != null) {
                    callback.onBeforeFilter();
                }
                // Rebuilds the shared list into devices only when it holds alert types, so
                // reopening the device popup keeps the list and its highlight.
                if (!filterReloadNeeded) {
                    filterReloadNeeded = true;
                    buildProductFilter();
                    filterAdapter.notifyDataSetChanged();
                }

                if (calendarPopup.isShowing()) {
                    calendarPopup.dismiss();
                }
                if (popupEnabled) {
                    typeText.setCompoundDrawables(null, null, pushArrowDrawable, null);
                    typePopup.showAsDropDown(dividerView);
                } else {
                    popupEnabled = true;
                }
                break;
            case com.dorvania.yicamera.yilife.R.id.cameraDynamic:
                if (callback != null) {
                    callback.onBeforeFilter();
                }
                // Mirror of the device case: rebuilds alert types only when the list holds
                // devices; while the flag is still false from the start, the list is not rebuilt
                // here.
                if (filterReloadNeeded) {
                    filterReloadNeeded = false;
                    buildAlertTypeFilter();
                    filterAdapter.notifyDataSetChanged();
                }

                if (calendarPopup.isShowing()) {
                    calendarPopup.dismiss();
                }
                if (popupEnabled) {
                    dynamicText.setCompoundDrawables(null, null, pushArrowDrawable, null);
                    typePopup.showAsDropDown(dividerView);
                } else {
                    popupEnabled = true;
                }
                break;
            case com.dorvania.yicamera.yilife.R.id.cameraCurrentTime:
                if (callback != null) {
                    callback.onBeforeFilter();
                }
                // Alert dates are refetched on each open so the calendar marks days from the
                // latest data.
                initCalendarDays();
                if (typePopup.isShowing()) {
                    typePopup.dismiss();
                }
                if (popupEnabled) {
                    timeText.setCompoundDrawables(null, null, pushArrowDrawable, null);
                    calendarPopup.showAsDropDown(dividerView);
                } else {
                    popupEnabled = true;
                }
                StatisticHelper.reportClickEvent(getActivity(), StatisticHelper.ClickEvent.ALERT_CLICK_CALENDAR);
                break;
            case R.id.noNetworkDeleteImage:
                noNetworkView.setVisibility(View.GONE);
                break;
            case R.id.understandFeatureText:
                onUnderstandFeatureClick();
                break;
        }
    }

    protected void onUnderstandFeatureClick() {
    }

    /**
     * First row is the all-products entry, then one row per device in the map's iteration order,
     * which HashMap does not keep fixed.
     */
    private void buildProductFilter() {
        filterItems.clear();
        Pair<String, String> item = new Pair<>(getString(R.string.alert_type_allProducts), "");
        filterItems.add(item);
        for (String deviceId : deviceNames.keySet()) {
            item = new Pair<>(deviceNames.get(deviceId), deviceId);
            filterItems.add(item);
        }
    }

    /**
     * Copies the keys so callers can change the list without touching deviceNames.
     */
    protected List<String> getDeviceIds() {
        List<String> deviceIds = new ArrayList<>();
        for (String deviceId : deviceNames.keySet()) {
            deviceIds.add(deviceId);
        }
        return deviceIds;
    }

    /**
     * Unknown ids fall back to the system_number text followed by CommonUtils.showDeviceId(uid,
     * false).
     */
    protected String getDeviceName(String uid) {
        String deviceName;
        if (deviceNames.containsKey(uid)) {
            deviceName = deviceNames.get(uid);
        } else {
            deviceName = getString(R.string.system_number) + CommonUtils.showDeviceId(uid, false);
        }
        return deviceName;
    }

    /**
     * 只显示用户拥有的设备类型的选项，如果没有此类型的设备，则不显示
     */
    private void buildAlertTypeFilter() {
        // Only the all-activities row is always added; each other row is added only when the
        // device status summary reports its flag, in the order checked below rather than id order.
        // Ids are stored as decimal strings and parsed back in onItemClick.
        filterItems.clear();
        Pair<String, String> itemAll = new Pair<>(getString(R.string.alert_type_allActivities), Integer.toString(-1));
        Pair<String, String> itemMotion = new Pair<>(getString(R.string.alert_type_motion), Integer.toString(2));
        Pair<String, String> itemHuman = new Pair<>(getString(R.string.alert_type_human), Integer.toString(4));
        Pair<String, String> itemBabyCrying = new Pair<>(getString(R.string.alert_type_babyCrying), Integer.toString(6));
        Pair<String, String> itemGesture = new Pair<>(getString(R.string.alert_type_gesture), Integer.toString(8));
        Pair<String, String> itemTrackMotion = new Pair<>(getString(R.string.alert_type_trackMotion), Integer.toString(10));
        Pair<String, String> itemSound = new Pair<>(getString(R.string.alert_type_sound), Integer.toString(12));
        Pair<String, String> itemYiPhoto = new Pair<>(getString(R.string.alert_type_yiPhoto), Integer.toString(13));
        Pair<String, String> itemYiShoot = new Pair<>(getString(R.string.alert_type_yiShoot), Integer.toString(16));
        Pair<String, String> itemPir = new Pair<>(getString(R.string.alert_pir), Integer.toString(22));
        Pair<String, String> itemHub = new Pair<>(getString(R.string.hub_alert), Integer.toString(17));
        Pair<String, String> itemFace = new Pair<>(getString(R.string.alert_type_face), Integer.toString(24));
        filterItems.add(itemAll);
        DeviceManager.DeviceStatusSummary statusSummary = DeviceManager.getInstance().getDeviceStatusSummary();
        if (statusSummary.hasSpecialFlag) {
            filterItems.add(itemMotion);
        }
        if (statusSummary.hasShareFlag) {
            filterItems.add(itemGesture);
        }
        if (statusSummary.hasHumanDetection) {
            filterItems.add(itemHuman);
        }
        if (statusSummary.hasFaceDetection) {
            filterItems.add(itemFace);
        }
        if (statusSummary.hasAbnormalSoundDetection) {
            filterItems.add(itemSound);
        }
        if (statusSummary.hasBabyCryDetection) {
            filterItems.add(itemBabyCrying);
        }
        if (statusSummary.hasAlertFlag) {
            filterItems.add(itemTrackMotion);
        }
        if (statusSummary.hasPlanFlag) {
            filterItems.add(itemYiPhoto);
        }
        if (statusSummary.hasOwnerFlag) {
            filterItems.add(itemYiShoot);
        }
    }

    /**
     * Returns every filter to today, all devices and all activities, then either shows the
     * no-camera state or starts a header refresh that loads page 0.
     */
    public void resetFilters() {
        endTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959");
        startTime = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "000000");
        calendarView.setSelectedDate(DateTimeUtil.toCalendarDay(endTime));
        // Today is also the latest date the calendar lets the user pick.
        calendarView.setMaximumDate(DateTimeUtil.toCalendarDay(endTime));
        selectedDeviceId = "";
        selectedFilterIndex = 0;
        typeText.setText(R.string.alert_type_allProducts);
        selectedTypeIndex = 0;
        dynamicText.setText(R.string.alert_type_allActivities);
        devices = DeviceManager.getInstance().getAllDevices();
        // deviceNames is checked right after resetDevices, so that subclass call decides which
        // branch runs.
        resetDevices();
        // No devices: the list is cleared and all pulls and filter labels disabled, so nothing can
        // start a load.
        if (deviceNames.size() == 0) {
            items.clear();
            selectedItems.clear();
            noMessageView.setVisibility(View.GONE);
            noCameraText.setVisibility(View.VISIBLE);
            pullToRefresh.setIsHeaderLoad(false);
            pullToRefresh.setIsFooterLoad(false);
            typeText.setEnabled(false);
            dynamicText.setEnabled(false);
            timeText.setEnabled(false);
            alertList.invalidate();
            alertList.requestLayout();
            refreshUi();
        } else {
            pageNum = 0;
            noCameraText.setVisibility(View.GONE);
            pullToRefresh.setIsHeaderLoad(true);
            pullToRefresh.setIsFooterLoad(true);
            typeText.setEnabled(true);
            dynamicText.setEnabled(true);
            timeText.setEnabled(true);
            alertList.setOnScrollListener(new LoadMoreScrollListener());
            // startHeaderRefresh goes through HeaderRefreshListener, which after 100 ms recomputes
            // the window and calls reloadData.
            pullToRefresh.startHeaderRefresh();
            // Marks filterItems as holding the device list, which buildProductFilter now fills, so
            // the next device-label tap keeps it and the next activity-label tap rebuilds alert
            // types.
            filterReloadNeeded = true;
            buildProductFilter();
        }
    }

    protected abstract void onRefreshNeeded();

    private final class DateChangedListener implements OnDateChangedListener2 {
        @Override
        public void onDateChanged(MaterialCalendarView widget, CalendarDay date) {
            // Null dates are ignored, leaving the window and label as they were.
            if (date != null) {
                timeText.setText(date.toDisplayString(RegionFlags.isEurope));
                endTime = DateTimeUtil.parseCompactDateTime(date.toCompactString() + "235959");
                startTime = DateTimeUtil.parseCompactDateTime(date.toCompactString() + "000000");
                // Today's end is used so the difference to the chosen day's end is a whole number
                // of days.
                long now = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "235959");
                pageNum = 0;
                scrollToTopNeeded = true;
                calendarPopup.dismiss();
                loadData(true);
                // Days back from today, capped at 8 for the statistic; e.g. a date 3 days ago
                // gives 3 * 86,400,000 / 86,400,000 = 3, and 12 days ago gives 8.
                int interval = (int) ((now - endTime) / (1000 * 60 * 60 * 24));
                if (interval > 7) {
                    interval = 8;
                }
                StatisticHelper.reportAlertChangeDate(getActivity(), interval);
                timeText.setCompoundDrawables(null, null, pullArrowDrawable, null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int pos, long id) {
        ListView parent = (ListView) listView;
        // Only taps from the shared filter list are handled.
        if (parent == typeListView) {
            scrollToTopNeeded = true;
            typePopup.dismiss();
            String type = filterItems.get(pos).first;
            String typeId = filterItems.get(pos).second;
            // filterReloadNeeded tells which list was shown: true means the row is a device, false
            // an alert type.
            if (filterReloadNeeded) {
                selectedFilterIndex = pos;
                selectedDeviceId = typeId;
                typeText.setText(type);
                typeText.setCompoundDrawables(null, null, pullArrowDrawable, null);
            } else {
                selectedTypeIndex = pos;
                // The query list is replaced, not extended: the chosen id plus any paired ids.
                // E.g. id 2 gives [2, 1], 17 gives [17, 17, 18, 19, 20], 22 gives [22, 22], and -1
                // gives just [-1].
                typeIds.clear();
                typeIds.add(Integer.valueOf(typeId));
                if (Integer.valueOf(typeId) == 2) {//如果是动态侦测类型，添加同类型啊的侦测设备类型
                    typeIds.add(1);
                } else if (Integer.valueOf(typeId) == 4) {
                    typeIds.add(3);
                } else if (Integer.valueOf(typeId) == 6) {
                    typeIds.add(5);
                } else if (Integer.valueOf(typeId) == 8) {
                    typeIds.add(7);
                } else if (Integer.valueOf(typeId) == 10) {
                    typeIds.add(9);
                } else if (Integer.valueOf(typeId) == 12) {
                    typeIds.add(11);
                }
                else if (Integer.valueOf(typeId) == 13) {
                    typeIds.add(14);
                }
                else if (Integer.valueOf(typeId) == 16) {
                    typeIds.add(15);
                }else if (Integer.valueOf(typeId) == 22) {
                    typeIds.add(22);
                }else if (Integer.valueOf(typeId) == 17) {
                    typeIds.add(17);
                    typeIds.add(18);
                    typeIds.add(19);
                    typeIds.add(20);
                } else if (Integer.valueOf(typeId) == 24) {
                    typeIds.add(23);//人脸识别
                }
                dynamicText.setText(type);
                dynamicText.setCompoundDrawables(null, null, pullArrowDrawable, null);
            }
            // Either filter change restarts at page 0 and, through scrollToTopNeeded, at the top
            // of the list.
            pageNum = 0;
            loadData(true);

        }
    }

    /**
     * Marks each alert date on the calendar and logs them as a bracketed list with a comma after
     * each, e.g. two dates log as [a,b,]; a null list leaves earlier marks in place and logs [].
     */
    private void initCalendarDays() {
        List<String> calendarDates = getAlertDates();
        String days = "[";
        if (calendarDates != null && calendarDates.size() >= 0) {
            CalendarDay[] res = new CalendarDay[calendarDates.size()];
            for (int i = 0; i < calendarDates.size(); i++) {
                days = days + calendarDates.get(i) + ",";
                // Each entry must parse as an ISO date; its millisecond time is turned into a
                // CalendarDay.
                Date date = DateTimeUtil.parseIsoDate(calendarDates.get(i));
                res[i] = DateTimeUtil.toCalendarDay(date.getTime());
            }
            calendarView.setAlertCalendar(res);
        }
        days += "]";
        AntsLog.d("BaseMessageFragment", "initAlertDataCalendar days:" + days);
    }

    protected abstract List<String> getAlertDates();

    private final class HeaderTextListener implements AlertPullToRefresh.OnHeaderUpdateTextListener {
        @Override
        public void onUpdateHeaderText() {
            // Compares startTime with today's 00:00:00 to pick the header hint for today or for
            // another day.
            long now = DateTimeUtil.parseCompactDateTime(DateTimeUtil.getTodayCompact() + "000000");
            if (startTime == now) {
                pullToRefresh.setmHeaderTextId(R.string.alert_hint_refreshDown02);
            } else {
                pullToRefresh.setmHeaderTextId(R.string.alert_hint_refreshDown01);
            }
        }
    }

    /**
     * Caches the label view of a recycled filter row.
     */
    private final class FilterViewHolder {
        public TextView nicknameText;
    }

    /**
     * Renders filterItems for whichever list is current; the highlighted row follows
     * selectedFilterIndex for devices and selectedTypeIndex for types, chosen by
     * filterReloadNeeded at each bind.
     */
    private final class FilterAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private int selectedIndex = 0;

        public FilterAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return filterItems.size();
        }

        @Override
        public Object getItem(int index) {
            return filterItems.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, which selectFilterItem passes on to onItemClick.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BaseMessageFragment<T>.FilterViewHolder holder;
            View view;
            String key = filterItems.get(position).first;
            // Inflates and tags a holder only for new rows; recycled rows reuse the tagged holder.
            if (convertView == null) {
                holder = new FilterViewHolder();
                view = inflater.inflate(R.layout.alert_dynamic_item, null);
                holder.nicknameText = view.findViewById(R.id.itemNickname);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (BaseMessageFragment<T>.FilterViewHolder) view.getTag();
            }
            if (filterReloadNeeded) {
                selectedIndex = selectedFilterIndex;
            } else {
                selectedIndex = selectedTypeIndex;
            }
            holder.nicknameText.setText(key);
            if (selectedIndex == position) {
                holder.nicknameText.setTextColor(getResources().getColor(R.color.alert_filter_selected_bg));
            } else {
                holder.nicknameText.setTextColor(getResources().getColor(R.color.black80));
            }
            return view;
        }
    }

}
