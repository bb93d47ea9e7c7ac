/*
 * Shows daily data use for mobile and wifi as two charts with totals, headed by the date fourteen
 * days ago, and lets the user delete the stored records. initData reads both daily lists from
 * TrafficReportManager, with argument 1 for wifi and 0 for mobile. It sums each list, picks MB or
 * GB, rounds an axis maximum, and passes values, date labels and axis labels to each
 * StatisticsView. totalTraffic, set in initData, controls whether the delete menu shows its
 * confirmation.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.db.TrafficReportManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.view.StatisticsView;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class TrafficStatisticsActivity extends SimpleBarRootActivity {
    private TextView timeView, netFlowView, wifiFlowView;
    private String wifiUnit = "MB";
    private String netUnit = "MB";
    /**
     * Holds the sum of both lists in the unit they were read in, before any GB conversion. When it
     * is zero, the delete menu does nothing.
     */
    private double totalTraffic = 0f;
    private StatisticsView netFlowStatisticsView, wifiFlowStatisticsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_statistics);
        setTitle(R.string.profile_flowStatistics);
        addMenu(R.id.delete, R.drawable.traffic_delete);
        timeView = findView(R.id.tStatisticsTime);
        netFlowView = findView(R.id.tStatisticsNetFlow);
        wifiFlowView = findView(R.id.tStatisticsWifiFlow);
        netFlowStatisticsView = findViewById(R.id.netFlowStatisticsView);
        wifiFlowStatisticsView = findViewById(R.id.wifiFlowStatisticsView);
        String startDate = DateTimeUtil.formatDaysAgo(14);
        timeView.setText(String.format(getString(R.string.profile_statisticsTime), startDate));
        initData();
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
        if (v.getId() == R.id.delete) {
            confirmDelete();
        }
    }

    private double maxValue(List<Double> data) {
        // Starting at 0 means an empty list, or one with no positive value, yields 0.
        double maxValue = 0;
        for (double value : data) {
            if (maxValue < value) {
                maxValue = value;
            }
        }
        return maxValue;
    }

    private void initData() {
        List<Double> wifiData = TrafficReportManager.getInstance().getDailyTrafficList(1);
        List<Double> netData = TrafficReportManager.getInstance().getDailyTrafficList(0);
        double wifiAllTraffic = 0, netAllTraffic = 0;
        // Both lists are indexed by the wifi list's size, so the mobile list must have at least as
        // many entries as the wifi list.
        for (int i = 0; i < wifiData.size(); i++) {
            wifiAllTraffic += wifiData.get(i);
            netAllTraffic += netData.get(i);
            AntsLog.d("TrafficStatisticsActivity", "initDatas wifiAllTraffic : " + wifiAllTraffic + ",netAllTraffic : " + netAllTraffic);
        }
        totalTraffic = wifiAllTraffic + netAllTraffic;
        double wifiMaxTraffic = maxValue(wifiData);
        double netMaxTraffic = maxValue(netData);
        // With this floor of 10, an MB axis always gets a limit of at least 1 below, so its top is
        // never 0.
        if (wifiMaxTraffic <= 10) {
            wifiMaxTraffic = 10;
        }
        if (netMaxTraffic <= 10) {
            netMaxTraffic = 10;
        }
        // Values are taken as MB, and from 1024 up they are divided by 1024 and shown in GB.
        if (wifiMaxTraffic >= 1024) {
            wifiUnit = "GB";
            wifiMaxTraffic /= 1024;
            wifiAllTraffic /= 1024;
            // The lists are converted in place, so each chart receives values in the same unit as
            // its labels.
            convertToGb(wifiData);
        }
        if (netMaxTraffic >= 1024) {
            netUnit = "GB";
            netMaxTraffic /= 1024;
            netAllTraffic /= 1024;
            convertToGb(netData);
        }
        // round the axis maximum up to a multiple of ten; below ten, upwards only when the remainder is above 2
        int wifiLimit = (int) wifiMaxTraffic / 10;
        // For example, a maximum of 23 gives 30, 25 gives 30 and 10 gives 10.
        if (wifiMaxTraffic % 10 > 2 || (wifiLimit > 0 && wifiMaxTraffic % 10 > 0)) {
            wifiLimit++;
        }
        // For example, a GB maximum of 2.5 has a remainder of 2.5, which is above 2, so the limit
        // becomes 1 and the axis top 10.
        float wifiMaxValue = wifiLimit * 10;
        int netLimit = (int) netMaxTraffic / 10;
        if (netMaxTraffic % 10 > 2 || (netLimit > 0 && netMaxTraffic % 10 > 0)) {
            netLimit++;
        }
        float netMaxValue = netLimit * 10;
        // A GB maximum below 10 with a remainder of 2 or less gets a limit of 0. For example, 1.5
        // GB gives 0, and the raw maximum of 1.5 is used as the axis top instead. This case cannot
        // arise in MB because of the floor of 10.
        if (wifiMaxValue == 0 && wifiUnit.equals("GB")) {
            wifiMaxValue = (float) wifiMaxTraffic;
        }
        if (netMaxValue == 0 && netUnit.equals("GB")) {
            netMaxValue = (float) netMaxTraffic;
        }
        // The middle axis label is half the axis top, for example 15.0 for a top of 30.
        float wifiMidValue = wifiMaxValue / 2;
        float netMidValue = netMaxValue / 2;
        if (netAllTraffic == 0) {
            netFlowView.setText("0" + netUnit);
        } else {
            // A total of exactly zero is printed as "0". Any other total gets one decimal, for
            // example 12.34 becomes "12.3MB".
            netFlowView.setText(String.format("%.1f", netAllTraffic) + netUnit);
        }
        if (wifiAllTraffic == 0) {
            wifiFlowView.setText("0" + wifiUnit);
        } else {
            wifiFlowView.setText(String.format("%.1f", wifiAllTraffic) + wifiUnit);
        }
        String maxWifiData = String.format("%.1f", wifiMaxValue);
        String maxNetData = String.format("%.1f", netMaxValue);
        String midWifiData = String.format("%.1f", wifiMidValue);
        String midNetData = String.format("%.1f", netMidValue);
        List<String> dateList = new ArrayList<>();
        // Both charts share three date labels, spaced five days apart, at 14, 9 and 4 days ago.
        dateList.add(DateTimeUtil.formatDaysAgo(14));
        dateList.add(DateTimeUtil.formatDaysAgo(9));
        dateList.add(DateTimeUtil.formatDaysAgo(4));
        List<String> wifiAxisLabels = new ArrayList<>();
        List<String> netAxisLabels = new ArrayList<>();
        wifiAxisLabels.add(maxWifiData + wifiUnit);
        wifiAxisLabels.add(midWifiData + wifiUnit);
        wifiAxisLabels.add("0.0" + wifiUnit);
        netAxisLabels.add(maxNetData + netUnit);
        netAxisLabels.add(midNetData + netUnit);
        // The labels run top to bottom: maximum, middle, then a fixed zero.
        netAxisLabels.add("0.0" + netUnit);
        wifiFlowStatisticsView.setData(wifiMaxValue, wifiData, dateList, wifiAxisLabels);
        netFlowStatisticsView.setData(netMaxValue, netData, dateList, netAxisLabels);
    }

    private void convertToGb(List<Double> data) {
        // Each new value is inserted at i and the old value, now shifted to i+1, is removed, so
        // the size stays the same. For example, [2048, 512] becomes [2.0, 0.5].
        for (int i = 0, size = data.size(); i < size; ++i) {
            data.add(i, data.get(i) / 1024);
            data.remove(i + 1);
        }
    }

    private void confirmDelete() {
        // No confirmation is shown when nothing was recorded.
        if (totalTraffic > 0) {
            getHelper().showConfirmDialog(R.string.profile_hint_flowStatisticsDelete, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    // The displays are reset only when the manager reports that the deletion
                    // succeeded. The totals are then reset to "0MB" whatever unit they showed
                    // before.
                    if (TrafficReportManager.getInstance().deleteOldTraffic()) {
                        netFlowView.setText("0MB");
                        wifiFlowView.setText("0MB");
                        wifiFlowStatisticsView.clearData();
                        netFlowStatisticsView.clearData();
                        getHelper().showMessage(R.string.cameraSetting_delete_hint_succeed);
                    } else {
                        getHelper().showMessage(R.string.cameraSetting_delete_hint_failed);
                    }
                }
            });
        }
    }
}
