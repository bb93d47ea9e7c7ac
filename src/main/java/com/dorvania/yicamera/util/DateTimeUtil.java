/*
 * Date and time helpers layered on DateUtil for labels, parsing and preference checks. Most
 * formatters pick their pattern from RegionFlags: USA gets 12-hour times, Europe puts the day
 * before the month, and the rest use year/month/day with 24-hour time, all in the device's default
 * time zone unless a method sets another. Day stepping works on CalendarDay with 0-based months,
 * and daysBetween turns two instants into a count of local calendar days for the today and
 * yesterday labels. A second group decides whether a banner may be shown by reading and resetting
 * the banner_id and banner_count preference keys, and by comparing stored day strings against
 * getTodayDateString.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.util.Log;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.decoder.util.DateUtil;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.base.view.calendar.CalendarDay;
import com.syvolin.cloud.newCloud.bean.BannerDetailInfo;
import com.syvolin.log.AntsLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DateTimeUtil extends DateUtil {

    static {
        Pattern.compile("(\\d{4}Y\\d{2}M\\d{2}D\\d{2}H\\d{2}M\\d{2}S)");
    }

    // Days of each month of the given year, with 29 days in February for leap years
    private static int[] daysInMonths(int year) {
        int[] month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Gregorian rule: 2024 and 2000 are leap years, while 1900 is not, because it is a century
        // not divisible by 400.
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
            month[1]++;
        }
        return month;
    }

    /**
     * Returns the day after (isAfter) or before curDay as a yyyyMMdd string. Months are 0-based as
     * in CalendarDay, so they index daysInMonths directly and are printed as month + 1. Stepping
     * forward happens only while curDay is before today, so the result never passes today; from
     * today onward the same day comes back.
     */
    public static String getAdjacentDay(boolean isAfter, CalendarDay curDay) {
        int year = curDay.getYear();
        int month = curDay.getMonth();
        int day = curDay.getDay();
        // Month length is taken with the starting year; the backward branch looks it up again
        // after a possible change of year.
        int dayNumMax = daysInMonths(year)[month];

        if (isAfter) {
            if (curDay.isBefore(toCalendarDay(System.currentTimeMillis()))) {
                if (day == dayNumMax) {
                    // Rolling past 31 December: year 2023, month 11, day 31 gives 20240101.
                    if (month == 11) {
                        year = year + 1;
                        month = 0;
                    } else {
                        month = month + 1;
                    }
                    day = 1;
                } else {
                    day = day + 1;
                }
            }
        } else {
            if (day == 1) {
                if (month == 0) {
                    year = year - 1;
                    month = 11;
                } else {
                    month = month - 1;
                }
                // Last day of the previous month in its own year, e.g. 1 March 2024 steps back to
                // 20240229.
                day = daysInMonths(year)[month];
            } else {
                day = day - 1;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(year);
        // Month and day are zero-padded to two digits, so a four-digit year yields eight
        // characters.
        if (month + 1 < 10) {
            buffer.append("0" + (month + 1));
        } else {
            buffer.append(month + 1);
        }
        if (day < 10) {
            buffer.append("0" + day);
        } else {
            buffer.append(day);
        }
        return buffer.toString();
    }

    /**
     * Start of today in the default time zone; formatRelativeTimestamp uses it as the boundary
     * between today and yesterday.
     */
    private static Date getTodayMidnight() {
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.HOUR_OF_DAY, 0);
        calender.set(Calendar.MINUTE, 0);
        calender.set(Calendar.SECOND, 0);
        calender.set(Calendar.MILLISECOND, 0);
        return calender.getTime();
    }

    /**
     * Builds a label from the zone's raw offset, which leaves out daylight saving time; hours are
     * unpadded and minutes padded. For +5:30 the raw offset is 19,800,000 ms, giving hour 5 and
     * minute 330 % 60 = 30, hence UTC+5:30. A zero offset, including the GMT fallback for an
     * unrecognised id, leaves plain UTC.
     */
    public static String formatUtcOffset(String timeZoneId) {
        String utcTimeOffset = "UTC";
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        final int hour = timeZone.getRawOffset() / 3600000;
        final int minute = (timeZone.getRawOffset() / 60000) % 60;
        AntsLog.d("TimeZoneDebug", "offsetHour=" + hour + ",offsetMinute=" + minute);
        // For negative offsets both parts come out negative, e.g. -3:30 gives hour -3 and minute
        // -30. The minute is made positive and the hour keeps its own sign, giving UTC-3:30.
        int displayMinute = minute < 0 ? 0 - minute : minute;
        String displayHour = hour >= 0 ? "+" + hour : String.valueOf(hour);
        if (hour != 0 || displayMinute != 0) {
            utcTimeOffset += displayHour + ":" + (displayMinute < 10 ? "0" + displayMinute : displayMinute);
        }
        return utcTimeOffset;
    }

    /**
     * The yyyy-MM-dd day key that isUpgradeTimeToday and isBannerShownToday compare with stored
     * preference strings.
     */
    public static String getTodayDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public static long getTodayStartMillis() {
        return getStartOfDay(System.currentTimeMillis());
    }

    /**
     * Local midnight of the day containing timestamp, in the default time zone.
     */
    public static long getStartOfDay(long timestamp) {
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(timestamp);
        ca.set(Calendar.HOUR_OF_DAY, 0);
        ca.set(Calendar.MINUTE, 0);
        ca.set(Calendar.SECOND, 0);
        ca.set(Calendar.MILLISECOND, 0);
        return ca.getTimeInMillis();
    }

    // Start of today in GMT+8 for China, otherwise in the default time zone; milliseconds are kept
    public static long getRegionTodayStart() {
        Calendar calendar;
        if (RegionManager.isChina()) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        } else {
            calendar = Calendar.getInstance(TimeZone.getDefault());
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    // Current time shifted back by the local zone and daylight saving offsets
    public static long getUtcAdjustedTime() {
        Calendar calendar = Calendar.getInstance();
        // In UTC+8 with no daylight saving, this moves the current instant back 8 hours.
        calendar.add(Calendar.MILLISECOND, -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)));
        return calendar.getTimeInMillis();
    }

    // Day of week with Sunday as 0
    public static int getDayOfWeekIndex(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 gives 0 to 6.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return dayOfWeek < 0 ? 0 : dayOfWeek;
    }

    public static String formatShortCompactDate(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
        return formatter.format(timestamp);
    }

    public static long getStartOfDaysAgo(int days) {
        // days * 24 * 60 * 60 is evaluated as an int before the 1000L widens it, so days must stay
        // below about 24,855. A negative count moves into the future.
        return getStartOfDay(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L);
    }

    public static CalendarDay toCalendarDay(long optTimestamp) {
        // Expects the DateUtil formatter to produce year, month and day separated by dashes; the
        // 1-based month becomes CalendarDay's 0-based month.
        String formatTime = DateUtil.formatToEventDateStyle(optTimestamp);
        String[] timeSplit = formatTime.split("-");
        int year = Integer.valueOf(timeSplit[0]);
        int month = Integer.valueOf(timeSplit[1]);
        int day = Integer.valueOf(timeSplit[2]);
        return new CalendarDay(year, month - 1, day);
    }

    public static String formatDaysAgo(int days) {
        return formatMonthDayShort(System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L);
    }

    /**
     * Applies only in the USA region. It turns a 24-hour yyyy/MM/dd HH:mm string into 12-hour form
     * with the default locale's marker, e.g. 2024/03/05 14:07 becomes 2024/03/05 2:07PM. Other
     * regions, and input that fails to parse, get the input back unchanged.
     */
    public static String toAmPmDateTime(String dateTime) {
        if (!RegionFlags.isUsa) {
            return dateTime;
        }
        String pattern = "yyyy/MM/dd HH:mm";
        String patternAmPm = "yyyy/MM/dd h:mma";
        SimpleDateFormat formatSrc = new SimpleDateFormat(pattern);
        SimpleDateFormat formatDest = new SimpleDateFormat(patternAmPm);
        String formatedDate = dateTime;
        try {
            formatedDate = formatDest.format(formatSrc.parse(dateTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatedDate;
    }

    /**
     * Counts local calendar days from timestamp to now. A count of 0 gives todayTip and 1 gives
     * yesterdayTip. Anything else, including a future day with a negative count, gives the short
     * month-day form.
     */
    public static String formatRelativeDay(String todayTip, String yesterdayTip,
                                           long timestamp) {
        int calendarDays = daysBetween(timestamp, System.currentTimeMillis());
        if (calendarDays == 0) {
            return todayTip;
        } else if (calendarDays == 1) {
            return yesterdayTip;
        } else {
            return formatMonthDayShort(timestamp);
        }
    }

    /**
     * Parses dateTime in the region's layout and returns the today or yesterday label followed by
     * a space. Older or future dates and unparseable text all return null, so callers must supply
     * their own fallback.
     */
    public static String formatRelativeDateTime(String todayPatten, String YesterdayPatten, String dateTime) {
        SimpleDateFormat simpleDateFormat = null;
        if (!RegionFlags.isEurope) {
            simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        } else {
            simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        }
        try {
            Calendar calendar = Calendar.getInstance();
            Date date = simpleDateFormat.parse(dateTime);
            calendar.setTime(date);
            int calendarDays = daysBetween(calendar.getTimeInMillis(),
                    System.currentTimeMillis());
            if (calendarDays == 0) {
                return todayPatten + " ";
            } else if (calendarDays == 1) {
                return YesterdayPatten + " ";
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getTodayDay() {
        // formatDate yields yyyy/MM/dd, so indexes 0, 1 and 2 hold the year, the two-digit month
        // and the two-digit day, e.g. "05".
        String[] date = formatDate(System.currentTimeMillis()).split("/");
        return date[2];
    }

    public static String getTodayMonth() {
        String[] date = formatDate(System.currentTimeMillis()).split("/");
        return date[1];
    }

    public static String getTodayYear() {
        String[] date = formatDate(System.currentTimeMillis()).split("/");
        return date[0];
    }

    public static String formatTimeOfDay(String hhMm) {
        return formatTimeOfDayOption(hhMm, false);
    }

    /**
     * Playback always gets 0. Otherwise the value of RegionFlags.cloudPlanType is returned, and
     * the two shift methods below treat it as a whole number of hours.
     */
    public static int getTimezoneOffsetHours(boolean isPlayback) {
        if (isPlayback) {
            return 0;
        }
        return RegionFlags.cloudPlanType;
    }

    /**
     * Adds the zone and daylight offsets that the RegionManager time zone has at timestamp, then
     * subtracts offsetHours hours. With a +8 hour zone and offsetHours 8 the two cancel; during
     * playback offsetHours is 0 and the result is 8 hours later.
     */
    public static long applyTimeZoneOffset(long timestamp, boolean isPlayback) {
        int offsetHours = getTimezoneOffsetHours(isPlayback);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(RegionManager.getTimeZoneId()));
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.MILLISECOND, calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET) - offsetHours * 3600 * 1000);
        return calendar.getTimeInMillis();
    }

    /**
     * Mirror of applyTimeZoneOffset: it subtracts the zone and daylight offsets and adds
     * offsetHours hours back, undoing that shift when the same zone, flag and offsets apply.
     */
    public static long revertTimeZoneOffset(long timestamp, boolean isPlayback) {
        int offsetHours = getTimezoneOffsetHours(isPlayback);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(RegionManager.getTimeZoneId()));
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.MILLISECOND, 0 - (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) + offsetHours * 3600 * 1000);
        return calendar.getTimeInMillis();
    }

    /**
     * Hour from 0 to 23 in the default time zone, found by formatting with HH and parsing the
     * digits.
     */
    public static int getHourOfDay(long timestamp) {
        SimpleDateFormat hFmt = new SimpleDateFormat("HH");
        String hourStr = hFmt.format(timestamp);
        return Integer.valueOf(hourStr);
    }

    public static String getTodayCompact() {
        String pattern = "yyyyMMdd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(System.currentTimeMillis());
    }

    /**
     * Parses a yyyyMMddHHmmss string as local time. A parse failure returns 0, so 0 doubles as the
     * error value.
     */
    public static long parseCompactDateTime(String yyyyMMddhhmm) {
        String pattern = "yyyyMMddHHmmss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        long timestamp = 0;
        try {
            Date date = format.parse(yyyyMMddhhmm);
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Local midnight of a yyyy/MM/dd date, or 0 when parsing fails.
     */
    public static long parseSlashDate(String yyyyMMdd) {
        String pattern = "yyyy/MM/dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        long timestamp = 0;
        try {
            Date date = format.parse(yyyyMMdd);
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Reads yyyyMMddHH as UTC outside China and as device local time in China; e.g. 2024030514
     * outside China becomes 14:00 UTC that day. A parse failure returns 0.
     */
    public static long parseHourToMillis(String yyyyMMddHour) {
        String pattern = "yyyyMMddHH";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (!RegionManager.isChina()) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        long timestamp = 0;
        try {
            Date date = format.parse(yyyyMMddHour);
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    public static String formatDate(long timestamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        return formatter.format(timestamp);
    }

    /**
     * Europe puts the day first (05/03 for 5 March); other regions put the month first (03/05).
     */
    public static String formatMonthDay(long timestamp) {
        SimpleDateFormat formatter;
        if (!RegionFlags.isEurope) {
            formatter = new SimpleDateFormat("MM/dd");
        } else {
            formatter = new SimpleDateFormat("dd/MM");
        }
        return formatter.format(timestamp);
    }

    /**
     * Same order as formatMonthDay, but with a dash outside Europe, e.g. 03-05.
     */
    public static String formatMonthDayShort(long timestamp) {
        SimpleDateFormat formatter;
        if (!RegionFlags.isEurope) {
            formatter = new SimpleDateFormat("MM-dd");
        } else {
            formatter = new SimpleDateFormat("dd/MM");
        }
        return formatter.format(timestamp);
    }

    public static String formatDateTime(long timestamp) {
        SimpleDateFormat formatter;
        if (!RegionFlags.isEurope) {
            formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        } else {
            formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        }
        Date curDate = new Date(timestamp);
        return formatter.format(curDate);
    }

    public static String formatDateOnly(long timestamp) {
        SimpleDateFormat formatter;
        if (!RegionFlags.isEurope) {
            formatter = new SimpleDateFormat("yyyy/MM/dd");
        } else {
            formatter = new SimpleDateFormat("dd/MM/yyyy");
        }
        return formatter.format(timestamp);
    }

    /**
     * USA uses a zero-padded 12-hour clock with the AM/PM marker attached (2024/03/05 02:07PM);
     * other regions use 24-hour time in their regional date order.
     */
    public static String formatDateTime12h(long timestamp) {
        SimpleDateFormat formatter;
        if (RegionFlags.isUsa) {
            formatter = new SimpleDateFormat("yyyy/MM/dd hh:mma");
        } else {
            if (!RegionFlags.isEurope) {
                formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            }
        }
        return formatter.format(timestamp);
    }

    /**
     * Month and day with seconds; USA uses an unpadded hour, e.g. 03/05 2:07:09PM.
     */
    public static String formatFullTime(long timestamp) {
        SimpleDateFormat formatter;
        if (RegionFlags.isUsa) {
            formatter = new SimpleDateFormat("MM/dd h:mm:ssa");
        } else {
            if (!RegionFlags.isEurope) {
                formatter = new SimpleDateFormat("MM/dd HH:mm:ss");
            } else {
                formatter = new SimpleDateFormat("dd/MM HH:mm:ss");
            }
        }
        return formatter.format(timestamp);
    }


    /**
     * Today, and any later instant, shows the 12-hour clock time whatever the region. The 24 hours
     * before today's midnight show the localized yesterday string, and anything older shows MM/dd.
     */
    public static String formatRelativeTimestamp(long timestamp, Context mContext) {
        long today = getTodayMidnight().getTime();
        long previousDay = today - 24 * 60 * 60 * 1000L;
        if (timestamp >= today) {
            return new SimpleDateFormat("hh:mm a").format(timestamp);
        } else if (timestamp < today && timestamp >= previousDay) {
            return mContext.getString(R.string.album_yesterday);
        } else {
            return new SimpleDateFormat("MM/dd").format(timestamp);
        }
    }

    public static String formatFullDateTime(long timestamp) {
        SimpleDateFormat formatter;
        if (RegionFlags.isUsa) {
            formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ssa");
        } else {
            if (!RegionFlags.isEurope) {
                formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            } else {
                formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            }
        }
        return formatter.format(timestamp);
    }

    public static String formatDateLocalized(long timestamp) {
        SimpleDateFormat formatter;
        if (!RegionFlags.isEurope) {
            formatter = new SimpleDateFormat("yyyy-MM-dd");
        } else {
            formatter = new SimpleDateFormat("dd/MM/yyyy");
        }
        return formatter.format(timestamp);
    }

    /**
     * Formats a duration rather than a date: in UTC, 3,661,000 ms gives 01:01:01. HH wraps at 24
     * hours, so 90,061,000 ms (25 h 1 min 1 s) also gives 01:01:01.
     */
    public static String formatDurationHms(long millis) {
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(millis);
    }

    /**
     * Seventeen digits down to milliseconds in local time, e.g. 20240305140709123.
     */
    public static String formatCompactTimestamp(long millis) {
        String pattern = "yyyyMMddHHmmssSSS";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(millis);
    }

    public static String formatTimeWithSeconds(long timestamp) {
        SimpleDateFormat formatter;
        if (RegionFlags.isUsa) {
            formatter = new SimpleDateFormat("h:mm:ssa");
        } else {
            formatter = new SimpleDateFormat("HH:mm:ss");
        }
        return formatter.format(timestamp);
    }

    public static String formatTime12h(long timestamp) {
        SimpleDateFormat formatter;
        if (RegionFlags.isUsa) {
            formatter = new SimpleDateFormat("h:mma");
        } else {
            formatter = new SimpleDateFormat("HH:mm");
        }
        return formatter.format(timestamp);
    }

    /**
     * Returns null when parsing fails, without logging anything.
     */
    public static Date parseIsoDate(String date) {
        String pattern = "yyyy-MM-dd";
        DateFormat formatter = new SimpleDateFormat(pattern);
        Date parsedDate = null;
        try {
            parsedDate = formatter.parse(date);
        } catch (ParseException e) {

        }
        return parsedDate;
    }

    public static String formatHour(int hour) {
        return formatHourOption(hour, false);
    }

    /**
     * Pads hour to HH:00 and passes it to formatTimeOfDayOption. For example, 9 becomes 09:00, or
     * 9:00AM for the USA or when withSuffix is set.
     */
    public static String formatHourOption(int hour, boolean withSuffix) {
        String fmtHour = (hour < 10 ? "0" + hour : hour) + ":00";
        return formatTimeOfDayOption(fmtHour, withSuffix);
    }

    /**
     * Outside the USA and without withSuffix, the text comes back unchanged. Otherwise HH:mm is
     * reparsed into h:mma, so 14:30 becomes 2:30PM, and text that fails to parse is returned as
     * given.
     */
    public static String formatTimeOfDayOption(String hhMm, boolean withSuffix) {
        if (!RegionFlags.isUsa && !withSuffix) {
            return hhMm;
        }
        String pattern = "HH:mm";
        SimpleDateFormat formatterSrc = new SimpleDateFormat(pattern);
        pattern = "h:mma";
        SimpleDateFormat formatterDst = new SimpleDateFormat(pattern);
        String formatTime = hhMm;
        try {
            Date date = formatterSrc.parse(hhMm);
            formatTime = formatterDst.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formatTime;
    }


    /**
     * True when the stored APP_UPGRADE_TIME string equals today's yyyy-MM-dd key, so the value
     * must have been stored in that same format.
     */
    public static boolean isUpgradeTimeToday() {
        if (PreferenceManager.getInstance().getString("APP_UPGRADE_TIME").equals(getTodayDateString())) {
            return true;
        }
        return false;
    }


    /**
     * A banner whose isStop is 1 may show only once a day, that is, while banner_count is still 0
     * or below. Any other banner is limited by count and interval in checkBannerFrequency.
     */
    private static boolean shouldShowBannerToday(BannerDetailInfo.BannerDetailBean bannerDetailBean) {
        int showAllDay = 0, windowCount = 0;
        if (bannerDetailBean.getIsStop() == 1) {
            showAllDay = 1;
        }
        if (showAllDay == 1) {
            windowCount = PreferenceManager.getInstance().getInt("banner_count", 0);
            Log.i("TAG", "当天只显示一次，已经显示了" + windowCount + "次");
            if (windowCount <= 0) {
                return true;
            } else {
                return false;
            }
        } else {
            Log.i("TAG", "当天可显示多次");
            if (checkBannerFrequency(bannerDetailBean)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Decision order: a non-zero id that differs from the stored banner_id resets banner_count,
     * stores the new id and shows at once, even outside the start and end window. Otherwise the
     * current time must lie strictly between the start and end times. If banner_window_is_today
     * already holds today's key, the daily rules apply with the existing count.
     */
    public static boolean shouldShowBanner(BannerDetailInfo.BannerDetailBean bannerDetailBean) {
        int bannerId = bannerDetailBean.getId();
        int localBannerId = PreferenceManager.getInstance().getInt("banner_id", 0);
        if (bannerId != 0 && bannerId != localBannerId) {
            PreferenceManager.getInstance().putInt("banner_count", 0);
            PreferenceManager.getInstance().putInt("banner_id", bannerDetailBean.getId());
            return true;
        } else {
            Log.i("TAG", "bannerId相等:" + bannerId);
        }
        if (System.currentTimeMillis() > bannerDetailBean.getStartTime() && System.currentTimeMillis() < bannerDetailBean.getEndTime()) {
            Log.i("TAG", "在开始和结束时间内");
            if (isBannerShownToday()) {
                if (shouldShowBannerToday(bannerDetailBean)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                Log.i("TAG", "是新的一天开始显示啦");
                // On a new day the count is reset first, so the daily check starts from a fresh
                // allowance.
                PreferenceManager.getInstance().putInt("banner_count", 0);
                if (shouldShowBannerToday(bannerDetailBean)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            Log.i("TAG", "不在开始结束时间内");
            return false;
        }
    }


    /**
     * Allows another showing while banner_count is below getRate, and either no show time is
     * stored (0) or more than getIntervalTime seconds have passed since then. With rate 3 and
     * interval 600, a showing 300 seconds after the last one is refused, since 300,000 ms does not
     * exceed 600,000 ms.
     */
    private static boolean checkBannerFrequency(BannerDetailInfo.BannerDetailBean bannerDetailBean) {
        int windowCount = PreferenceManager.getInstance().getInt("banner_count", 0);
        long lastTime = PreferenceManager.getInstance().getLong("banner_window_show_time");
        Log.i("TAG", "已经显示：" + windowCount + "次");
        Log.i("TAG", "要求显示：" + bannerDetailBean.getRate() + "次");
        if (windowCount < bannerDetailBean.getRate()) {
            Log.i("TAG", "相减：" + (System.currentTimeMillis() - lastTime));
            Log.i("TAG", "要求：" + new Double((Double) bannerDetailBean.getIntervalTime()).longValue() * 1000L);
            // getIntervalTime is cast to Double and truncated to whole seconds before conversion
            // to milliseconds, so 1.9 counts as 1 second.
            if (lastTime != 0 && System.currentTimeMillis() - lastTime <= new Double((Double) bannerDetailBean.getIntervalTime()).longValue() * 1000L) {
                Log.i("TAG", "不在当天要求时间间隔内");
                return false;
            } else {
                Log.i("TAG", "次数和间隔符合--显示");
                return true;
            }
        } else {
            Log.i("TAG", "超过今天显示次数了");
            return false;
        }
    }

    public static boolean isBannerShownToday() {
        String showTodayTime;
        // banner_window_is_today holds a yyyy-MM-dd day key, and a match with today selects the
        // same-day branch in shouldShowBanner.
        showTodayTime = PreferenceManager.getInstance().getString("banner_window_is_today");
        if (showTodayTime.equals(DateTimeUtil.getTodayDateString())) {
            return true;
        }
        return false;
    }

    /**
     * 计算两个时间差，返回的是的日期差。
     * 运用 Calendar 实现精准计算。
     */
    public static int daysBetween(long startTime, long endTime) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            // Both instants are cut to their local date by formatting and reparsing yyyy-MM-dd. As
            // a result, 23:50 one day and 00:10 the next count as 1 day apart, although only 20
            // minutes separate them.
            String startDate = sdf.format(startTime);
            String endDate = sdf.format(endTime);
            date = sdf.parse(startDate);
            calendar.setTime(date);
            long startDayMillis = calendar.getTimeInMillis();
            date = sdf.parse(endDate);
            calendar.setTime(date);
            long endDayMillis = calendar.getTimeInMillis();
            // Rounding rather than truncating absorbs 23- or 25-hour days around daylight saving
            // changes, e.g. 23 h gives 0.958 and rounds to 1. The result is negative when
            // startTime is after endTime.
            long betweenDays = Math.round((endDayMillis - startDayMillis) / (1000.0 * 3600 * 24));
            return (int) betweenDays;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse error returns 0, the same value as for two instants on the same day.
        return 0;
    }

}
