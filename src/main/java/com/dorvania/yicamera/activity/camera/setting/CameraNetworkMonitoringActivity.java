/*
 * Runs a network check on a camera and shows the report. onCreate looks up the device for the
 * "uid" extra, connects the camera and sends the check request. It then builds a list whose
 * adapter reads the resultItems field. The reply arrives in commandResponseListener, which parses
 * it into a monitoring id and AddressRule entries, rates the link from received versus sent
 * totals, swaps the list data and hides the in-progress view. An error reply shows a failure
 * message with its code instead.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AddressRule;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.view.RotatingAnimationView;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraNetworkMonitoringActivity extends SimpleBarRootActivity {

    private String uid;
    private TextView networkStateView;
    private RotatingAnimationView rotatingView;
    private TextView monitoringView;
    private TextView monitoringIdView;
    private TextView failTextView;
    private BaseRecyclerAdapter resultAdapter;
    /**
     * Read by the adapter on every bind and item count, so replacing this reference and notifying
     * the adapter is enough to show new results.
     */
    private List<AddressRule> resultItems;
    private AntsCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_network_monitoring);
        setTitle(R.string.cameraSetting_networkTestReport);
        titleBar.setBackgroundColor(getResources().getColor(R.color.titleBar_color));
        setBaseLineColor(getResources().getColor(R.color.titleBar_color));
        setTitleTextColor(getResources().getColor(R.color.white));
        setNavigationIcon(R.drawable.ic_back_player);

        uid = getIntent().getStringExtra("uid");
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        // The check request goes out right after connect, and its reply is handled by
        // commandResponseListener.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        camera.getCommandHelper().getNetworkCheck(commandResponseListener);
        networkStateView = findView(R.id.networkState);
        monitoringView = findView(R.id.networkMonitoring);
        monitoringIdView = findView(R.id.networkMonitoringId);
        rotatingView = findView(R.id.rotatingView);
        failTextView = findView(R.id.networkMonitoringFailText);
        TextView reportPromptText = findView(R.id.reportPrompt);
        // The region decides which report prompt text is shown.
        if (RegionManager.isChina()) {
            reportPromptText.setText(R.string.cameraSetting_network_detectionReport);
        } else {
            reportPromptText.setText(R.string.pairing_failed_guide_email);
        }

        resultItems = new ArrayList<>();
        resultAdapter = new BaseRecyclerAdapter(R.layout.item_camera_network_monitoring) {

            @Override
            public void bindItem(SparseViewHolder sparseViewHolder, int position) {
                AddressRule item = resultItems.get(position);
                // maxValue fills the sent-packet text and minValue the received-packet text, and
                // rows are numbered from 1.
                String sendData = String.format(getString(R.string.cameraSetting_network_sent), item.maxValue);
                String receivedData = String.format(getString(R.string.cameraSetting_network_received), item.minValue);
                sparseViewHolder.getTextView(R.id.networkSn).setText((position + 1) + ".");
                sparseViewHolder.getTextView(R.id.networkIpPort).setText(item.ipPattern);
                sparseViewHolder.getTextView(R.id.networkSentPacket).setText(sendData);
                sparseViewHolder.getTextView(R.id.networkReceivedPacket).setText(receivedData);
            }

            @Override
            public int getItemCount() {
                return resultItems.size();
            }
        };
        RecyclerView recyclerView = findView(R.id.networkRecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(resultAdapter);

    }
    /**
     * Both callbacks return early once the activity is finishing, so a reply that arrives late
     * leaves the closing screen's views alone.
     */
    private CameraCommandHelper.OnCommandResponse<String> commandResponseListener = new CameraCommandHelper.OnCommandResponse<String>() {
        @Override
        public void onResult(String s) {
            AntsLog.d("CameraNetworkMonitoringActivity","TNP getNetworkCheck:" + s);
            // The raw reply is logged as a statistics event before the finishing check, so it is
            // recorded even after the screen has started closing.
            HashMap<String, String> map = new HashMap<>();
            map.put("data", s);
            StatisticHelper.logEvent(getBaseContext(), true, "CameraNetworkMonitoring", map, uid);
            if (isFinishing()) {
                return;
            }
            rotatingView.stop();
            Pair<String, List<AddressRule>> checkResult = AddressRule.parseRules(s);
            String moniteringId = checkResult.first;
            List<AddressRule> rules = checkResult.second;
            // A report is shown only when the id is non-empty and there is at least one rule.
            // Otherwise only the failure image appears, without the failure text that onError
            // sets.
            if (!TextUtils.isEmpty(moniteringId) && rules.size() > 0) {
                int totalMaxValue = 0, totalMinValue = 0;
                for (int i=0; i<rules.size(); i++) {
                    AddressRule item = rules.get(i);
                    totalMaxValue += item.maxValue;
                    totalMinValue += item.minValue;
                }
                // With a sent total of zero no rating is computed, and the state view keeps its
                // prior visibility.
                if (totalMaxValue > 0) {
                    networkStateView.setVisibility(View.VISIBLE);
                    // The rate is received over sent: totals of 170 and 200 give 0.85, which falls
                    // in the good band. The bands are 0.95 and up excellent, from 0.8 good, from
                    // 0.6 fair, and below that poor.
                    float rate = (totalMinValue*1.0f) / totalMaxValue;
                    AntsLog.d("CameraNetworkMonitoringActivity", "getRate : " + rate);
                    if (rate >= 0.95) {
                        networkStateView.setText(R.string.system_excellent);
                    } else if (rate >= 0.8 && rate < 0.95) {
                        networkStateView.setText(R.string.system_good);
                    } else if (rate >= 0.6 && rate < 0.8){
                        networkStateView.setText(R.string.system_fair);
                    } else {
                        networkStateView.setText(R.string.system_poor);
                    }
                }
                findView(R.id.networkDataLayout).setVisibility(View.VISIBLE);
                monitoringIdView.setText("ID:" + moniteringId);
                // Replaces the list the adapter reads, so notifyDataSetChanged rebinds from the
                // new rules.
                resultItems = rules;
                resultAdapter.notifyDataSetChanged();
            } else {
                findView(R.id.networkMonitorFailImg).setVisibility(View.VISIBLE);
            }
            // The in-progress text is hidden on both the report and the failure paths.
            monitoringView.setVisibility(View.GONE);
        }

        @Override
        public void onError(int code) {
            if (isFinishing()) {
                return;
            }
            rotatingView.stop();
            findView(R.id.networkMonitorFailImg).setVisibility(View.VISIBLE);
            monitoringView.setVisibility(View.GONE);
            failTextView.setVisibility(View.VISIBLE);
            failTextView.setText(String.format(getString(R.string.cameraSetting_nestwork_testingFailed), code));
        }
    };

}
