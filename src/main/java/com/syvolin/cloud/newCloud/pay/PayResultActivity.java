/*
 * Lets the user bind a just-ordered cloud service to devices. initView waits two seconds, then
 * loadServiceInfo fetches every service. The result sets multiDevice and feeds loadDeviceUids,
 * which gathers the uids already tied to services and hands off to buildSelectableDevices. That
 * method turns each cloud-capable device into a list item and opens a full-screen popup. Taps go
 * to DeviceItemClickListener, which picks one device or toggles up to four, and the start button
 * then calls bindDevice, whose success runs loadCloudDevices and closes the screen.
 */
package com.syvolin.cloud.newCloud.pay;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.AppEventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.cloud.R;
import com.syvolin.cloud.beans.CloudPlaceholder;
import com.syvolin.cloud.newCloud.adapter.DeviceSelectAdapter;
import com.syvolin.cloud.newCloud.bean.CloudDeviceInfo;
import com.syvolin.cloud.newCloud.bean.CloudListItem;
import com.syvolin.cloud.newCloud.bean.ServiceInfo;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudRepository;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Shown after a cloud service order; lets the user pick the devices the service is bound to.
 */
public class PayResultActivity extends SimpleBarRootActivity {
    /**
     * Set to this activity in initView, then passed to the adapter and used for the over-limit
     * toast.
     */
    private Context context;

    private RecyclerView recyclerView;
    private List<DeviceInfo2> cloudDevices;
    private DeviceSelectAdapter deviceAdapter;
    private PopupWindow popupWindow;
    private List<CloudListItem> selectableDevices;
    /**
     * Holds the content of the last tapped item, which buildSelectableDevices fills from the
     * device's getName(). The single-device bind sends it, and an empty value means nothing has
     * been tapped.
     */
    private String selectedUid = "";//select device UId
    private TextView selectDeviceText;
    private LinearLayout hasDataLayout;
    private LinearLayout noDataLayout;
    private TextView startServiceButton;
    /**
     * Items toggled on in multi-device mode, kept in tap order. The tap handler caps the list at
     * four, and the start button joins it for one bind call.
     */
    List<String> selectedUids = new ArrayList<>();//bind devices
    /**
     * Set from isMultiDevice when services load and again on each tap. It decides between single
     * and multi selection, the limit shown as 1 or 4, and which bind argument is sent.
     */
    private boolean multiDevice = false;
    /**
     * Filled by findBusinessOrderCode on item taps; while it is empty, the start button refetches
     * services instead of binding.
     */
    private String businessOrderCode;
    private String orderCode;
    /**
     * A value of -1 means no device is chosen. The single-device branch passes it to the adapter
     * as the highlighted row.
     */
    private int selectedIndex = -1;
    /**
     * Device limit of the service whose order code matches orderCode. It keeps its previous value
     * when no service matches.
     */
    private int deviceMaxCnt;
    private List<ServiceInfo> serviceInfos;
    private List<String> deviceUids = new ArrayList<>();
    /**
     * Every uid listed by any loaded service, collected in loadDeviceUids. A device counts as
     * bound when its name appears here.
     */
    private List<String> sharedUids = new ArrayList<>();

    /**
     * Injected in onCreate, along with userSession, before initView runs.
     */
    CloudRepository bindingApi;

    UserSettings userSession;

    /**
     * find businessOrderCode of the current order
     */
    private String findBusinessOrderCode(List<ServiceInfo> serviceInfoList) {

        // A null or empty list returns null without touching the fields. Otherwise the first
        // service whose order code equals orderCode sets both businessOrderCode and deviceMaxCnt.
        if ((serviceInfoList != null && serviceInfoList.size() != 0)) {
            for (int i = 0; i < serviceInfoList.size(); i++) {
                if (!TextUtils.isEmpty(orderCode) && orderCode.equals(serviceInfoList.get(i).getOrderCode())) {
                    businessOrderCode = serviceInfoList.get(i).getBusinessOrderCode();
                    deviceMaxCnt = serviceInfoList.get(i).getDeviceMaxCnt();
                    break;
                }
            }
            // Returns the field, so when no service matches, the result is whatever an earlier
            // call stored, possibly null.
            return businessOrderCode;
        }
        return null;
    }

    /**
     * build Selectable Devices
     */
    private void buildSelectableDevices(List<ServiceInfo> serviceInfoList) {
        cloudDevices = DeviceCloudRepository.getDefault().getDeviceList();
        // With no devices the popup still opens, using selectableDevices as left by any earlier
        // call. That is null on the first pass, which shows the no-data layout.
        if (cloudDevices == null || cloudDevices.size() == 0) {
            showPayResultPopup(selectableDevices);
            return;
        }
        selectableDevices = new ArrayList<>();
        // Only devices that support cloudSupport become items, with the title from the IP, the
        // content from the name and the count from the volume.
        for (int i = 0; i < cloudDevices.size(); i++) {
            if (cloudDevices.get(i).supportsFeature(DeviceFeature.cloudSupport)) {
                CloudListItem listItem = new CloudListItem();
                listItem.setTitle(cloudDevices.get(i).getIp());
                listItem.setContent(cloudDevices.get(i).getName());
                listItem.setCount(cloudDevices.get(i).getVolume());
                // Index 1 with enabled true marks a device already bound to some service, along
                // with that service's end time and subtype. Index 0 with enabled false marks an
                // unbound device, and the tap handler later uses index 2 for a multi-mode pick.
                if (sharedUids.contains(cloudDevices.get(i).getName())) {
                    listItem.setIndex(1);//bind devices
                    listItem.setEnabled(true);//bind devices
                    listItem.setTimestamp(findEndTime(serviceInfoList, cloudDevices.get(i).getName()));
                    listItem.setLevel(findSubtype(serviceInfoList, cloudDevices.get(i).getName()));
                } else {
                    listItem.setEnabled(false);
                    listItem.setIndex(0);//UnBind devices
                    listItem.setTimestamp(0);
                    listItem.setLevel(0);
                }
                selectableDevices.add(listItem);
            }
        }
        showPayResultPopup(selectableDevices);
    }

    /**
     * load devices uid
     */
    private void loadDeviceUids(List<ServiceInfo> serviceInfoList) {
        // Appends to deviceUids and sharedUids without clearing them, so each call adds to what
        // earlier calls gathered. A uid listed by two services appears twice, which the contains
        // check tolerates.
        cloudDevices = DeviceCloudRepository.getDefault().getDeviceList();
        if (cloudDevices != null && cloudDevices.size() != 0) {
            for (int i = 0; i < cloudDevices.size(); i++) {
                deviceUids.add(cloudDevices.get(i).getCoverUrl());
            }
        }
        if (serviceInfoList != null && serviceInfoList.size() != 0) {
            for (int i = 0; i < serviceInfoList.size(); i++) {
                if (serviceInfoList.get(i).getUidList() != null && serviceInfoList.get(i).getUidList().size() != 0) {
                    for (int j = 0; j < serviceInfoList.get(i).getUidList().size(); j++) {
                        sharedUids.add(serviceInfoList.get(i).getUidList().get(j));
                    }
                }
            }
        }
        // Runs even when the service list is empty, so the popup still opens with every device
        // shown as unbound.
        buildSelectableDevices(serviceInfoList);
    }

    /**
     * add or remove a selected uid
     */
    private List<String> updateSelectedUids(String uid, boolean isAdd) {
        if (isAdd) {
            selectedUids.add(uid);
        } else {
            // List.remove(Object) drops only the first equal entry and does nothing if the uid is
            // absent.
            selectedUids.remove(uid);
        }
        return selectedUids;
    }

    /**
     * join the uids with commas, null for an empty list
     */
    private StringBuffer joinSelectedUids(List<String> lists) {
        StringBuffer stringBuffer = null;
        if (lists != null && lists.size() != 0) {
            stringBuffer = new StringBuffer();
            for (int i = 0; i < lists.size(); i++) {
                // Every element but the last gets a trailing comma, so ["x", "y", "z"] becomes
                // "x,y,z" and a one-element list yields just that element.
                if (i < lists.size() - 1) {
                    String uid = lists.get(i) + ",";
                    stringBuffer.append(uid);
                } else {
                    stringBuffer.append(lists.get(i));
                }
            }
        }
        return stringBuffer;
    }

    private void initView() {
        context = PayResultActivity.this;
        // The order code arrives as an intent extra named orderCode. findBusinessOrderCode and
        // isMultiDevice match services against it.
        orderCode = getIntent().getStringExtra("orderCode");
        cloudDevices = DeviceCloudRepository.getDefault().getDeviceList();
        // With no injected session nothing loads and no popup appears. The same happens when
        // notifications are off and the repository holds no devices.
        if (userSession != null) {
            boolean isNotification = userSession.isNotificationEnabled();
            if (!isNotification && (cloudDevices == null || cloudDevices.size() <= 0)) {
                return;
            }
            showLoading();
            // The service query starts two seconds after the screen opens, with the loading
            // indicator shown during the wait. The Handler posts to the main thread, where
            // onCreate runs.
            new Handler().postDelayed(() -> {
                dismissLoading();
                loadServiceInfo(true);
            }, 2 * 1000);
        }
    }

    /**
     * end time of the service bound to the uid
     */
    private long findEndTime(List<ServiceInfo> serviceInfoList, String uId) {
        // Scans every service without stopping, so when several services list the uid, the last
        // one in the list decides. For example, end times 100 then 200 give 200, and the result is
        // 0 when no service lists the uid.
        long endTime = 0;
        if ((serviceInfoList != null && serviceInfoList.size() != 0)) {
            for (int i = 0; i < serviceInfoList.size(); i++) {
                if (serviceInfoList.get(i).getUidList() != null && serviceInfoList.get(i).getUidList().size() != 0) {
                    for (int j = 0; j < serviceInfoList.get(i).getUidList().size(); j++) {
                        if (serviceInfoList.get(i).getUidList().get(j).equals(uId)) {
                            endTime = serviceInfoList.get(i).getEndTime();
                        }
                    }
                }
            }
        }
        return endTime;
    }

    private void loadServiceInfo(boolean isLoadDevices) {
        showLoading();
        // Results arrive on the main thread, and AutoDispose ends the subscription when the scope
        // from getScopeProvider ends.
        ObservableSubscribeProxy<List<ServiceInfo>> services = CloudManager.getInstance().queryAllServices()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()));
        services.subscribe(new BaseObserver<List<ServiceInfo>>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                getHelper().showMessage(R.string.network_getDataFailed);
                // After a failed query the screen stays open with only the error message and no
                // popup.
                dismissLoading();
            }

            @Override
            public void onNext(List<ServiceInfo> serviceInfoList) {
                serviceInfos = serviceInfoList;
                // multiDevice must be set before loadDeviceUids runs, because that path opens the
                // popup, whose limit text reads it.
                multiDevice = isMultiDevice(serviceInfoList);
                // The start button passes false because it only needs serviceInfos refreshed, not
                // the list rebuilt.
                if (isLoadDevices) {
                    loadDeviceUids(serviceInfoList);
                }
                dismissLoading();
            }
        });

    }

    /**
     * subtype of the service bound to the uid
     */
    private int findSubtype(List<ServiceInfo> serviceInfoList, String uId) {
        // Uses the same scan as findEndTime: the last service listing the uid supplies the
        // subtype, and 0 is returned if none does.
        int subtype = 0;
        if ((serviceInfoList != null && serviceInfoList.size() != 0)) {
            for (int i = 0; i < serviceInfoList.size(); i++) {
                if (serviceInfoList.get(i).getUidList() != null && serviceInfoList.get(i).getUidList().size() != 0) {
                    for (int j = 0; j < serviceInfoList.get(i).getUidList().size(); j++) {
                        if (serviceInfoList.get(i).getUidList().get(j).equals(uId)) {
                            subtype = serviceInfoList.get(i).getSubtype();
                        }
                    }
                }
            }
        }
        return subtype;
    }

    /**
     * whether the ordered service covers several devices
     */
    private boolean isMultiDevice(List<ServiceInfo> serviceInfoList) {

        // Returns true only when deviceMaxCnt is 4 after the scan. Any other limit, or null or
        // empty input, means single-device mode.
        if ((serviceInfoList != null && serviceInfoList.size() != 0)) {
            for (int i = 0; i < serviceInfoList.size(); i++) {
                if (!TextUtils.isEmpty(orderCode) && orderCode.equals(serviceInfoList.get(i).getOrderCode())) {
                    deviceMaxCnt = serviceInfoList.get(i).getDeviceMaxCnt();
                    break;
                }
            }
            if (deviceMaxCnt == 4) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * bind devices
     */
    private void bindDevice(String bindCode, String uid, boolean isBinding) {
        // bindCode is the business order code, and uid is one uid or a comma-joined list. Success
        // continues to loadCloudDevices, while failure closes the popup, finishes the activity and
        // shows the pairing-failed toast.
        showLoading();
        ObservableSubscribeProxy<String> enable = bindingApi.setDeviceBindWithVersion(bindCode, uid, isBinding)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()));
        enable.subscribe(new BaseObserver<String>() {

            @Override
            public void onNext(String response) {
                dismissLoading();
                loadCloudDevices();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                dismissLoading();
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                PayResultActivity.this.finish();
                Toast.makeText(PayResultActivity.this, R.string.pairing_failed, Toast.LENGTH_SHORT).show();
            }
        });

    }

    private void loadCloudDevices() {
        showLoading();
        // Both callbacks end the same way: loading is hidden, the popup is dismissed, the activity
        // finishes and the binding-success toast is shown. The returned device statuses are not
        // read.
        ObservableSubscribeProxy<List<CloudDeviceInfo>> devices = CloudManager.getInstance().queryDeviceStatuses()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()));
        devices.subscribe(new BaseObserver<List<CloudDeviceInfo>>() {
            @Override
            public void onNext(List<CloudDeviceInfo> cloudDeviceInfo) {
                dismissLoading();
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                PayResultActivity.this.finish();
                Toast.makeText(PayResultActivity.this, R.string.baby_binding_success, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                dismissLoading();
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                PayResultActivity.this.finish();
                Toast.makeText(PayResultActivity.this, R.string.baby_binding_success, Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void showPayResultPopup(List<CloudListItem> lists) {
        // Builds the popup anew on each call, replacing the views held in fields. A null or empty
        // list shows the no-data layout with an HTML hint; otherwise a vertical list is backed by
        // a new adapter.
        View view = LayoutInflater.from(PayResultActivity.this).inflate(R.layout.layout_pay_result_pop, null);
        recyclerView = view.findViewById(R.id.recyclerView);
        selectDeviceText = view.findViewById(R.id.tv_selectDevice);
        hasDataLayout = view.findViewById(R.id.layout_pay_hasData);
        noDataLayout = view.findViewById(R.id.layout_pay_notData);

        ImageView wechat = view.findViewById(R.id.iv_wechat);
        TextView skip = view.findViewById(R.id.tv_skip);
        TextView bindSet = view.findViewById(R.id.tv_goMineSetting);
        TextView notDataHint = view.findViewById(R.id.tv_notDataHint);
        startServiceButton = view.findViewById(R.id.tv_startService);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(PayResultActivity.this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        popupWindow = new PopupWindow(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        if (lists == null || lists.size() == 0) {
            hasDataLayout.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
            notDataHint.setText(Html.fromHtml(String.format(getString(R.string.pay_result_bind_device_setting_text))));
        } else {
            deviceAdapter = new DeviceSelectAdapter(context);
            recyclerView.setAdapter(deviceAdapter);
            deviceAdapter.setOnItemClickListener(new DeviceItemClickListener());
            selectDeviceText.setText(getString(R.string.pay_result_select_device_text, String.valueOf(lists.size()), "0"));
            hasDataLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            bindSet.setText(Html.fromHtml(String.format(getString(R.string.pay_result_select_device_setting_text))));
            // This overwrites the text set a few lines above, so the label is filled with 0 and
            // with 4 in multi-device mode or 1 otherwise.
            selectDeviceText.setText(getString(R.string.pay_result_select_device_text, String.valueOf("0"), multiDevice ? "4" : "1"));
        }

        startServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selectable devices, the button only posts a CloudPlaceholder event.
                if (selectableDevices == null || selectableDevices.size() == 0) {
                    AppEventBus.getInstance().post(new CloudPlaceholder());
                    return;
                }
                // businessOrderCode is set only by a tap on a list item. While it is still empty,
                // the button refetches services without rebuilding the list.
                if (!TextUtils.isEmpty(businessOrderCode)) {
                    if (!multiDevice) {
                        if (!TextUtils.isEmpty(selectedUid)) {
                            // A single-device bind needs a tapped device; without one, the press
                            // only posts the event.
                            bindDevice(businessOrderCode, selectedUid, true);
                        }
                    } else {
                        StringBuffer stringBuffer = joinSelectedUids(selectedUids);
                        // In multi-device mode all picked uids go in one call as a comma-joined
                        // string.
                        bindDevice(businessOrderCode, stringBuffer.toString(), true);
                    }
                } else {
                    loadServiceInfo(false);
                }
                // Once devices exist, this event is posted on every press, whether or not a bind
                // started.
                AppEventBus.getInstance().post(new CloudPlaceholder());
            }
        });

        // setOnClickListener makes a view clickable, so this call must come after it to keep the
        // button inactive until a device is tapped.
        startServiceButton.setClickable(false);

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip closes the popup and the activity without binding anything.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                PayResultActivity.this.finish();
            }
        });

        wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store link dismisses the popup, routes to /device/store through ARouter and
                // then closes this screen.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                ARouter.getInstance().build("/device/store").navigation();
                PayResultActivity.this.finish();
            }
        });

        // The popup is shown half a second later. Adapter data is filled only if it actually
        // opened and the list is non-empty, with -1 meaning no preselected row, and any exception
        // from showing is printed rather than thrown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (popupWindow != null && !popupWindow.isShowing()) {
                    try {
                        popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                        if (lists != null && lists.size() != 0) {
                            if (popupWindow.isShowing()) {
                                deviceAdapter.setData(lists, -1, multiDevice);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come before initView, which reads userSession.
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectPayResult(this);
        setContentView(R.layout.cl_activity_pay_result);
        setTitle(getString(R.string.pay_result_title));
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the popup window from outliving the activity.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    class DeviceItemClickListener implements DeviceSelectAdapter.OnItemClickListener {
        @Override
        public void onItemClick(int index) {
            if (selectableDevices == null || selectableDevices.size() == 0) {
                return;
            }
            // Each tap recomputes multiDevice and businessOrderCode from serviceInfos, so the
            // start button sees the values as of the last tap.
            multiDevice = isMultiDevice(serviceInfos);
            businessOrderCode = findBusinessOrderCode(serviceInfos);
            // The tapped item's content, which is its device name, is stored in both modes.
            selectedUid = selectableDevices.get(index).getContent();
            if (!multiDevice) {
                startServiceButton.setClickable(true);
                // In single mode the button becomes active as soon as any device is tapped.
                startServiceButton.setBackgroundResource(R.drawable.btn_pay_result_bg);
                selectedIndex = index;
                // Single mode resets enabled from each item's bound flag (index 1), which undoes
                // changes from earlier taps, and then hands the adapter the tapped position to
                // highlight.
                for (int i = 0; i < selectableDevices.size(); i++) {
                    if (selectableDevices.get(i).getIndex() == 1) {
                        selectableDevices.get(i).setEnabled(true);
                    } else {
                        selectableDevices.get(i).setEnabled(false);
                    }
                }
                deviceAdapter.setData(selectableDevices, selectedIndex, false);
                selectDeviceText.setText(getString(R.string.pay_result_select_device_text, "1", "1"));
            } else {
                // Multi mode toggles the item. While it is selected, enabled holds whether it was
                // bound and its index is 2, so deselecting restores index 1 or 0 from that flag.
                if (selectableDevices.get(index).isSelected()) {
                    selectableDevices.get(index).setSelected(false);

                    if (selectableDevices.get(index).isEnabled()) {
                        selectableDevices.get(index).setIndex(1);
                    } else {
                        selectableDevices.get(index).setIndex(0);
                    }
                    updateSelectedUids(selectableDevices.get(index).getContent(), false);
                } else {
                    // Four picks is the cap: with four already in the list, a fifth tap shows the
                    // over-limit toast and changes nothing.
                    if (selectedUids != null && selectedUids.size() > 3) {
                        Toast.makeText(context, getString(R.string.pay_result_over_the_limit), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectableDevices.get(index).setSelected(true);

                    if (selectableDevices.get(index).getIndex() == 1) {
                        selectableDevices.get(index).setEnabled(true);
                    } else {
                        selectableDevices.get(index).setEnabled(false);
                    }
                    selectableDevices.get(index).setIndex(2);
                    updateSelectedUids(selectableDevices.get(index).getContent(), true);
                }
                deviceAdapter.setData(selectableDevices, -1, true);

                // The button is active only while at least one uid is picked, and its background
                // is swapped to match.
                if (selectedUids != null && selectedUids.size() > 0) {
                    startServiceButton.setClickable(true);
                    startServiceButton.setBackgroundResource(R.drawable.btn_pay_result_bg);
                } else {
                    startServiceButton.setClickable(false);
                    startServiceButton.setBackgroundResource(R.drawable.btn_pay_result_bg_nor);
                }

                // The label shows the pick count against a fixed limit of 4; after two picks it is
                // filled with 2 and 4.
                selectDeviceText.setText(getString(R.string.pay_result_select_device_text, String.valueOf(selectedUids.size()), "4"));
            }
            deviceAdapter.notifyDataSetChanged();
        }

    }

}
