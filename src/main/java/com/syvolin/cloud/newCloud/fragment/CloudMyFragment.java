/*
 * Shows the cloud-recording subscription state of one camera and lets the user change its upload
 * settings, buy or renew, and open related pages. newInstance puts the uid, model and pin flag
 * into the arguments, and onViewCreated reads them back, looks up the device, binds the views and
 * disables the rows that need data. Each time the fragment becomes visible, loadCloudInfo fetches
 * DeviceCloudInfo, bindCloudInfo writes it into the views, and then loadFreeCloudInfo updates the
 * free-trial banner. Switch changes go through onSwitchChanged to updateUploadSetting, which asks
 * the server and puts the switch back if the call fails. Across all of these, the server location,
 * the online flag and supportAllDay decide the texts and which rows are enabled.
 */
package com.syvolin.cloud.newCloud.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceBuilder;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.h5.H5Activity;
import com.syvolin.base.http.ServerInfo;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.ui.SimpleBarFragment;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ScreenUtils;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.cloud.R;
import com.syvolin.cloud.beans.CloudRecordRequest;
import com.syvolin.cloud.newCloud.activity.CloudManagementActivity;
import com.syvolin.cloud.newCloud.bean.DeviceCloudInfo;
import com.syvolin.cloud.newCloud.bean.FreeCloudInfo;
import com.syvolin.cloud.newCloud.CloudEnvironment;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.cloud.newCloud.device.DeviceUtils;
import com.syvolin.cloud.newCloud.interactor.CloudRepository;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CloudMyFragment extends SimpleBarFragment implements View.OnClickListener, zjSwitch.OnSwitchChangedListener {

     /**
      * No code here assigns these package-private fields. getContentLayoutId passes this fragment
      * to injectImageFragment before the layout is inflated, and onViewCreated then uses
      * deviceManager, serverInfo, tracker and brandName.
      */
     DeviceBuilder tracker;

     DeviceManager deviceManager;
     CloudRepository cloudPresenter;

     ServerInfo serverInfo;

     String brandName;//品牌名称

    /**
     * Holds the last DeviceCloudInfo that loaded successfully, and stays null until the first load
     * succeeds. onClick reads it to choose between the order, renewal and purchase pages.
     */
    protected DeviceCloudInfo deviceCloudInfo;
    /**
     * Comes from the last bound DeviceCloudInfo. It controls whether the mode row can appear and
     * whether updateUploadSetting keeps the user's chosen mode.
     */
    private boolean supportAllDay;

    private String deviceUid;
    private String deviceModel;
    private boolean needPinCode;

    private TextView dueDateText, uploadVideoText, uploadTotalText, serviceStatusText, switchHintText, buyButton, orderInfoText, cameraNameText, switchSubtitleText;
    protected zjSwitch cloudSwitch, modeSwitch;
    private LabelLayout enterCloudLayout, cloudSwitchLayout, modeLayout, videoDownloadLayout, peopleStatisticsLayout, buyCloudLayout, orderLayout;
    /**
     * Built on the first click with the uid, model and pin flag held at that moment, then reused
     * for every later click.
     */
    private Intent cachedIntent;//缓存Intent，下次跳转时不用重新设置数据
    private ImageView popCloseView;
    /**
     * Set to true in onViewCreated only when the device is online at that time; nothing in this
     * class sets it back to false. It gates the upload switch row and, on China servers, the buy
     * row.
     */
    private boolean cloudSwitchEnabled;
    private String deviceName;
    private TextView serviceTimeText;
    private TextView expireTimeText;
    private View freeChargeLayout;

    /**
     * FAQ pages for Europe, other international servers and China; the FAQ click picks one of them
     * by server location.
     */
    static final String H5_FAQ_EU = "https://api.vendor.example/homecamera/yut_2_cloud_euro.html";
    static final String H5_FAQ_INTL = "https://api.vendor.example/homecamera/yut_2_cloud.html";
    static final String H5_FAQ_CN = "https://app.vendor.example/cnApph5/homeFaq/";

    /**
     * Looked up by uid in onViewCreated and may be null, so every use checks it first.
     */
    protected DeviceInfo2 device;

    /**
     * The mode row is shown only when all three hold: the server is outside China, upload is on,
     * and the device supports all-day recording. In every other case the row is hidden.
     */
    private void refreshCloudSwitch(boolean isChecked) {
        cloudSwitch.setChecked(isChecked);
        if (!isChinaServer() && isChecked && supportAllDay) {
            modeLayout.setVisibility(View.VISIBLE);
        } else {
            modeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The banner is shown only when exactly 7, 3, 1 or 0 days remain. It is skipped when the whole
     * subscription spans 2 days or fewer, and also when it was dismissed earlier and
     * daysBetween(dismissal, now) is 0 or less. For example, with 3 days left and a dismissal the
     * day before, the banner shows again.
     */
    private void showExpireReminder(long endTime, long startTime) {
        long our = System.currentTimeMillis();
        int days = DateUtils2.INSTANCE.daysBetween(System.currentTimeMillis(), endTime);
        if (days == 7 || days == 3 || days == 1 || days == 0) {
            // The dismissal time is stored per device, so dismissing it for one camera does not
            // hide it for another.
            long shownDays = getHelper().getLong("CLOUD_SHOWN_DAYS" + deviceUid, 0);
            if (DateUtils2.INSTANCE.daysBetween(startTime, endTime) <= 2) return;
            if (shownDays != 0 && DateUtils2.INSTANCE.daysBetween(shownDays, our) <= 0) return;
            findView(R.id.llCloudExpireReminder).setVisibility(View.VISIBLE);
        }
        // The message text is filled in even when the banner stays hidden.
        String expiredDateStr = DateUtils2.INSTANCE.formatDateNumeric(endTime);
        ((TextView) findView(R.id.popMessage)).setText(String.format(getString(R.string.payment_hint_deductionTime), days, expiredDateStr));
        popCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findView(R.id.llCloudExpireReminder).setVisibility(View.GONE);
                // Saves the time this reminder was set up, not the moment of the click, as the
                // dismissal stamp.
                getHelper().putLong("CLOUD_SHOWN_DAYS" + deviceUid, our);
            }
        });
    }

    private void bindCloudInfo(DeviceCloudInfo deviceCloudInfo) {
        // getString and getResources need an attached activity. A response that arrives after the
        // fragment is detached is therefore dropped here.
        if( getActivity() == null ) {
            return;
        }
        int videoDays = deviceCloudInfo.getSubtype();
        supportAllDay = deviceCloudInfo.isSupportAllDay();
        long startTime = deviceCloudInfo.getStartTime();
        long endTime = deviceCloudInfo.getEndTime();
        long todayDuration = deviceCloudInfo.getSumVideoDuration();//视频总时长
        long videoDuration = deviceCloudInfo.getTodayVideoDuration();//当天视频总时长
        //startTime和endTime有一个未获取就不显示到期时间
        if (deviceCloudInfo != null && (deviceCloudInfo.getStartTime() == 0 || deviceCloudInfo.getEndTime() == 0)) {
            disableUnavailableLayouts();
            return;
        }

        if (supportAllDay) {
            switchSubtitleText.setText(R.string.cloud_my_cloud_upload_CVR);
        }

        // Pins the camera name to the top of its parent once subscription data is shown.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cameraNameText.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            cameraNameText.setLayoutParams(layoutParams);
        }

        long currentTime = System.currentTimeMillis();
        int days = DateUtils2.INSTANCE.daysBetween(currentTime, deviceCloudInfo.getEndTime());

        if (deviceCloudInfo.isInService()) {//订阅中
            // When the device is offline, the switch is shown off whatever the server reports, and
            // the mode switch keeps its previous state.
            if (!cloudSwitchEnabled) {//设备处于脱机状态
                refreshCloudSwitch(false);
            } else {//设备处于在线状态
                refreshCloudSwitch(deviceCloudInfo.isOpenCloud());
                modeSwitch.setChecked(deviceCloudInfo.isOpenDetection());
            }
            serviceStatusText.setText(R.string.cloud_serviceUsing);
            switchHintText.setText(R.string.cloud_videoUpload_switch_hint);
            cloudSwitchLayout.setLayoutEnable(cloudSwitchEnabled);
            // People statistics is enabled only when device.isExpired() returns true.
            if (device != null && device.isExpired()) {
                peopleStatisticsLayout.setLayoutEnable(true);
            } else {
                peopleStatisticsLayout.setLayoutEnable(false);
            }
            // The colors are reset to normal first, because the fragment binds again on every
            // resume and an earlier expired or near-expiry bind may have turned them red.
            dueDateText.setTextColor(getResources().getColor(R.color.black60));
            uploadVideoText.setTextColor(getResources().getColor(R.color.black60));
            orderInfoText.setTextColor(getResources().getColor(R.color.black60));
            dueDateText.setText(String.format(getString(R.string.cloud_expiredHint), days));
            updateUploadDuration(todayDuration, videoDuration, videoDays);
            if (isChinaServer()) {
                // On China servers, free or Apple-sourced subscriptions get the in-service label
                // instead of the repurchase label.
                if (deviceCloudInfo.isFreeService() || deviceCloudInfo.isFromApple()) {
                    buyButton.setText(R.string.cloud_subscription_inService);
                } else {
                    buyButton.setText(R.string.cloud_repurchase);
                }
                orderInfoText.setText(getString(R.string.cloud_serviceValidity) + DateUtils2.INSTANCE.formatDateRange(deviceCloudInfo.getStartTime(), deviceCloudInfo.getEndTime()));
            } else {//国际版
                showExpireReminder(deviceCloudInfo.getEndTime(), deviceCloudInfo.getStartTime());
                // The pay type is stored on the button as a tag for use elsewhere.
                buyButton.setTag(deviceCloudInfo.getPayType());
                if (deviceCloudInfo.isAutoRenew()) {//自动续订
                    if (!deviceCloudInfo.isInService()) {
                        buyButton.setText(R.string.cloud_goToBuy);
                        orderInfoText.setText(getString(R.string.payment_order_end_time) + DateUtils2.INSTANCE.formatDateForLocale(deviceCloudInfo.getEndTime()));
                    } else {
                        buyButton.setText(R.string.cloud_subscription_in);
                        orderInfoText.setText(getString(R.string.cloud_international_subscription_order_next_payment_time) + DateUtils2.INSTANCE.formatDateNumeric(deviceCloudInfo.getEndTime()));
                    }
                } else {//不自动续订
                    buyButton.setText(R.string.cloud_subscription_inService);
                    orderInfoText.setText(getString(R.string.payment_endTime) + DateUtils2.INSTANCE.formatDateForLocale(deviceCloudInfo.getEndTime()));
                }
            }

            // With fewer than 10 days left, the due date turns red, and so does the order text if
            // its view is enabled. For example, 9 days turns red while 10 does not.
            if (days < 10) {
                dueDateText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                if (orderInfoText.isEnabled()) {
                    orderInfoText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                }
            }
        } else {//已过期
            refreshCloudSwitch(false);
            cloudSwitchLayout.setLayoutEnable(false);
            peopleStatisticsLayout.setLayoutEnable(false);
            // Adds the remaining days, which can be negative once expired, to the retention
            // length. With 7 retention days and days at -3 this gives 4; with days at -10 it gives
            // -3, which shows the no-video text.
            int uploadCount = videoDays + days;
            uploadTotalText.setVisibility(View.VISIBLE);
            if (isChinaServer()) {
                buyButton.setText(R.string.cloud_purchase);
            } else {
                buyButton.setText(R.string.cloud_goToBuy);
            }
            if (uploadCount < 0) {
                uploadTotalText.setText(R.string.cloud_noVideo_Upload);
            } else {
                uploadTotalText.setText(String.format(getString(R.string.cloud_videoDeleteHint), uploadCount));
            }

            // A device that was never bound to a subscription shows "no subscription". A bound one
            // shows the expired texts in red.
            if (!deviceCloudInfo.hasBind()) {
                serviceStatusText.setText(R.string.cloud_noSubscription);
                buyButton.setText(R.string.cloud_goToBuy);
            } else {
                serviceStatusText.setText(R.string.cloud_serviceExpired);
                switchHintText.setText(R.string.cloud_videoUpload_switch_hint2);
                dueDateText.setText(R.string.cloud_expired);
                uploadVideoText.setText(R.string.cloud_videoUpload_stop);
                dueDateText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                uploadVideoText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                orderInfoText.setText(R.string.cloud_serviceExpired);
            }
            if (orderInfoText.isEnabled())
                orderInfoText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
        }
        // After any complete bind the download row is enabled, whether the subscription is active
        // or expired.
        videoDownloadLayout.setLayoutEnable(true);
        if (!cloudSwitchEnabled) {//设备处于脱机状态
            if (isChinaServer()) {
                buyCloudLayout.setLayoutEnable(false);
            }
        }

        // International servers hide the remaining-days text while the subscription is active and
        // show it once expired; China servers always show it.
        if (!isChinaServer() && deviceCloudInfo.isInService()) {//国际版服务期内隐藏剩余天数
            dueDateText.setVisibility(View.GONE);
        } else {
            dueDateText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Values below 60 use the single-unit format; larger ones are split with /60 and %60, so 135
     * becomes 2 and 15. China servers show the todayDuration value in uploadTotalText and the
     * videoDuration value in uploadVideoText. Other servers show only the todayDuration value, in
     * uploadVideoText, and hide uploadTotalText.
     */
    private void updateUploadDuration(long todayDuration, long videoDuration, int videoDays) {
        String totalUploadTimeStr, todayUploadTimeStr;
        if (todayDuration < 60) {
            totalUploadTimeStr = String.format(getString(R.string.cloud_videoUpload_totalMinute), videoDays, todayDuration);
        } else {
            totalUploadTimeStr = String.format(getString(R.string.cloud_videoUpload_totalHour), videoDays, todayDuration / 60, todayDuration % 60);
        }
        if (videoDuration < 60) {
            todayUploadTimeStr = String.format(getString(R.string.cloud_videoUploaded_minute), videoDuration);
        } else {
            todayUploadTimeStr = String.format(getString(R.string.cloud_videoUploaded_hour), videoDuration / 60, videoDuration % 60);
        }
        if (isChinaServer()) {
            uploadTotalText.setText(totalUploadTimeStr);
            uploadVideoText.setText(todayUploadTimeStr);
            uploadTotalText.setVisibility(View.VISIBLE);
        } else {
            uploadVideoText.setText(totalUploadTimeStr);
            uploadTotalText.setVisibility(View.GONE);
        }
    }

    private boolean isChinaServer() {
        return serverInfo.getLocation() == ServerInfo.ServerLocation.CHINA;
    }

    private boolean isEuropeServer() {
        return serverInfo.getLocation() == ServerInfo.ServerLocation.EUROPE;
    }

    /**
     * The free-trial query runs after both success and failure, so the banner still refreshes when
     * the main query fails. The deviceCloudInfo field is assigned only after a successful bind.
     * AutoDispose ends the subscription with the scope provider's lifecycle.
     */
    private void loadCloudInfo() {
        showLoading();
        CloudManager.getInstance().queryDeviceCloudInfo(deviceUid).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new BaseObserver<DeviceCloudInfo>() {
            @Override
            public void onNext(DeviceCloudInfo deviceCloudInfo) {
                dismissLoading();
                bindCloudInfo(deviceCloudInfo);
                loadFreeCloudInfo();
                CloudMyFragment.this.deviceCloudInfo = deviceCloudInfo;
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                dismissLoading();
                loadFreeCloudInfo();
            }
        });
    }

    /**
     * Used in onClick; only the international cloud-management page starts an activity with this
     * intent.
     */
    private Intent getCachedIntent() {
        if (cachedIntent == null) {
            cachedIntent = new Intent();
            cachedIntent.putExtra("uid", deviceUid);
            cachedIntent.putExtra("model", deviceModel);
            cachedIntent.putExtra("is_need_pin_code", needPinCode);
        }
        return cachedIntent;
    }

    /**
     * Cycles of 1, 3, 6 and 12 have their own strings; any other value goes into the generic
     * months format, so 9 gives that format filled with 9.
     */
    public static String getServiceCycleText(Context context, int serviceCycle) {
        String cycleText;
        if (serviceCycle == 1) {
            cycleText = context.getString(R.string.system_oneMonth);
        } else if (serviceCycle == 3) {
            cycleText = context.getString(R.string.system_quarter);
        } else if (serviceCycle == 6) {
            cycleText = context.getString(R.string.system_sixMonths);
        } else if (serviceCycle == 12) {
            cycleText = context.getString(R.string.system_oneYear);
        } else {
            cycleText = String.format(context.getString(R.string.system_months), serviceCycle);
        }
        return cycleText;
    }

    /**
     * Runs at view creation and whenever start or end time is missing. The buy row follows the
     * online flag, while the switch, download and statistics rows are disabled. The enter row is
     * disabled only when the device exists and isExpired() is false.
     */
    private void disableUnavailableLayouts() {
        refreshCloudSwitch(false);
        buyCloudLayout.setLayoutEnable(cloudSwitchEnabled);
        cloudSwitchLayout.setLayoutEnable(false);
        videoDownloadLayout.setLayoutEnable(false);
        peopleStatisticsLayout.setLayoutEnable(false);
        if (device!=null && !device.isExpired())
            enterCloudLayout.setLayoutEnable(false);
    }

    /**
     * The argument keys must match the ones onViewCreated reads.
     */
    public static CloudMyFragment newInstance(String uid, String model, boolean isNeedPinCode) {
        CloudMyFragment myFragment = new CloudMyFragment();
        Bundle arguments = new Bundle();
        arguments.putString("uid", uid);
        arguments.putString("model", model);
        arguments.putBoolean("is_need_pin_code", isNeedPinCode);
        myFragment.setArguments(arguments);
        return myFragment;
    }

    private void loadFreeCloudInfo() {
        showLoading();
        CloudManager.getInstance().queryFreeCloudInfo(deviceUid).observeOn(AndroidSchedulers.mainThread()).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new BaseObserver<FreeCloudInfo>() {
            @Override
            public void onNext(FreeCloudInfo freeCloudInfo) {
                dismissLoading();
                // The banner shows only when shouldActive() is true. Its deadline turns red when
                // fewer than 30 days remain before getExpiredTime.
                if (freeCloudInfo.shouldActive()) {
                    String seviceTime;
                    String expireTime = getString(R.string.cloud_activateDeadline) + DateUtils2.INSTANCE.formatDateForLocale(freeCloudInfo.getExpiredTime());
                    seviceTime = String.format(getString(R.string.cloud_activate), getServiceCycleText(getContext(), freeCloudInfo.getServiceCycle()));
                    if (DateUtils2.INSTANCE.daysBetween(System.currentTimeMillis(), freeCloudInfo.getExpiredTime()) < 30) {
                        expireTimeText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                    }
                    expireTimeText.setText(expireTime);
                    serviceTimeText.setText(seviceTime);
                    freeChargeLayout.setVisibility(View.VISIBLE);
                } else {
                    freeChargeLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                dismissLoading();
            }
        });
    }

    /**
     * Called from onResume and onHiddenChanged, so data reloads each time the fragment becomes
     * visible.
     */
    public void refreshCloudInfo() {
        loadCloudInfo();
    }

    protected void updateUploadSetting(boolean uploadStatus, boolean modeStatus) {
        // The tracking event records the requested mode before it may be overridden on the next
        // lines.
        tracker.build(getActivity()).event("CloudSetting_motionOnly_click").param("attach1", modeStatus ? "on" : "off").send();
        showLoading();
        // Without all-day support the method is always "0". Otherwise a checked mode switch sends
        // "0" and an unchecked one sends "1".
        modeStatus = supportAllDay ? modeStatus : true;//不支持全天录像时录像类型固定为"0"
        String method = modeStatus ? "0" : "1";
        CloudManager.getInstance().getCloudModeStatus(uploadStatus, deviceUid, method).as(AutoDispose.autoDisposable(getScopeProvider())).subscribe(new BaseObserver<String>() {
            @Override
            public void onNext(String s) {
                dismissLoading();
                // On success the switch keeps the requested state and the device refreshes. On
                // failure the switch is set to the opposite of the request, undoing the optimistic
                // toggle made by the click.
                refreshCloudSwitch(uploadStatus);
                EventBus.getInstance().post(new DeviceUtils());
                if (device != null) {
                    device.refresh();
                }
            }

            @Override
            public void onError(Throwable t) {
                super.onError(t);
                dismissLoading();
                refreshCloudSwitch(!uploadStatus);
            }
        });
    }

    /**
     * Used when the user taps buy and no active subscription is loaded.
     */
    protected void purchaseAgain(){
        CloudManager.getInstance().openDefaultPurchase();
        tracker.build(getActivity()).event("PurchaseAgain").param("result","Click").send();
    }

    @Override
    protected int getContentLayoutId() {
        // Injection runs here, before the layout is inflated, so the injected fields are ready by
        // onViewCreated.
        com.syvolin.cloud.newCloud.CloudManager.getCloudComponent().injectImageFragment(this);
        return R.layout.cl_fragment_cloud_my;
    }

    @Override
    public void onBackClick(View view) {
        // Returns the current status text to the calling activity. If the cached free-trial info
        // for this device can still be activated, the "to experience" text is returned instead.
        String status = serviceStatusText.getText().toString();
        Intent intent = new Intent();
        FreeCloudInfo freeCloudInfo = null;
        if (device != null) {
            freeCloudInfo = CloudManager.getInstance().getFreeCloudInfo(device.getName());
        }
        if (freeCloudInfo != null && freeCloudInfo.shouldActive()) {
            intent.putExtra("cloudDeviceState", getString(R.string.cloud_to_experience));
        } else {
            intent.putExtra("cloudDeviceState", status);
        }
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When request 4001 returns RESULT_OK, the free-trial banner is hidden without querying
        // again.
        if (requestCode == 4001 && resultCode == -1) {
            freeChargeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Built for every click, though only the international cloud-management branch uses it.
        Intent intent = getCachedIntent();
        int id = v.getId();
        if (id == R.id.enterMyCloud) {
            // The -1L and false arguments are passed as they stand; the receiver decides what they
            // mean.
            EventBus.getInstance().post(new CloudRecordRequest(deviceName, deviceUid, -1L, false));
            tracker.build(getActivity()).event("EnterCloud").param("result","UserpageCloud").send();
        } else if (id == R.id.buyMyCloudLabel) {
            // On China servers, a device whose getMacAddress equals this string goes to the
            // onPurchaseBlocked hook, which returns before tracking.
            if (isChinaServer() && device != null && "yunyi.camera.v1".equals(device.getMacAddress())) {
                onPurchaseBlocked();
                return;
            }
            tracker.build(getActivity()).event("cloudChannel_cloudSetting").send();
            if (deviceCloudInfo!=null && deviceCloudInfo.isInService()){//订阅中
                // Only China servers, with the device online and a paid, non-Apple subscription,
                // open renewal on the existing order. Any other active subscription opens its
                // order page.
                if (isChinaServer() && cloudSwitchEnabled && !deviceCloudInfo.isFreeService() && !deviceCloudInfo.isFromApple()) {
                    CloudManager.getInstance().openPurchaseWithOrder(deviceUid, deviceCloudInfo.getOrderCode(), false, String.valueOf(deviceCloudInfo.getSkuId()), null);
                }else {
                    CloudManager.getInstance().openOrderPage(deviceCloudInfo.getOrderCode());
                }
            }else {
                purchaseAgain();
            }
        } else if (id == R.id.myCloudSwitch) {
            // Reports the inverted state to the listener, then flips the switch itself, so tapping
            // the row behaves like tapping the switch.
            onSwitchChanged(cloudSwitch, !cloudSwitch.isChecked());
            cloudSwitch.setChecked(!cloudSwitch.isChecked());
        } else if (id == R.id.myCloudMode) {
            onSwitchChanged(modeSwitch, !modeSwitch.isChecked());
            modeSwitch.setChecked(!modeSwitch.isChecked());
        } else if (id == R.id.myCloudPeopleStatistics) {
            // Passes the current upload switch state to the statistics page.
            ARouter.getInstance().build("/app/people_statistics").withString("uid", deviceUid).withBoolean("chooseIsOpenCloud", cloudSwitch.isChecked()).navigation();
            tracker.build(getActivity()).event("CloudSetting_passengerFlow_click").send();
        } else if (id == R.id.myCloudVideoDownload) {
            ARouter.getInstance().build("/cloud/videodownload").navigation();
        } else if (id == R.id.myOrderLabel) {
            // Without loaded subscription data there is no order code, so the guide page opens
            // instead.
            if (deviceCloudInfo != null) {
                CloudManager.getInstance().openOrderPage(deviceCloudInfo.getOrderCode());
            } else {
                CloudManager.getInstance().openCloudGuide();
            }
        } else if (id == R.id.myDeviceManager) {
            // For one specific package name, or for that app name on a non-China server, the help
            // page opens. Otherwise China opens the cloud manage page and other servers start
            // CloudManagementActivity with the cached extras.
            if (getActivity().getPackageName().equals("com.yitechnology.kamihome") || (!isChinaServer() && CloudEnvironment.getAppName().equals("yihome"))) {
                CloudManager.getInstance().openHelpPage();
            } else {
                if (isChinaServer()) {
                    CloudManager.getInstance().openCloudManage();
                } else {
                    intent.setClass(getActivity(), CloudManagementActivity.class);
                    startActivity(intent);
                }
            }
        } else if (id == R.id.freeChargeBtn) {
            CloudManager.getInstance().openNickNamePage(deviceUid, deviceName);
        } else if (id == R.id.myCloudExplain) {
            tracker.build(getActivity()).event("CloudSetting_faq_click").send();
            String url;
            // The FAQ page is picked by server location: China first, then Europe, then every
            // other server.
            if (isChinaServer())
                url = H5_FAQ_CN;
            else if (isEuropeServer())
                url = H5_FAQ_EU;
            else
                url = H5_FAQ_INTL;
            H5Activity.openUrl(getActivity(), url);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLogger.errorWithTag("CloudMyFragment", " onHiddenChanged: " + hidden);
        // Reloads only when the fragment becomes visible; becoming hidden triggers nothing.
        if (!hidden) {
            refreshCloudInfo();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while hidden, since onHiddenChanged reloads once the fragment is shown.
        if (!isHidden()) {
            refreshCloudInfo();
        }
    }

    /**
     * Empty hooks for subclasses: one for the blocked-purchase case and one for turning upload on
     * under a China server.
     */
    protected void onPurchaseBlocked(){}
    protected void onCloudSwitchEnabled(boolean checked){}
    @Override
    public void onSwitchChanged(zjSwitch zjSwitch, boolean checked) {
        // Turning the cloud switch on under a China server only calls the hook. Every other change
        // goes straight to the server with the current mode.
        if (zjSwitch == cloudSwitch) {
            if (isChinaServer() && checked) {
                onCloudSwitchEnabled(checked);
            }else {
                updateUploadSetting( checked, modeSwitch.isChecked());
            }
            // The tracking value reads the switch at this moment, not the checked argument.
            tracker.build(getActivity()).event("CloudSetting_uploadswitch_click").param("attach1", cloudSwitch.isChecked() ? "on" : "off").send();
        } else if (zjSwitch == modeSwitch) {
            // A mode change sends the current upload state together with the new mode.
            updateUploadSetting(cloudSwitch.isChecked(), checked);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleResId(R.string.cloud_myCloud);
        setBottomLineHidden(true);
        //获取传入的uid和model
        if (getArguments() != null) {
            deviceUid = getArguments().getString("uid");
            deviceModel = getArguments().getString("model");
            needPinCode = getArguments().getBoolean("is_need_pin_code");
        }
        // Needs the uid read above; a device not found leaves this null, and the null-guarded code
        // then skips it.
        device= deviceManager.findDevice(deviceUid);
        popCloseView = view.findViewById(R.id.ivPopClose);
        freeChargeLayout = view.findViewById(R.id.freeChargeLayout);
        serviceTimeText = view.findViewById(R.id.serviceTimeText);
        expireTimeText = view.findViewById(R.id.expireTimeText);
        uploadVideoText = view.findViewById(R.id.cloudUploadVideoText);
        dueDateText = view.findViewById(R.id.cloudDueDateText);
        cameraNameText = (TextView) view.findViewById(R.id.cloudCameraNameText);
        ImageView imageView = view.findViewById(R.id.cloudCameraSnapImg);
        videoDownloadLayout = view.findViewById(R.id.myCloudVideoDownload);
        peopleStatisticsLayout = view.findViewById(R.id.myCloudPeopleStatistics);
        cloudSwitchLayout = view.findViewById(R.id.myCloudSwitch);
        switchSubtitleText = cloudSwitchLayout.getSubtitleView();
        cloudSwitch = (zjSwitch) cloudSwitchLayout.getIndicatorView();
        switchHintText = (TextView) view.findViewById(R.id.switchhint);
        cloudSwitch.setOnSwitchChangedListener(CloudMyFragment.this);

        // The people-statistics row stays visible only when getMacAddress equals this string.
        if (device != null) {
            device.getNickname();
            if (!"yunyi.camera.htwo1".equals(device.getMacAddress())) {
                peopleStatisticsLayout.setVisibility(View.GONE);
            }

            if (device.isOnline()) {
                cloudSwitchEnabled = true;
            }

            // The text shown as the camera name comes from getIp().
            deviceName = device.getIp();
            cameraNameText.setText(deviceName);
        }
        modeLayout = view.findViewById(R.id.myCloudMode);
        modeSwitch = (zjSwitch) modeLayout.getIndicatorView();
        modeSwitch.setOnSwitchChangedListener(this);
        // This must come after modeLayout is assigned, because refreshCloudSwitch changes that
        // row's visibility.
        refreshCloudSwitch(false);

        enterCloudLayout = view.findViewById(R.id.enterMyCloud);
        serviceStatusText = (TextView) enterCloudLayout.getDescriptionView();
        uploadTotalText = enterCloudLayout.getSubtitleView();

        orderLayout = view.findViewById(R.id.myOrderLabel);
        TextView titleView = orderLayout.getTitleView();
        TextView subtitleTextView = orderLayout.getSubtitleView();

        buyCloudLayout = view.findViewById(R.id.buyMyCloudLabel);
        buyButton = (TextView) buyCloudLayout.getDescriptionView();
        orderInfoText = buyCloudLayout.getSubtitleView();
        TextView buyTitle = buyCloudLayout.getTitleView();
        // China servers show the buy action as a padded, rounded green button. International
        // servers get subscription titles and the "go to buy" and "no subscription" defaults until
        // data arrives.
        if (isChinaServer()) {
            titleView.setText(R.string.payment_myOrder);
            buyCloudLayout.getIndicatorView().setVisibility(View.GONE);
            int dp5 = ScreenUtils.dpToPxInt(5, getActivity());
            buyButton.setPadding(dp5, dp5, dp5, dp5);
            buyButton.setMinWidth(ScreenUtils.dpToPxInt(48, getActivity()));
            buyButton.setGravity(Gravity.CENTER);
            buyButton.setBackgroundResource(R.drawable.btn_round_green);
            buyButton.setTextColor(getResources().getColor(R.color.buy_cloud_text_color));
        } else {//国际版
            titleView.setText(R.string.cloud_subscription);
            buyButton.setText(R.string.cloud_goToBuy);
            serviceStatusText.setText(R.string.cloud_noSubscription);
            buyTitle.setText(R.string.cloud_subscription);
            orderInfoText.setText(R.string.cloud_goToBuy);
            subtitleTextView.setText(R.string.cloud_subscriptionRecord);
            findView(R.id.ctvUrl).setVisibility(View.GONE);
        }

        orderLayout.setOnClickListener(this);
        buyCloudLayout.setOnClickListener(this);
        enterCloudLayout.setOnClickListener(this);
        modeLayout.setOnClickListener(this);
        cloudSwitchLayout.setOnClickListener(this);
        videoDownloadLayout.setOnClickListener(this);
        peopleStatisticsLayout.setOnClickListener(this);
        findView(R.id.myDeviceManager).setOnClickListener(this);
        findView(R.id.myCloudExplain).setOnClickListener(this);
        // Hides the FAQ row for this one brand name value.
        if ("kuke".equals(brandName)) {
            findView(R.id.myCloudExplain).setVisibility(View.GONE);
        }
        findView(R.id.freeChargeBtn).setOnClickListener(this);

        // Keeps the data-dependent rows disabled until bindCloudInfo receives usable times.
        disableUnavailableLayouts();
        // Uses the drawable id returned by device.getVolume(), or a default camera image when the
        // device is missing.
        imageView.setImageResource(device != null ? device.getVolume() : R.drawable.choose_camera_type_g1);

        tracker.build(getActivity()).event("PageMyCloud").send();
    }
}
