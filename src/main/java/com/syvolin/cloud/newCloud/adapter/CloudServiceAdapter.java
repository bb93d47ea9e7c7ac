/*
 * Binds one card per ServiceInfo in a list of cloud service orders. Each card gets a title chosen
 * by service kind, a ring showing the share of the paid period still left, the expiry date with a
 * state button, and a nested vertical list of the online devices tied to the order. onBindViewData
 * drives each card: it calls bindExpireState, bindProgress and loadDevices in turn, then builds a
 * fresh inner adapter over the devices loadDevices returns. Every click and long-press on the
 * card, including those from the inner list, is forwarded to the outer item listeners with the
 * card's position, so the receiver tells targets apart by the view it gets. Binding a card also
 * writes that card's filtered device list back to DeviceCloudRepository.
 */
package com.syvolin.cloud.newCloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.base.util.ViewUtils;
import com.syvolin.base.view.RoundProgressBar;
import com.syvolin.cloud.R;
import com.syvolin.cloud.constants.CloudConstants.CloudConfigManager;
import com.syvolin.cloud.newCloud.bean.ServiceInfo;
import com.syvolin.cloud.newCloud.devicecloud.DeviceCloudRepository;
import com.syvolin.cloud.newCloud.CloudEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CloudServiceAdapter extends BaseAdapter2 {

    private Context context;
    /**
     * Held by reference and not copied, so getItemCount and onBindViewData read the caller's list
     * directly.
     */
    private List<ServiceInfo> serviceInfos;

    public CloudServiceAdapter(Context context, List<ServiceInfo> serviceInfos) {
        super(R.layout.cl_cloud_management_service_item_layout);
        this.context = context;
        this.serviceInfos = serviceInfos;
    }

    /**
     * Computes the percentage of the service period still remaining, using long integer division
     * that truncates. For start 0, end 1000 and now 250, (1000 - 250) * 100 / 1000 = 75. An order
     * not in service, a zero or negative period, or a current time past the end all lead to 0,
     * which switches the card to its expired look.
     */
    private void bindProgress(CommonViewHolder holder, ServiceInfo serviceInfo) {
        long progress = 0;
        if (serviceInfo.isInService() && (serviceInfo.getEndTime() - serviceInfo.getStartTime()) > 0) {
            progress = (serviceInfo.getEndTime() - System.currentTimeMillis()) * 100 / (serviceInfo.getEndTime() - serviceInfo.getStartTime());
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Values above 1 print as integers, and a value of exactly 1 goes through BigDecimal and
        // also prints as 1. Negative results, which come from a time past the end, print as "0"
        // and are clamped to 0 so the checks below treat them as expired.
        if (progress > 1) {
            stringBuilder.append(Long.valueOf(progress).intValue());
        } else if (progress > 0) {
            stringBuilder.append(new BigDecimal(progress).setScale(1, BigDecimal.ROUND_DOWN).longValue());
        } else {
            stringBuilder.append("0");
            progress = 0;
        }
        stringBuilder.append("%");


        RoundProgressBar roundProgressBar = (RoundProgressBar) holder.getView(R.id.rpb);
        // 15 or less uses the warning color for both ring and text. For a progress of 0 the ring
        // color is replaced again in the next block.
        if (progress <= 15) {
            roundProgressBar.setCircleProgressColor(context.getResources().getColor(R.color.color_FF910C));
            holder.getTextView(R.id.tv_progress).setTextColor(context.getResources().getColor(R.color.color_FF910C));
        } else {
            roundProgressBar.setCircleProgressColor(context.getResources().getColor(R.color.color_cloud_manage));
            holder.getTextView(R.id.tv_progress).setTextColor(context.getResources().getColor(R.color.color_cloud_manage));
        }
        // Expired state: the ring is empty and takes a fixed color set after the threshold color,
        // so that color wins. The percent text keeps its normal size.
        if (progress == 0) {
            roundProgressBar.setProgress(0f);
            SpannableString spannableString = new SpannableString(stringBuilder.toString());
            holder.getTextView(R.id.tv_progress).setText(spannableString);
            roundProgressBar.setCircleProgressColor(Color.parseColor("#FF6931"));
            holder.getTextView(R.id.tv_bottom).setText(R.string.h5_cloud_order_stateExpired);
        } else {
            holder.getTextView(R.id.tv_bottom).setText(R.string.cloud_service_left);
            roundProgressBar.setProgress(progress);
            SpannableString spannableString = new SpannableString(stringBuilder.toString());
            // The span covers only the last character, so in "75%" just the "%" shrinks to 8
            // density-independent pixels.
            spannableString.setSpan(new AbsoluteSizeSpan(8, true), spannableString.length() - 1, spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.getTextView(R.id.tv_progress).setText(spannableString);
        }
    }

    /**
     * Resolves each uid through DeviceCloudRepository and keeps only devices that exist there and
     * are online, so the count shown is online devices, not all bound uids. The filtered list is
     * written back with updateDeviceList on every bind. A null uid list returns an empty list and
     * leaves the repository untouched.
     */
    private List<DeviceInfo2> loadDevices(ServiceInfo serviceInfo) {
        List<DeviceInfo2> deviceInfo2s;
        if (serviceInfo.getUidList() == null) {
            deviceInfo2s = new ArrayList<>();
        } else {
            deviceInfo2s = new ArrayList<>(serviceInfo.getUidList().size());
            for (String uid : serviceInfo.getUidList()) {
                DeviceInfo2 deviceInfo2 = DeviceCloudRepository.getDefault().getDevice(uid);
                if (deviceInfo2 == null || !deviceInfo2.isOnline()) {
                    continue;
                }
                deviceInfo2s.add(deviceInfo2);
            }
            DeviceCloudRepository.getDefault().updateDeviceList(deviceInfo2s);
        }
        return deviceInfo2s;
    }

    /**
     * Shows the expiry date and decides whether the state button is visible, checking first for an
     * Apple purchase, then auto-renew, then every other order.
     */
    private void bindExpireState(TextView tvState, TextView tvExpireDate, ServiceInfo serviceInfo) {
        tvState.setTextColor(tvState.getContext().getResources().getColor(R.color.color_cloud_manage));
        tvExpireDate.setText(context.getString(R.string.cloud_expire_date,
                DateUtils2.formatDateDefault(serviceInfo.getEndTime())));
        if (serviceInfo.isFromApple()) {
            tvState.setVisibility(View.GONE);
        } else if (serviceInfo.isAutoRenew()) {
            // For auto-renew orders the button shows only when the service is not running or is
            // canceled/expired, manual renewal is allowed, and no follow-up order code exists yet.
            if ((!serviceInfo.isInService() || serviceInfo.isCanceledOrExpired()) && !serviceInfo.isNotSupportManualRenew()) {
                if (TextUtils.isEmpty(serviceInfo.getAfterOrderCode())) {
                    tvState.setVisibility(View.VISIBLE);
                } else {
                    tvState.setVisibility(View.GONE);
                }
            } else {
                tvState.setVisibility(View.GONE);
            }
        } else {
            // In the target environment, an order that is not one-time has its button visibility
            // decided by the app package. In the named package the button shows only for orders
            // from the target platform; in any other package it shows only for orders from a
            // different platform. Outside that environment, any order that is not one-time shows
            // it.
            if (CloudEnvironment.getEnvironment().equals(CloudConfigManager.getTargetEnvironment()) && !serviceInfo.isOneTime()) {
                if (tvState.getContext().getPackageName().equals("com.yitechnology.kamihome")) {
                    if (serviceInfo.getAppPlatform().equals(CloudConfigManager.getTargetPlatform())) {
                        tvState.setVisibility(View.VISIBLE);
                    } else {
                        tvState.setVisibility(View.GONE);
                    }
                } else {
                    if (serviceInfo.getAppPlatform().equals(CloudConfigManager.getTargetPlatform())) {
                        tvState.setVisibility(View.GONE);
                    } else {
                        tvState.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (!serviceInfo.isOneTime()) {
                    tvState.setVisibility(View.VISIBLE);
                } else {
                    tvState.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return serviceInfos.size();
    }

    @Override
    public void onBindViewData(CommonViewHolder holder, final int position) {
        ServiceInfo info = serviceInfos.get(position);
        holder.getView(R.id.rl_pb).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getItemLongClickListener() != null) {
                    getItemLongClickListener().onItemLongClick(v, position);
                }
                // Returning false leaves the long-press unconsumed by this listener.
                return false;
            }
        });
        holder.getView(R.id.rv_camera).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getItemLongClickListener() != null) {
                    getItemLongClickListener().onItemLongClick(v, position);
                }
                return false;
            }
        });

        holder.getTextView(R.id.tv_max_camera_num_title)
                .setText(context.getString(R.string.camera_max_camera_in_order, info.getDeviceMaxCnt()));
        // 设置标题，人脸服务使用人脸检测标题
        if (info != null) {
            // Face-related service kinds are checked before the work-mode title, so they take
            // priority.
            if (info.isFaceService()) {
                holder.getTextView(R.id.tv_cloud_order_title).setText(context.getString(R.string.cloud_myCloud_AIfacedetection));
            } else if (info.isFaceCloudService()) {
                holder.getTextView(R.id.tv_cloud_order_title).setText(context.getString(R.string.cloud_myCloud_AIfacedetectionCloud));
            } else {
                // deviceWorkMode 为 0 时使用移动侦测标题
                if (info != null && info.getDeviceWorkMode() == 0) {
                    holder.getTextView(R.id.tv_cloud_order_title)
                            .setText(info.getSubtype() + context.getString(R.string.cloud_motionDetected_day));
                } else {
                    holder.getTextView(R.id.tv_cloud_order_title)
                            .setText(info.getSubtype() + context.getString(R.string.cloud_storage_day));
                }
            }
        }
        // Each debounced click target on the card reports the same card position, and the listener
        // tells them apart by the view passed in.
        ViewUtils.bindDebouncedClick(new ViewUtils.ClickAction<View>() {
            @Override
            public void onClicked(View v) {
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(v, position);
                }
            }
        }, holder.getView(R.id.tv_state));

        bindExpireState(holder.getTextView(R.id.tv_state), holder.getTextView(R.id.tv_expire_time), info);

        // Default camera count text, which is set again below once the device list is known.
        holder.getTextView(R.id.tv_camera_num)
                .setText(R.string.camera_in_service_num_title);
        ViewUtils.bindDebouncedClick(new ViewUtils.ClickAction<View>() {
            @Override
            public void onClicked(View v) {
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(v, position);
                }
            }
        }, holder.getView(R.id.rl_camera));

        ViewUtils.bindDebouncedClick(new ViewUtils.ClickAction<View>() {
            @Override
            public void onClicked(View v) {
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(v, position);
                }
            }
        }, holder.getView(R.id.llEmpty));

        ViewUtils.bindDebouncedClick(new ViewUtils.ClickAction<View>() {
            @Override
            public void onClicked(View v) {
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(v, position);
                }
            }
        }, holder.getView(R.id.rl_pb));


        bindProgress(holder, info);

        // With 2 online devices on an order allowing 4, the text reads the title followed by "
        // (2/4)".
        final List<DeviceInfo2> list = loadDevices(info);
        if (!list.isEmpty()) {
            StringBuilder builder = new StringBuilder(
                    context.getString(R.string.camera_in_service_num_title))
                    .append(" (")
                    .append(list.size())
                    .append("/")
                    .append(info.getDeviceMaxCnt())
                    .append(")");
            holder.getTextView(R.id.tv_camera_num).setText(builder.toString());
        } else {
            holder.getTextView(R.id.tv_camera_num)
                    .setText(R.string.camera_in_service_num_title);
        }
        // A running order shows the manage icon at full opacity. A stopped one is dimmed to half
        // opacity with the icon hidden.
        if (info.isInService()) {
            holder.getImageView(R.id.ivManager).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tv_camera_num).setAlpha(1f);
            holder.getView(R.id.rv_camera).setAlpha(1f);
            // For a running order with no online device, the empty prompt and red dot are shown in
            // place of a list.
            holder.getView(R.id.llEmpty).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            holder.getView(R.id.redDot).setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
            holder.getView(R.id.tvEmpty).setVisibility(View.GONE);
            holder.getView(R.id.rv_camera).setVisibility(View.VISIBLE);
        } else {
            holder.getImageView(R.id.ivManager).setVisibility(View.GONE);
            holder.getTextView(R.id.tv_camera_num).setAlpha(0.5f);
            holder.getView(R.id.rv_camera).setAlpha(0.5f);
            holder.getView(R.id.llEmpty).setVisibility(View.GONE);
            holder.getView(R.id.redDot).setVisibility(View.GONE);
            // Outside service, an empty device list is replaced by the plain empty text, and the
            // dimmed list is hidden.
            if (list.isEmpty()) {
                holder.getView(R.id.tvEmpty).setVisibility(View.VISIBLE);
                holder.getView(R.id.rv_camera).setVisibility(View.GONE);
            } else {
                holder.getView(R.id.tvEmpty).setVisibility(View.GONE);
                holder.getView(R.id.rv_camera).setVisibility(View.VISIBLE);
            }
        }

        final RecyclerView recyclerView = (RecyclerView) holder.getView(R.id.rv_camera);
        // A new layout manager and inner adapter are created on every bind, replacing whatever the
        // recycled holder had. Nested scrolling is turned off so the outer list handles scrolling.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        ViewUtils.bindDebouncedClick(new ViewUtils.ClickAction<View>() {
            @Override
            public void onClicked(View v) {
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(v, position);
                }
            }
        }, recyclerView);
        // Each inner row shows getIp() as the camera name and uses getVolume() as a drawable
        // resource id for its icon.
        BaseAdapter2 adapter = new BaseAdapter2(R.layout.cl_item_camera_in_service) {
            @Override
            public int getItemCount() {
                return list.size();
            }

            @Override
            public void onBindViewData(CommonViewHolder holder, int position) {
                DeviceInfo2 deviceInfo = list.get(position);
                String alias = deviceInfo.getIp();
                holder.getTextView(R.id.tv_camera_name).setText(alias);
                holder.getImageView(R.id.iv_camera)
                        .setImageResource(deviceInfo == null ? R.drawable.choose_camera_type_g1 : deviceInfo.getVolume());
            }
        };
        recyclerView.setAdapter(adapter);
        // Inner row clicks are reported as clicks on the whole inner list at the outer card
        // position, and the inner position is dropped.
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int innerPosition) {
                if (getItemClickListener() != null) {
                    getItemClickListener().onItemClick(recyclerView, position);
                }
            }
        });
        // Long-presses pass on the pressed row's view but report the outer card position.
        adapter.setItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int innerPosition) {
                if (getItemLongClickListener() != null) {
                    getItemLongClickListener().onItemLongClick(view, position);
                }
            }
        });
    }
}
