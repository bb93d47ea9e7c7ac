/*
 * Shows and edits a camera's scheduled power-on and power-off times. onCreate builds the hour and
 * minute wheel data and reads the "uid" extra, then loadSchedules fetches the device info, keeps
 * it in scheduleInfo, onSchedule and offSchedule, and refreshView draws them. Tapping a time row
 * opens a WheelPickerDialog preset from the stored schedule; a pick that matches the other
 * schedule's time is rejected, otherwise applyPickedTime rebuilds both schedules and saveSchedules
 * sends them. Toggling the master switch sends both schedules with the same enable value. No save
 * reaches the server until a load has set scheduleInfo.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPowerSchedule;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.fragment.WheelPickerDialog;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.TimeUtils;
import com.uber.autodispose.AutoDispose;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.view.LabelLayout;
import com.syvolin.base.view.zjSwitch;
import com.syvolin.log.AntsLog;

import java.util.Locale;

import org.json.JSONObject;

public class CameraSchedulePowerActivity extends SimpleBarRootActivity implements zjSwitch.OnSwitchChangedListener {
   private zjSwitch powerSwitch;
   private LinearLayout subItemsLayout;
   private TextView onTimeText;
   private TextView offTimeText;
   /**
    * Kept when a dialog opens so applyPickedTime can tell, by identity, which schedule a selection
    * belongs to.
    */
   private WheelPickerDialog onPicker;
   private WheelPickerDialog offPicker;
   /**
    * Read from the "uid" intent extra in onCreate.
    */
   private String deviceUid;
   /**
    * Device info from the last successful load; null until then, in which case saveSchedules sends
    * nothing.
    */
   private ServerDeviceInfo scheduleInfo;
   /**
    * The last loaded or successfully saved schedules; they stay null if the load fails, and
    * refreshView then draws nothing.
    */
   private ServerDeviceInfoPowerSchedule onSchedule;
   private ServerDeviceInfoPowerSchedule offSchedule;
   /**
    * Two wheel columns: index 0 holds hours and index 1 holds minutes.
    */
   private java.util.List<String[]> timeOptions;
   private java.util.List<String> timeLabels;

   /**
    * Fills position n of each column with n as two digits, so position 7 holds "07".
    * buildScheduleValue and getPickerSelection rely on a wheel position being equal to its numeric
    * value.
    */
   private void initTimeOptions() {
      String[] hours = new String[24];

      int value;
      for(value = 0; value < 24; ++value) {
         hours[value] = String.format(Locale.getDefault(), "%02d", value);
      }

      String[] minutes = new String[60];

      for(value = 0; value < 60; ++value) {
         minutes[value] = String.format(Locale.getDefault(), "%02d", value);
      }

      this.timeOptions = java.util.Arrays.asList(hours, minutes);
      this.timeLabels = java.util.Arrays.asList(this.getString(R.string.system_time_hour), this.getString(R.string.system_time_minute));
   }

   /**
    * A valid time has exactly 10 characters, with the hour at 6–7 and the minute at 8–9; a time
    * ending in "0730" shows the repeat days plus " 07:30". A null schedule or any other length
    * shows the "only once" label with 8:00 for power-on and 22:00 for every other type.
    */
   private String buildScheduleText(ServerDeviceInfoPowerSchedule schedule, String type) {
      if (schedule != null && !TextUtils.isEmpty(schedule.time) && schedule.time.length() == 10) {
         String hour = schedule.time.substring(6, 8);
         String min = schedule.time.substring(8, 10);
         return CommonUtils.formatRepeatDays(this, schedule.repeater) + " " + hour + ":" + min;
      } else {
         return "schedule_power_on".equals(type) ? this.getString(R.string.system_onlyOnce) + " 8:00" : this.getString(R.string.system_onlyOnce) + " 22:00";
      }
   }

   /**
    * Returns hour and minute, or two nulls when the time is missing or not 10 characters long;
    * callers test both entries with TextUtils.isEmpty.
    */
   private String[] parseScheduleTime(ServerDeviceInfoPowerSchedule schedule) {
      String[] parsedTime = new String[2];
      if (schedule != null && !TextUtils.isEmpty(schedule.time) && schedule.time.length() == 10) {
         parsedTime[0] = schedule.time.substring(6, 8);
         parsedTime[1] = schedule.time.substring(8, 10);
      }

      return parsedTime;
   }

   /**
    * Builds the stored time as the current compact date, then the hour, then the minute from the
    * wheel positions; positions [7, 30] append "07" and "30". It falls back to the type's default
    * time when positions or columns are missing.
    */
   private String buildScheduleValue(java.util.List<Integer> selectedPositions, String type) {
      if (selectedPositions != null && this.timeOptions != null && this.timeOptions.get(0) != null && this.timeOptions.get(1) != null) {
         String date = TimeUtils.formatShortCompactDate(System.currentTimeMillis());
         String hour = this.timeOptions.get(0)[selectedPositions.get(0)];
         String min = this.timeOptions.get(1)[selectedPositions.get(1)];
         return date + hour + min;
      } else {
         return ServerDeviceInfoPowerSchedule.getDefaultTime(type);
      }
   }

   /**
    * Returns the repeater string, or "" for a null schedule; it is passed to the picker as the
    * preset repeat days.
    */
   private String scheduleName(ServerDeviceInfoPowerSchedule schedule) {
      String name = "";
      if (schedule != null) {
         name = schedule.repeater;
      }

      return name;
   }

   /**
    * Defaults to [8, 0] for power-on and [22, 0] for any other type, and uses the parsed hour and
    * minute when both are present; a time ending in "2215" gives [22, 15]. Because of the layout
    * built by initTimeOptions, these numbers are also the wheel positions.
    */
   private java.util.List<Integer> getPickerSelection(String type) {
      java.util.List<Integer> selectedPositions;
      String[] parsedTime;
      if (type.equals("schedule_power_on")) {
         selectedPositions = java.util.Arrays.asList(8, 0);
         parsedTime = this.parseScheduleTime(this.onSchedule);
      } else {
         selectedPositions = java.util.Arrays.asList(22, 0);
         parsedTime = this.parseScheduleTime(this.offSchedule);
      }

      if (!TextUtils.isEmpty(parsedTime[0]) && !TextUtils.isEmpty(parsedTime[1])) {
         selectedPositions = java.util.Arrays.asList(Integer.parseInt(parsedTime[0]), Integer.parseInt(parsedTime[1]));
      }

      return selectedPositions;
   }

   /**
    * The AutoDispose binding drops the callback once the activity scope ends. On failure only the
    * loading indicator is hidden, and the fields keep their previous values.
    */
   private void loadSchedules() {
      this.showLoading();
      DeviceManager.getDeviceManager().getDeviceInfo(this.deviceUid).as(AutoDispose.<ServerDeviceInfo>autoDisposable(this.getScopeProvider())).subscribe(new SafeObserver<ServerDeviceInfo>() {
         public void onSafeResponse(ServerDeviceInfo result) {
            CameraSchedulePowerActivity.this.dismissLoading();
            AntsLog.d("CameraSchedulePowerActivity", " result: " + result.appParam);
            CameraSchedulePowerActivity.this.scheduleInfo = result;
            CameraSchedulePowerActivity.this.onSchedule = result.powerOnSchedule;
            CameraSchedulePowerActivity.this.offSchedule = result.powerOffSchedule;
            CameraSchedulePowerActivity.this.refreshView();
         }

         public void onSafeFailure(OkHttpException e) {
            CameraSchedulePowerActivity.this.dismissLoading();
         }
      });
   }

   /**
    * refreshTime runs on each non-null schedule with scheduleInfo before the null check, and no
    * request is sent without loaded device info. Only on success do the passed objects become the
    * current schedules, and a device sync is queued for the uid; a failure leaves the fields and
    * the view as they were.
    */
   private void saveSchedules(final ServerDeviceInfoPowerSchedule onSchedule, final ServerDeviceInfoPowerSchedule offSchedule) {
      this.showLoading();
      if (onSchedule != null) {
         onSchedule.refreshTime(this.scheduleInfo);
      }

      if (offSchedule != null) {
         offSchedule.refreshTime(this.scheduleInfo);
      }

      if (this.scheduleInfo == null) {
         this.dismissLoading();
      } else {
         DeviceManager.getDeviceManager().setPowerSchedule(this.scheduleInfo, onSchedule, offSchedule).as(AutoDispose.<JSONObject>autoDisposable(this.getScopeProvider())).subscribe(new SafeObserver<JSONObject>() {
            public void onSafeResponse(JSONObject result) {
               CameraSchedulePowerActivity.this.dismissLoading();
               AntsLog.d("CameraSchedulePowerActivity", " setServerDeviceInfoSchedulePower success");
               CameraSchedulePowerActivity.this.onSchedule = onSchedule;
               CameraSchedulePowerActivity.this.offSchedule = offSchedule;
               CameraSchedulePowerActivity.this.refreshView();
               DeviceManager.getDeviceManager().queueSyncDevice(CameraSchedulePowerActivity.this.deviceUid);
            }

            public void onSafeFailure(OkHttpException e) {
               CameraSchedulePowerActivity.this.dismissLoading();
            }
         });
      }
   }

   private void refreshView() {
      // Needs both schedules; if either is null the view is left unchanged. The switch shows on
      // when either schedule is enabled, and GONE / VISIBLE hides or shows the time rows.
      if (this.onSchedule != null && this.offSchedule != null) {
         if (this.onSchedule.enable == 0 && this.offSchedule.enable == 0) {
            this.subItemsLayout.setVisibility(View.GONE);
            this.powerSwitch.setChecked(false);
         } else {
            this.subItemsLayout.setVisibility(View.VISIBLE);
            this.powerSwitch.setChecked(true);
         }

         this.onTimeText.setText(this.buildScheduleText(this.onSchedule, "schedule_power_on"));
         this.offTimeText.setText(this.buildScheduleText(this.offSchedule, "schedule_power_off"));
      }
   }

   /**
    * Callers pass the opposite schedule's type. For example, picking 08:00 in the power-off dialog
    * while power-on has no stored time compares [8, 0] with the default [8, 0] and reports a
    * conflict.
    */
   boolean hasTimeConflict(java.util.List<Integer> positions, String type) {
      // 获取有冲突的时间选择
      java.util.List<Integer> currentPositions = this.getPickerSelection(type);
      return positions.get(0) == currentPositions.get(0) && positions.get(1) == currentPositions.get(1);
   }

   /**
    * Both new schedules start as defaults and take the current repeater, non-empty time and enable
    * flag, so the schedule not being edited is resent unchanged. Only the one matching the dialog
    * gets the new time and repeat days and is forced on. A dialog that is neither picker sends
    * both schedules as plain copies.
    */
   public void applyPickedTime(WheelPickerDialog dialog, java.util.List<Integer> selectedPositions, String repeaterText) {
      ServerDeviceInfoPowerSchedule newOnSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
      ServerDeviceInfoPowerSchedule newOffSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");
      if (this.onSchedule != null) {
         newOnSchedule.repeater = this.onSchedule.repeater;
         if (!TextUtils.isEmpty(this.onSchedule.time)) {
            newOnSchedule.time = this.onSchedule.time;
         }

         newOnSchedule.enable = this.onSchedule.enable;
      }

      if (this.offSchedule != null) {
         newOffSchedule.repeater = this.offSchedule.repeater;
         if (!TextUtils.isEmpty(this.offSchedule.time)) {
            newOffSchedule.time = this.offSchedule.time;
         }

         newOffSchedule.enable = this.offSchedule.enable;
      }
      // This identity check is why onClick stores each dialog before showing it.
      if (dialog == this.onPicker) {
         newOnSchedule.enable = 1;
         newOnSchedule.repeater = repeaterText;
         newOnSchedule.time = this.buildScheduleValue(selectedPositions, "schedule_power_on");
      } else if (dialog == this.offPicker) {
         newOffSchedule.enable = 1;
         newOffSchedule.repeater = repeaterText;
         newOffSchedule.time = this.buildScheduleValue(selectedPositions, "schedule_power_off");
      }

      this.saveSchedules(newOnSchedule, newOffSchedule);
   }

   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.llCameraSchedulePower:
            // A tap on the master row acts as a switch toggle to the opposite of the current
            // state.
            this.onSwitchChanged(this.powerSwitch, !this.powerSwitch.isChecked());
            break;
         case R.id.llCameraSchedulePowerOff:
            // Each tap builds a new dialog, preset with the stored time and repeat days.
            WheelPickerDialog offPickerDialog = new WheelPickerDialog();
            offPickerDialog.setWheelColumns(this.timeOptions);
            offPickerDialog.setWheelLabels(this.timeLabels);
            offPickerDialog.setShowRepeatDay(true);
            offPickerDialog.setCyclic(true);
            offPickerDialog.setSelectedPositions(this.getPickerSelection("schedule_power_off"));
            offPickerDialog.setRepeatDays(this.scheduleName(this.offSchedule));
            offPickerDialog.setSelectListener(new WheelPickerDialog.OnDateSelectListener() {
               public void onDateSelected(WheelPickerDialog dialog, java.util.List<Integer> selectedPositions, String repeaterText) {
                  // A power-off pick is checked against the power-on time; the power-on listener
                  // below checks the reverse.
                  if (CameraSchedulePowerActivity.this.hasTimeConflict(selectedPositions, "schedule_power_on")) {
                     CameraSchedulePowerActivity.this.getHelper().showMessage(R.string.cameraSetting_on_off_time_conflict);
                  } else {
                     CameraSchedulePowerActivity.this.applyPickedTime(dialog, selectedPositions, repeaterText);
                  }
               }
            });
            this.offPicker = offPickerDialog;
            offPickerDialog.show(this.getSupportFragmentManager(), "mPickerDialogOff");
            break;
         case R.id.llCameraSchedulePowerOn:
            WheelPickerDialog onPickerDialog = new WheelPickerDialog();
            onPickerDialog.setWheelColumns(this.timeOptions);
            onPickerDialog.setWheelLabels(this.timeLabels);
            onPickerDialog.setShowRepeatDay(true);
            onPickerDialog.setCyclic(true);
            onPickerDialog.setSelectedPositions(this.getPickerSelection("schedule_power_on"));
            onPickerDialog.setRepeatDays(this.scheduleName(this.onSchedule));
            onPickerDialog.setSelectListener(new WheelPickerDialog.OnDateSelectListener() {
               public void onDateSelected(WheelPickerDialog dialog, java.util.List<Integer> selectedPositions, String repeaterText) {
                  if (CameraSchedulePowerActivity.this.hasTimeConflict(selectedPositions, "schedule_power_off")) {
                     CameraSchedulePowerActivity.this.getHelper().showMessage(R.string.cameraSetting_on_off_time_conflict);
                  } else {
                     CameraSchedulePowerActivity.this.applyPickedTime(dialog, selectedPositions, repeaterText);
                  }
               }
            });
            this.onPicker = onPickerDialog;
            onPickerDialog.show(this.getSupportFragmentManager(), "mPickerDialogOn");
      }
   }

   /**
    * The wheel data is built before loadSchedules runs, so the columns exist by the time a row can
    * open a picker.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_camera_schedule_power);
      this.setTitle(R.string.cameraSetting_timing);
      LabelLayout powerOnLayout = this.findView(R.id.llCameraSchedulePowerOn);
      this.onTimeText = powerOnLayout.getDescriptionView();
      LabelLayout powerOffLayout = this.findView(R.id.llCameraSchedulePowerOff);
      this.offTimeText = powerOffLayout.getDescriptionView();
      powerOnLayout.setOnClickListener(this);
      powerOffLayout.setOnClickListener(this);
      this.subItemsLayout = this.findView(R.id.llSchedulePowerSubItems);
      LabelLayout label = this.findView(R.id.llCameraSchedulePower);
      label.setOnClickListener(this);
      this.powerSwitch = (zjSwitch)label.getIndicatorView();
      this.powerSwitch.setOnSwitchChangedListener(this);
      this.initTimeOptions();
      this.deviceUid = this.getIntent().getStringExtra("uid");
      this.loadSchedules();
   }

   /**
    * Unlike applyPickedTime, this keeps each schedule's repeater and time but not its enable flag:
    * both are set to the switch state and sent together, and a statistics event is reported on
    * each toggle.
    */
   public void onSwitchChanged(zjSwitch onSwitch, boolean checked) {
      if (onSwitch == this.powerSwitch) {
         StatisticHelper.reportYiEventSuccess(this, YiEvent.TimeSwitchClick);
         ServerDeviceInfoPowerSchedule newOnSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
         ServerDeviceInfoPowerSchedule newOffSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");
         if (this.onSchedule != null) {
            newOnSchedule.repeater = this.onSchedule.repeater;
            if (!TextUtils.isEmpty(this.onSchedule.time)) {
               newOnSchedule.time = this.onSchedule.time;
            }
         }

         if (this.offSchedule != null) {
            newOffSchedule.repeater = this.offSchedule.repeater;
            if (!TextUtils.isEmpty(this.offSchedule.time)) {
               newOffSchedule.time = this.offSchedule.time;
            }
         }

         newOnSchedule.enable = checked ? 1 : 0;
         newOffSchedule.enable = checked ? 1 : 0;
         this.saveSchedules(newOnSchedule, newOffSchedule);
      }

   }
}
