/*
 * Shows a camera's people-count statistics as day, week and month charts, and lets the user turn
 * counting on or off, set its monitored area and set its active hours. onCreate starts two
 * requests in parallel. One loads the device info, whose people-statistics settings drive the
 * switch and the time label. The other loads hourly counts into the static peopleCountData,
 * buckets them into 31 daily totals and passes both maps to the three chart binders through
 * refreshCharts. Setting changes go through screens launched for results 4002 and 4003 and then
 * through saveAlgoParams, which adopts new settings only after the server accepts them. The radio
 * tabs and the view pager keep each other in step, and each tab shows the total and peak cached by
 * its binder.
 */
package com.dorvania.yicamera.activity.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPeopleStatistics;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.ScreenUtils;
import com.dorvania.yicamera.view.ScrollableViewPager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.log.AntsLog;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Reached through the router path below. It is its own listener for the tab radio group, for every
 * clickable row and popup button, and for the on/off switch.
 */
@Route(path = "/app/people_statistics")
public class CloudPeopleStatisticsActivity extends SimpleBarRootActivity implements
        RadioGroup.OnCheckedChangeListener, View.OnClickListener, zjSwitch.OnSwitchChangedListener {

    /**
     * Hourly counts keyed by the epoch millis of each hour, as downloaded in onCreate. It stays
     * null until that download succeeds, which the show-data row checks. It is public and static,
     * so it outlives this instance until onDestroy nulls it.
     */
    public static SortedMap<Long, Integer> peopleCountData;

    private ScrollableViewPager viewPager;
    private RadioGroup tabRadioGroup;
    private TextView description1View, description2View, value1View, value2View;
    private View lineBelowDay, lineBelowWeek, lineBelowMonth;

    private LabelLayout switchOpenLayout, monitorAreaLayout, timeSettingLayout,
            showDataLayout;
    private zjSwitch cloudSwitch;
    private TextView timeRangeView;

    private PopupWindow settingPopup;
    private String[] alertTimeOptions;

    // 按月显示的数据
    private SortedMap<Long, Integer> monthlyProcessedData = null;
    /**
     * True unless the launching intent passes chooseIsOpenCloud as false. When it is false the
     * switch row is disabled and updateSwitchState never shows the switch on.
     */
    private boolean isCloudOpenEnabled;


    /**
     * Device record from getDeviceInfo. It is null until that request succeeds, and saveAlgoParams
     * sends nothing while it is null.
     */
    private ServerDeviceInfo deviceInfo = null;
    /**
     * People-statistics settings as last loaded or accepted by the server. saveAlgoParams replaces
     * it only on success, and edits are made on clones, so a failed save leaves it untouched.
     */
    private ServerDeviceInfoPeopleStatistics algoParams = null;
    /**
     * Device id read from the launch intent's uid extra. It is used by both startup requests, by
     * the device sync and by the area-setting screens.
     */
    private String deviceUid;


    private LineChart dayChart;
    private BarChart weekChart;
    private LineChart monthChart;

    /**
     * Inflated page roots in tab order: day, week, month. The order must match the radio group's
     * child order, because the page listener checks the child at the selected page's position.
     */
    private View[] chartViews = new View[3];

    /**
     * Visible tab: 0 day, 1 week, 2 month. onCheckedChanged sets it, and the binders read it to
     * decide whether to write their figures straight to the value views.
     */
    private int currentTab = 0;

    /**
     * Cached total per period as text. It holds "--" until a binder finds a non-zero total, so a
     * tab switch shows a placeholder instead of 0.
     */
    private String dayCount = "--";
    private String weekCount = "--";
    private String monthCount = "--";

    /**
     * Label of the busiest hour, weekday or date for each period, with the same "--" placeholder
     * rule.
     */
    private String dayPeak = "--";
    private String weekPeak = "--";
    private String monthPeak = "--";

    /**
     * Serves the three prebuilt chart pages instead of creating views. Each page is added to the
     * pager at its own index and removed by position when the pager releases it.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return chartViews.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(chartViews[position], position);
            return chartViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(chartViews[position]);
        }
    };


    /**
     * Keeps the tabs in step with the pager. Checking the radio button fires onCheckedChanged,
     * which then asks the pager for the page it is already on.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            RadioButton button = (RadioButton) tabRadioGroup.getChildAt(position);
            button.setChecked(true);
        }
    };

    // 获取连续的按月显示的数据
    private SortedMap<Long, Integer> processMonthData(SortedMap<Long, Integer> data) {
        // Result map with one key per day start, ordered by time.
        SortedMap<Long, Integer> processedData = new TreeMap<>();
        long currentTime = System.currentTimeMillis();
        // Window start is midnight 30 days before today, which gives 31 days including today.
        // Example: if today starts at T, the slots run T-30d, T-29d, and so on up to T.
        long startTime = DateTimeUtil.getTodayStartMillis() - 86400000L * 30;
        // 默认初始化为0
        for (int i = 0; i < 31; i++) {
            // Every day gets a zero entry first. Days with no data therefore still plot, and
            // bindWeekChart finds a value for each of the last seven days.
            processedData.put(startTime + i * 86400000L, 0);
        }
        for (Long key : data.keySet()) {
            long timeKey = key;
            int count = data.get(key);
            // Samples older than the window are dropped.
            if (timeKey < startTime) {
                continue;
            }
            // Samples timed at or after the current time are dropped too.
            if (timeKey >= currentTime) {
                continue;
            }
            // Hourly keys are folded onto the start of their day. Example: keys at T-2d+5h and
            // T-2d+14h both add to the T-2d slot.
            long dayOfMonth = DateTimeUtil.getStartOfDay(timeKey);
            // A day start that is not among the pre-filled slots starts from 0 and becomes a new
            // key.
            int dayValue = processedData.containsKey(dayOfMonth) ? processedData.get(dayOfMonth) : 0;
            dayValue += count;
            processedData.put(dayOfMonth, dayValue);
        }
        return processedData;
    }

    /**
     * Opens the people-counting help page in the in-app web view. It switches to the second
     * address when RegionManager reports the China region.
     */
    private void openHelpPage() {
        String url = "https://api.camera.example/homecamera/people_count.html";
        boolean isChina = RegionManager.isChina();
        if (isChina) {
            url = "http://www.camera-cn.example/cong/count.html";
        } else {
            RegionManager.isUsa();
        }
        WebViewActivity.launch(this, "", url);
    }

    private void styleChart(BarLineChartBase chart) {
        // Charts are at least 9/16 of the screen width tall. Example: a 1080 px wide screen gives
        // 1080 * 9 / 16 = 607 px after integer division.
        int minimumHeight = ScreenUtils.screenWidth * 9 / 16;
        chart.setMinimumHeight(minimumHeight);
        chart.setDrawGridBackground(false);
        chart.setDescription("");
        // This text shows while setData has not been called, which is the case whenever
        // refreshCharts returns early.
        chart.setNoDataText(getResources().getString(R.string.cloud_PCS_noData));
        chart.getPaint(7).setColor(getResources().getColor(R.color.black70));
        // 关闭拖放、捏放和双击事件
        chart.setDragEnabled(false);
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setTouchEnabled(false);
        // 设置y左轴
        YAxis leftYAxis = chart.getAxisLeft();
        // The count axis starts at zero; its top is chosen in each bind method.
        leftYAxis.setAxisMinValue(0f);
        leftYAxis.removeAllLimitLines();
        leftYAxis.enableGridDashedLine(10f, 10f, 0f);
        leftYAxis.setDrawZeroLine(false);
        // 设置x轴
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // 隐藏右边y轴
        YAxis rightYAxis = chart.getAxisRight();
        rightYAxis.setEnabled(false);
        // 隐藏x轴画线
        xAxis.setDrawGridLines(false);
        // 隐藏示例图标
        chart.getLegend().setEnabled(false);

    }

    /**
     * Inflates each period's page without a parent and gives its chart the same styling. The page
     * roots are stored in tab order for the pager adapter.
     */
    private void initChartViews() {
        View dayView = getLayoutInflater().inflate(R.layout.view_chart_people_statistics_day, null, false);
        dayChart = dayView.findViewById(R.id.peopleStatisticsChartDay);

        View weekView = getLayoutInflater().inflate(R.layout.view_chart_people_statistics_week, null, false);
        weekChart = weekView.findViewById(R.id.peopleStatisticsChartWeek);

        View monthView = getLayoutInflater().inflate(R.layout.view_chart_people_statistics_month, null, false);
        monthChart = monthView.findViewById(R.id.peopleStatisticsChartMonth);

        styleChart(dayChart);
        styleChart(weekChart);
        styleChart(monthChart);

        chartViews[0] = dayView;
        chartViews[1] = weekView;
        chartViews[2] = monthView;
    }

    /**
     * Binds views and listeners and sets the starting state: the day tab is checked with its
     * underline shown, and the switch stays off until device info arrives.
     */
    private void initViews() {
        viewPager = findViewById(R.id.peopleStatisticsViewPager);
        tabRadioGroup = findViewById(R.id.peopleStatisticsRadioGroup);
        description1View = findViewById(R.id.peopleStatisticsDescription1);
        description2View = findViewById(R.id.peopleStatisticsDescription2);
        value1View = findViewById(R.id.peopleStatisticsValue1);
        value2View = findViewById(R.id.peopleStatisticsValue2);
        lineBelowDay = findView(R.id.line_below_text_day);
        lineBelowWeek = findView(R.id.line_below_text_week);
        lineBelowMonth = findView(R.id.line_below_text_month);


        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The listener is registered before the day button is checked below. That check therefore
        // runs onCheckedChanged, which fills in the day descriptions and the placeholder values.
        tabRadioGroup.setOnCheckedChangeListener(this);


        RadioButton radioButtonDay = findViewById(R.id.peopleStatisticsRadioDay);
        radioButtonDay.setChecked(true);
        lineBelowDay.setVisibility(View.VISIBLE);
        lineBelowWeek.setVisibility(View.INVISIBLE);
        lineBelowMonth.setVisibility(View.INVISIBLE);

        switchOpenLayout = findViewById(R.id.llCloudPeopleStatisticsSwitchOpen);
        switchOpenLayout.setOnClickListener(this);
        // The row's indicator view is the switch. It starts unchecked, and updateSwitchState sets
        // it from the loaded settings.
        cloudSwitch = (zjSwitch) switchOpenLayout.getIndicatorView();
        cloudSwitch.setChecked(false);
        cloudSwitch.setOnSwitchChangedListener(this);

        monitorAreaLayout = findViewById(R.id.llCloudPeopleStatisticsMonitorArea);
        monitorAreaLayout.setOnClickListener(this);

        timeSettingLayout = findViewById(R.id.llCloudPeopleStatisticsTimeSetting);
        timeSettingLayout.setOnClickListener(this);
        // The time row's description slot shows either the all-day text or the start-end range.
        timeRangeView = timeSettingLayout.getDescriptionView();

        showDataLayout = findViewById(R.id.llCloudPeopleStatisticsShowData);
        showDataLayout.setOnClickListener(this);

        findViewById(R.id.llCloudPeopleStatisticsHelp).setOnClickListener(this);

        // Weekday labels for bindWeekChart. They are indexed by day-of-week index modulo the array
        // length.
        alertTimeOptions = getResources().getStringArray(R.array.alert_calendar_time);
    }

    /**
     * Counting counts as on only when settings exist and their enabled flag is set; null settings
     * read as off.
     */
    private boolean isAlgoEnabled() {
        return algoParams != null && algoParams.enabled;
    }


    /**
     * Sends the settings to the server. On success they become algoParams and a device sync is
     * queued. On failure failMessage is shown and algoParams is unchanged. In both cases
     * updateSwitchState redraws the switch from algoParams, which undoes any early toggle.
     */
    private void saveAlgoParams(final ServerDeviceInfoPeopleStatistics settings, final String failMessage) {
        // Device info has not loaded, so nothing can be sent; the switch is only reset to the
        // stored state.
        if (deviceInfo == null) {
            updateSwitchState();
            return;
        }

        // Paired with dismissLoading(1) in both callbacks below.
        showLoading(1);

        DeviceManager.getDeviceManager()
                .setDeviceInfoWithPeopleStatistics(deviceInfo, settings)
                .subscribe(new SafeObserver<JSONObject>() {
                    @Override
                    public void onSafeResponse(JSONObject value) {
                        AntsLog.d("CloudPeopleStatisticsActivity", "setPeopleStatisticsAlgoParams succeed.");

                        dismissLoading(1);
                        // Set only after the server accepts, so algoParams reflects what the
                        // server holds.
                        algoParams = settings;

                        updateSwitchState();

                        // Queues a sync of this uid's device record once the change is saved.
                        DeviceManager.getDeviceManager().queueSyncDevice(deviceUid);
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e) {
                        // 关闭loading图形
                        dismissLoading(1);
                        updateSwitchState();
                        getHelper().showMessage(failMessage);
                    }
                });

    }

    /**
     * Starts the guide flow or the monitor-area screen for request 4002. It passes the uid and the
     * four current area corners, which are all 0 when no settings exist.
     */
    private void openAreaSetting(boolean showGuide) {
        int algoLeft = 0;
        int algoTop = 0;
        int right = 0;
        int bottom = 0;

        if (algoParams != null) {
            algoLeft = algoParams.leftTopX;
            algoTop = algoParams.leftTopY;
            right = algoParams.rightBottomX;
            bottom = algoParams.rightBottomY;

            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaTopLeftX="
                    + algoParams.leftTopX);
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaTopLeftY="
                    + algoParams.leftTopY);
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaBottomRightX="
                    + algoParams.rightBottomX);
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaBottomRightY="
                    + algoParams.rightBottomY);
        }

        Intent intent;
        // showGuide is true from the popup's setup button and false from the monitor-area row.
        if (showGuide) {
            intent = new Intent(CloudPeopleStatisticsActivity.this,
                    CloudPeopleStatisticsGuidePagerActivity.class);
        } else {
            intent = new Intent(CloudPeopleStatisticsActivity.this,
                    CloudPeopleStatisticsMonitorAreaActivity.class);
        }
        intent.putExtra("uid", deviceUid);

        // 设置监测区域的四个方向
        intent.putExtra("alarm_region_crop_top_left_x", algoLeft);
        intent.putExtra("alarm_region_crop_top_left_y", algoTop);
        intent.putExtra("alarm_region_crop_bottom_right_x", right);
        intent.putExtra("alarm_region_crop_bottom_right_y", bottom);
        startActivityForResult(intent, 4002);
    }


    // 保存时间设置
    private void saveAlertTime(int alertFlag, int alertStartTime, int alertEndTime) {
        // Does nothing unless counting is already on, so a time chosen while counting is off is
        // dropped.
        if (isAlgoEnabled()) {
            // Edits a clone, so algoParams changes only if the save succeeds.
            ServerDeviceInfoPeopleStatistics settings = (ServerDeviceInfoPeopleStatistics) algoParams.clone();

            settings.timePeriodFlag = alertFlag;
            Calendar calendar = Calendar.getInstance();
            // Zeroes minutes and seconds and replaces the hour, keeping today's date. Dividing by
            // 1000 stores epoch seconds and drops the millis. Example: start 8 and end 20 give
            // today at 08:00:00 and 20:00:00, in seconds.
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.HOUR_OF_DAY, alertStartTime);
            settings.startTime = calendar.getTimeInMillis() / 1000;
            calendar.set(Calendar.HOUR_OF_DAY, alertEndTime);
            settings.endTime = calendar.getTimeInMillis() / 1000;
            saveAlgoParams(
                    settings,
                    getString(R.string.cloud_PCS_setPeriodFailed)
            );
        }
    }

    /**
     * The popup is built once and reused, and its two buttons route to onClick. Showing it dims
     * the window to half alpha, and dismissing it restores full alpha. A call while it is already
     * showing does nothing.
     */
    private void showSwitchPopup() {
        if (settingPopup == null) {
            View contentView = getLayoutInflater().inflate(R.layout.pop_cloud_people_statistics, null);
            contentView.findViewById(R.id.settingCancel).setOnClickListener(this);
            contentView.findViewById(R.id.btnSetting).setOnClickListener(this);
            settingPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    getHelper().setBackgroundAlpha(1.0f, false);
                }
            });
        }
        if (!settingPopup.isShowing()) {
            getHelper().setBackgroundAlpha(0.5f, true);
            settingPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }


    /**
     * Builds today's 24-hour chart from peopleCountData, whose keys are hour starts in millis.
     * Hours before the current one plot today's counts as a filled line. The remaining hours plot
     * yesterday's count for the same hour as a dashed line, and a dot marks the last past hour.
     */
    private void bindDayChart(SortedMap<Long, Integer> data, BarLineChartBase chart) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Entry> valuesAll = new ArrayList<>();
        ArrayList<Entry> valuesDashedLine = new ArrayList<>();
        ArrayList<Entry> valuesSolidLine = new ArrayList<>();


        String mostPeopleText = "";
        int totalCount;
        int largerPeopleCount = 0;
        totalCount = 0;

        // 总共24小时
        long startMillis = DateTimeUtil.getTodayStartMillis();
        // Hour of the current time; the hour in progress is treated as future below.
        int currentHour = DateTimeUtil.getHourOfDay(new Date().getTime());

        for (int i = 0; i < 24; i++) {
            long millis = startMillis + i * 3600000L;

            String label = DateTimeUtil.formatTime12h(millis);

            // 过去与未来时间分隔，取当前时间的前一小时
            int time = currentHour - 1;
            // Example: at 10:30, currentHour is 10 and time is 9, so hours 0 to 9 are past and
            // hours 10 to 23 use yesterday's values. Just after midnight, time is -1, every hour
            // is dashed and totalCount stays 0.
            if (i <= time) {
                // 当前时间之前的时间数据
                int peopleCount;
                if (peopleCountData.containsKey(millis)) {
                    peopleCount = peopleCountData.get(millis);
                } else {
                    peopleCount = 0;
                }
                // i == 0 seeds the peak with the first hour. A later hour replaces it only when
                // strictly larger, so ties keep the earliest hour.
                if (i == 0 || peopleCount > largerPeopleCount) {
                    mostPeopleText = label;
                    largerPeopleCount = peopleCount;
                }
                totalCount += peopleCount;

                valuesAll.add(new Entry(peopleCount, i));
                // The last past hour goes into the dot set and also starts the dashed set, so the
                // dashed line joins the solid line at that point.
                if (i == time) {
                    valuesSolidLine.add(new Entry(peopleCount, i));
                    valuesDashedLine.add(new Entry(peopleCount, i));
                }
            } else if (i > time) {
                int peopleCount;
                // Steps back one day to read yesterday's count for this hour. These values are not
                // added to the total or to the peak.
                millis = millis - 86400000L;
                if (peopleCountData.containsKey(millis)) {
                    peopleCount = peopleCountData.get(millis);
                } else {
                    peopleCount = 0;
                }
                valuesDashedLine.add(new Entry(peopleCount, i));
            }
            labels.add(label);
        }


        // 实线
        LineDataSet dataSetSolidLine = new LineDataSet(valuesAll, "DataSet");
        // valuesAll holds only the past hours, so the filled line ends at the last past hour.
        dataSetSolidLine.setColor(getResources().getColor(R.color.people_statistics_line_blue));
        dataSetSolidLine.setValueTextSize(9f);
        dataSetSolidLine.setDrawValues(false);
        dataSetSolidLine.setDrawFilled(true);
        dataSetSolidLine.setDrawCircles(false);
        // The drawable fill is used only on API 18 and up; older versions get a flat fill colour.
        if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dataSetSolidLine.setFillDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.shape_people_statistics_blue));
        } else {
            dataSetSolidLine.setFillColor(getResources().getColor(R.color.people_statistics_line_blue));
        }

        // 当前线
        LineDataSet dataSetCurrentLine = new LineDataSet(valuesSolidLine, "DataSet2");
        dataSetCurrentLine.setColor(getResources().getColor(R.color.people_statistics_line_blue));
        dataSetCurrentLine.setDrawCircles(true);
        dataSetCurrentLine.setDrawValues(false);
        dataSetCurrentLine.setDrawFilled(false);

        // 虚线
        LineDataSet dataSetDashedLine = new LineDataSet(valuesDashedLine, "DataSet3");
        dataSetDashedLine.setColor(getResources().getColor(R.color.people_statistics_line_blue));
        dataSetDashedLine.enableDashedLine(5, 5, 0);
        dataSetDashedLine.enableDashedHighlightLine(5, 5, 0);
        dataSetDashedLine.setDrawCircles(false);
        dataSetDashedLine.setDrawValues(false);
        dataSetDashedLine.setDrawFilled(false);

        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
        lineDataSets.add(dataSetSolidLine);
        lineDataSets.add(dataSetCurrentLine);
        lineDataSets.add(dataSetDashedLine);
        LineData lineData = new LineData(labels, lineDataSets);
        // With a zero peak, the axis is pinned to 0 to 100 so the empty chart still has a scale.
        // Otherwise the library picks the top from the data.
        if (largerPeopleCount == 0) {
            chart.getAxisLeft().setAxisMaxValue(100);
        } else {
            chart.getAxisLeft().resetAxisMaxValue();
        }
        chart.setData(lineData);
        // A zero total keeps the "--" placeholders, although the chart data is still set.
        if (totalCount == 0) {
            dayCount = "--";
            dayPeak = "--";
        } else {
            chart.invalidate();
            dayCount = totalCount + "";
            dayPeak = mostPeopleText;
        }
        // 显示最近的天数
        if (currentTab == 0) {
            // Written straight away only when the day tab is visible. Otherwise onCheckedChanged
            // shows the cached strings when the user switches tabs.
            value1View.setText(dayCount + "");
            value2View.setText(dayPeak);
        }
    }

    /**
     * Plots one point per day from the daily map in key order, at x indexes 0 to 30, labelled with
     * a short month and day. It also totals the counts. The peak, axis and placeholder rules match
     * the day chart.
     */
    private void bindMonthChart(SortedMap<Long, Integer> data, BarLineChartBase chart) {
        ArrayList<String> labelsMonth = new ArrayList<>();
        ArrayList<Entry> valuesMonth = new ArrayList<>();
        String mostPeopleText = "";

        int totalCount = 0;   // 总数
        int dayPeopleCount;
        int largerPeopleCount = 0;

        int i = 0;
        for (Long key : data.keySet()) {
            dayPeopleCount = data.get(key);
            String label = DateTimeUtil.formatMonthDayShort(key);
            if (i == 0 || dayPeopleCount > largerPeopleCount) {
                mostPeopleText = label;
                largerPeopleCount = dayPeopleCount;
            }
            labelsMonth.add(label);
            valuesMonth.add(new Entry(dayPeopleCount, i++));
            totalCount += dayPeopleCount;
        }

        LineDataSet dataSet = new LineDataSet(valuesMonth, "DataSet");
        dataSet.setColor(getResources().getColor(R.color.people_statistics_line_blue));
        dataSet.setValueTextSize(9f);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        // Unlike the day chart, each daily point is drawn as a circle.
        dataSet.setDrawCircles(true);
        if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            dataSet.setFillDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.shape_people_statistics_blue));
        } else {
            dataSet.setFillColor(getResources().getColor(R.color.people_statistics_line_blue));
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        LineData lineData = new LineData(labelsMonth, dataSets);

        // 设置y轴单位
        if (largerPeopleCount == 0) {
            chart.getAxisLeft().setAxisMaxValue(100);
        } else {
            chart.getAxisLeft().resetAxisMaxValue();
        }
        chart.setData(lineData);

        // 返回统计了一个月的数据
        if (totalCount == 0) {
            monthCount = "--";
            monthPeak = "--";
        } else {
            chart.invalidate();
            monthCount = totalCount + "";
            monthPeak = mostPeopleText;
        }
        // 显示最近的月数
        if (currentTab == 2) {
            // Only the month tab shows these figures immediately.
            value1View.setText(monthCount + "");
            value2View.setText(monthPeak);
        }
    }

    /**
     * Draws seven bars for the last seven days, oldest first, from the daily map.
     */
    private void bindWeekChart(SortedMap<Long, Integer> data, BarLineChartBase chart) {
        int totalCount;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<BarEntry> values = new ArrayList<>();
        String mostPeopleText = "";
        int largerPeopleCount = 0;
        totalCount = 0;

        // The window starts at midnight six days ago, so the seventh bar is today. Example: if
        // today starts at T, the bars cover T-6d through T.
        long startMillis = DateTimeUtil.getTodayStartMillis()
                - 6 * 86400000L;
        for (int i = 0; i < 7; i++) {
            long millis = startMillis + i * 86400000L;
            // These keys are among the 31 slots pre-filled by processMonthData, so get finds a
            // value for each.
            int peopleCount = data.get(millis);
            // The weekday label comes from the alert_calendar_time array by day-of-week index. The
            // modulo keeps the index within the array's length.
            String label = alertTimeOptions[DateTimeUtil.getDayOfWeekIndex(millis) % alertTimeOptions.length];
            if (i == 0 || peopleCount > largerPeopleCount) {
                mostPeopleText = label;
                largerPeopleCount = peopleCount;
            }
            totalCount += peopleCount;
            labels.add(label);
            values.add(new BarEntry(peopleCount, i));
        }

        // 颜色和宽度
        BarDataSet dataSet = new BarDataSet(values, "DataSet");
        // Leaves 35 percent of each bar slot as the gap between bars.
        dataSet.setBarSpacePercent(35f);
        dataSet.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // Bar value labels drop the fraction, so 12.0 prints as 12.
                return String.valueOf((int) value);
            }
        });
        dataSet.setColor(getResources().getColor(R.color.people_statistics_line_blue));

        ArrayList<IBarDataSet> bgaBarDataSets = new ArrayList<>();
        bgaBarDataSets.add(dataSet);
        BarData barData = new BarData(labels, bgaBarDataSets);
        barData.setValueTextSize(10f);
        if (largerPeopleCount == 0) {
            chart.getAxisLeft().setAxisMaxValue(100);
        } else {
            chart.getAxisLeft().resetAxisMaxValue();
        }
        chart.setData(barData);
        if (totalCount == 0) {
            weekCount = "--";
            weekPeak = "--";
        } else {
            chart.invalidate();
            weekCount = totalCount + "";
            weekPeak = mostPeopleText;
        }
        // 显示最近的周数
        if (currentTab == 1) {
            // Only the week tab shows these figures immediately.
            value1View.setText(weekCount + "");
            value2View.setText(weekPeak);
        }
    }


    /**
     * Redraws all three charts only when data exists and its counts sum above zero. Otherwise the
     * charts keep their no-data text and the figures stay "--".
     */
    private void refreshCharts() {

        if ((peopleCountData == null) || (peopleCountData.size() == 0)) {
            return;
        }

        // The sum is used here only to detect an all-zero download.
        int totalValue = 0;
        for (Map.Entry<Long, Integer> entry : peopleCountData.entrySet()) {
            int value = entry.getValue();
            totalValue += value;
        }

        if (totalValue == 0) {
            return;
        }
        // The day chart uses the raw hourly map; the week and month charts use the 31 daily
        // buckets.
        bindDayChart(peopleCountData, dayChart);
        bindWeekChart(monthlyProcessedData, weekChart);
        bindMonthChart(monthlyProcessedData, monthChart);


    }


    /**
     * The switch shows on only when counting is enabled and chooseIsOpenCloud was not false. The
     * area and time rows are enabled or disabled along with it.
     */
    private void updateSwitchState() {
        // 更新检测区域的设置
        if (isAlgoEnabled() && isCloudOpenEnabled) {
            cloudSwitch.setChecked(true);
            monitorAreaLayout.setLayoutEnable(true);
            timeSettingLayout.setLayoutEnable(true);
        } else {
            cloudSwitch.setChecked(false);
            monitorAreaLayout.setLayoutEnable(false);
            timeSettingLayout.setLayoutEnable(false);
        }

        // Time text: flag 0 means all day. Any other flag shows start and end from the stored
        // seconds times 1000, in 12-hour format.
        if (algoParams != null) {
            // 如果是allDay就显示allDay，否则显示起止时间
            if (algoParams.timePeriodFlag == 0) {
                timeRangeView.setText(R.string.system_allDay);
            } else {
                String text = DateTimeUtil.formatTime12h(algoParams.startTime * 1000)
                        + "-" + DateTimeUtil.formatTime12h(algoParams.endTime * 1000);
                timeRangeView.setText(text);
            }
        }

    }

    /**
     * Handles results from the area screens (4002) and the time screen (4003).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4002:
                if (resultCode == Activity.RESULT_OK) {
                    // Each corner defaults to 0 if its extra is missing.
                    int left = data.getIntExtra("alarm_region_crop_top_left_x", 0);
                    int top = data.getIntExtra("alarm_region_crop_top_left_y", 0);
                    int right = data.getIntExtra("alarm_region_crop_bottom_right_x", 0);
                    int bottom = data.getIntExtra("alarm_region_crop_bottom_right_y", 0);

                    // Builds a fresh settings object with counting on and the returned area. The
                    // resolution is set to 5 every time.
                    ServerDeviceInfoPeopleStatistics settings = new ServerDeviceInfoPeopleStatistics();
                    // 保存检测区域
                    settings.enabled = true;
                    settings.resolution = 5;
                    settings.leftTopX = left;
                    settings.leftTopY = top;
                    settings.rightBottomX = right;
                    settings.rightBottomY = bottom;

                    // 区域监测默认全时段开启
                    // 如果已经设置了，就要保存上一次时间设置
                    if (!isAlgoEnabled()) {
                        settings.timePeriodFlag = 0;   // 全时段
                        settings.startTime = 0;       // 起始时间为零
                        settings.endTime = 0;
                    } else {
                        // When counting was already on, the stored period is kept.
                        settings.timePeriodFlag = algoParams.timePeriodFlag;
                        settings.startTime = algoParams.startTime;
                        settings.endTime = algoParams.endTime;
                    }

                    // The switch is turned on before the reply arrives. saveAlgoParams then resets
                    // it from algoParams, whether the save works or fails.
                    cloudSwitch.setChecked(true);
                    saveAlgoParams(
                            settings,
                            getString(R.string.cloud_PCS_openFailed)
                    );
                } else {
                    // On cancel, the switch goes off only if counting was not already on; an
                    // enabled switch stays as it is.
                    if (!isAlgoEnabled()) {          // 未开启检测
                        cloudSwitch.setChecked(false);
                    }
                }
                break;
            case 4003:  // 区域监测时间设置
                if (resultCode == Activity.RESULT_OK) {
                    int alertFlag = data
                            .getIntExtra("alertFlag", 0);
                    // Missing extras fall back to 8 and 20. saveAlertTime still ignores the result
                    // unless counting is on.
                    int alertStartTime = data.getIntExtra("alertStartTime", 8);
                    int alertEndTime = data.getIntExtra("alertEndTime", 20);
                    saveAlertTime(alertFlag, alertStartTime, alertEndTime);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores the tab, moves the underline, pages the pager, and swaps in that period's
        // descriptions and cached figures.
        switch (checkedId) {
            case R.id.peopleStatisticsRadioDay:
                currentTab = 0;
                lineBelowDay.setVisibility(View.VISIBLE);
                lineBelowWeek.setVisibility(View.INVISIBLE);
                lineBelowMonth.setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(0);
                description1View.setText(R.string.cloud_people_statistics_day_description1);
                description2View.setText(R.string.cloud_PCS_mostPeopleToday);
                value1View.setText(dayCount);
                value2View.setText(dayPeak);
                break;
            case R.id.peopleStatisticsRadioWeek:
                currentTab = 1;
                lineBelowDay.setVisibility(View.INVISIBLE);
                lineBelowWeek.setVisibility(View.VISIBLE);
                lineBelowMonth.setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(1);
                description1View.setText(R.string.cloud_PCS_Week);
                description2View.setText(R.string.cloud_PCS_mostPeopleWeek);
                value1View.setText(weekCount);
                value2View.setText(weekPeak);
                break;
            case R.id.peopleStatisticsRadioMonth:
                currentTab = 2;
                lineBelowDay.setVisibility(View.INVISIBLE);
                lineBelowWeek.setVisibility(View.INVISIBLE);
                lineBelowMonth.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(2);
                description1View.setText(R.string.cloud_PCS_month);
                description2View.setText(R.string.cloud_PCS_mostPeopleMonth);
                value1View.setText(monthCount);
                value2View.setText(monthPeak);
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // The activity's own launch Intent, used only by the time-setting branch. That branch
        // retargets it, so its extras, such as uid, go along to the new screen.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.settingCancel:
                settingPopup.dismiss();
                break;
            case R.id.btnSetting:
                // The setup button dismisses the popup and starts the guide flow, which leads to
                // the area result.
                settingPopup.dismiss();
                openAreaSetting(true);
                break;
            case R.id.llCloudPeopleStatisticsHelp:
                openHelpPage();
                break;
            case R.id.llCloudPeopleStatisticsSwitchOpen:
                // Tapping the row flips the switch and runs the same handler the switch itself
                // uses.
                boolean checked = !cloudSwitch.isChecked();
                cloudSwitch.setChecked(checked);
                onSwitchChanged(cloudSwitch, checked);
                break;
            case R.id.llCloudPeopleStatisticsMonitorArea:
                openAreaSetting(false);
                break;
            case R.id.llCloudPeopleStatisticsTimeSetting:
                intent.setClass(CloudPeopleStatisticsActivity.this,
                        CloudPeopleStatisticsTimeSettingActivity.class);
                if (isAlgoEnabled()) {
                    intent.putExtra("alertFlag", algoParams.timePeriodFlag);
                    // Both times being zero means no period was stored, so the picker opens at 8
                    // to 20. Otherwise its hours come from the stored seconds.
                    if ((algoParams.startTime == 0) && (algoParams.endTime == 0)) {
                        intent.putExtra("alertStartTime", 8);
                        intent.putExtra("alertEndTime", 20);
                    } else {
                        intent.putExtra("alertStartTime",
                                DateTimeUtil.getHourOfDay(algoParams.startTime * 1000));
                        intent.putExtra("alertEndTime",
                                DateTimeUtil.getHourOfDay(algoParams.endTime * 1000));
                    }
                } else {
                    // With counting off, the picker opens as all day, with 8 to 20 preset.
                    intent.putExtra("alertFlag", 0);
                    intent.putExtra("alertStartTime", 8);
                    intent.putExtra("alertEndTime", 20);
                }
                startActivityForResult(intent, 4003);
                break;
            case R.id.llCloudPeopleStatisticsShowData:
                // The show-data screen opens only after the count download has set
                // peopleCountData.
                if (peopleCountData != null) {
                    startActivity(new Intent(this, CloudPeopleStatisticsShowDataActivity.class));
                } else {
                    getHelper().showMessage(getString(R.string.cloud_PCS_notRetrievedData));
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the layout and applies the chooseIsOpenCloud flag. It then starts the
        // device-info and count requests in parallel. Each callback dismisses its own loading id,
        // and the two may finish in either order.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_people_statistics);
        setTitle(R.string.cloud_peopleCountStatistics);
        setBaseLineTitleBarColor(getResources().getColor(R.color.white));
        initViews();
        initChartViews();

        //是否从云页面打开
        isCloudOpenEnabled = getIntent().getBooleanExtra("chooseIsOpenCloud", true);
        if (!isCloudOpenEnabled) {
            // Disables the row and the switch, so counting cannot be toggled from this screen.
            switchOpenLayout.setLayoutEnable(false);
            cloudSwitch.setEnabled(false);
        }

        deviceUid = getIntent().getStringExtra("uid");

        showLoading(2);
        DeviceManager.getDeviceManager().getDeviceInfo(deviceUid).subscribe(new SafeObserver<ServerDeviceInfo>() {
            @Override
            public void onSafeResponse(ServerDeviceInfo info) {
                dismissLoading(2);

                deviceInfo = info;
                // These settings may be null, which isAlgoEnabled treats as off.
                algoParams = info.peopleStatistics;

                updateSwitchState();
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                // On failure deviceInfo stays null, so later saves only reset the switch.
                dismissLoading(2);
            }

        });

        showLoading(3);

        DeviceManager.getDeviceManager()
                .getAlgoData(deviceUid, String.valueOf(1))
                .subscribe(new SafeObserver<TreeMap<Long, Integer>>() {
                    @Override
                    public void onSafeResponse(TreeMap<Long, Integer> value) {

                        dismissLoading(3);
                        // The raw map feeds the day chart and the show-data check; the daily
                        // buckets are derived from it once, here.
                        peopleCountData = value;    // 存储下载回来的数据
                        monthlyProcessedData = processMonthData(value);

                        // 刷新显示
                        refreshCharts();
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e) {
                        // On failure peopleCountData stays null, the charts keep their no-data
                        // text, and the show-data row shows a message instead.
                        dismissLoading(3);
                    }
                });
    }


    @Override
    protected void onDestroy() {
        // Releases the static map along with the screen; the gc call is only a request to the
        // runtime.
        super.onDestroy();
        peopleCountData = null;
        // 主动调用gc
        System.gc();
    }


    /**
     * Turning the switch on never saves directly: it shows the setup popup and unchecks the switch
     * again, so it only turns on through the area result. Turning it off sends a clone with
     * enabled false, or a default settings object when counting was not on.
     */
    @Override
    public void onSwitchChanged(zjSwitch view, boolean isChecked) {
        if (view == cloudSwitch) {
            if (isChecked) {
                // 弹窗提醒是否设置检测区域
                showSwitchPopup();
                // 区域设置成功后再打开开关
                cloudSwitch.setChecked(false);
            } else {
                ServerDeviceInfoPeopleStatistics settings = new ServerDeviceInfoPeopleStatistics();

                if (isAlgoEnabled()) {
                    settings = (ServerDeviceInfoPeopleStatistics) algoParams.clone();
                    settings.enabled = false;
                }
                saveAlgoParams(
                        settings,
                        getString(R.string.cloud_PCS_openFailed)
                );
            }
            // Reports the switch state as it stands after this handler, under the PeopleCounting
            // key.
            StatisticHelper.reportOnOffEvent(this, "PeopleCounting", cloudSwitch.isChecked());
        }
    }
}
