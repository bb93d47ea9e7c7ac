/*
 * Loads alert records from AlertManager page by page into the inherited list items and handles
 * bulk selection, deletion and mark-as-read over them. Three lists work together: items holds
 * every loaded alert, selectedItems holds only those with pushEnabled set, which are the ones that
 * may be chosen, and allItems holds the alerts currently chosen. headerRefreshEnabled and
 * footerRefreshEnabled act as busy flags, so only one header request and one footer request run at
 * a time. pageNum counts the pages of 20 already loaded. refreshUi and onRefreshNeeded are hooks
 * called on the delete path, and PanoramicFragment overrides both.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.j.ProgressCallback;
import com.dorvania.yicamera.j.ResultCallback;
import com.dorvania.yicamera.db.AlertManager;
import com.dorvania.yicamera.db.AlertDbManager;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMessageFragment2 extends BaseMessageFragment<AlertInfo> {

    @Override
    protected void loadData(boolean pullToRefresh) {
        AntsLog.d("MyBaseMessageFragment","getFooterRefresh pageNum :" + pageNum + ", isPullFooterRefreshSuccess : " + footerRefreshEnabled);
        // Returns while a footer request is still open; onSuccess and onFailure both set the flag
        // back to true.
        if (!footerRefreshEnabled) { return; }
        //开始刷新，footer不能刷新
        footerRefreshEnabled = false;
        // Requests records from index pageNum*20 up to (pageNum+1)*20; with pageNum 2 that is 40
        // to 60, the third page.
        AlertManager.getInstance().getFooterRefresh(getHelper().getPreferenceString("USER_NAME"), pullToRefresh, selectedDeviceId, typeIds, startTime, endTime, pageNum * 20, (pageNum + 1) * 20, new ProgressCallback<List<AlertInfo>>() {

            @Override
            public void onStart() {
                AntsLog.d("MyBaseMessageFragment","getFooterRefresh onUpdate");
                // Resets paging and calls loadData(false) again. If this runs before onSuccess or
                // onFailure, footerRefreshEnabled is still false, so the nested call stops at the
                // guard and only the reset of pageNum takes effect.
                pageNum = 0;
                loadData(false);
            }

            @Override
            public void onSuccess(List<AlertInfo> result) {
                // The flag is re-enabled before onDataLoaded, so anything that call triggers can
                // request the next page.
                footerRefreshEnabled = true;
                AntsLog.d("MyBaseMessageFragment","getFooterRefresh onSuccess, result:" + result.size());
                BaseMessageFragment2.this.pullToRefresh.onFooterRefreshComplete();
                onDataLoaded(result);
                // Advanced only after the page is handed on, so the next footer load asks for the
                // following 20. On failure pageNum stays the same and that page is requested
                // again.
                pageNum++;
            }

            @Override
            public void onFailure() {
                footerRefreshEnabled = true;
                AntsLog.d("MyBaseMessageFragment","getFooterRefresh onFailure");
                BaseMessageFragment2.this.pullToRefresh.onFooterRefreshComplete();
            }
        });
    }

    @Override
    protected void reloadData() {
        AntsLog.d("MyBaseMessageFragment","getHeaderRefresh isPullHeaderRefreshSuccess : " + headerRefreshEnabled);
        // Same busy guard as loadData but on a separate flag, so a header request and a footer
        // request can run together.
        if (!headerRefreshEnabled) { return; }
        headerRefreshEnabled = false;
        // A header refresh always fetches records 0 to 20, whatever pageNum is.
        AlertManager.getInstance().getHeaderRefresh(getHelper().getPreferenceString("USER_NAME"), selectedDeviceId, typeIds, startTime, endTime, 0, 20, new ProgressCallback<List<AlertInfo>>() {

            @Override
            public void onStart() {
                AntsLog.d("MyBaseMessageFragment","getHeaderRefresh onUpdate");
                pageNum = 0;
                loadData(false);
            }

            @Override
            public void onSuccess(List<AlertInfo> result) {
                AntsLog.d("MyBaseMessageFragment","getHeaderRefresh onSuccess, result:" + result.size());
                headerRefreshEnabled = true;
                pullToRefresh.onHeaderRefreshComplete();
                onDataLoaded(result);
                // One page is now loaded, so the next footer load requests records 20 to 40.
                pageNum = 1;
            }

            @Override
            public void onFailure() {
                headerRefreshEnabled = true;
                AntsLog.d("MyBaseMessageFragment","getHeaderRefresh onFailure");
                pullToRefresh.onHeaderRefreshComplete();
            }
        });
    }

    /**
     * Rebuilds the chosen set from scratch: every selectable alert gets handled = show. When show
     * is true all of them go into allItems; otherwise allItems is left empty. Alerts without
     * pushEnabled are never in selectedItems, so they are never chosen here.
     */
    @Override
    protected void setLoadingIndicator(boolean show) {
        allItems.clear();
        for (AlertInfo info : selectedItems) {
            info.handled = show;
            if (show) { allItems.add(info); }
        }
    }

    @Override
    protected void appendItems(List<AlertInfo> result) {
        // A null batch is ignored, and only pushEnabled alerts from the batch become selectable.
        if (result != null) {
            items.addAll(result);

            for (AlertInfo info : result) {
                if (info.pushEnabled) {
                    selectedItems.add(info);
                }
            }

            if (!items.isEmpty()) {
                PreferenceManager.getInstance().getBoolean("SHOW_MESSAGE_TIPS", true);
            }
        }
    }

    /**
     * Deletes the chosen alerts through AlertManager, or every loaded alert when nothing is
     * chosen.
     */
    public void deleteSelected() {
        if (allItems.size() == 0) {
            allItems.addAll(items);
        }
        // Snapshot taken before the async call, so onSuccess removes exactly the alerts that were
        // sent even if allItems changes in between.
        final List<AlertInfo> selected = new ArrayList<>(allItems);
        mActivity.showLoading();
        UserInfo user = UserManager.getInstance().getUserInfo();
        AlertManager.getInstance().deleteAlerts(user.getUserName(), allItems, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                mActivity.dismissLoading();
                items.removeAll(selected);
                selectedItems.removeAll(selected);
                // When the list is now empty the first page is fetched again; otherwise only the
                // empty-view state is updated.
                if(items.size() == 0){
                    pageNum = 0;
                    loadData(true);
                } else {
                    updateEmptyView();
                }
                refreshUi();
                onRefreshNeeded();
                // allItems is trimmed after onRefreshNeeded, so an override that reads
                // allItems.size() there still sees the number of deleted alerts.
                allItems.removeAll(selected);
                getHelper().showToast(R.string.cameraSetting_delete_hint_succeed);
            }

            // On failure nothing is removed and the current selection is kept.
            @Override
            public void onFailure() {
                mActivity.dismissLoading();
                getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
            }
        });
    }

    /**
     * Marks the chosen alerts, or all loaded ones when none are chosen, as read: count becomes 1
     * and the selection mark is cleared. A copy of the list is then written through AlertDbManager
     * and the selection is emptied. There is no server call and no failure path.
     */
    public void markSelectedRead() {
        if (allItems.size() == 0) {
            allItems.addAll(items);
        }
        for (AlertInfo info : allItems) {
            info.count = 1;
            info.handled = false;
        }
        refreshUi();
        StatisticHelper.reportReadedMessage(getActivity(), allItems.size());
        AlertDbManager.getInstance().addAlertInfoList(new ArrayList<>(allItems));
        allItems.clear();
        getHelper().showToast(R.string.alert_mark_success);
    }

    /**
     * Toggles one alert in or out of allItems; an alert with pushEnabled false cannot be chosen.
     */
    @Override
    protected void addSelectedItem(AlertInfo info) {
        if (!info.pushEnabled) { return; }
        info.handled = !info.handled;
        if (info.handled) {
            allItems.add(info);
        } else {
            allItems.remove(info);
        }
    }

    @Override
    protected List<String> getAlertDates() {
        List<String> allDids = new ArrayList<>();
        // An empty or null device id means there is no device filter, so texts are requested for
        // every id that getDeviceIds returns.
        if (TextUtils.isEmpty(selectedDeviceId)) {
            allDids = getDeviceIds();
        } else {
            allDids.add(selectedDeviceId);
        }
        return AlertManager.getInstance().getAlertTexts(allDids, typeIds);
    }

    @Override
    protected void resetDevices() {
        // Only favorite devices that also report isAvailable get a display name in deviceNames.
        deviceNames.clear();
        for (DeviceInfo device : devices) {
            if (device.isFavorite && device.isAvailable()) {
                deviceNames.put(device.did, device.nickName);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertManager.getInstance().retireOutOfDate(getActivity());
    }
}
