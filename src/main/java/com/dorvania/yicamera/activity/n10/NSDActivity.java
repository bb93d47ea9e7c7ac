/*
 * Finds gateway devices on the local network and lets the user pick one to bind. Two searches run
 * side by side. One is NsdManager DNS-SD discovery, whose found services are resolved into NSDInfo
 * entries. The other is a MulticastDiscoverer that reports entries through onDeviceFound. Both
 * paths, and the server lookup of a device's bound user, hand results to the activity's handler as
 * MSG_DISCOVER_NSD_INFO, where updateServiceList merges them into nsdInfos by DID. The search
 * starts on first window focus or on retry, and ends on the timeout, when a device is chosen, or
 * on destroy.
 */
package com.dorvania.yicamera.activity.n10;

import android.content.Context;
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
import com.dorvania.yicamera.activity.n10.bind.GatewayConnectActivity;
import com.dorvania.yicamera.activity.n10.bind.GatewayConnectHelpActivity;
import com.dorvania.yicamera.activity.socket.core.DeviceFoundListener;
import com.dorvania.yicamera.activity.socket.core.MulticastDiscoverer;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.bean.TripleStringInfo;
import com.dorvania.yicamera.view.RadarView;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.DividerItemDecoration;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NSDActivity extends SimpleBarRootActivity implements View.OnClickListener, BaseRecyclerAdapter.ItemClickListener, Handler.Callback, DeviceFoundListener {
    /**
     * Request code for the help page; an OK result from it restarts both searches in
     * onActivityResult.
     */
    private final static int REQ_GATEWAY_CONNECT = 2024;
    /**
     * Request code for the connect page; an OK result from it closes this screen.
     */
    private final static int REQ_AFTER_ADDED = 2025;
    private static final int MSG_DISCOVER_NSD_INFO = 0;
    private static final String TAG = "NSDActivity";
    /**
     * Milliseconds before timeoutTask ends the search, so 30000 is 30 seconds; each startDiscovery
     * call that gets past its guard arms the timer.
     */
    private static final long DISCOVER_TIMEOUT = 30000;
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter adapter;
    private TextView searchingText;
    private RadarView radarView;
    private TextView emptyView;
    private TextView tipsView;
    private Button nextButton;
    private Button retryButton;
    /**
     * Cached pick for Next; onItemClick sets it, or findSelectedInfo fills it from the isSelected
     * flags when it is null.
     */
    private NSDInfo selectedInfo;
    private View searchingView;
    private TextView hubHintView;
    /**
     * Backs the adapter. Entries are unique by DID because NSDInfo.equals compares only did, and
     * every addition goes through updateServiceList on the handler.
     */
    private List<NSDInfo> nsdInfos = Collections.synchronizedList(new ArrayList<NSDInfo>());

    private NsdManager nsdManager;
    /**
     * Handler(this) delivers messages to handleMessage on the thread that creates the activity,
     * which lets the discovery callbacks change the list and views there.
     */
    private Handler handler = new Handler(this);
    /**
     * Runs DISCOVER_TIMEOUT after startDiscovery and stops both searches. It shows the empty state
     * if nothing was found, and Next, Retry and the tips otherwise.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
            presenter.stop();
            if (nsdInfos.isEmpty()) {
                showEmptyState();
            } else {
                nextButton.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                tipsView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Only onServiceFound does work; a lost service stays in the list because onServiceLost only
     * logs.
     */
    private NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onDiscoveryStarted(String serviceType) {
            AntsLog.d(TAG, "onDiscoveryStarted: " + serviceType);
        }

        @Override
        public void onServiceFound(final NsdServiceInfo serviceInfo) {
            AntsLog.d(TAG, "onServiceFound," + serviceInfo);
            // Each found service is resolved first, because the NSDInfo constructor reads its host
            // and port. A failed resolve is only logged and that service is not listed.
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    AntsLog.d(TAG, "onResolveFailed" + serviceInfo);
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    AntsLog.d(TAG, "onServiceResolved," + serviceInfo);
                    NSDInfo nsdInfo = new NSDInfo(serviceInfo);
                    // Posted to the handler rather than applied here, so the list and adapter
                    // change only on the handler's thread.
                    Message.obtain(handler, MSG_DISCOVER_NSD_INFO, nsdInfo).sendToTarget();
                    if (nsdInfo.isOccupied()) {
                        // An occupied device also gets a server lookup of its bound user, which
                        // later posts the same object again.
                        fetchBoundUser(nsdInfo);
                    }
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            AntsLog.d(TAG, "onServiceLost: " + serviceInfo);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            AntsLog.d(TAG, "onDiscoveryStopped: " + serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            AntsLog.d(TAG, "onStartDiscoveryFailed");
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            AntsLog.d(TAG, "onStopDiscoveryFailed");
        }
    };
    /**
     * Second, multicast-based search; it reports devices through onDeviceFound and is started and
     * stopped alongside NSD discovery.
     */
    private MulticastDiscoverer presenter;
    /**
     * Makes onWindowFocusChanged start the search only the first time the window gains focus.
     */
    private boolean firstFocus = true;
    /**
     * Guards startDiscovery and stopDiscovery so the NSD listener is not registered or
     * unregistered twice in a row; it becomes true only after discoverServices was called.
     */
    private boolean discovering = false;

    /**
     * Returns the cached selection, or scans for the first entry with isSelected set and caches
     * it; returns null when nothing is selected.
     */
    private NSDInfo findSelectedInfo() {
        if (selectedInfo == null) {
            for (NSDInfo nsdInfo : nsdInfos) {
                if (nsdInfo.isSelected) {
                    this.selectedInfo = nsdInfo;
                    break;
                }
            }
        }
        return selectedInfo;
    }

    private void hideEmptyViews() {
        emptyView.setVisibility(View.GONE);
        tipsView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    /**
     * Each row shows the DID and selected mark of the nsdInfos entry at its position. Change
     * animations are turned off, so in-place updates from notifyItemChanged redraw without that
     * animation.
     */
    private void initRecyclerView() {
        adapter = new BaseRecyclerAdapter(R.layout.item_nsd_service_info) {

            @Override
            public void bindItem(SparseViewHolder holder, int position) {
                NSDInfo nsdInfo = nsdInfos.get(position);
                holder.getTextView(R.id.tvServiceName).setText(String.format("DID: %s", nsdInfo.did));
                holder.getTextView(R.id.tvHint).setVisibility(View.GONE);
                holder.getImageView(R.id.ivSelect).setSelected(nsdInfo.isSelected);
            }

            @Override
            public int getItemCount() {
                return nsdInfos.size();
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
     * Merges a found or refreshed device by DID: a known one is updated in place and only its row
     * redrawn, and a new one is appended. For example, a device reported by both NSD and multicast
     * gives one row. The later report overwrites ip, port, prefix and the bound-user fields, with
     * null if it has none.
     */
    private void updateServiceList(NSDInfo nsdInfo) {
        if (nsdInfos.contains(nsdInfo)) {
            AntsLog.d(TAG, "Service exists, update it ");
            for (int i = 0; i < nsdInfos.size(); i++) {
                NSDInfo listedInfo = nsdInfos.get(i);
                if (listedInfo.equals(nsdInfo)) {
                    listedInfo.update(nsdInfo);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        } else {
            AntsLog.d(TAG, "Service  not exist, Add it");
            nsdInfos.add(nsdInfo);
            adapter.notifyDataSetChanged();
        }
        // Any result, new or updated, shows Next and the hub hint, even while the search is still
        // running.
        nextButton.setVisibility(View.VISIBLE);
        hubHintView.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the server for the device map keyed by DID; a failure is ignored, leaving the entry
     * without a bound user.
     */
    private void fetchBoundUser(final NSDInfo nsdInfo) {
        HttpClientFactory.getClient(false).getDeviceMap(nsdInfo.did, new Callback2<Map<String, TripleStringInfo>
                >() {
            @Override
            public void onFailure(int retCode, Bundle requestData) {
                //Do nothing
            }

            @Override
            public void onSuccess(int retCode, Map<String, TripleStringInfo> result) {
                if (result != null) {
                    TripleStringInfo event = result.get(nsdInfo.did);
                    if (event != null) {
                        // A first value of "0" is treated as no bound user and nothing is posted.
                        // Otherwise the first and third values become the bound user id and email,
                        // and the entry is re-posted so updateServiceList copies them into the
                        // listed item.
                        if (!event.first.equals("0")) {
                            nsdInfo.boundUserEmail = event.third;
                            nsdInfo.boundUserId = event.first;
                            Message.obtain(handler, MSG_DISCOVER_NSD_INFO, nsdInfo).sendToTarget();
                        }
                    }
                }
            }
        });
    }

    private void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
        tipsView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.GONE);
    }

    /**
     * Starts NSD discovery for the "_yigateway022._tcp" type, shows the radar and searching views,
     * and arms the timeout. If nsdManager is null, discovering stays false but the UI and the
     * timeout still start.
     */
    private void startDiscovery() {
        if (discovering) return;
        if (nsdManager != null) {
            nsdManager.discoverServices("_yigateway022._tcp", NsdManager.PROTOCOL_DNS_SD,
                    discoveryListener);
            discovering = true;
        }
        setTitle(R.string.pairing_step_findDevice);
        radarView.start();
        searchingView.setVisibility(View.VISIBLE);
        searchingText.setVisibility(View.VISIBLE);
        handler.postDelayed(timeoutTask, DISCOVER_TIMEOUT);
    }

    /**
     * Undoes the NSD request and UI of startDiscovery, and does nothing if discovery is not
     * running. It cancels neither the pending timeout nor the multicast search; callers stop the
     * presenter separately.
     */
    private void stopDiscovery() {
        if (!discovering) return;
        if (nsdManager != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
        discovering = false;
        setTitle(R.string.pairing_step_found);
        radarView.stop();
        searchingView.setVisibility(View.GONE);
        searchingText.setVisibility(View.GONE);
    }

    /**
     * Only MSG_DISCOVER_NSD_INFO is handled; any other what value returns false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case MSG_DISCOVER_NSD_INFO:
                NSDInfo nsdInfo = (NSDInfo) msg.obj;
                updateServiceList(nsdInfo);
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning OK from the help page clears the empty state and restarts both searches, the
        // same as Retry.
        if (requestCode == REQ_GATEWAY_CONNECT && resultCode == RESULT_OK) {
            hideEmptyViews();
            startDiscovery();
            presenter.start();
        } else if (requestCode == REQ_AFTER_ADDED && resultCode == RESULT_OK) {
            //添加成功后关闭本页面
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvTips:
                Intent intent = new Intent(this, GatewayConnectHelpActivity.class);
                startActivityForResult(intent, REQ_GATEWAY_CONNECT);
                break;
            // Retry hides the empty views and restarts both searches.
            case R.id.btn_retry:
                hideEmptyViews();
                startDiscovery();
                presenter.start();
                break;
            case R.id.btn_next:
                // Uses findSelectedInfo rather than the field, so an entry flagged isSelected
                // still counts when the cache is null.
                if (findSelectedInfo() == null) {
                    getHelper().showMessage(R.string.pairing_step_selectOneDevice);
                } else {
                    //如果有管理账号，进入绑定状态页，否则进行绑定流程
                    if (selectedInfo.hasBoundUser()) {
                        // A bound device goes to the status page with its DID as "uid", and the
                        // searches keep running.
                        Intent bindStatusIntent = new Intent(this, NSDBindStatusActivity.class);
                        bindStatusIntent.putExtra("uid", selectedInfo.did);
                        startActivity(bindStatusIntent);
                    } else {
                        // Both searches stop before the connect page opens. The NSDInfo travels as
                        // a Parcelable, which carries only the name, DID, IP, port and prefix.
                        stopDiscovery();
                        presenter.stop();
                        Intent connectIntent = new Intent(this, GatewayConnectActivity.class);
                        connectIntent.putExtra("NSD_INFO", selectedInfo);
                        startActivityForResult(connectIntent, REQ_AFTER_ADDED);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nsd);
        setTitle(R.string.pairing_step_findDevice);
        needTransparent = true;
        nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
        // The list view id comes from another module's R class, unlike the other views.
        recyclerView = findView(com.syvolin.babycam.R.id.recyclerView);
        initRecyclerView();
        radarView = findView(R.id.rippleView);
        emptyView = findView(R.id.tvEmpty);
        searchingView = findView(R.id.flSearching);
        tipsView = findView(R.id.tvTips);
        tipsView.setOnClickListener(this);
        nextButton = findView(R.id.btn_next);
        nextButton.setOnClickListener(this);

        retryButton = findView(R.id.btn_retry);
        retryButton.setOnClickListener(this);

        searchingText = findView(R.id.tvSearching);
        hubHintView = findView(R.id.tvSelectHubHint);
        // The searches are not started here but from onWindowFocusChanged, once every view above
        // exists.
        presenter = new MulticastDiscoverer(this);
    }

    @Override
    protected void onDestroy() {
        // Stops both searches, then drops pending messages and the timeout task, so no callback
        // reaches the views after destroy.
        super.onDestroy();
        presenter.destroy();
        stopDiscovery();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Single selection: clears every flag, marks and caches the tapped entry, then redraws all
     * rows.
     */
    @Override
    public void onItemClick(View view, int position) {
        NSDInfo nsdInfo = nsdInfos.get(position);
        for (NSDInfo ni : nsdInfos) {
            ni.isSelected = false;
        }
        selectedInfo = nsdInfo;
        nsdInfo.isSelected = true;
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
        // Starts both searches once, on the first focus gain, posted so it runs after this
        // callback returns; firstFocus is cleared only when the posted task runs.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startDiscovery();
                    presenter.start();
                    firstFocus = false;
                }
            });
        }
    }

    /**
     * Called by the multicast search and takes the same path as a resolved NSD service.
     */
    @Override
    public void onDeviceFound(NSDInfo nsdInfo) {
        Message.obtain(handler, MSG_DISCOVER_NSD_INFO, nsdInfo).sendToTarget();
        if (nsdInfo.isOccupied()) {
            fetchBoundUser(nsdInfo);
        }
    }
}
