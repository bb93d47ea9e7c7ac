/*
 * Shows the user's cloud subscriptions and cloud-capable devices in one RecyclerView whose adapter
 * and layout change with the selected tab, under a header with the user's avatar, name and
 * subscription state. onResume refills the device list from the repository. When needRefresh is
 * set, onResume calls reloadData, which runs a service query and a device-status query side by
 * side; the lock counter lets whichever reply arrives last hide the loading view and call
 * refreshViewState. Click handlers set needRefresh before opening purchase, renewal or manage
 * pages, so coming back to the fragment reloads the data. refreshViewState picks which
 * empty-state, new-user and layout-switch views show for the current tab and platform.
 */
package com.syvolin.cloud.newCloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import com.syvolin.base.adapter.BaseAdapter2;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.adapter.listener.OnItemClickListener;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.bean.UserInfo;
import com.syvolin.base.bean.UserSettings;
import com.syvolin.base.di.HttpEngine;
import com.syvolin.base.glide.ImageLoader;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.SimpleBarFragment;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.view.GridSpacingItemDecoration;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.adapter.CloudManagementDeviceListAdapter;
import com.syvolin.cloud.newCloud.adapter.CloudServiceAdapter;
import com.syvolin.cloud.newCloud.bean.CloudDeviceInfo;
import com.syvolin.cloud.newCloud.bean.ServiceInfo;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudRepository;
import com.syvolin.cloud.newCloud.download.CloudManager;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves as click listener for its own views and as item listener for both adapters; onItemClick
 * tells the two apart by the checked tab.
 */
public class CloudManageFragment extends SimpleBarFragment implements View.OnClickListener, OnItemClickListener {
    /**
     * Request code for the manage page; onActivityResult matches it and sets needRefresh when that
     * page returns RESULT_OK.
     */
    private static final int REQUEST_MANAGE = 4007;

    DeviceBuilder analytics;
    HttpEngine accountHolder;
    UserSettings sessionHolder;
    private ImageView ivUserIcon, ivCrown, ivSwitch;
    private TextView tvUserName, tvCloudServiceState, tvCloudServiceTips, tvTip;
    private RadioGroup tabGroup;
    private ScrollView scrollView;
    private View mCloudStateView;
    private RecyclerView recyclerView;
    private CloudServiceAdapter cloudServiceAdapter;
    private CloudManagementDeviceListAdapter deviceListAdapter;
    /**
     * Service list shared with cloudServiceAdapter; loadServices replaces its contents in place,
     * so the adapter keeps reading the same list object.
     */
    private List<ServiceInfo> mData = new ArrayList<>();
    /**
     * Device list shared with deviceListAdapter; onResume and onHiddenChanged refill it in place
     * from DeviceCloudRepository.
     */
    private List<DeviceInfo2> mCloudManagementDeviceList = new ArrayList<>();
    /**
     * 1 selects the linear device layout and 2 the three-column grid; onClick toggles between the
     * two.
     */
    private int swichViewPosition = 1;
    /**
     * Counts checked-tab changes, including the check made in initViews. The listener calls
     * refreshViewState only once this exceeds 1.
     */
    private int checkIndex;
    /**
     * Starts true so the first onResume loads data. Clicks that leave for purchase, renewal or
     * manage pages set it again, and onResume clears it when it reloads.
     */
    private boolean needRefresh = true;
    /**
     * When true, the next refreshViewState opens the manage page for the first service and clears
     * the flag, so it acts only once.
     */
    private boolean isServiceSwitch = false;
    // number of requests of reloadData that are still running
    private AtomicInteger lock;

    @Override
    protected int getContentLayoutId() {
        // Runs the cloud component's injection on this fragment before the layout id is returned.
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectDeviceActivity(this);
        return R.layout.cl_fragment_cloud_management;
    }

    public void setServiceSwitch(boolean serviceSwitch) {
        isServiceSwitch = serviceSwitch;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MANAGE && resultCode == Activity.RESULT_OK) {
            needRefresh = true;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.iv_switch) {
            if (swichViewPosition == 1) {
                //筛选样式
                swichViewPosition = 2;
            } else {
                //线性样式
                swichViewPosition = 1;
            }
            // switchLayout also puts deviceListAdapter on the shared RecyclerView.
            switchLayout();
        } else if (v.getId() == R.id.ll_new_user || v.getId() == R.id.tv_subscribe || v.getId() == R.id.iot_tv_empty_service) {
            needRefresh = true;
            if (v.getId() == R.id.ll_new_user) {
                analytics.build(getContext()).setEvent("cloudChannel_cloudManagement").addParam("new", "success").report();
            } else {
                analytics.build(getContext()).setEvent("cloudChannel_cloudManagement").addParam("regular", "success").report();
            }
            CloudManager.getInstance().openPurchaseWithCloudId("C6");
        } else if (v.getId() == R.id.tv_buy_device) {
            CloudManager.getInstance().openDeviceStore();
        } else if (v.getId() == R.id.rl_ratio) {
            tvTip.setText(R.string.service_ratio_explain);
            tvTip.setVisibility(View.VISIBLE);
            hideTipLater();
        } else if (v.getId() == R.id.rl_event) {
            // Shows tvTip with whatever text it already holds; only the ratio row sets the text.
            tvTip.setVisibility(View.VISIBLE);
            hideTipLater();
        } else if (v.getId() == R.id.rl_upload) {
            tvTip.setVisibility(View.VISIBLE);
            hideTipLater();
        } else if (v.getId() == R.id.tvBuy) {
            needRefresh = true;
            CloudManager.getInstance().openPurchaseWithCloudId("C7");
            analytics.build(getContext()).setEvent("CloudManage_subscribe_Click").addParam("new", "success").report();
        }
    }

    /**
     * Spacing for the three-column grid. It is created in initViews and removed whenever the list
     * leaves grid mode.
     */
    private GridSpacingItemDecoration gridSpacing;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Copies the repository's current device list into the shared list on every hide or show
        // change.
        mCloudManagementDeviceList.clear();
        mCloudManagementDeviceList.addAll(DeviceCloudRepository.getDefault().getDeviceList());
    }

    @Override
    public void onItemClick(View view, int position) {
        // The tab decides which list the position indexes: mData for services, the device list
        // otherwise.
        if (tabGroup.getCheckedRadioButtonId() == R.id.rb_service) {
            ServiceInfo serviceInfo = mData.get(position);
            if (serviceInfo == null) {
                return;
            }
            int id = view.getId();
            if (id == R.id.tv_state) {
                needRefresh = true;
                // 设备续费
                analytics.build(getContext()).setEvent("CloudManage_deviceRenewal_Click").addParam("result", "Click").report();
                // Renewal opens with the service's order code and sku id; needRefresh above makes
                // the return reload the data.
                CloudManager.getInstance().openRenewPageWithCloud(serviceInfo.getOrderCode(), "" + serviceInfo.getSkuId(), "C9");
            } else if (id == R.id.rv_camera || id == R.id.llEmpty || id == R.id.rl_camera) {
                // Only services still in service open the manage page; expired ones do nothing on
                // this click, and their long click offers deletion instead.
                if (!serviceInfo.isInService()) {
                    return;
                }
                this.needRefresh = true;
                this.analytics.build(this.getContext()).setEvent("CloudSetting__Manage_Click").addParam("result", "success").report();
                // The China manage route is used only when the platform equals the YiHome flavor
                // and the server is in China; every other case goes to /cloud/manage. It starts
                // for a result with REQUEST_MANAGE.
                ARouter.getInstance().build(com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getYiHomeFlavor()) && accountHolder.serverInfo.getLocation() == ServerInfo.ServerLocation.CHINA ? "/china/manage" : "/cloud/manage")
                        .withSerializable("chooseOrder", serviceInfo).navigation(this.getActivity(), REQUEST_MANAGE);
            } else if (id == R.id.rl_pb) {
                CloudManager.getInstance().openOrderPage(serviceInfo.getOrderCode());
            } else if (id == R.id.tvChangeServiceTip) {
                Intent intent = new Intent(getContext(), PendingServiceActivity.class);
                intent.putExtra("chooseOrder", serviceInfo);
                startActivity(intent);
            }
        } else {
            DeviceInfo2 deviceInfo = mCloudManagementDeviceList.get(position);
            OrderInfo2 info = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.getName());
            // True only when a cloud order exists for the device name and that order is in
            // service.
            boolean serviceAvailable = (info == null || !info.isInService()) ? false : true;
            // Online devices without active service lead to a purchase; devices with service, and
            // offline ones, go to the device's cloud page instead.
            if (!serviceAvailable && deviceInfo.isOnline()) {// 无服务状态
                DeviceInfo2 deviceInfo2 = mCloudManagementDeviceList.get(position);
                // Devices lacking the cloud-support feature are ignored instead of opening a
                // purchase.
                if (deviceInfo2 != null && !deviceInfo2.supportsFeature(DeviceFeature.cloudSupport)) {
                    AppLogger.debugNoTag("ignore click device");
                } else {
                    this.needRefresh = true;
                    // An online face-detection device without a face service opens the face
                    // purchase; all others open the C8 cloud purchase.
                    if (deviceInfo.isOnline() && deviceInfo.supportsFeature(DeviceFeature.faceDetectionSupport) && !(CloudManager.getInstance().getFaceService(deviceInfo.getName()) != null)) {
                        CloudManager.getInstance().openFacePurchase(deviceInfo.getName(), false);
                    } else {
                        CloudManager.getInstance().openPurchaseWithCloudId("C8");
                        analytics.build(getContext()).setEvent("CloudManage_devicesubscribe_Click").addParam("result", "Click").report();
                    }
                    analytics.build(getContext()).setEvent("PurchaseAgain").addParam("result", "Click").report();
                }
            } else {
                // The route group starts as the YiHome flavor. Platforms other than the two YiHome
                // flavors switch to the IoT flavor, and YiHome platforms on a China server switch
                // to yihome_china.
                String url = com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getYiHomeFlavor();
                if (!((com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getYiHomeFlavor()) || com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getYiHomeSecondaryFlavor())))) {
                    url = com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getIotFlavor();
                } else {
                    if (accountHolder.serverInfo.getLocation() == ServerInfo.ServerLocation.CHINA) {
                        url = "yihome_china";
                    }
                }
                // The device name is passed as uid and its MAC address as model.
                ARouter.getInstance().build("/cloud/my", url)
                        .withString("uid", deviceInfo.getName())
                        .withString("model", deviceInfo.getMacAddress())
                        .withBoolean("is_need_pin_code", true).navigation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The device list is refilled and redrawn on every resume, while the network reload runs
        // only when needRefresh is set.
        mCloudManagementDeviceList.clear();
        mCloudManagementDeviceList.addAll(DeviceCloudRepository.getDefault().getDeviceList());
        deviceListAdapter.notifyDataSetChanged();
        if (needRefresh) {
            // Cleared before reloading, so later resumes skip the reload until a click or an
            // activity result sets it again.
            needRefresh = false;
            reloadData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleResId(R.string.cloud_title_cloud_management);
        initViews();
        bindUserInfo();
        // Hides the device-store link when the module config has no store.
        if (!com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getNeedStore()) {
            findView(R.id.tv_buy_device).setVisibility(View.GONE);
        }
        // With the buy button shown, the user-info block gets a 95 dp right margin to leave room
        // for the button.
        if (com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getNeedBuy()) {
            findView(R.id.tvBuy).setVisibility(View.VISIBLE);
            findView(R.id.tvBuy).setOnClickListener(this);
            ((RelativeLayout.LayoutParams) findView(R.id.rl_user_info).getLayoutParams()).rightMargin = ScreenUtils.dpToPxInt(95.0F, getContext());
        }
    }

    private void bindUserInfo() {
        UserInfo userInfo = accountHolder.user;
        String url = userInfo.getIcon();
        // A null or empty icon URL falls back to the default avatar drawable.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.loadWithPlaceholder(getContext(), url, ivUserIcon,
                    R.drawable.ic_user_def);
        } else {
            ivUserIcon.setImageResource(R.drawable.ic_user_def);
        }
        String nickName = userInfo.getNickname();
        String firstName = userInfo.getFirstName();
        String lastName = userInfo.getLastName();
        // The nickname is replaced only when both names are non-empty. First name A and last name
        // B give the label A B; with an empty last name the nickname stays.
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            nickName = firstName + " " + lastName;
        }
        tvUserName.setText(nickName);
    }

    private void initViews() {
        ivUserIcon = (ImageView) findView(R.id.ivUserIcon);
        tvUserName = (TextView) findView(R.id.tv_name);
        ivCrown = (ImageView) findView(R.id.iv_crown);
        tvCloudServiceState = (TextView) findView(R.id.tv_service_state);
        tvCloudServiceTips = (TextView) findView(R.id.tv_cloud_service_tips);
        TextView tvUploadHour = (TextView) findView(R.id.tv_upload_hours);
        TextView tvAlertMsg = (TextView) findView(R.id.tv_alert_msg_times);
        TextView tvServiceRatio = (TextView) findView(R.id.tv_service_ratio);
        mCloudStateView = findView(R.id.rl_cloud_service_state);
        findView(R.id.rl_ratio).setOnClickListener(this);
        findView(R.id.rl_upload).setOnClickListener(this);
        findView(R.id.rl_event).setOnClickListener(this);
        findView(R.id.ll_new_user).setOnClickListener(this);
        tvTip = (TextView) findView(R.id.tv_tip);
        ((TextView) findView(R.id.tv_subscribe)).setOnClickListener(this);
        TextView buyDevice = (TextView) findView(R.id.tv_buy_device);
        buyDevice.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        buyDevice.getPaint().setAntiAlias(true);
        buyDevice.setOnClickListener(this);
        ivSwitch = (ImageView) findView(R.id.iv_switch);
        ivSwitch.setOnClickListener(this);
        scrollView = (ScrollView) findView(R.id.scrollView);
        tabGroup = (RadioGroup) findView(R.id.rg_title);
        // Swaps the layout manager, padding, decoration and adapter on the shared RecyclerView to
        // match the chosen tab.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_service) {
                    analytics.build(getContext()).setEvent("CloudManage__ServiceList_Click").addParam("result", "success").report();
                    // Vertical scrolling is turned off in the list, leaving scrolling to the outer
                    // ScrollView.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
                        @Override
                        public boolean canScrollVertically() {
                            return false;
                        }
                    });
                    recyclerView.setPadding(0, 0, 0, 0);
                    // The grid spacing is removed so service rows get no grid gaps.
                    recyclerView.removeItemDecoration(gridSpacing);
                    recyclerView.setAdapter(cloudServiceAdapter);
                } else if (checkedId == R.id.rb_device) {
                    analytics.build(getContext()).setEvent("CloudManage__DeviceList_Click").addParam("result", "success").report();
                    switchLayout();
                    // Scrolls the page back to the top when the device tab opens.
                    scrollView.scrollTo(0, 0);
                }
                // Because of this count, the initial check made in initViews leaves the
                // empty-state views alone before reloadData has run.
                checkIndex++;
                if (checkIndex > 1) {
                    refreshViewState();
                }
            }
        });
        // Must be assigned before the tab check below, because the listener uses it.
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(cloudServiceAdapter);
        // Both adapters share the fragment's lists, so refilling mData or the device list and
        // notifying the adapter is enough to redraw.
        cloudServiceAdapter = new CloudServiceAdapter(getContext(), mData);
        int spanCount = 3; // 3 columns
        int spacing = ScreenUtils.dpToPxInt(10.0F, getContext());
        boolean includeEdge = false;
        deviceListAdapter = new CloudManagementDeviceListAdapter(R.layout.cl_item_cloud_management_device_list_linear, getContext(), mCloudManagementDeviceList);
        gridSpacing = new GridSpacingItemDecoration(spanCount, spacing, includeEdge);
        // Checking the service tab here fires the listener, which needs recyclerView,
        // cloudServiceAdapter and gridSpacing. It must therefore stay after they are created.
        tabGroup.check(R.id.rb_service);
        cloudServiceAdapter.setItemClickListener(this);
        deviceListAdapter.setItemClickListener(this);
        // A long click offers deletion only for services no longer in service;
        // ServiceDeleteListener handles the dialog's delete button.
        cloudServiceAdapter.setItemLongClickListener(new BaseAdapter2.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {
            try {
                ServiceInfo serviceInfo = mData.get(position);
                if (!serviceInfo.isInService()) {
                    SimpleDialog dialog = SimpleDialog.createDefault();
                    dialog.setTitle(getString(R.string.cloud_serviceDelete_confirm));
                    dialog.setMessage(getString(R.string.cloud_serviceDelete_remain));
                    dialog.setLeftText(getString(R.string.system_cancel));
                    dialog.setRightText(getString(R.string.system_delete2));
                    dialog.setTitleGravity(Gravity.CENTER_HORIZONTAL);
                    dialog.setCancelableFlag(true);
                    dialog.setListener(new ServiceDeleteListener(CloudManageFragment.this, serviceInfo));
                    dialog.show(mActivity.getSupportFragmentManager());
                }
            } catch (Exception e) {
                AppLogger.error("on service long click error " + e.toString());
            }
            }
        });
    }

    private void loadServices() {
        // Only this request shows the loading view; the last of the two replies hides it.
        showLoading();
        CloudManager.getInstance().queryAllServices()
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(getScopeProvider()))
                .subscribe(new BaseObserver<List<ServiceInfo>>() {
                    @Override
                    public void onNext(List<ServiceInfo> services) {
                        // The list is replaced in place so cloudServiceAdapter keeps seeing the
                        // same object.
                        mData.clear();
                        mData.addAll(services);
                        // The header is updated right away, even if the device query has not yet
                        // finished.
                        refreshServiceStatus();

                        // Counts this request as done. After reloadData sets 2, the first reply
                        // leaves 1 and waits; the second brings it to 0 and redraws.
                        lock.decrementAndGet();
                        if (lock.get() <= 0) {
                            dismissLoading();
                            refreshViewState();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        getHelper().showToast(R.string.network_getDataFailed);
                        // On failure mData keeps its old contents, and the header is still
                        // recalculated from them.
                        refreshServiceStatus();

                        // Errors count toward the lock too, so the loading view is hidden even
                        // when a request fails.
                        lock.decrementAndGet();
                        if (lock.get() <= 0) {
                            dismissLoading();
                            refreshViewState();
                        }
                    }
                });

    }

    private void loadDevices() {
        // Only the arrival of a reply is used; the returned status list is not kept by this
        // fragment.
        CloudManager.getInstance().queryDeviceStatuses().observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new BaseObserver<List<CloudDeviceInfo>>() {
            @Override
            public void onNext(List<CloudDeviceInfo> cloudDeviceInfos) {
                lock.decrementAndGet();
                if (lock.get() <= 0) {
                    dismissLoading();
                    refreshViewState();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                lock.decrementAndGet();
                if (lock.get() <= 0) {
                    dismissLoading();
                    refreshViewState();
                }
            }
        });
    }

    /**
     * Package-private so ServiceDeleteListener can reload the data after a deletion.
     */
    void reloadData() {
        // the view is refreshed once both requests have finished
        lock = new AtomicInteger(2);
        loadServices();
        loadDevices();
    }

    /**
     * Hides the tip 3000 ms after the click by posting to the fragment's handler.
     */
    private void hideTipLater() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTip.setVisibility(View.GONE);
            }
        }, 3000L);
    }

    /**
     * Mode 2 builds a three-column grid with spacing and 10 dp of top padding; mode 1 builds a
     * plain vertical list. In both modes deviceListAdapter ends up on the RecyclerView.
     */
    private void switchLayout() {
        if (swichViewPosition == 2) {//筛选布局
            // The rounded background moves between rl_switch and rl_switch_root according to the
            // mode.
            findView(R.id.rl_switch_root).setBackgroundResource(0);
            findView(R.id.rl_switch).setBackgroundResource(R.drawable.bg_round_corners);
            // The adapter receives the same mode value, 1 or 2.
            deviceListAdapter.setLayoutType(swichViewPosition);
            // The switch icon shows the layout that the next tap will select.
            ivSwitch.setImageResource(R.drawable.list_style_linear);
            // Removing before adding keeps the decoration from being added twice when grid mode is
            // chosen again.
            recyclerView.removeItemDecoration(gridSpacing);
            recyclerView.addItemDecoration(gridSpacing);
            recyclerView.setPadding(0, ScreenUtils.dpToPxInt(10.0F, getContext()), 0, 0);
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        } else {//线性布局
            findView(R.id.rl_switch).setBackgroundResource(0);
            findView(R.id.rl_switch_root).setBackgroundResource(R.drawable.bg_round_corners);
            deviceListAdapter.setLayoutType(swichViewPosition);
            ivSwitch.setImageResource(R.drawable.list_style_grid);
            recyclerView.setPadding(0, 0, 0, 0);
            recyclerView.removeItemDecoration(gridSpacing);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
        }
        recyclerView.setAdapter(deviceListAdapter);
    }

    private void refreshViewState() {
        // One-shot jump: the flag is cleared first, and the manage page opens for the first
        // service only when mData is non-empty.
        if (isServiceSwitch){
            AppLogger.error("payment jump to new");
            isServiceSwitch = false;
            if (!mData.isEmpty()) {
                ServiceInfo info = mData.get(0);
                //进入管理界面
                ARouter.getInstance().build(com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getYiHomeFlavor()) && accountHolder.serverInfo.getLocation() == ServerInfo.ServerLocation.CHINA ? "/china/manage" : "/cloud/manage")
                        .withSerializable("chooseOrder", info).navigation(getActivity(), REQUEST_MANAGE);
            }
        }
        // Every empty-state and new-user view is hidden first; the branches below then show only
        // the ones that apply.
        findView(R.id.iot_tv_empty_service).setVisibility(View.GONE);
        findView(R.id.rl_empty_service).setVisibility(View.GONE);
        findView(R.id.rl_empty_device).setVisibility(View.GONE);
        findView(R.id.ll_new_user).setVisibility(View.GONE);
        if (tabGroup.getCheckedRadioButtonId() == R.id.rb_service) {
            cloudServiceAdapter.notifyDataSetChanged();
            findView(R.id.rl_switch).setVisibility(View.GONE);
            // IoT platforms show only the IoT empty view, and only when there are no services.
            if (com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getIotFlavor()) || com.syvolin.cloud.newCloud.CloudManager.getModuleConfig().getPlatform().equals(com.syvolin.cloud.constants.CloudConstants.CloudConfigManager.getIotSecondaryFlavor())) {
                if (mData.isEmpty()) {//无服务时显示空View
                    findView(R.id.iot_tv_empty_service).setVisibility(View.VISIBLE);
                    // Clicks on the empty view go to onClick, which opens the C6 purchase.
                    findView(R.id.iot_tv_empty_service).setOnClickListener(this);
                }
            } else {
                //新用户
                if (CloudManager.getInstance().isTrialUser()) {
                    findView(R.id.ll_new_user).setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                    if (!mData.isEmpty()) {
                        layoutParams.topMargin = ScreenUtils.dpToPxInt(30.0F, getContext());
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_new_user);
                        findView(R.id.tvNewTip).setVisibility(View.GONE);
                    } else {
                        layoutParams.topMargin = 0;
                        layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_switch);
                        findView(R.id.tvNewTip).setVisibility(View.VISIBLE);
                    }
                } else {
                    // Other users get the list below the switch row, plus the empty-service view
                    // when mData is empty.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                    layoutParams.topMargin = 0;
                    layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_switch);
                    findView(R.id.rl_empty_service).setVisibility(mData.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        } else if (tabGroup.getCheckedRadioButtonId() == R.id.rb_device) {
            deviceListAdapter.notifyDataSetChanged();
            // An empty device list shows its empty view and hides the layout switch; a non-empty
            // list does the reverse.
            findView(R.id.rl_empty_device).setVisibility(mCloudManagementDeviceList.isEmpty() ? View.VISIBLE : View.GONE);//设备列表-空状态
            findView(R.id.rl_switch).setVisibility(mCloudManagementDeviceList.isEmpty() ? View.GONE : View.VISIBLE);//显示布局切换
        }
    }

    private void refreshServiceStatus() {
        // Subscription state comes from CloudManager, while the start time comes from the loaded
        // services.
        boolean hasService = CloudManager.getInstance().isHasService();
        // Starts at the current time, so with no services the minimum stays at now. Otherwise it
        // becomes the earliest start time: starts of today 09:00 and two days ago give two days
        // ago.
        long smallestStartTime = System.currentTimeMillis();
        for (ServiceInfo info : mData) {
            smallestStartTime = Math.min(smallestStartTime, info.getStartTime());
        }
        if (hasService) {
            ivCrown.setImageResource(R.drawable.icon_crown_colorful);
        } else {
            ivCrown.setImageResource(R.drawable.icon_crown_grey);
        }
        // Without service, the tip depends on whether a purchase is possible: the no-cloud text if
        // so, the expired text otherwise. The state view is hidden.
        if (!hasService) {
            //没有实例
            tvCloudServiceTips.setVisibility(View.VISIBLE);
            if (CloudManager.getInstance().isPurchasable()) {
                tvCloudServiceTips.setText(R.string.cloud_no_cloud_state_warn);
            } else {
                tvCloudServiceTips.setText(R.string.cloud_expired_cloud_state_warn);
            }
            tvCloudServiceState.setText(getString(R.string.cloud_yi_cloud_status, getString(R.string.cloud_activate_not)));
            mCloudStateView.setVisibility(View.GONE);
        } else {
            // If the earliest start falls on today, the tip says the service can be used from
            // tomorrow and the state view is hidden. In the example above it is not the same day,
            // so the state view shows instead. An empty mData keeps now as the start, which counts
            // as today.
            boolean withinDay = DateUtils2.isSameDay(System.currentTimeMillis(), smallestStartTime);

            if (withinDay) {
                tvCloudServiceTips.setVisibility(View.VISIBLE);
                tvCloudServiceTips.setText(R.string.cloud_cloud_use_date_temorrow);
                mCloudStateView.setVisibility(View.GONE);
            } else {
                tvCloudServiceTips.setVisibility(View.GONE);
                mCloudStateView.setVisibility(View.VISIBLE);
            }
            tvCloudServiceState.setText(getString(R.string.cloud_yi_cloud_status, getString(R.string.cloud_state_subcribed)));
        }
    }
}
