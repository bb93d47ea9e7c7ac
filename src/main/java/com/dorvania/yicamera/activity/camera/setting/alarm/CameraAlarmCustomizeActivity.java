/*
 * Lets the user build and edit hourly alarm periods for a camera. Each period either repeats on
 * chosen weekdays or is tied to a single date. Periods arrive as a JSON array in the "Timeperiods"
 * extra, or are built from a start/end hour pair when that extra is empty. They are held in
 * timePeriods and shown by PeriodAdapter. Tapping a row or the add text fills the shared editing
 * fields editIndex, startHour, endHour and repeatDays, then opens a bottom popup with two hour
 * wheels, whose save button writes back through savePeriod. Weekday choice is delegated to
 * CameraAlarmDateChooseActivity, and leaving the screen serialises the list back as the
 * "Timeperiods" result.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.util.TimeUtils;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置报警-自定义报警
 */
public class CameraAlarmCustomizeActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The list being edited. loadPeriods replaces it wholesale, and its positions double as
     * editIndex values and as the adapter's row ids.
     */
    private List<TimePeriod> timePeriods = new ArrayList<>();
    private TextView addText;
    private ListView periodListView;
    private PeriodAdapter periodAdapter;
    private String[] weekdayNames;

    private PopupWindow editPopup;

    private WheelView startTimeWheel;
    private WheelView endTimeWheel;
    /**
     * Hour indices (0–23) the wheels are set to when the popup opens. 8 and 18 are the defaults
     * for a new period; onItemClick overwrites them with the tapped period's hours.
     */
    private int startHour = 8;
    private int endHour = 18;
    private Button deleteButton;
    private TextView dateText;
    private TextView saveText;
    /**
     * Comma-separated 1-based weekday numbers for the period being edited; an empty value means a
     * one-time period. describeRepeat reads this field rather than a parameter, so callers set it
     * before each call.
     */
    private String repeatDays;

    /**
     * -1 means the popup is adding a new period; any other value is the position in timePeriods
     * being edited or deleted.
     */
    private int editIndex = -1;
    private TextView timeTitleView;
    private int fromType;
    private ArrayList<String> hourLabels;

    /**
     * Appends a period that is switched on and not expired. It does not refresh the adapter, so
     * after onCreate a caller must notify it, as savePeriod does.
     */
    private void addPeriod(int start, int end, String dateLabel, String repeatDays) {
        TimePeriod period = new TimePeriod();
        period.startTime = start;
        period.endTime = end;
        period.repeatDays = repeatDays;

        period.dateLabel = dateLabel;
        period.enabled = true;
        period.expired = false;

        timePeriods.add(period);
    }

    /**
     * Stores a period at index, or appends it when index is -1. For a one-time period (empty
     * repeatDays) the incoming date is replaced by today, or by tomorrow when the end hour has
     * already been reached. For example, during hour 15 an end of 14 gives tomorrow's date, while
     * an end of 0 keeps today.
     */
    private void savePeriod(int index, int startTime, int endTime, String dateLabel, String repeatDays) {
        if (TextUtils.isEmpty(repeatDays)) {
            long currentTime = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            AntsLog.d("CameraAlarmCustomizeActivity", "addAlertTimeItem mCurrentHour : " + cal.get(Calendar.HOUR_OF_DAY) + ", mEndTime : " + endTime);
            // An end of 0 stands for midnight, so it never moves the date forward.
            if (endTime > 0 && endTime <= cal.get(Calendar.HOUR_OF_DAY)) {
                cal.add(Calendar.DAY_OF_YEAR, 1);
                currentTime = cal.getTimeInMillis();
            }
            dateLabel = TimeUtils.formatDate(currentTime);
        }

        // A start not before the end is rejected unless the end is 0: 22–0 passes, while 18–8 and
        // 9–9 do not. The dialog's right button reopens the popup with the unchanged shared fields
        // so the user can try again.
        if (startTime >= endTime && endTime > 0) {
            getHelper().showMessageDialog(R.string.cameraSetting_alert_period_notSupport, R.string.ok, new OnDialogButtonClickListener() {
                @Override
                public void onDialogLeftBtnClick(SimpleDialog dialog) {
                }

                @Override
                public void onDialogRightBtnClick(SimpleDialog dialog) {
                    showPopup();
                }
            });
            return;
        }
        if (index == -1) {
            addPeriod(startTime, endTime, dateLabel, repeatDays);
        } else {
            // Editing switches the period back on and clears expired, just as a new period starts.
            TimePeriod period = timePeriods.get(index);
            period.startTime = startTime;
            period.endTime = endTime;
            period.dateLabel = dateLabel;
            period.repeatDays = repeatDays;
            period.enabled = true;
            period.expired = false;
        }
        periodAdapter.notifyDataSetChanged();
        // The add entry is hidden exactly when three periods exist.
        addText.setVisibility(timePeriods.size() == 3 ? View.GONE : View.VISIBLE);
    }

    /**
     * Deletes by position. Both the long-press confirm dialog and the popup's delete button call
     * it. The add entry is shown again afterwards.
     */
    private void removePeriod(int position) {
        timePeriods.remove(position);
        periodAdapter.notifyDataSetChanged();
        addText.setVisibility(View.VISIBLE);
        // Closes the popup when the delete came from its own button.
        if (editPopup.isShowing()) {
            editPopup.dismiss();
        }
    }

    /**
     * Turns repeatDays into display text. Empty gives "never" and seven entries give "everyday".
     * Five entries from 2 to 6 give weekdays, and exactly 1 and 7 give weekends. Anything else
     * gives the weekday names joined by commas: "2,4" yields weekdayNames[1] + "," +
     * weekdayNames[3].
     */
    private String describeRepeat() {
        if (TextUtils.isEmpty(repeatDays)) {
            return getString(R.string.system_never);
        }

        String[] days = repeatDays.split(",");
        if (days.length == 7) {
            return getString(R.string.system_everyday);
        }

        // Only the first and last entries are checked, so this relies on the list being in
        // ascending order, which CameraAlarmDateChooseActivity produces.
        if (days.length == 5 && "2".equals(days[0]) && "6".equals(days[4])) {
            return getString(R.string.system_weekdays);
        }

        if (days.length == 2 && "1".equals(days[0]) && "7".equals(days[1])) {
            return getString(R.string.system_weekends);
        }

        StringBuffer sb = new StringBuffer();
        for (String day : days) {
            if (!TextUtils.isEmpty(day)) {
                int num = Integer.valueOf(day);
                // Day numbers are 1-based, so day 1 maps to weekdayNames[0].
                sb.append(weekdayNames[num - 1]);
                sb.append(",");
            }
        }
        // Drops the trailing comma the loop leaves behind.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Fills timePeriods from the "Timeperiods" JSON extra. Entries lacking either starttime or
     * endtime are skipped, and a parse error keeps the entries read before it. When the extra is
     * empty, an alertFlag of "2" turns the alertStartTime/alertEndTime pair into everyday periods.
     */
    private void loadPeriods() {
        timePeriods = new ArrayList<>();

        String timeStr = getIntent().getStringExtra("Timeperiods");
        AntsLog.d("CameraAlarmCustomizeActivity", "timePeriods : " + (timeStr == null ? "null" : timeStr));
        if (!TextUtils.isEmpty(timeStr)) {
            try {
                JSONArray timePeriodsArray = new JSONArray(timeStr);
                for (int i = 0; i < timePeriodsArray.length(); i++) {
                    JSONObject json = timePeriodsArray.optJSONObject(i);
                    if (json.has("starttime") && json.has("endtime")) {
                        TimePeriod period = new TimePeriod();
                        period.startTime = json.optInt("starttime");
                        period.endTime = json.optInt("endtime");
                        // an end hour of 24 is kept as 0 in the list
                        if (period.endTime == 24) {
                            period.endTime = 0;
                        }
                        period.repeatDays = json.optString("repeatday");

                        // An empty onceday marks a repeating period, labelled with describeRepeat
                        // text. This writes the shared repeatDays field, which onClick and
                        // onItemClick set again before the popup uses it.
                        String dateStr = json.optString("onceday");
                        if (TextUtils.isEmpty(dateStr)) {
                            repeatDays = period.repeatDays;
                            period.dateLabel = describeRepeat();
                        } else {
                            period.dateLabel = dateStr;
                        }
                        // optBoolean yields false when "enable" is missing, so such periods load
                        // switched off.
                        period.enabled = json.optBoolean("enable");
                        // The true result is stored as expired, which greys out one-time periods
                        // whose time has passed.
                        period.expired = isPeriodActive(period.repeatDays, period.dateLabel, period.endTime);
                        timePeriods.add(period);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String flag = getIntent().getStringExtra("alertFlag");
            if (!TextUtils.isEmpty(flag) && flag.equals("2")) {
                // Set so describeRepeat returns the everyday label for the periods added below.
                repeatDays = "1,2,3,4,5,6,7";
                int start = getIntent().getIntExtra("alertStartTime", 8);
                int end = getIntent().getIntExtra("alertEndTime", 18);
                if (start == 0) {
                    return;
                }
                // A range that wraps past midnight is split in two: start 22 and end 6 become 22–0
                // and 0–6, and 8–8 becomes 8–0 and 0–8.
                if (start >= end) {
                    addPeriod(start, 0, describeRepeat(), "1,2,3,4,5,6,7");
                    addPeriod(0, end, describeRepeat(), "1,2,3,4,5,6,7");
                } else {
                    addPeriod(start, end, describeRepeat(), "1,2,3,4,5,6,7");
                }
            }
        }
    }

    /**
     * Inflates the editing popup, routes its buttons to this activity's onClick, and keeps the
     * views that showPopup and confirmEdit read. onCreate runs it before any of those can be
     * reached.
     */
    private void setupPopup() {
        View popView = getLayoutInflater().inflate(R.layout.pop_setting_alarm_time_international, null);
        endTimeWheel = popView.findViewById(R.id.wwEndTime);
        startTimeWheel = popView.findViewById(R.id.wwStartTime);
        popView.findViewById(R.id.customizeCancel).setOnClickListener(this);
        popView.findViewById(R.id.custormRepeat).setOnClickListener(this);
        popView.findViewById(R.id.popDeleteAlertBtn).setOnClickListener(this);
        deleteButton = popView.findViewById(R.id.popDeleteAlertBtn);
        saveText = popView.findViewById(R.id.customizeSave);
        dateText = popView.findViewById(R.id.popAlertDateText);
        saveText.setOnClickListener(this);

        setWheelLabels();

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width popup as tall as its
        // content.
        editPopup = new PopupWindow(popView, -1, -2);
        editPopup.setAnimationStyle(R.style.popAlarmAnimation);
        editPopup.setOutsideTouchable(true);
        // Together with setOutsideTouchable, a background drawable lets a touch outside the popup
        // dismiss it.
        editPopup.setBackgroundDrawable(new BitmapDrawable());
        editPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Every dismissal path undoes the window dimming applied in showPopup.
        editPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                getHelper().setBackgroundAlpha(1f, false);
            }
        });
    }

    // true when a one-time period's day (or its end hour today) has already passed
    private boolean isPeriodActive(String repeatDays, String dateStr, int endTime) {
        // Repeating periods always return false. For a one-time period dated today, an end hour of
        // 0 (midnight) never counts as passed.
        if (TextUtils.isEmpty(repeatDays)) {
            int diffDay = TimeUtils.daysBetween(TimeUtils.parseSlashDate(dateStr), System.currentTimeMillis());
            if (diffDay == 0) {
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (endTime > 0 && endTime <= currentHour) {
                    return true;
                }
            } else if (diffDay > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both wheels share one 24-entry adapter, so a wheel position is the hour itself and
     * getCurrentItem returns 0–23 directly. Cyclic mode lets 23 wrap to 0. The starting position
     * of 12 is replaced by setWheelPositions each time the popup opens.
     */
    private void setWheelLabels() {
        hourLabels = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hourLabels.add(TimeUtils.formatHour(i));
        }
        ArrayWheelAdapter<Object> hourAdapter = new ArrayWheelAdapter<>(this, hourLabels.toArray());
        endTimeWheel.setViewAdapter(hourAdapter);
        startTimeWheel.setViewAdapter(hourAdapter);
        endTimeWheel.setCyclic(true);
        startTimeWheel.setCyclic(true);

        endTimeWheel.setCurrentItem(hourLabels.size() / 2);
        startTimeWheel.setCurrentItem(hourLabels.size() / 2);
    }

    private void setWheelPositions(int startTime, int endTime) {
        startTimeWheel.setCurrentItem(startTime);
        endTimeWheel.setCurrentItem(endTime);
    }

    /**
     * Sets up the popup for add or edit according to editIndex, dims the window and moves the
     * wheels to startHour/endHour. For a new period the date row shows the text for repeatDays.
     * For an existing one it shows "never" for a one-time period, otherwise the stored label.
     */
    private void showPopup() {
        if (editIndex == -1) {
            deleteButton.setVisibility(View.GONE);
            saveText.setText(R.string.ok);
            dateText.setText(describeRepeat());
        } else {
            TimePeriod period = timePeriods.get(editIndex);
            String dateLabel = period.dateLabel;
            String repeatText = TextUtils.isEmpty(period.repeatDays) ? getString(R.string.system_never) : dateLabel;

            deleteButton.setVisibility(View.VISIBLE);
            saveText.setText(R.string.system_save);
            dateText.setText(repeatText);
        }

        getHelper().setBackgroundAlpha(0.5f, true);

        setWheelPositions(startHour, endHour);
        editPopup.setFocusable(true);
        editPopup.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Closes the popup before saving, so when savePeriod rejects the range its dialog can reopen
     * it. The wheel positions are the hours. The label read back from dateText survives only for
     * repeating periods, because savePeriod recomputes one-time dates.
     */
    private void confirmEdit() {
        if (editPopup.isShowing()) {
            editPopup.dismiss();
        }
        int start = startTimeWheel.getCurrentItem();
        int end = endTimeWheel.getCurrentItem();
        String dateLabel = dateText.getText().toString();

        savePeriod(editIndex, start, end, dateLabel, repeatDays);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2010 matches the request started by the repeat button. The returned string uses the same
        // 1–7 comma format; an empty one turns the period into a one-time period.
        if (requestCode == 2010 && resultCode == RESULT_OK && data != null) {
            repeatDays = data.getStringExtra("CustomizeAlertDateIndex");
            dateText.setText(describeRepeat());
        }
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.addCustomizeAlarm:
                // A new period starts as 8–18 on days 2 to 6.
                editIndex = -1;
                startHour = 8;
                endHour = 18;
                repeatDays = "2,3,4,5,6";
                showPopup();
                break;
            case R.id.customizeCancel:
                if (editPopup.isShowing()) {
                    editPopup.dismiss();
                }
                break;
            case R.id.customizeSave:
                confirmEdit();
                break;
            case R.id.custormRepeat:
                // The chooser receives the current selection and reports back through
                // onActivityResult.
                Intent intent = new Intent(this, CameraAlarmDateChooseActivity.class);
                intent.putExtra("CustomizeAlertDateIndex", repeatDays);
                startActivityForResult(intent, 2010);
                break;
            case R.id.popDeleteAlertBtn:
                // Deletes the period the popup was opened on.
                removePeriod(editIndex);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_customize);
        setTitle(R.string.cameraSetting_alert_period_customized);

        addText = findViewById(R.id.addCustomizeAlarm);
        timeTitleView = findView(R.id.tvTimeTitle);
        periodListView = findViewById(R.id.customizeListView);

        Intent intent = getIntent();
        fromType = intent.getIntExtra("INTENT_FROM", 0);
        // Any nonzero INTENT_FROM replaces the title, the heading and the add text.
        if (fromType == 0) {
            setTitle(R.string.cameraSetting_alert_period_customized);
        } else {//W10
            setTitle(R.string.camera_w10_PIR_scheduleCustom);
            timeTitleView.setText(R.string.camera_w10_PIR_scheduleCustom_3max);
            addText.setText(R.string.w10_scene_customize_time_add);
        }
        // Must be loaded before loadPeriods, which calls describeRepeat.
        weekdayNames = getResources().getStringArray(R.array.alert_calendar_time);

        loadPeriods();

        periodAdapter = new PeriodAdapter();
        periodListView.setAdapter(periodAdapter);
        periodListView.setOnItemClickListener(this);
        periodListView.setOnItemLongClickListener(this);
        addText.setVisibility(timePeriods.size() == 3 ? View.GONE : View.VISIBLE);
        addText.setOnClickListener(this);

        setupPopup();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copies the tapped period into the shared editing fields so the popup opens on its hours
        // and repeat days.
        editIndex = position;
        TimePeriod period = timePeriods.get(position);
        startHour = period.startTime;
        endHour = period.endTime;
        repeatDays = period.repeatDays;
        showPopup();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        getHelper().showConfirmDialog(R.string.cameraSetting_alert_period_delete_hint_confirm, new OnDialogButtonClickListener() {
            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {
            }

            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // Runs only when the dialog's right button is pressed, using the position captured
                // at the long press.
                removePeriod(position);
            }
        });
        // Returning true consumes the long press so the row's click is not also delivered.
        return true;
    }

    @Override
    public void onNavigationIconClick(View view) {
        // Serialises each period under the same keys loadPeriods reads, so the list round-trips.
        // Hours are written as strings and enable as a boolean. The expired flag is not written
        // and is recomputed on the next load.
        JSONArray timePeriodsArray = new JSONArray();
        for (TimePeriod period : timePeriods) {
            JSONObject json = new JSONObject();
            try {
                json.accumulate("starttime", String.valueOf(period.startTime));
                int endTime = period.endTime;
                // Midnight goes back out as 24, the reverse of the conversion in loadPeriods.
                if (endTime == 0) {
                    endTime = 24;
                }
                json.accumulate("endtime", String.valueOf(endTime));
                json.accumulate("enable", period.enabled);
                json.accumulate("repeatday", period.repeatDays);
                // onceday carries a date only for one-time periods. Repeating ones write an empty
                // string, which loadPeriods reads as repeating.
                if (TextUtils.isEmpty(period.repeatDays)) {
                    json.accumulate("onceday", period.dateLabel);
                } else {
                    json.accumulate("onceday", "");
                }
                timePeriodsArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("Timeperiods", timePeriodsArray.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Hours are 0–23, with an end of 0 meaning midnight. dateLabel holds either the date of a
     * one-time period or the describeRepeat text of a repeating one.
     */
    private class TimePeriod {
        public int startTime;
        public int endTime;
        public String repeatDays;
        public String dateLabel;
        public boolean enabled;
        public boolean expired;
    }

    private final class PeriodViewHolder {
        public LabelLayout labelLayout;
        public TextView timeView;
        public TextView subtitleView;
        public zjSwitch switchView;
    }

    private final class PeriodAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return timePeriods.size();
        }

        @Override
        public Object getItem(int position) {
            return timePeriods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final PeriodViewHolder holder;
            final TimePeriod period = timePeriods.get(position);

            // A row shows as on only when it is enabled and not expired.
            boolean isActive = period.enabled;

            if (convertView == null) {
                holder = new PeriodViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_camera_customize_alarm, null);
                holder.labelLayout = convertView.findViewById(R.id.alertTimeLayout);
                holder.timeView = holder.labelLayout.getTitleView();
                holder.subtitleView = holder.labelLayout.getSubtitleView();
                holder.switchView = (zjSwitch) holder.labelLayout.getIndicatorView();
                convertView.setTag(holder);
            } else {
                holder = (PeriodViewHolder) convertView.getTag();
            }

            if (period.expired) {
                isActive = false;
            }

            String timeLabel = TimeUtils.formatHour(period.startTime) + " - " + TimeUtils.formatHour(period.endTime);
            String dateLabel = period.dateLabel;
            String dateText;
            // One-time labels are cut at fixed character offsets, which relies on the fixed-width
            // label from TimeUtils.formatDate. European builds show characters 8–9 followed by
            // 4–6; others show everything from index 5.
            if (TextUtils.isEmpty(period.repeatDays)) {
                if (!RegionFlags.isEurope) {
                    dateText = period.dateLabel.substring(5);
                } else {
                    dateText = period.dateLabel.substring(8, 10) + period.dateLabel.substring(4, 7);
                }
            } else {
                dateText = dateLabel;
            }

            holder.timeView.setText(timeLabel);
            holder.subtitleView.setText(dateText);
            holder.switchView.setChecked(isActive);
            holder.labelLayout.setSelected(isActive);

            final LabelLayout labelLayout = holder.labelLayout;
            // Toggling changes enabled in place. Switching an expired period on sends it through
            // savePeriod, which gives it a fresh date (today or tomorrow), clears expired and
            // refreshes the list.
            holder.switchView.setOnSwitchChangedListener(new zjSwitch.OnSwitchChangedListener() {
                @Override
                public void onSwitchChanged(zjSwitch switchButton, boolean activeState) {
                    period.enabled = activeState;
                    labelLayout.setSelected(activeState);
                    if (period.expired && activeState) {
                        savePeriod(position, period.startTime, period.endTime, period.dateLabel, period.repeatDays);
                    }
                }
            });
            return convertView;
        }
    }
}
