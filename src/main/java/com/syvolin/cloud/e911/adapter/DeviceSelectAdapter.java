/*
 * Binds a RecyclerView list in which unlinked devices can be picked and linked devices are only
 * shown. Callers hand in the two lists through the setters. getItemViewType maps each position to
 * one of four view types, onCreateViewHolder picks a layout for the two header types, and
 * onBindViewData looks up each row's uid through DeviceManager before filling its views. The
 * selectAll flag links the header to the unlinked rows: a row click recomputes it from the
 * entries, and a header click flips it and writes its inverse into the entries, and both redraw
 * the whole list.
 */
package com.syvolin.cloud.e911.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syvolin.base.adapter.BaseAdapter2;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.bean.DeviceManager;
import com.syvolin.base.log.AppLogger;
import com.syvolin.cloud.R;
import com.syvolin.cloud.e911.bean.AddressDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Rows: a "select all" header, the unlinked devices, a second header, then the linked devices.
 */
public class DeviceSelectAdapter extends BaseAdapter2 {
    /**
     * Turns each row's uid into the DeviceInfo2 whose icon and name are shown; a uid it cannot
     * resolve leaves that row unbound.
     */
    private DeviceManager deviceManager;
    private List<AddressDeviceInfo> linkedDevices;
    // true while the header offers "select all", false while it offers "cancel"
    private boolean selectAll;
    /**
     * Only each entry's value is read here; its selected flag drives the check mark and is changed
     * in place by clicks.
     */
    private List<Map.Entry<String, AddressDeviceInfo>> unlinkedEntries;

    /**
     * Both lists start empty, so until the setters run the list holds just the two header rows.
     */
    public DeviceSelectAdapter(DeviceManager deviceManager) {
        super(R.layout.cl_layout_select_device_item);
        this.selectAll = true;
        this.linkedDevices = new ArrayList();
        this.unlinkedEntries = new ArrayList();
        this.deviceManager = deviceManager;
    }

    /**
     * Writes the inverse of selectAll into every unlinked entry. The header click flips selectAll
     * first, so going from true to false selects all entries and going back clears them all.
     */
    private void applySelectAll() {
        for (Map.Entry<String, AddressDeviceInfo> entry : this.unlinkedEntries) {
            entry.getValue().setSelected(!this.selectAll);
        }
    }

    /**
     * Ends true if at least one unlinked entry is unselected and false only when all of them are
     * selected; an empty list also gives true, so the header then shows the select text.
     */
    private void refreshSelectAllState() {
        this.selectAll = false;
        for (Map.Entry<String, AddressDeviceInfo> entry : this.unlinkedEntries) {
            if (!entry.getValue().getSelected()) {
                this.selectAll = true;
                break;
            }
        }
        if (this.unlinkedEntries.size() == 0) {
            this.selectAll = true;
        }
    }

    /**
     * Uses the int returned by getVolume() as a drawable resource id.
     */
    private void setDeviceIcon(DeviceInfo2 deviceInfo2, ImageView imageView) {
        imageView.setImageResource(deviceInfo2.getVolume());
    }

    /**
     * Keeps the caller's list reference and does not notify the adapter, so the list redraws only
     * after a separate notify call.
     */
    public void setLinkedDevices(List<AddressDeviceInfo> linkedDevices) {
        this.linkedDevices = linkedDevices;
    }

    @Override
    public int getItemCount() {
        // Adds two rows for the headers; with 3 unlinked and 2 linked devices the count is 7.
        return this.unlinkedEntries.size() + this.linkedDevices.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is the top header at 0, type 3 the second header just after the unlinked rows,
        // type 0 the unlinked rows between them and type 1 the linked rows after. With 3 unlinked
        // entries, positions 1 to 3 are type 0, position 4 is type 3 and position 5 onward is type
        // 1.
        if (position == 0) {
            return 2;
        } else if (position == this.unlinkedEntries.size() + 1) {
            return 3;
        } else {
            return position > this.unlinkedEntries.size() + 1 ? 1 : 0;
        }
    }

    /**
     * Stores the caller's list and recomputes selectAll from its flags so the header text matches
     * them; like setLinkedDevices, it does not notify the adapter.
     */
    public void setUnlinkedEntries(List<Map.Entry<String, AddressDeviceInfo>> list) {
        this.unlinkedEntries = list;
        refreshSelectAllState();
    }

    @Override
    public void onBindViewData(BaseAdapter2.CommonViewHolder commonViewHolder, int position) {
        final AddressDeviceInfo addressDeviceInfo;
        int headerTextRes;
        if (getItemViewType(position) == 1) {
            // Subtracts the top header, the unlinked rows and the second header; with 3 unlinked
            // entries, position 5 gives index 0.
            int linkedIndex = (position - 2) - this.unlinkedEntries.size();
            if (linkedIndex >= 0 && linkedIndex < this.linkedDevices.size()) {
                DeviceInfo2 device = this.deviceManager.findDevice(this.linkedDevices.get(linkedIndex).getUid());
                // An unknown uid is logged and the method returns without touching the row's
                // views.
                if (device == null) {
                    AppLogger.error("can't find linked device " + this.linkedDevices.get(linkedIndex).getUid());
                    return;
                }
                ImageView iconView = commonViewHolder.itemView.findViewById(R.id.ivDeviceIcon);
                setDeviceIcon(device, iconView);
                TextView nameView = commonViewHolder.itemView.findViewById(R.id.tvDeviceName);
                nameView.setText(device.getIp());
                TextView statusView = commonViewHolder.itemView.findViewById(R.id.tvDeviceStatus);
                ImageView checkView = commonViewHolder.itemView.findViewById(R.id.ivDeviceCheck);
                // Linked rows are shown dimmed, with the status text visible and the check mark
                // hidden. No click listener is set, so they cannot be toggled.
                iconView.setAlpha(0.85f);
                nameView.setTextColor(commonViewHolder.itemView.getContext().getResources().getColor(R.color.color_333333));
                statusView.setVisibility(View.VISIBLE);
                checkView.setVisibility(View.GONE);
                return;
            }
            AppLogger.error("linked list range out of bound " + linkedIndex);
        } else if (getItemViewType(position) == 0) {
            int unlinkedIndex = position - 1;
            if (unlinkedIndex >= 0 && unlinkedIndex < this.unlinkedEntries.size()) {
                addressDeviceInfo = this.unlinkedEntries.get(unlinkedIndex).getValue();
                DeviceInfo2 device = this.deviceManager.findDevice(addressDeviceInfo.getUid());
                if (device == null) {
                    AppLogger.error("can't find unlinked device " + this.unlinkedEntries.get(unlinkedIndex).getValue().getUid());
                    return;
                }
                ImageView iconView = commonViewHolder.itemView.findViewById(R.id.ivDeviceIcon);
                setDeviceIcon(device, iconView);
                TextView nameView = commonViewHolder.itemView.findViewById(R.id.tvDeviceName);
                nameView.setText(device.getIp());
                TextView statusView = commonViewHolder.itemView.findViewById(R.id.tvDeviceStatus);
                final ImageView checkView = commonViewHolder.itemView.findViewById(R.id.ivDeviceCheck);
                iconView.setAlpha(1.0f);
                nameView.setTextColor(commonViewHolder.itemView.getContext().getResources().getColor(R.color.color_242424));
                statusView.setVisibility(View.GONE);
                checkView.setVisibility(View.VISIBLE);
                checkView.setSelected(addressDeviceInfo.getSelected());
                // The listener captures this row's entry, flips its flag, recomputes selectAll so
                // the header text follows, then redraws all rows.
                commonViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addressDeviceInfo.setSelected(!addressDeviceInfo.getSelected());
                        refreshSelectAllState();
                        notifyDataSetChanged();
                    }
                });
                return;
            }
            AppLogger.error("unlinked list range out of bound " + unlinkedIndex);
        } else if (getItemViewType(position) == 2) {
            final TextView selectAllView = commonViewHolder.itemView.findViewById(R.id.tvSelectAll);
            // True shows the select text and false shows the cancel text, each in its own color.
            if (this.selectAll) {
                selectAllView.setTextColor(selectAllView.getResources().getColor(R.color.color_00BAAD));
                headerTextRes = R.string.select_device_list_select;
            } else {
                selectAllView.setTextColor(selectAllView.getResources().getColor(R.color.color_383838));
                headerTextRes = R.string.system_cancel;
            }
            selectAllView.setText(headerTextRes);
            // With no unlinked entries the header is disabled, so it cannot be toggled.
            if (this.unlinkedEntries.size() == 0) {
                selectAllView.setEnabled(false);
            } else {
                selectAllView.setEnabled(true);
            }
            // Flips selectAll, writes its inverse into all unlinked entries and redraws, so the
            // header text and every check mark change together.
            selectAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAll = !selectAll;
                    applySelectAll();
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        // Only the two header types get their own layouts here; types 0 and 1 fall through to
        // BaseAdapter2's holder creation.
        if (viewType == 2) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cl_layout_select_device_head1, viewGroup, false);
        } else if (viewType != 3) {
            return super.onCreateViewHolder(viewGroup, viewType);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.cl_layout_select_device_head2, viewGroup, false);
        }
        return new BaseAdapter2.CommonViewHolder(itemView);
    }
}
