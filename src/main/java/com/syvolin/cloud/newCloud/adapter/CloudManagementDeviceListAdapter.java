/*
 * Binds a RecyclerView list of devices to rows showing name, icon, cloud-subscription state,
 * expiry date and a share marker. Each row's state comes from CloudManager's order record looked
 * up by the device's name, and getCloudStateStringRes maps that record to one of three labels.
 */
package com.syvolin.cloud.newCloud.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.bean.DeviceFeature;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.base.util.DateUtils2;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.download.CloudManager;

import java.util.List;

public class CloudManagementDeviceListAdapter extends BaseAdapter2 {

	private Context context;
	private List<DeviceInfo2> deviceList;
	/**
	 * 1 selects the linear row layout; any other value selects the grid layout with a
	 * rounded-corner background. It is read in both onCreateViewHolder and onBindViewData, so
	 * changing it after holders exist changes the background but not the layout of those holders.
	 */
	private int layoutType = 1;

	public CloudManagementDeviceListAdapter(int styleRecyclerView, Context context, List<DeviceInfo2> deviceList) {
		super(styleRecyclerView);
		this.context = context;
		this.deviceList = deviceList;
	}

	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// 1: linear list layout, otherwise grid layout
		int res = layoutType == 1 ? (R.layout.cl_item_cloud_management_device_list_linear)
				: R.layout.cl_item_cloud_management_device_list_grid;
		View view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
		return new CommonViewHolder(view);
	}

	@Override
	public void onBindViewData(CommonViewHolder holder, int position) {
		holder.itemView.setBackgroundResource(layoutType == 1 ? 0 : R.drawable.bg_round_corners);
		DeviceInfo2 deviceInfo = deviceList.get(position);
		String deviceName = deviceInfo.getIp();
		holder.getImageView(R.id.iv_camera).setImageResource(deviceInfo == null ? R.drawable.choose_camera_type_g1 : deviceInfo.getVolume());
		holder.getTextView(R.id.tv_camera_name).setText(deviceName);
		OrderInfo2 orderInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.getName());
		// A missing order record counts as not in service, which selects the fixed hex colour
		// below instead of the grey one.
		boolean inService = orderInfo != null && orderInfo.isInService();
		holder.getTextView(R.id.tv_cloud_state).setText(context.getString(getCloudStateStringRes(orderInfo)));
		holder.getTextView(R.id.tv_cloud_state).setTextColor(inService ? (context.getResources().getColor(R.color.black40))
				: (Color.parseColor("#ffff9238")));
		// Devices without cloud support show a tip in place of the state text; the state text is
		// still filled above but hidden.
		if(deviceInfo.supportsFeature(DeviceFeature.cloudSupport)) {
			holder.getTextView(R.id.tv_cloud_state).setVisibility(View.VISIBLE);
			holder.getTextView(R.id.tv_cloud_tip).setVisibility(View.GONE);
		}else {
			holder.getTextView(R.id.tv_cloud_state).setVisibility(View.GONE);
			holder.getTextView(R.id.tv_cloud_tip).setVisibility(View.VISIBLE);
		}

		TextView tv_expire_time = holder.getTextView(R.id.tv_expire_time);
		// Guarded because the view may not exist in the inflated layout; it is shown only for a
		// bound order, though its text is set for any non-null order.
		if (tv_expire_time != null) {
			tv_expire_time.setVisibility(orderInfo != null && orderInfo.hasBind() ? View.VISIBLE : View.GONE);
			if (orderInfo != null) {
				tv_expire_time.setText(
						context.getString(R.string.cloud_expire_date, DateUtils2.formatDateDefault(orderInfo.endTime())));
			}
		}

		holder.getView(R.id.iv_share).setVisibility((deviceInfo == null || deviceInfo.isOnline()) ? View.GONE : View.VISIBLE);
	}

	/**
	 * A null order and an order with no bind both give the subscribe label; a bound order out of
	 * service gives the expired label, and only a bound, in-service order gives the in-service
	 * label.
	 */
	private int getCloudStateStringRes(OrderInfo2 orderInfo) {
		int title = R.string.cloud_subscription;
		if (orderInfo == null) {
			title = R.string.cloud_subscription;
		} else if (!orderInfo.hasBind()) {// no purchase records
			title = R.string.cloud_subscription;
		} else if (!orderInfo.isInService()) {// validity expired
			title = R.string.cloud_couponExpired;
		} else {
			title = R.string.cloud_subscription_inService;
		}
		return title;
	}

	@Override
	public int getItemCount() {
		return deviceList.size();
	}
}
