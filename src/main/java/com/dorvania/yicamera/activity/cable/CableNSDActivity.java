/*
 * Finds wired gateway devices on the local network and lets the user pick one to bind. Two sources
 * fill one list: NsdManager discovery of the _yigateway022._tcp service, and a MulticastDiscoverer
 * that reports through onDeviceFound. Both sources post message 0 to the handler, so the list
 * changes only inside handleMessage. A 30-second timeout stops both sources and shows either the
 * empty view or the next and retry buttons. Next opens a bound-status screen if the chosen device
 * already has a user; otherwise it stops discovery and starts CableConnectActivity with request
 * code 2025, and this screen finishes when that returns OK.
 */
package com.dorvania.yicamera.activity.cable;

import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.camera.connection.CameraConnectionRootActivity;
import com.dorvania.yicamera.activity.n10.NSDInfo;
import com.dorvania.yicamera.activity.socket.core.DeviceFoundListener;
import com.dorvania.yicamera.activity.socket.core.MulticastDiscoverer;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.view.RadarView;
import com.syvolin.base.view.DividerItemDecoration;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CableNSDActivity extends CameraConnectionRootActivity implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener, Handler.Callback, DeviceFoundListener {

    private RecyclerView recyclerView;
    private View searchingLayout;
    private RadarView radarView;
    private TextView emptyText;
    private TextView tipsText;
    private TextView searchingText;
    private TextView hubHintText;
    private Button nextButton;
    private Button retryButton;
    private BaseRecyclerAdapter adapter;
    private MulticastDiscoverer nsdHelper;
    private NsdManager nsdManager;
    /**
     * Entries are added only from handleMessage and cleared in startDiscovery. The adapter reads
     * rows directly from this list by position.
     */
    private List<NSDInfo> services = Collections.synchronizedList(new ArrayList<NSDInfo>());

    /**
     * The cached choice. onItemClick sets it, startDiscovery clears it, and findSelectedInfo fills
     * it lazily.
     */
    private NSDInfo selectedInfo;
    private boolean firstFocus = true;
    /**
     * Guards startDiscovery and stopDiscovery so NsdManager is not asked to start or stop the
     * listener twice in a row. It becomes true only when an NsdManager exists.
     */
    private boolean discovering = false;
    private Handler handler = new Handler(this);
    /**
     * Runs 30 seconds after startDiscovery and ends both discovery sources. It then shows the
     * empty view if nothing was found, or else the next and retry buttons so the user can pick a
     * device or search again.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();

            nsdHelper.stop();

            if (services.isEmpty()) {
                showEmpty();
            } else {
                nextButton.setVisibility(View.VISIBLE);

                retryButton.setVisibility(View.VISIBLE);
            }
        }
    };

    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String regType) {
            AntsLog.d("NSDActivity", "onDiscoveryStarted: " + regType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            AntsLog.d("NSDActivity", "onServiceFound," + service);
            // Each found service is resolved before it is listed. A resolve failure is only
            // logged, so that service never appears in the list.
            nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    AntsLog.d("NSDActivity", "onResolveFailed" + serviceInfo);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    AntsLog.d("NSDActivity", "onServiceResolved," + serviceInfo);
                    NSDInfo info = new NSDInfo(serviceInfo);
                    // The entry is handed to the handler as message 0 rather than added here, so
                    // the list and adapter change only in handleMessage.
                    Message.obtain(handler, 0, info).sendToTarget();
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            AntsLog.d("NSDActivity", "onServiceLost: " + service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            AntsLog.d("NSDActivity", "onDiscoveryStopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String regType, int errorCode) {
            AntsLog.d("NSDActivity", "onStartDiscoveryFailed");
        }

        @Override
        public void onStopDiscoveryFailed(String regType, int errorCode) {
            AntsLog.d("NSDActivity", "onStopDiscoveryFailed");
        }
    };


    private void setupAdapter() {
        adapter = new BaseRecyclerAdapter(R.layout.item_nsd_service_info) {
            @Override
            public int getItemCount() {
                return services.size();
            }

            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                NSDInfo info = services.get(position);

                holder.getTextView(R.id.tvServiceName).setText(String.format("DID: %s", info.did));
                holder.getTextView(R.id.tvHint).setVisibility(View.GONE);
                holder.getImageView(R.id.ivSelect).setSelected(info.isSelected);
            }
        };

        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, getResources().getColor(R.color.color_E5E5E5)));

        adapter.setOnItemClickListener(this);

        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }

    /**
     * Uses NSDInfo equality to recognise a device seen again. For a match, the stored object is
     * updated and stays in the list, so a cached selectedInfo still points at it, and only that
     * row is refreshed. A new device is appended and the whole list is refreshed.
     */
    private void addOrUpdateService(NSDInfo info) {
        if (services.contains(info)) {
            AntsLog.d("NSDActivity", "Service exists, update it ");
            for (int index = 0; index < services.size(); index++) {
                NSDInfo target = services.get(index);
                if (target.equals(info)) {
                    target.update(info);
                    adapter.notifyItemChanged(index);
                    break;
                }
            }
        } else {
            AntsLog.d("NSDActivity", "Service  not exist, Add it");
            services.add(info);
            adapter.notifyDataSetChanged();
        }

        // Finding any device makes next and the hub hint visible, even while the search is still
        // running.
        nextButton.setVisibility(View.VISIBLE);

        hubHintText.setVisibility(View.VISIBLE);
    }

    private void showEmpty() {
        emptyText.setVisibility(View.VISIBLE);

        retryButton.setVisibility(View.VISIBLE);

        nextButton.setVisibility(View.GONE);

        recyclerView.setVisibility(View.GONE);

    }

    private void showSearching() {
        emptyText.setVisibility(View.GONE);

        retryButton.setVisibility(View.GONE);

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while a search is running, so repeated retries cannot post extra timeouts.
     * Otherwise it clears the results and the choice, starts NSD discovery if the system service
     * exists, shows the radar and posts the 30-second timeout. The radar and timeout run even when
     * nsdManager is null.
     */
    private void startDiscovery() {
        if (discovering) {
            return;
        }

        services.clear();
        selectedInfo = null;
        adapter.notifyDataSetChanged();

        if (nsdManager != null) {
            nsdManager.discoverServices("_yigateway022._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);

            discovering = true;
        }

        setTitle(R.string.pairing_step_findDevice);

        radarView.start();

        searchingLayout.setVisibility(View.VISIBLE);

        searchingText.setVisibility(View.VISIBLE);

        // 1000 * 30 = 30000 ms.
        handler.postDelayed(timeoutTask, 1000 * 30);
    }

    /**
     * Returns early unless a search is running, so the timeout, onClick and onDestroy can all call
     * it. NsdManager throws IllegalArgumentException for a listener it does not hold; that
     * exception is caught and logged.
     */
    private void stopDiscovery() {
        if (!discovering) {
            return;
        }

        if (nsdManager != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            } catch (IllegalArgumentException e) {
                AntsLog.d("NSDActivity", "stopServiceDiscovery: listener not registered");
            }
        }

        discovering = false;

        setTitle(R.string.pairing_step_found);

        radarView.stop();

        searchingLayout.setVisibility(View.GONE);

        searchingText.setVisibility(View.GONE);
    }

    /**
     * Returns the cached choice, or else scans for the first entry flagged isSelected and caches
     * it. Returns null when nothing is chosen.
     */
    private NSDInfo findSelectedInfo() {
        if (selectedInfo == null) {
            for (NSDInfo info : services) {
                if (info.isSelected) {
                    selectedInfo = info;
                    break;
                }
            }
        }

        return selectedInfo;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 0) {
            addOrUpdateService((NSDInfo) msg.obj);
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2024 comes back from the help screen opened by tvTips and restarts the search the same
        // way retry does. 2025 comes back from CableConnectActivity, where OK means binding
        // succeeded, so this screen closes too.
        if (requestCode == 2024 && resultCode == RESULT_OK) {
            showSearching();
            startDiscovery();

            nsdHelper.start();
        } else if (requestCode == 2025 && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_next) {

            NSDInfo info = findSelectedInfo();
            if (info == null) {
                getHelper().showMessage(R.string.pairing_step_selectOneDevice);
                return;
            }

            // findSelectedInfo has just set selectedInfo, so it is the same non-null entry as
            // info.
            if (selectedInfo.hasBoundUser()) {
                Intent intent = new Intent(this, CableBindStatusActivity.class);
                intent.putExtra("uid", selectedInfo.did);
                startActivity(intent);
            } else {
                // Both searches stop before binding starts. Retry, or a return with request code
                // 2024, starts them again.
                stopDiscovery();
                nsdHelper.stop();

                Intent intent = new Intent(this, CableConnectActivity.class);
                intent.putExtra("NSD_INFO", selectedInfo);
                startActivityForResult(intent, 2025);
            }
        } else if (i == R.id.btn_retry) {

            showSearching();
            startDiscovery();

            nsdHelper.start();
        } else if (i == R.id.tvTips) {
            startActivityForResult(new Intent(this, CableConnectHelpActivity.class), 2024);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cable_nsd);
        setTitle(R.string.pairing_step_findDevice);
        setBaseLineTitleBarColor(getResources().getColor(R.color.color_F8F7F6));

        needTransparent = true;
        nsdManager = (NsdManager) getSystemService(NSD_SERVICE);
        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        setupAdapter();
        radarView = findView(R.id.rippleView);

        emptyText = findView(R.id.tvEmpty);

        searchingLayout = findView(R.id.flSearching);

        tipsText = findView(R.id.tvTips);
        tipsText.setOnClickListener(this);

        nextButton = findView(R.id.btn_next);
        nextButton.setOnClickListener(this);

        retryButton = findView(R.id.btn_retry);
        retryButton.setOnClickListener(this);

        searchingText = findView(R.id.tvSearching);
        hubHintText = findView(R.id.tvSelectHubHint);

        nsdHelper = new MulticastDiscoverer(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nsdHelper.destroy();

        stopDiscovery();

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Every flag is cleared before the clicked entry is flagged, so at most one entry is
        // selected at a time.
        NSDInfo data = services.get(position);
        for (NSDInfo info : services) {
            info.isSelected = false;
        }
        selectedInfo = data;
        data.isSelected = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On first focus, discovery is posted to the handler so it begins once the window is
        // showing. firstFocus is cleared only when the posted task runs.
        if (hasFocus && firstFocus) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startDiscovery();
                    nsdHelper.start();
                    firstFocus = false;
                }
            });
        }
    }

    @Override
    public void onDeviceFound(NSDInfo serviceInfo) {
        // Follows the same path as resolved NSD entries: message 0 lets handleMessage add or
        // update the device.
        Message.obtain(handler, 0, serviceInfo).sendToTarget();
    }
}
