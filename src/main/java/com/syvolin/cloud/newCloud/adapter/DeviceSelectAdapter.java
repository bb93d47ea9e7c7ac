/*
 * Binds a list of CloudListItem rows, each showing a device name, an icon and a selection marker,
 * in one of two modes set by setData. In select mode the marker follows each item's getIndex
 * value. Otherwise it follows selectedPosition and each item's enabled flag. A service time line
 * appears only when an item has both a non-zero timestamp and a non-zero level. Taps on the marker
 * go to OnItemClickListener with the row position. setData only swaps the fields, so callers have
 * to notify the adapter themselves before rows redraw.
 */
package com.syvolin.cloud.newCloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudListItem;
import com.syvolin.cloud.newCloud.util.DateFormatter;

import java.util.List;

public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectAdapter.DeviceViewHolder> {

    private Context context;
    private List<CloudListItem> items;

    /**
     * Used only when selectMode is false, where the row at this position shows the selected
     * marker.
     */
    private int selectedPosition;
    private boolean selectMode;

    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public DeviceSelectAdapter(Context context) {
        this.context = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pay_result_device_list2, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        // getCount() is used as the drawable resource id for the device icon.
        holder.deviceName.setText(items.get(position).getTitle());
        holder.deviceIcon.setImageResource(items.get(position).getCount());
        // Hidden first so that a recycled holder does not keep the service time of an earlier row.
        holder.serviceTime.setVisibility(View.GONE);

        if (selectMode) {
            // getIndex picks the marker: 0 and 1 each have their own icon, and any other value
            // shows the selected marker. Only index 1 can show the service time.
            if (items.get(position).getIndex() == 0) {
                holder.selectIcon.setImageResource(R.drawable.message_select_nor);
            } else if (items.get(position).getIndex() == 1) {
                holder.selectIcon.setImageResource(R.drawable.night_vision_icon_unchecked);
                // The service time text is built from the level and the formatted timestamp, and
                // it appears only when both are non-zero.
                if (items.get(position).getTimestamp() != 0 && items.get(position).getLevel() != 0) {
                    holder.serviceTime.setText(context.getString(R.string.pay_result_select_device_time_text, items.get(position).getLevel(), DateFormatter.formatDate(items.get(position).getTimestamp())));
                    holder.serviceTime.setVisibility(View.VISIBLE);
                } else {
                    holder.serviceTime.setVisibility(View.GONE);
                }
            } else {
                holder.selectIcon.setImageResource(R.drawable.alert_item_select);
            }
        } else {
            // Outside select mode, the selected row wins over the enabled check. Enabled rows show
            // the unchecked marker and may show a service time, while disabled rows show another
            // fixed icon.
            if (selectedPosition == position) {
                holder.selectIcon.setImageResource(R.drawable.alert_item_select);
            } else {
                if (items.get(position).isEnabled()) {
                    if (items.get(position).getTimestamp() != 0 && items.get(position).getLevel() != 0) {
                        holder.serviceTime.setText(context.getString(R.string.pay_result_select_device_time_text, items.get(position).getLevel(), DateFormatter.formatDate(items.get(position).getTimestamp())));
                        holder.serviceTime.setVisibility(View.VISIBLE);
                    } else {
                        holder.serviceTime.setVisibility(View.GONE);
                    }
                    holder.selectIcon.setImageResource(R.drawable.night_vision_icon_unchecked);
                } else {
                    holder.selectIcon.setImageResource(R.drawable.yh_list_icon_selected_nor);
                }
            }
        }

        holder.selectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setOnItemClickListener must run
                // before any marker can be tapped.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns zero before setData is called, so no row binds while items is still null.
        return items == null ? 0 : items.size();
    }

    public void setData(List<CloudListItem> items, int selectedPosition, boolean isSelectMode) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.selectMode = isSelectMode;
    }

    class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceIcon, selectIcon;
        TextView deviceName, serviceTime;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            deviceIcon = (ImageView) itemView.findViewById(R.id.iv_deviceIcon_2);
            serviceTime = (TextView) itemView.findViewById(R.id.tv_serviceTime);
            deviceName = (TextView) itemView.findViewById(R.id.tv_deviceName);
            selectIcon = (ImageView) itemView.findViewById(R.id.iv_selectIcon);
        }
    }
}
