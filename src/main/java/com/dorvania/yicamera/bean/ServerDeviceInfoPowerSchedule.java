/*
 * Holds one scheduled power on/off entry of a device (enable flag, repeat rule, time text in
 * yyMMddHHmm form) and maps it to and from the "schedule_power" JSON object under a key the caller
 * supplies. Outside China the time text is parsed and formatted in the device timezone taken from
 * ServerDeviceInfo; otherwise it uses the phone's default zone. parseFromJson disables one-time
 * entries that are already in the past, and refreshTime moves the stored hour and minute onto the
 * current day.
 */
package com.dorvania.yicamera.bean;

import android.text.TextUtils;

import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.util.DateTimeUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDeviceInfoPowerSchedule implements Serializable, Cloneable {
    public int enable;
    public String repeater;
    public String time;

    /**
     * Any key other than "schedule_power_on" gets the 2200 default, so a power-off key and any
     * unknown key behave alike.
     */
    public static String getDefaultTime(String key) {
        if (key.equals("schedule_power_on")) {
            return DateTimeUtil.formatShortCompactDate(System.currentTimeMillis()) + "0800";
        } else {
            return DateTimeUtil.formatShortCompactDate(System.currentTimeMillis()) + "2200";
        }
    }

    /**
     * Starts disabled with an empty repeater, which parseFromJson treats as a one-time entry.
     */
    public static ServerDeviceInfoPowerSchedule createDefault(String key) {
        ServerDeviceInfoPowerSchedule info = new ServerDeviceInfoPowerSchedule();
        info.enable = 0;
        info.repeater = "";
        info.time = getDefaultTime(key);
        return info;
    }

    public void parseFromJson(JSONObject schedulePowerObject, ServerDeviceInfo info) {
        if (schedulePowerObject == null) {
            return;
        }

        // enable and repeater are overwritten before the time is checked, so an empty or
        // unparseable time keeps the previous time while these two still change.
        enable = schedulePowerObject.optInt("enable");
        repeater = schedulePowerObject.optString("repeater");
        String timeStr = schedulePowerObject.optString("time");
        if (!TextUtils.isEmpty(timeStr)) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
                if (!RegionManager.isChina() && info != null) {
                    // info.timezone goes to TimeZone.getTimeZone, which falls back to GMT for an
                    // ID it does not recognise.
                    format.setTimeZone(TimeZone.getTimeZone(info.timezone));
                }
                Date date = format.parse(timeStr);
                time = timeStr;
                // A one-time schedule that has already passed is disabled
                if (TextUtils.isEmpty(repeater) && date != null) {
                    if (date.before(new Date())) {
                        enable = 0;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeToJson(JSONObject data, String key) {
        try {
            JSONObject schedulePowerObject = data.optJSONObject("schedule_power");
            if (null == schedulePowerObject) {
                schedulePowerObject = new JSONObject();
            }
            // Only the entry under key is replaced; sibling entries inside schedule_power, and
            // their extra keys, survive.
            JSONObject scheduleObject = schedulePowerObject.optJSONObject(key);
            if (null == scheduleObject) {
                scheduleObject = new JSONObject();
            }
            scheduleObject.put("enable", enable);
            scheduleObject.put("repeater", repeater);
            scheduleObject.put("time", time);
            schedulePowerObject.put(key, scheduleObject);
            data.put("schedule_power", schedulePowerObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * time must already hold text in yyMMddHHmm form; a ParseException is printed and leaves time
     * unchanged.
     */
    public void refreshTime(ServerDeviceInfo info) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmm");
            if (!RegionManager.isChina() && info != null) {
                format.setTimeZone(TimeZone.getTimeZone(info.timezone));
            }
            Date date = format.parse(time);
            Date curDate = new Date();
            if (date != null) {
                // Move the stored hour and minute onto today, or tomorrow if already passed while enabled
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                Calendar cForCur = Calendar.getInstance();
                cForCur.setTime(curDate);
                cForCur.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
                cForCur.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
                // Example: a stored 22:00 with the clock at 23:00 becomes tomorrow 22:00 when
                // enable is 1, but today 22:00 when enable is 0. With the clock at 21:00 it
                // becomes today 22:00 either way.
                if (cForCur.getTime().before(curDate) && enable == 1) {
                    cForCur.add(Calendar.DATE, 1);
                }
                time = format.format(cForCur.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ServerDeviceInfoPowerSchedule{" +
                "enable=" + enable +
                ", repeater='" + repeater + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
