/*
 * Shows a gateway's online status and the sub-devices attached to it, and sends a tap on a
 * sub-device either to live view or to a web detail page. onCreate looks up the gateway by the
 * "uid" extra, copies its sub-device list once and binds it to the RecyclerView; the list is not
 * reloaded later. Each onResume refreshes the title and asks the gateway over its camera
 * connection for its online state, and the reply updates the status label. The settings menu
 * forwards the same intent to GatewaySettingActivity.
 */
package com.dorvania.yicamera.activity.n10;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.PlayerActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.kami_h5.KamiH5Activity;
import com.dorvania.yicamera.view.DividerDecoration;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.CameraCommandHelper;

import java.util.List;

public class GatewayDetailsActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener {
    private String deviceUid;
    private DeviceInfo gatewayInfo;
    /**
     * Snapshot taken from getSubDeviceCopies in onCreate; it is null until then.
     */
    private List<DeviceInfo> subDevices;

    private TextView gatewayNameView, emptyView;
    private RecyclerView subDeviceList;

    /**
     * Built as a field initializer, before onCreate assigns subDevices, so getItemCount has to
     * cope with a null list.
     */
    private BaseRecyclerAdapter subDeviceAdapter = new BaseRecyclerAdapter(R.layout.item_gateway_sub_device) {
        @Override
        public void bindItem(SparseViewHolder holder, int position) {
            DeviceInfo deviceInfo = subDevices.get(position);
            TextView textView = holder.getTextView(R.id.tvSubDeviceName);
            textView.setText(deviceInfo.nickName);
            textView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(GatewayDetailsActivity.this, deviceInfo.getSubDeviceImage()), null, null, null);
            // Both branches set the selected state and icon level explicitly, so a recycled holder
            // never keeps a previous row's look; online rows take their level from
            // getBatteryLevelBucket, offline rows use 0.
            if (deviceInfo.isOnline) {
                holder.getTextView(R.id.tvSubDeviceName).setSelected(true);
                holder.getImageView(R.id.ivSignal).getDrawable().setLevel(deviceInfo.getBatteryLevelBucket());
            } else {
                holder.getTextView(R.id.tvSubDeviceName).setSelected(false);
                holder.getImageView(R.id.ivSignal).getDrawable().setLevel(0);
            }
        }

        @Override
        public int getItemCount() {
            if (subDevices == null || subDevices.isEmpty()) {
                return 0;
            }
            return subDevices.size();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gateway_detail);
        addMenu(R.id.setting, R.drawable.ic_setting_black_normal);
        initEmptyHandler();
        deviceUid = getIntent().getStringExtra("uid");
        gatewayInfo = DeviceManager.getDeviceManager().getDeviceByUid(deviceUid);
        // An unknown uid closes the screen at once; the return skips all view setup, and the null
        // check in onResume keeps it from using gatewayInfo.
        if (gatewayInfo == null) {
            finish();
            return;
        }
        subDevices = gatewayInfo.getSubDeviceCopies();
        gatewayNameView = findView(R.id.tvGatewayName);
        emptyView = findView(R.id.tvEmpty);
        subDeviceList = findView(R.id.rvSubDevices);
        subDeviceAdapter.setOnItemClickListener(this);
        subDeviceList.setAdapter(subDeviceAdapter);
        subDeviceList.setLayoutManager(new LinearLayoutManager(this));
        subDeviceList.setHasFixedSize(true);
        subDeviceList.addItemDecoration(new DividerDecoration(getResources().getColor(R.color.line_color)));
        // Run after the adapter and list are set, so the empty text and list visibility match the
        // snapshot.
        subDeviceAdapter.notifyDataSetChanged();
        updateEmptyState();
        // The stored isOnline value is shown first; queryOnlineStatus in onResume may replace it
        // with the live answer.
        setOnlineStatus(gatewayInfo.isOnline);

        StatisticHelper.reportYiEventSuccess(getApplicationContext(), YiEvent.Kami_hub);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setOnlineStatus(boolean isOnline) {
        if (isOnline) {
            gatewayNameView.setSelected(true);
            gatewayNameView.setText(R.string.system_tag_online);
        } else {
            gatewayNameView.setSelected(false);
            gatewayNameView.setText(R.string.system_tag_offline);
        }
    }

    private void updateEmptyState() {
        if (subDevices == null || subDevices.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            subDeviceList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            subDeviceList.setVisibility(View.VISIBLE);
        }
    }

    private void initEmptyHandler() {
    }

    private void queryOnlineStatus() {
        // The proxy's camera is cast to AntsCameraTnp; its listener is registered and a connection
        // started before the status command is sent.
        AntsCameraTnp antsCamera = (AntsCameraTnp) CameraManagerProxy.getCamera(gatewayInfo.toP2PDevice());
        antsCamera.registerCameraListener();
        antsCamera.connectWithUpdateNonce();
        antsCamera.getCommandHelper().getOnlineStatus(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp result) {
                // online == 1 means online and any other value offline; a null result or an error
                // leaves the label as it was.
                if (result != null) {
                    boolean isOnline = result.online == 1;
                    setOnlineStatus(isOnline);
                }
            }

            @Override
            public void onError(int errorCode) {
            }
        });
    }

    @Override
    public void onMenuItemClick(View v) {
        if (v.getId() == R.id.setting) {
            // Reusing the launching intent keeps its extras, including "uid", for the settings
            // screen; only the target class changes.
            Intent gatewaySetting = getIntent();
            gatewaySetting.setClass(GatewayDetailsActivity.this, GatewaySettingActivity.class);
            startActivity(gatewaySetting);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        DeviceInfo deviceInfo = subDevices.get(position);
        // isW10 sub-devices open native live view through openSubDevice; every other type opens
        // the KamiH5Activity detail page.
        if (deviceInfo.isW10()) {
            openSubDevice(deviceInfo);
        } else {
            KamiH5Activity.Companion companion = KamiH5Activity.Companion;
            companion.start(this, deviceInfo, companion.getDetailPage());
        }
    }

    public void openSubDevice(DeviceInfo item) {
        if (item.isOnline) {
            Intent intent = new Intent(GatewayDetailsActivity.this, PlayerActivity.class);
            // The player is told that no PIN code is needed for this sub-device.
            intent.putExtra("is_need_pin_code", false);
            intent.putExtra("uid", item.uid);
            startActivity(intent);
            StatisticHelper.reportDeviceCardClick(this, StatisticHelper.DeviceCardState.ONLINE);
        } else {
            // Offline taps are still reported and show a notice dialog whose buttons have no
            // action of their own.
            StatisticHelper.reportDeviceCardClick(this, StatisticHelper.DeviceCardState.OFFLINE);
            getHelper().showDialog(R.string.camera_hint_noConnection, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because onCreate may have ended without a gateway; the title and the online
        // query are repeated on every resume.
        if (gatewayInfo != null) {
            setTitle(gatewayInfo.nickName);
            queryOnlineStatus();
        }
    }
}
