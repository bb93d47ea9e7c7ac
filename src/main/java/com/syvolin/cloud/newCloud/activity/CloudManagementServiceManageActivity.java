/*
 * Lets the user choose which cameras are bound to one cloud service order, passed in the
 * "chooseOrder" extra, shows how much of the service period remains, and saves the choice.
 * onCreate loads the order, its already bound uids and the device list. onResume rebuilds the
 * selection from each device's current order and face service, and the adapter's click handler
 * edits selectedIds within the order's device limit. The save button appears only while
 * selectedIds differs from initialSelectedIds, and a confirmed save sends the joined uids, then
 * re-queries services and device statuses before rebuilding the selection. Masking and click rules
 * differ between the release or test environment and any other environment.
 */
package com.syvolin.cloud.newCloud.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.ui.CustomViewDialog;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.view.GridSpacingItemDecoration;
import com.syvolin.base.view.RoundProgressBar;
import com.syvolin.cloud.R;
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager;
import com.syvolin.cloud.newCloud.bean.ServiceInfo;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudRepository;
import androidx.fragment.app.DialogFragment;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;
import com.syvolin.cloud.newCloud.CloudEnvironment;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@Route(path = "/cloud/manage")
public class CloudManagementServiceManageActivity extends SimpleBarRootActivity {

    /**
     * 1:列表 2:网格
     */
    private int layoutMode = 1;

    /**
     * Used by saveDevices to send the binding request, so it must be set before a save is
     * confirmed.
     */
    CloudRepository serviceRepository;
    /**
     * Order being managed, read from the "chooseOrder" extra in onCreate; it is dereferenced
     * throughout without null checks, so that extra is required.
     */
    private ServiceInfo serviceInfo;
    private TextView serviceListNumTitle;
    private RecyclerView recyclerView;
    private GridSpacingItemDecoration gridSpacingDecoration;
    /**
     * Uids already bound to this order. A device whose service is active is masked as taken unless
     * its uid is here, so this order's own devices stay selectable. It is replaced with
     * selectedIds after a successful save.
     */
    private Set<String> excludedUids = new HashSet<>();
    /**
     * Selection as it stood after the last reloadSelection; refreshMenu compares selectedIds
     * against it to decide whether there is anything to save.
     */
    private Set<String> initialSelectedIds = new HashSet<>();
    /**
     * Devices backing cameraAdapter, filled once in initViews from DeviceCloudRepository;
     * reloadSelection iterates it, so it must be loaded before onResume runs.
     */
    private List<DeviceInfo2> cameraList = new ArrayList<>();

    /**
     * 选中的设备列表uid
     */
    protected Set<String> selectedIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cl_activity_cloud_management_service_manage);
        setTitle(R.string.cloud_manage);
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectServiceManage(this);
        serviceInfo = (ServiceInfo) getIntent().getSerializableExtra("chooseOrder");
        // Must run before the list binds, because onBindViewData and the click handler read
        // excludedUids to decide whether a device is taken.
        setExcludedUids(serviceInfo.getUidList());
        initViews();
        showServiceProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selection is recomputed from current order data on every resume, which also discards
        // unsaved taps and hides the save button.
        reloadSelection();
        updateSelectedCount();
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_switch) {
            toggleLayoutMode();
        } else if (v.getId() == R.id.tv_save) {
            showSaveDialog();
        }
    }

    /**
     * Switches between list mode 1 and three-column grid mode 2 and swaps which switch view gets
     * the rounded background. The grid spacing decoration is created on entering grid mode and
     * removed on leaving it, so decorations do not pile up across toggles.
     */
    private void toggleLayoutMode() {
        if (layoutMode == 1) {
            findView(R.id.rl_switch_root).setBackgroundResource(0);
            findView(R.id.rl_switch).setBackgroundResource(R.drawable.bg_round_corners);
            layoutMode = 2;
            recyclerView.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            gridSpacingDecoration = new GridSpacingItemDecoration(3, ScreenUtils.dpToPxInt(10f, this), false);
            recyclerView.addItemDecoration(gridSpacingDecoration);

        } else {
            findView(R.id.rl_switch).setBackgroundResource(0);
            findView(R.id.rl_switch_root).setBackgroundResource(R.drawable.bg_round_corners);
            layoutMode = 1;
            recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            recyclerView.removeItemDecoration(gridSpacingDecoration);
        }

        // Setting the adapter again makes the RecyclerView drop its current item views and rebind,
        // so onCreateViewHolder inflates the layout for the new mode.
        recyclerView.setAdapter(cameraAdapter);
    }

    /**
     * The layout passed here is the list layout, but onCreateViewHolder chooses list or grid from
     * layoutMode.
     */
    BaseAdapter2 cameraAdapter = new BaseAdapter2(R.layout.cl_item_service_manage_camera_list) {

        @Override
        public int getItemCount() {
            return cameraList.size();
        }

        @Override
        public void onBindViewData(CommonViewHolder holder, int position) {
            // Grid cells get a rounded background and list rows get none; it is set on every bind
            // because views are recycled.
            holder.itemView.setBackgroundResource(layoutMode == 1 ? 0 : R.drawable.bg_round_corners);
            final DeviceInfo2 dev = cameraList.get(position);
            holder.getImageView(R.id.iv_camera).setImageResource(dev == null ? R.drawable.choose_camera_type_g1 : dev.getVolume());
            holder.getTextView(R.id.tv_camera_name).setText(dev == null ? getString(R.string.system_camera) : dev.getIp());

            ImageView ivInService = holder.getImageView(R.id.iv_in_service);
            // The checkmark mirrors selectedIds, keyed by the device's getName() value.
            ivInService.setSelected(selectedIds.contains(dev.getName()));

            //判断禁用订阅选择
            OrderInfo2 orderInfo2 = CloudManager.getInstance().getDeviceCloudInfo(dev.getName());
            // This label is shown exactly when isDisplayMask is true, in either environment branch
            // below.
            TextView tv_need_upgrade = (TextView) holder.getView(R.id.tv_cloud_state_using);
            //防止点击穿透
            holder.getView(R.id.mask).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Non-release, non-test environments: the mask shows when the device lacks cloud
            // support, is taken by an active cloud order without being in excludedUids, or is
            // battery-only while the order is all-day.
            if (CloudEnvironment.getEnvironment() != CloudConfigManager.getReleaseEnvironment() && !CloudEnvironment.getEnvironment().equals(CloudConfigManager.getTestEnvironment())) {
                boolean isService = orderInfo2 != null && orderInfo2.isInService();
                boolean isDisplayMask = serviceInfo.isFaceService() ? isService && !excludedUids.contains(dev.getName()) : isService && !excludedUids.contains(dev.getName());
                holder.getView(R.id.mask).setVisibility(dev.supportsFeature(DeviceFeature.cloudSupport) && !isDisplayMask && (!dev.supportsFeature(DeviceFeature.batteryOnly) || !serviceInfo.isSupportAllDay()) ? View.GONE : View.VISIBLE);
                // The tip is hidden first so a recycled view never keeps another device's tip,
                // then shown only for devices without cloud support.
                holder.getView(R.id.tv_4g_tip).setVisibility(View.GONE);
                if (!dev.supportsFeature(DeviceFeature.cloudSupport)) {
                    holder.getTextView(R.id.tv_4g_tip).setText("（" + getString(R.string.cloud_subscription_unsupported4G) + "）");
                    holder.getView(R.id.tv_4g_tip).setVisibility(View.VISIBLE);
                }
                ivInService.setEnabled(!isDisplayMask && dev.supportsFeature(DeviceFeature.cloudSupport));
                tv_need_upgrade.setVisibility(isDisplayMask ? View.VISIBLE : View.GONE);
            } else {
                // Release or test environment: which services make a device count as taken depends
                // on the order type, as the branches below choose.
                boolean isService = orderInfo2 != null && orderInfo2.isInService();
                boolean isDisplayMask = isService;
                //判断是否是ai功能 ，如果有基础云服务 。又有人脸，那么在人脸界面显示 下边灰色
                if (serviceInfo.isFaceService()) {//ai 功能显示
                    ServiceInfo serviceInfo2 = CloudManager.getInstance().getFaceService(dev.getName());
                    isService = serviceInfo2 != null && serviceInfo2.isInService();
                    // Face order: only an active face service on a device outside excludedUids
                    // masks it.
                    isDisplayMask = isService && !excludedUids.contains(dev.getName());
                } else if (serviceInfo.isFaceCloudService()) {//基础云+AI
                    ServiceInfo serviceInfo2 = CloudManager.getInstance().getFaceService(dev.getName());
                    boolean isService2 = serviceInfo2 != null && serviceInfo2.isInService();
                    // Cloud plus face order: an active cloud order or an active face service masks
                    // the device unless it is already bound here. Example: cloud order active, no
                    // face service, uid not in excludedUids gives true.
                    isDisplayMask = !excludedUids.contains(dev.getName()) && (isService || isService2);


                } else {
                    // Plain cloud order: only the device's own active cloud order counts.
                    isDisplayMask = isService && !excludedUids.contains(dev.getName());
                }

                // The mask shows for a face order on a device without face detection, for a device
                // without cloud support, for a taken device, or for a battery-only device under an
                // all-day order.
                holder.getView(R.id.mask).setVisibility((serviceInfo.isFaceService() && !dev.supportsFeature(DeviceFeature.faceDetectionSupport)) || !dev.supportsFeature(DeviceFeature.cloudSupport) || isDisplayMask || (dev.supportsFeature(DeviceFeature.batteryOnly) && serviceInfo.isSupportAllDay()) ? View.VISIBLE : View.GONE);
                holder.getView(R.id.tv_4g_tip).setVisibility(View.GONE);
                // The face-detection tip takes precedence over the no-cloud tip, so at most one is
                // shown.
                if (serviceInfo.isFaceService() && !dev.supportsFeature(DeviceFeature.faceDetectionSupport)) {
                    holder.getTextView(R.id.tv_4g_tip).setText("（" + getString(R.string.cloud_setting_hint) + "）");
                    holder.getView(R.id.tv_4g_tip).setVisibility(View.VISIBLE);
                } else if (!dev.supportsFeature(DeviceFeature.cloudSupport)) {
                    holder.getTextView(R.id.tv_4g_tip).setText("（" + getString(R.string.cloud_subscription_unsupported4G) + "）");
                    holder.getView(R.id.tv_4g_tip).setVisibility(View.VISIBLE);
                }
                // The checkmark is disabled for masked devices and for devices without cloud
                // support.
                ivInService.setEnabled(isDisplayMask || !dev.supportsFeature(DeviceFeature.cloudSupport) ? false : true);
                tv_need_upgrade.setVisibility(isDisplayMask ? View.VISIBLE : View.GONE);
            }
            // tvOffline is shown only when the in-use label is hidden and the device's isSharing()
            // is false; masked devices never show it.
            if (tv_need_upgrade.getVisibility() == View.GONE) {
                if (!dev.isSharing()) {
                    holder.getView(R.id.tvOffline).setVisibility(View.VISIBLE);
                } else {
                    holder.getView(R.id.tvOffline).setVisibility(View.GONE);
                }
            } else {
                holder.getView(R.id.tvOffline).setVisibility(View.GONE);
            }
            // Tapping recomputes the taken state with the same order-type rules as binding, using
            // orderInfo2 captured at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isService = false;


                    //A 方案 其他环境
                    if (CloudEnvironment.getEnvironment() != CloudConfigManager.getReleaseEnvironment() && !CloudEnvironment.getEnvironment().equals(CloudConfigManager.getTestEnvironment())) {
                        isService = orderInfo2 != null && orderInfo2.isInService();
                        isService = isService && !excludedUids.contains(dev.getName());
                    } else {  //B 方案 线上或测试环境
                        if (serviceInfo.isFaceService()) {//ai 功能
                            ServiceInfo serviceInfo2 = CloudManager.getInstance().getFaceService(dev.getName());
                            isService = serviceInfo2 != null && serviceInfo2.isInService();
                            isService = isService && !excludedUids.contains(dev.getName());
                        } else if (serviceInfo.isFaceCloudService()) {//基础云+AI
                            ServiceInfo serviceInfo2 = CloudManager.getInstance().getFaceService(dev.getName());
                            boolean isService2 = serviceInfo2 != null && serviceInfo2.isInService();
                            isService = orderInfo2 != null && orderInfo2.isInService() || isService2;
                            isService = !excludedUids.contains(dev.getName()) && isService;
                        } else {
                            isService = orderInfo2 != null && orderInfo2.isInService();
                            isService = isService && !excludedUids.contains(dev.getName());
                        }


                    }

                    // A tap changes the selection only for a device with cloud support that is not
                    // taken and not battery-only under an all-day order; any other tap does
                    // nothing.
                    if (dev.supportsFeature(DeviceFeature.cloudSupport) && !isService && !(dev.supportsFeature(DeviceFeature.batteryOnly) && serviceInfo.isSupportAllDay())) {
                        // The selection is flipped first and reverted afterwards if adding would
                        // exceed the order's limit.
                        ivInService.setSelected(!ivInService.isSelected());
                        if (ivInService.isSelected()) {
                            // Example: with getDeviceMaxCnt() of 4 and four uids selected, a fifth
                            // tap gives 5 > 4, so the checkmark is reverted and the warning shown
                            // instead of adding the uid.
                            if (selectedIds.size() + 1 > serviceInfo.getDeviceMaxCnt()) {
                                ivInService.setSelected(!ivInService.isSelected());
                                showMaxDeviceWarning();
                            } else {
                                selectedIds.add(dev.getName());
                                // Adding a device that supports powerSupplyType to an all-day
                                // order shows an informational dialog whose buttons do nothing;
                                // the uid stays selected.
                                if (dev.supportsFeature(DeviceFeature.powerSupplyType) && serviceInfo.isSupportAllDay()) {
                                    getHelper().showDialog(getString(R.string.cloud_service_cvr_manage_pop_w101_title), getString(R.string.cloud_service_cvr_manage_pop_w101_content), 0, getString(R.string.system_confirm2), false, new OnDialogButtonClickListener() {
                                        @Override
                                        public void onDialogLeftBtnClick(SimpleDialog dialog) {

                                        }

                                        @Override
                                        public void onDialogRightBtnClick(SimpleDialog dialog) {

                                        }
                                    });
                                }
                            }
                        } else {
                            selectedIds.remove(dev.getName());
                        }
                        // The count title and save button are refreshed after every eligible tap,
                        // including a rejected add that left selectedIds unchanged.
                        updateSelectedCount();
                        refreshMenu();
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout follows layoutMode at creation time, which is why toggleLayoutMode sets
            // the adapter again.
            int layoutRes = layoutMode == 1 ? R.layout.cl_item_service_manage_camera_list : R.layout.cl_item_service_manage_camera_grid;
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new CommonViewHolder(view);
        }
    };


    /**
     * The save button is visible only while the selection differs from initialSelectedIds;
     * toggling a device on and back off hides it again, because set equality ignores order.
     */
    private void refreshMenu() {
        removeAllMenu();
        if (!selectedIds.equals(initialSelectedIds))
            saveButton.setVisibility(View.VISIBLE);
        else
            saveButton.setVisibility(View.GONE);
    }

    /**
     * Remaining share of the service period, computed as (end - now) * 100 / (end - start) in
     * integer math. Example: start 0, end 1000, now 250 gives 750 * 100 / 1000 = 75. Orders not in
     * service, or with zero duration, show 0.
     */
    private void showServiceProgress() {
        long progress = 0L;
        if (serviceInfo.isInService()) {
            if (serviceInfo.getEndTime() - serviceInfo.getStartTime() != 0) {
                progress = (serviceInfo.getEndTime() - System.currentTimeMillis()) * 100 / (serviceInfo.getEndTime() - serviceInfo.getStartTime());
            }
        }
        StringBuilder sb = new StringBuilder();
        // A negative value, meaning the current time is past the end, is clamped to 0. Because
        // progress is a whole number, the last branch is reached only with exactly 1 and prints 1.
        if (progress > 1) {
            sb.append(Long.valueOf(progress).intValue());
        } else if (progress <= 0) {
            sb.append("0");
            progress = 0L;
        } else {
            BigDecimal b = new BigDecimal(progress).setScale(1, BigDecimal.ROUND_DOWN);
            sb.append(b.longValue());
        }
        sb.append("%");
        RoundProgressBar rpb = (RoundProgressBar) findView(R.id.rpb);
        // At 15 percent or less, the ring and the text switch to the warning color.
        if (progress <= 15) {
            rpb.setCircleProgressColor(getResources().getColor(R.color.color_FF910C));
            ((TextView) findView(R.id.tv_progress)).setTextColor(getResources().getColor(R.color.color_FF910C));
        } else {
            rpb.setCircleProgressColor(getResources().getColor(R.color.color_cloud_manage));
            ((TextView) findView(R.id.tv_progress)).setTextColor(getResources().getColor(R.color.color_cloud_manage));
        }
        rpb.setProgress(Long.valueOf(progress).intValue());
        SpannableString spannableString = new SpannableString(sb.toString());
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(8, true);
        // Only the final "%" character is shrunk to 8 dip; the number keeps the view's own text
        // size.
        spannableString.setSpan(ass, spannableString.length() - 1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView) findView(R.id.tv_progress)).setText(spannableString);
    }

    private TextView saveButton;

    /**
     * Rebuilds selectedIds and initialSelectedIds from live data. A device is preselected when its
     * cloud order has this order's business code and is in service, and in the release or test
     * environment also when it has any active face service. Both sets receive the same uids, so
     * the save button hides afterwards.
     */
    private void reloadSelection() {
        selectedIds.clear();
        initialSelectedIds.clear();
        for (DeviceInfo2 info : cameraList) {
            OrderInfo2 deviceOrder = CloudManager.getInstance().getDeviceCloudInfo(info.getName());
            if (deviceOrder != null && this.serviceInfo.getBusinessOrderCode().equals(deviceOrder.businessOrderCode()) && deviceOrder.isInService()) {
                selectedIds.add(info.getName());
                initialSelectedIds.add(info.getName());
            }
            if (CloudEnvironment.getEnvironment() == CloudConfigManager.getReleaseEnvironment() || CloudEnvironment.getEnvironment().equals(CloudConfigManager.getTestEnvironment())) {
                ServiceInfo serviceInfo = CloudManager.getInstance().getFaceService(info.getName());
                boolean isService = serviceInfo != null && serviceInfo.isInService();
                if (isService) {
                    selectedIds.add(info.getName());
                    initialSelectedIds.add(info.getName());
                }
            }
        }
        // The adapter is rebound so the checkmarks reflect the new selection.
        cameraAdapter.notifyDataSetChanged();
        refreshMenu();
    }

    /**
     * Fills the header from serviceInfo and loads cameraList once; resuming reloads only the
     * selection, never the list.
     */
    private void initViews() {
        ((TextView) findView(R.id.tv_cloud_order_title)).setText(buildOrderTitle(this, serviceInfo.getSubtype()));
        ((TextView) findView(R.id.tv_expire_time)).setText(getString(R.string.cloud_expire_date, DateUtils2.formatDate(serviceInfo.getEndTime())));

        serviceListNumTitle = (TextView) findView(R.id.tv_service_list_num_title);
        saveButton = (TextView) findView(R.id.tv_save);

        findView(R.id.iv_switch).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findView(R.id.recyclerView);

        // Starts in list mode, matching layoutMode's initial value of 1.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        cameraList.clear();
        cameraList.addAll(DeviceCloudRepository.getDefault().getDeviceList());
        recyclerView.setAdapter(cameraAdapter);
        // The CVR tip appears when the order is all-day and at least one device supports
        // powerSupplyType.
        if (serviceInfo.isSupportAllDay()) {
            for (DeviceInfo2 dev : cameraList) {
                if (dev.supportsFeature(DeviceFeature.powerSupplyType)) {
                    findView(R.id.tvCvrTip).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // The general tip is hidden in the release and test environments.
        if (CloudConfigManager.getReleaseEnvironment().equals(CloudEnvironment.getEnvironment()) || CloudEnvironment.getEnvironment().equals(CloudConfigManager.getTestEnvironment())) {
            findView(R.id.tvTip).setVisibility(View.GONE);
        }

    }

    /**
     * After the bind succeeds, all services and device statuses are queried and combined with zip,
     * so onNext fires once both finish. Results are delivered on the main thread, and the
     * subscription is disposed with the screen's scope.
     */
    private void saveDevices() {
        showLoading();
        // Joins selectedIds with commas and drops the trailing one: {a, b} becomes a,b in HashSet
        // iteration order, and an empty set sends an empty string.
        final StringBuilder sb = new StringBuilder();
        for (String uid : selectedIds) {
            sb.append(uid).append(",");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        //绑定成功后重新拉取服务与设备状态
        ((ObservableSubscribeProxy) serviceRepository.setDeviceBind(serviceInfo.getBusinessOrderCode(), sb.toString(), true)
                .flatMap(v -> CloudManager.getInstance().queryAllServices().zipWith(CloudManager.getInstance().queryDeviceStatuses(), (services, statuses) -> statuses))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider())))
                .subscribe(new BaseObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // A failure in the bind or in either follow-up query ends here. Loading is
                // dismissed and the selection is kept, so the user can retry.
                dismissLoading();
                getHelper().showToast(R.string.cloud_subscription_manager_modify_device_fail);
            }

            @Override
            public void onNext(Object info) {
                // RESULT_OK tells the calling activity that bindings changed.
                setResult(RESULT_OK);
                getHelper().showToast(R.string.cloud_subscription_manager_modify_device_success);
                // Saved uids become the excluded set, so devices now bound to this order are not
                // masked as taken when the list rebinds.
                setExcludedUids(selectedIds);
                // Each saved uid that the repository still returns has its device refreshed;
                // unknown uids are skipped.
                for (String uid : selectedIds) {
                    DeviceInfo2 device = DeviceCloudRepository.getDefault().getDevice(uid);
                    if (device != null) {
                        device.refresh();
                    }
                }

                // reloadSelection resets initialSelectedIds to the saved state, which hides the
                // save button.
                reloadSelection();
                removeAllMenu();
                onSaveFinished();
            }
        });
    }

    /**
     * Runs only after a successful save, because onError dismisses the loading indicator itself.
     */
    protected void onSaveFinished() {
        dismissLoading();
    }

    private void showMaxDeviceWarning() {
        getHelper().showWarning(R.string.camera_max_num_device_warn);
    }

    /**
     * Only the right button starts saveDevices; the left button's callback is empty.
     */
    private void showSaveDialog() {
        CustomViewDialog dialog = CustomViewDialog.createDefault();
        dialog.setLayoutId(R.layout.cl_dialog_save_subscription_management_layout);
        dialog.setDismissOnClick(true);
        dialog.setLeftButtonId(R.id.btnAntsDialogLeft);
        dialog.setRightButtonId(R.id.btnAntsDialogRight);
        dialog.setCallback(new CustomViewDialog.ButtonCallback() {
            @Override
            public void onRightClick(DialogFragment dialog) {
                saveDevices();
            }

            @Override
            public void onLeftClick(DialogFragment dialog) {

            }
        });
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Replaces the set instead of merging into it; a null collection leaves it empty.
     */
    private void setExcludedUids(Collection<String> uids) {
        excludedUids.clear();
        if (uids != null) {
            excludedUids.addAll(uids);
        }
    }

    /**
     * Shows the selected count against the order's device limit, for example 2 of 4.
     */
    private void updateSelectedCount() {
        serviceListNumTitle.setText(getString(R.string.cloud_selected_camera_in_service_num_title, selectedIds.size(), serviceInfo.getDeviceMaxCnt()));
    }

    /**
     * Face and cloud-plus-face orders get fixed titles. Any other order, or a null serviceInfo,
     * gets the subtype, a dash and the cloud_subscription_record_loop_fuction string; for example,
     * subtype 7 gives "7-" followed by that string.
     */
    public String buildOrderTitle(Context context, int subtype) {
        //判断属于哪个套餐
        if (serviceInfo != null) {
            if (serviceInfo.isFaceService()) {
                return context.getString(R.string.cloud_myCloud_AIfacedetection);
            } else if (serviceInfo.isFaceCloudService()) {
                return context.getString(R.string.cloud_myCloud_AIfacedetectionCloud);
            }
        }
        return new StringBuffer().append(subtype).append("-").append(context.getString(R.string.cloud_subscription_record_loop_fuction)).toString();
    }
}
