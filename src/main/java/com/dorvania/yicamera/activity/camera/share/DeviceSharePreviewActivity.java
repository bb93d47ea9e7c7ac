/*
 * Shows two tabs of devices: this account's own shareable devices and the devices other accounts
 * have shared with it, both in one RecyclerView. loadDevices fills both lists once from
 * DeviceManager. setupViews then points currentList at the own-devices list, and switchTab swaps
 * it and refreshes the empty-state views. Tapping one of the user's own devices opens the share
 * screen for its uid. A received device has a cancel button that asks for confirmation, revokes
 * the share on the server, then removes the device and redraws the received tab.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;

import java.util.ArrayList;
import java.util.List;

public class DeviceSharePreviewActivity extends SimpleBarRootActivity {
    /**
     * Only devices with shareStatus 0 whose getDeviceType() is 1 or that report isW102() are
     * included; other owned devices are left out.
     */
    private List<DeviceInfo> myDeviceList = new ArrayList<>();//我的设备列表
    private List<DeviceInfo> acceptedDeviceList = new ArrayList<>();//收到的分享列表

    /**
     * Points at one of the two lists above and never holds a copy, so removing an item from it
     * also removes it from that list.
     */
    private List<DeviceInfo> currentList;
    private RecyclerView recyclerView;

    private BaseRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share_preview);
        setTitle(R.string.profile_share_setting);

        // Must run before setupViews, which reads the size of myDeviceList to choose between the
        // list and the empty hint.
        loadDevices();
        setupViews();
    }

    /**
     * Shows loading while the revoke request runs. On success the device is removed from the
     * current list and tab 1 is redrawn, which also shows the empty hint if no received devices
     * are left.
     */
    private void deleteDevice(final DeviceInfo device) {
        showLoading();
        DeviceShareManager.getInstance().revokeDeviceShareByInvitee(device.uid, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean isOk, int error, Boolean result) {
                dismissLoading();
                if (isOk) {
                    currentList.remove(device);
                    // The cancel button only appears on shareStatus 1 rows, which are only shown
                    // on the received tab, so the device removed above came from
                    // acceptedDeviceList.
                    switchTab(1);
                } else {
                    getHelper().showToast(R.string.cameraSetting_delete_hint_failed);
                }
            }
        });
    }

    private void confirmCancelShare(final DeviceInfo device) {
        // Only the right button revokes the share; the left button just closes the dialog.
        getHelper().showDialog(R.string.share_hint_cancleSharedBy, new OnDialogButtonClickListener() {
            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                deleteDevice(device);
            }

            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }
        });
    }

    private void loadDevices() {
        for (DeviceInfo deviceInfo : DeviceManager.getDeviceManager().getAllDevices()) {
            // shareStatus：0 自己的设备，1 收到的分享
            if (deviceInfo.shareStatus == 0) {
                if (deviceInfo.getDeviceType() == 1 || deviceInfo.isW102()) {
                    myDeviceList.add(deviceInfo);
                }
            } else if (deviceInfo.shareStatus == 1) {
                acceptedDeviceList.add(deviceInfo);
            }
        }
    }

    private void setupViews() {
        findView(R.id.my_device_tv).setSelected(true);
        findView(R.id.accepted_device_tv).setSelected(false);

        findView(R.id.my_device_tv).setOnClickListener(this);
        findView(R.id.accepted_device_tv).setOnClickListener(this);

        recyclerView = findView(R.id.device_share_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        currentList = myDeviceList;
        // An empty own-devices list hides the RecyclerView and shows the no-device hint before the
        // adapter is even attached.
        if (currentList.size() <= 0) {
            recyclerView.setVisibility(View.GONE);
            findView(R.id.no_device_ll).setVisibility(View.VISIBLE);
            TextView noDeviceHint = findView(R.id.no_device_hint_tv);
            noDeviceHint.setText(R.string.share_device_no);
        }

        adapter = new BaseRecyclerAdapter(R.layout.device_share_item) {
            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                final DeviceInfo device = currentList.get(position);
                holder.getTextView(R.id.device_name_tv).setText(device.nickName);
                holder.getImageView(R.id.device_iv).setImageResource(device.getThumbnailResId());
                if (device.shareStatus == 0) {
                    holder.getImageView(R.id.arrow_iv).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.cancel_tv).setVisibility(View.GONE);
                    // Own devices show a count line filled from ownerType and an arrow; received
                    // devices show the sharer line filled from the productKey field and a cancel
                    // button.
                    holder.getTextView(R.id.device_desc_tv).setText(getString(R.string.share_device_count, device.ownerType));
                } else if (device.shareStatus == 1) {
                    holder.getImageView(R.id.arrow_iv).setVisibility(View.GONE);
                    holder.getTextView(R.id.cancel_tv).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.device_desc_tv).setText(getString(R.string.share_sharedBy, device.productKey));
                    // The listener is set again on each bind, so a recycled row always cancels the
                    // device it currently shows.
                    holder.getTextView(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmCancelShare(device);
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return currentList.size();
            }
        };

        adapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                final DeviceInfo device = currentList.get(position);
                // Only own devices respond to a row tap; a received device can only be changed
                // through its cancel button.
                if (device.shareStatus == 0) {
                    Intent intent = new Intent(DeviceSharePreviewActivity.this, DeviceShareActivity.class);
                    intent.putExtra("uid", device.uid);
                    startActivity(intent);
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    /**
     * Selects the matching tab view, swaps currentList and notifies the adapter. It then shows
     * either the list or the empty hint, using text that depends on the tab.
     */
    private void switchTab(int position) {
        switch (position) {
            case 0:
                findView(R.id.my_device_tv).setSelected(true);
                findView(R.id.accepted_device_tv).setSelected(false);

                currentList = myDeviceList;
                adapter.notifyDataSetChanged();
                if (currentList.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    findView(R.id.no_device_ll).setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    findView(R.id.no_device_ll).setVisibility(View.VISIBLE);
                    TextView noDeviceHint = findView(R.id.no_device_hint_tv);
                    noDeviceHint.setText(R.string.share_device_no);
                }
                break;
            case 1:
                findView(R.id.my_device_tv).setSelected(false);
                findView(R.id.accepted_device_tv).setSelected(true);
                currentList = acceptedDeviceList;
                adapter.notifyDataSetChanged();
                if (currentList.size() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    findView(R.id.no_device_ll).setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    findView(R.id.no_device_ll).setVisibility(View.VISIBLE);
                    TextView noDeviceHint = findView(R.id.no_device_hint_tv);
                    noDeviceHint.setText(R.string.share_device_no_accepted);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_device_tv:
                // Tapping the tab that is already selected does nothing, which avoids a needless
                // rebind.
                if (!view.isSelected()) {
                    switchTab(0);
                }
                break;
            case R.id.accepted_device_tv:
                if (!view.isSelected()) {
                    switchTab(1);
                }
                break;
        }
    }
}
