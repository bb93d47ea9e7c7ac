/*
 * Formats epoch-millisecond times into display strings and parses timestamp strings back into
 * milliseconds. Most patterns are chosen from the user settings that getLoginUser reads fresh on
 * every call: a 12-hour pattern with an AM/PM marker when isLoggedIn is true, day-first order when
 * isGuest is true, and year-first 24-hour order otherwise. The order of these checks differs
 * between methods. Cloud-service ranges are built through formatToCloudServiceTime, and the order
 * end-date logic builds on calculateCreateOrderStartDate. Each SimpleDateFormat and Calendar is
 * created per call, and unless a zone is set explicitly they use the device default zone.
 */
package com.syvolin.babycam.util

import com.syvolin.base.view.calendar.CalendarDay
import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.log.AppLogger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.regex.Pattern

object DateUtil {
    /**
     * Seconds in a 24-hour day: 24 × 3600 = 86400.
     */
    const val DAY_SECONDS = 24L * 3600L

    @JvmStatic
    fun formatToMonthDay(time: Long): String {
        // Guests get day-first order and others month-first, so the 5th of March renders "05/03"
        // for a guest and "03-05" otherwise.
        val formatter = if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM") else SimpleDateFormat("MM-dd")
        return formatter.format(time)
    }

    @JvmStatic
    fun getMonthDayHourMinute(time: Long): String {
        val formatter = if (getLoginUser().isGuest()) SimpleDateFormat("dd-MM HH:mm") else SimpleDateFormat("MM-dd HH:mm")
        return formatter.format(time)
    }

    @JvmStatic
    fun getServiceTime(start: Long, end: Long): String {
        // Both ends go through formatToCloudServiceTime, so the range carries hour and minute only
        // when isNotificationEnabled is false; the two ends are joined by a single hyphen.
        val startTimeStr = DateUtil.formatToCloudServiceTime(start)
        val endTimeStr = DateUtil.formatToCloudServiceTime(end)
        return "$startTimeStr-$endTimeStr"
    }

    @JvmStatic
    fun getServiceTime2Day(start: Long, end: Long): String {
        val startTimeStr = DateUtil.formatToCloudServiceTime2Day(start)
        val endTimeStr = DateUtil.formatToCloudServiceTime2Day(end)
        return "$startTimeStr-$endTimeStr"
    }


    @JvmStatic
    fun formatToCloudServiceTime2Day(time: Long): String {
        val isChina = getLoginUser().isNotificationEnabled()
        return if (isChina) formatToYearMonthDay(time) else formatToYearMonthDay(time)
    }

    @JvmStatic
    fun formatToCloudServiceTime(time: Long): String {
        val isChina = getLoginUser().isNotificationEnabled()
        // When isNotificationEnabled is true the output is date only; otherwise it includes hour
        // and minute through formatToYearMonthDayHourMinute.
        return if (isChina) formatToYearMonthDay(time) else formatToYearMonthDayHourMinute(time)
    }

    @JvmStatic
    fun formatToCloudVideoDate(time: Long): String {
        val formatter = SimpleDateFormat("MM/dd")
        GregorianCalendar().timeInMillis = time
        return formatter.format(time)
    }

    @JvmStatic
    @JvmOverloads
    fun getAlarmTime(hour: Int, isNextDay: Boolean = false): String {
        // Builds "HH:00" text, so hour 7 gives "07:00" and hour 14 gives "14:00", and then hands
        // it to the 12-hour converter.
        var timeStr = if (hour < 10) {
            "0$hour:00"
        } else {
            "$hour:00"
        }
        return convertStandardTime2Local(timeStr, isNextDay)
    }

    @JvmStatic
    fun convertStandardDatetime2Local(datetime: String): String {
        var result = datetime
        // Only logged-in users get the 12-hour form; for anyone else the input string comes back
        // unchanged.
        if (!getLoginUser().isLoggedIn()) {
            return result
        }
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")
        // Reformats only the time part: "yyyy/MM/dd 14:30" becomes "yyyy/MM/dd 2:30PM". The marker
        // text follows the default locale.
        val newSdf = SimpleDateFormat("yyyy/MM/dd h:mma")
        try {
            // If parsing fails, result still holds the original string, so the caller gets its
            // input back.
            result = newSdf.format(sdf.parse(datetime))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return result
    }

    @JvmStatic
    fun convertStandardTime2Local(time: String): String {
        return convertStandardTime2Local(time, false)
    }

    @JvmStatic
    fun convertStandardTime2Local(time: String, isNextDay: Boolean): String {
        var result = time
        // isNextDay forces the conversion even when the user is not logged in.
        if (!getLoginUser().isLoggedIn() && !isNextDay) {
            return result
        }

        // "14:00" becomes "2:00PM" and "07:00" becomes "7:00AM"; unparseable input is returned as
        // is.
        val sdf = SimpleDateFormat("HH:mm")
        val newSdf = SimpleDateFormat("h:mma")
        try {
            result = newSdf.format(sdf.parse(time))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return result
    }

    @JvmStatic
    fun getBeforeMonthOfDay(day: Int): String {
        // Writing 24L makes the product Long, so large day counts cannot overflow Int; 30 days
        // subtracts 2,592,000,000 ms.
        val millis = System.currentTimeMillis() - day * 24L * 60 * 60 * 1000
        return formatToMonthDay(millis)
    }

    @JvmStatic
    fun getBeforeYearOfDay(day: Int): Long {
        val millis = System.currentTimeMillis() - day * 24L * 60 * 60 * 1000
        // Snaps the result to local midnight of that earlier day.
        return getTodayMilliSeconds(millis)
    }

    @JvmStatic
    fun parseStartTime(filename: String?, isChina: Boolean): Long {
        if (null == filename) {
            return 0
        }
        var result = 0L
        // find() takes the first stamp anywhere in the name: four digits tagged Y, then two-digit
        // groups tagged M, D, H, M and S.
        val m = mDateFilter.matcher(filename)

        if (m.find()) {
            val fileTime = m.group(0)
            // The tag letters are quoted so they are matched as literal text and not read as
            // pattern letters.
            val dateFormat = SimpleDateFormat("yyyy'Y'MM'M'dd'D'HH'H'mm'M'ss'S'")

            // The stamp is read as wall time at a fixed +8 hour offset when isChina is true, and
            // as UTC otherwise.
            if (isChina) {
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+8")
            } else {
                dateFormat.timeZone = TimeZone.getTimeZone("GMT+0")
            }

            try {
                val tempDateTime = dateFormat.parse(fileTime)
                result = tempDateTime.time
            } catch (e: ParseException) {
                e.printStackTrace()
            }


        }
        return result
    }

    /**
     * Compiled once and shared by every call; group(0) is the whole matched stamp.
     */
    private val mDateFilter = Pattern.compile("(\\d{4}Y\\d{2}M\\d{2}D\\d{2}H\\d{2}M\\d{2}S)")


    @JvmStatic
    fun formatToHourMinute(time: Long): String {
        // Logged-in users get "h:mma", e.g. "2:05PM"; all others get 24-hour "14:05".
        val formatter = if (getLoginUser().isLoggedIn()) SimpleDateFormat("h:mma") else SimpleDateFormat("HH:mm")
        return formatter.format(time)
    }

    @JvmStatic
    fun formatToHourMinute(time: Long, timezone: TimeZone): String {
        val formatter = if (getLoginUser().isLoggedIn()) SimpleDateFormat("h:mma") else SimpleDateFormat("HH:mm")
        // The given zone replaces the device default for this one formatting call.
        formatter.timeZone = timezone
        return formatter.format(time)
    }

    fun formatTo24HourMinute(time: Long): String {
        // Always 24-hour, whatever the user settings are.
        return SimpleDateFormat("HH:mm").format(time)
    }


    @JvmStatic
    fun formatToHourMinuteSecond(time: Long): String {
        val formatter = if (getLoginUser().isLoggedIn()) SimpleDateFormat("h:mm:ssa") else SimpleDateFormat("HH:mm:ss")
        return formatter.format(time)
    }


    @JvmStatic
    fun formatToYearMonthDayHourMinute(time: Long): String {
        // The isLoggedIn check comes first, so a user for whom both checks are true still gets
        // "yyyy/MM/dd hh:mma"; "hh" zero-pads, as in "02:05PM".
        val formatter = if (getLoginUser().isLoggedIn())
            SimpleDateFormat("yyyy/MM/dd hh:mma")
        else
            if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM/yyyy HH:mm") else SimpleDateFormat("yyyy/MM/dd HH:mm")
        return formatter.format(time)
    }

    @JvmStatic
    fun formatToYearMonthDayHourMinuteSecond(time: Long): String {
        val formatter = if (getLoginUser().isLoggedIn())
            SimpleDateFormat("yyyy/MM/dd hh:mm:ssa")
        else
            if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM/yyyy HH:mm:ss") else SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return formatter.format(time)
    }


    // MinuteSecond -> HourMinuteSecond
    @JvmStatic
    fun formatToMinuteSecond(time: Long): String {
        val formatter = SimpleDateFormat("HH:mm:ss")
        // UTC keeps a duration from being shifted by the local offset: 3,725,000 ms renders as
        // "01:02:05". HH is the hour of the day, so 90,000,000 ms (25 h) renders as "01:00:00".
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(time)
    }

    @JvmStatic
    fun formatToCameraPlayTime(time: Long): String {
        val formatter = if (getLoginUser().isLoggedIn())
            // Uses "h", which is not zero-padded, unlike the "hh" used by the year-first
            // formatters.
            SimpleDateFormat("MM/dd h:mm:ssa")
        else
            if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM HH:mm:ss") else SimpleDateFormat("MM/dd HH:mm:ss")
        return formatter.format(time)
    }

    @JvmStatic
    fun getMonthAndDay(timeMillions: Long): String {
        val formatter = if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM") else SimpleDateFormat("MM/dd")
        return formatter.format(timeMillions)
    }

    @JvmStatic
    fun formatToEventDateStyle(time: Long): String =
        SimpleDateFormat("yyyy-MM-dd").format(Date(time))


    @JvmStatic
    fun formatAlertYearDate(time: Long) =
        SimpleDateFormat("yyyy/MM/dd").format(time)


    /**
     * "MMM" gives the month abbreviation of the default locale.
     */
    @JvmStatic
    fun formateAbbrTime(time: Long) =
        SimpleDateFormat("MMM dd, yyyy").format(Date(time))

    @JvmStatic
    fun formateAbbrTimeToMin(time: Long) =
        SimpleDateFormat("MMM dd, yyyy HH:mm").format(Date(time))

    @JvmStatic
    fun formatYearDate(time: Long): String {
        // isSameDay compares strings from this formatter, so any pattern works there as long as
        // both sides use the same one.
        val formatter = if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM/yyyy") else SimpleDateFormat("yyyy-MM-dd")
        return formatter.format(time)
    }

    @JvmStatic
    fun getYYMMDD(millis: Long): String {
        // Two-digit year with no separators.
        return SimpleDateFormat("yyMMdd").format(millis)
    }


    @JvmStatic
    fun formatToYearMonthDay(time: Long): String {
        val formatter = if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM/yyyy") else SimpleDateFormat("yyyy/MM/dd")
        return formatter.format(time)
    }

    @JvmStatic
    fun formatToYearMonthDay(time: Long, timezone: TimeZone): String {
        // Same choice of order as the single-argument version, but the day is taken in the given
        // zone.
        val formatter = if (getLoginUser().isGuest()) SimpleDateFormat("dd/MM/yyyy") else SimpleDateFormat("yyyy/MM/dd")
        formatter.timeZone = timezone
        return formatter.format(time)
    }


    @JvmStatic
    fun formatToDateStyle(time: String): Date? {
        // Returns null when the start of the text cannot be read as yyyy-MM-dd.
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        var date: Date? = null
        try {
            date = formatter.parse(time)
        } catch (e: ParseException) {
        }
        return date
    }

    @JvmStatic
    fun getTodayMilliSeconds(time: Long): Long {
        // Clears the time-of-day fields in the default zone: 15:42 on some day yields 00:00:00.000
        // of that day.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }



    @JvmStatic
    fun getTodayMilliSeconds(time: Long, timezone: String): Long {
        // Midnight is computed in the named zone; TimeZone.getTimeZone falls back to GMT for IDs
        // it does not recognise.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone))
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }


    @JvmStatic
    fun getPeopleStatisticsMilliSeconds(lable: String): Long {
        // Parses an hour-resolution label, read as UTC when isNotificationEnabled is false and in
        // the default zone otherwise; returns 0 on failure.
        val sdf = SimpleDateFormat("yyyyMMddHH")
        if (!getLoginUser().isNotificationEnabled()) {
            sdf.timeZone = TimeZone.getTimeZone("UTC")
        }
        try {
            return sdf.parse(lable).time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }

    @JvmStatic
    val todayZeroTime: Long
        get() {
            val isChina = getLoginUser().isNotificationEnabled()
            // The "current day" is the day at a fixed +8 hour offset when isChina is true, and the
            // device-zone day otherwise.
            val c = if (isChina) Calendar.getInstance(TimeZone.getTimeZone("GMT+8")) else Calendar.getInstance(TimeZone.getDefault())
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }

    @JvmStatic
    private fun allDaysOfMonth(year: Int): IntArray {
        val month: IntArray
        if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
            month = intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        } else {
            month = intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        }
        return month
    }

    @JvmStatic
    val todayMilliSeconds: Long
        get() {
            // Local midnight of today, via getTodayMilliSeconds.
            val now = System.currentTimeMillis()
            return getTodayMilliSeconds(now)
        }

    @JvmStatic
    val currentDay: String
        get() {
            // The third field of "yyyy/MM/dd" is the zero-padded day, e.g. "05".
            return formatAlertYearDate(System.currentTimeMillis()).split("/").toTypedArray()[2]
        }

    @JvmStatic
    fun getSelectedCalendar(next: Boolean, selectedDate: CalendarDay): String {
        var year = selectedDate.year
        var month = selectedDate.month
        var day = selectedDate.day
        val month31 = allDaysOfMonth(year)
        if (next) {
            val today = getCurrentCalendar(System.currentTimeMillis())
            if (selectedDate.isBefore(today)) {
                // On the last day of a month the date moves to day 1 of the next month, and
                // December (11) moves to January of the next year.
                if (day == month31[month]) {
                    if (month == 11) {
                        month = 0
                        year++
                    } else {
                        month++
                    }
                    day = 1
                } else {
                    day++
                }
            }
        } else if (day == 1) {
            // A backward step from day 1 goes to the last day of the previous month; from January
            // it goes to December of the year before.
            if (month == 0) {
                month = 11
                year--
            } else {
                month--
            }
            day = month31[month]
        } else {
            day--
        }

        val result = StringBuffer()
        result.append(year)
        // Converts back to a one-based month; month index 2 with day 9 appends "0309" after the
        // year.
        month++
        if (month < 10) {
            val newMonth = "0$month"
            result.append(newMonth)
        } else {
            result.append(month)
        }
        if (day < 10) {
            val newDay = "0$day"
            result.append(newDay)
        } else {
            result.append(day)
        }
        return result.toString()
    }

    @JvmStatic
    fun getCurrentCalendar(millis: Long): CalendarDay {
        // Splits the "yyyy-MM-dd" text and lowers the month by one to match CalendarDay's
        // zero-based months.
        val result = formatToEventDateStyle(millis).split("-")
        return CalendarDay(result[0].toInt(), result[1].toInt() - 1, result[2].toInt())
    }

    @JvmStatic
    fun getCurrentDateString(albumToday: String, albumYesterday: String, time: String?): String? {
        val userSetting = getLoginUser()
        // The parse pattern must match the order used to write time, as convertDMYTime writes it;
        // a mismatch throws ParseException and the method returns null, as it does for a null
        // time.
        val formatter = if (!userSetting.isGuest()) SimpleDateFormat("yyyy/MM/dd HH:mm") else SimpleDateFormat("dd/MM/yyyy HH:mm")
        try {
            val date = Calendar.getInstance()
            date.time = formatter.parse(time ?: return null)
            val disparityDay = disparityDays(date.timeInMillis, System.currentTimeMillis())
            // The label comes back with a trailing space; any day difference other than 0 or 1
            // gives null.
            if (disparityDay == 0) {
                return "$albumToday "
            } else if (disparityDay == 1) {
                return "$albumYesterday "
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return null
    }

    @JvmStatic
    fun getCurrentDateString(albumToday: String, albumYesterday: String, time: Long): String {
        // Times two or more days ago, and future times whose difference is negative, fall back to
        // formatToMonthDay.
        val disparityDay = disparityDays(time, System.currentTimeMillis())
        if (disparityDay == 0) {
            return albumToday
        } else if (disparityDay == 1) {
            return albumYesterday
        }
        return formatToMonthDay(time)
    }

    @JvmStatic
    fun disparityDays(time1: Long, time2: Long): Int {
        // The round trip through "yyyy-MM-dd" cuts both times to local midnight, so the result
        // counts calendar days from time1 to time2: 23:50 on one day and 00:10 on the next give 1.
        // Returns 0 on parse failure.
        var days = 0
        val c = Calendar.getInstance()
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        try {
            val date1 = fmt.parse(fmt.format(time1))
            val date2 = fmt.parse(fmt.format(time2))
            c.time = date1
            val millis1 = c.timeInMillis
            c.time = date2
            val millis2 = c.timeInMillis
            days = ((millis2 - millis1) / (1000 * 60 * 60 * 24)).toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return days
    }

    @JvmStatic
    fun getWeek(time: Long): Int {
        val c = Calendar.getInstance()
        c.timeInMillis = time
        var week = c.get(Calendar.DAY_OF_WEEK)
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the result runs from 0 for Sunday
        // to 6 for Saturday.
        week -= 1
        return if (week < 0) 0 else week
    }

    @JvmStatic
    fun getHour(time: Long): Int {
        // Hour of the day, 0–23, in the default zone.
        return SimpleDateFormat("HH").format(time).toInt()
    }


    @JvmStatic
    val currentMonth: String
        get() {
            // The zero-padded month from "yyyy/MM/dd", e.g. "03".
            return formatAlertYearDate(System.currentTimeMillis()).split("/").toTypedArray()[1]
        }

    @JvmStatic
    fun getMillisAfterYear(leftYear: Int): Long {
        val calendar = Calendar.getInstance()
        // Calendar.add clamps an invalid day, so the 29th of February moves to the 28th in a
        // non-leap target year; a negative leftYear goes back in time.
        calendar.add(Calendar.YEAR, leftYear)
        return calendar.timeInMillis
    }

    @JvmStatic
    val currentYear: String
        get() {
            return formatAlertYearDate(System.currentTimeMillis()).split("/").toTypedArray()[0]
        }

    @JvmStatic
    fun getUtcTimestamp(): Long {
        val calendar = Calendar.getInstance()
        // Subtracts the local offset including DST: at UTC+2 it removes 7,200,000 ms, so the
        // result read as local wall time shows the current UTC clock.
        val zone = calendar.get(Calendar.ZONE_OFFSET)
        val dst = calendar.get(Calendar.DST_OFFSET)
        calendar.add(Calendar.MILLISECOND, -(zone + dst))
        return calendar.timeInMillis
    }

    @JvmStatic
    fun calculateCreateOrderStartDate(time: Long): Long {
        val calendar = Calendar.getInstance()
        // For a positive time the start is one second after it; for zero or negative time it is
        // now.
        if (time > 0) {
            calendar.timeInMillis = time
            calendar.add(Calendar.SECOND, 1)
        }
        return calendar.timeInMillis
    }

    @JvmStatic
    fun calculateCreateOrderEndDate(monthOfFactorAccount: Int, time: Long, needAddDay: Boolean): Long {
        val calendar = Calendar.getInstance()
        val needDeductionTime = time <= 0
        val startDateTime = calculateCreateOrderStartDate(time)
        calendar.timeInMillis = startDateTime
        // The offsets are read once at the start instant and used for both the forward and the
        // backward shift.
        val nowDelta = calendar.get(Calendar.ZONE_OFFSET)
        val nowDaylight = calendar.get(Calendar.DST_OFFSET)
        val isChineseServiceNode = getLoginUser().isNotificationEnabled()
        if (!isChineseServiceNode && needDeductionTime) {
            // Shifts the instant so that the local calendar fields show the current UTC wall time.
            calendar.add(Calendar.MILLISECOND, -(nowDelta + nowDaylight))
        }

        if (needAddDay && needDeductionTime) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }

        calendar.add(Calendar.MONTH, monthOfFactorAccount)
        if (!needDeductionTime) {
            calendar.add(Calendar.SECOND, -1)
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, -1)
            if (!isChineseServiceNode) {
                // Sets 23:59:59 on the UTC-wall date; adding the offset back turns that into the
                // real instant. The millisecond field is left as it was.
                calendar.set(Calendar.HOUR_OF_DAY, 23)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.SECOND, 59)
                calendar.add(Calendar.MILLISECOND, nowDelta + nowDaylight)
            }
        }
        return calendar.timeInMillis
    }

    @JvmStatic
    val millionSecondStr: String
        get() {
            // The current local date as "yyyyMMdd".
            val sdf = SimpleDateFormat("yyyyMMdd")
            return sdf.format(System.currentTimeMillis())
        }

    @JvmStatic
    fun getMillionSeconds(time: String): Long {
        // Expects 14 digits for year through second in the default zone; returns 0 on failure.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        try {
            val date = sdf.parse(time)
            return date.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }

    @JvmStatic
    fun formatToMillionSeconds(time: Long): String {
        // Seventeen digits, ending in the three-digit milliseconds.
        val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS")
        return sdf.format(time)
    }

    @JvmStatic
    fun getMillionSecondsFromDay(time: String): Long {
        // Local midnight of the given "yyyy/MM/dd" day; returns 0 on failure.
        val sdf = SimpleDateFormat("yyyy/MM/dd")
        try {
            val date = sdf.parse(time)
            return date.time
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return 0
    }

    @JvmStatic
    fun isSameDay(time1: Long, time2: Long): Boolean {
        // Equal strings mean the same calendar date in the default zone.
        val day1 = formatYearDate(time1)
        val day2 = formatYearDate(time2)
        return day1 == day2
    }

    @JvmStatic
    fun getTimeZoneGMTOffset(timeZone: String): String {
        // rawOffset leaves DST out. Kotlin division truncates toward zero, so -12,600,000 ms gives
        // hour -3 and minute -30, and the minute is then made positive: "GMT-3:30". 19,800,000 ms
        // gives "GMT+5:30".
        val tz = TimeZone.getTimeZone(timeZone)
        val offsetHour = tz.rawOffset / 3600000
        var offsetMinute = tz.rawOffset / 60000 % 60
        offsetMinute = if (offsetMinute < 0) -offsetMinute else offsetMinute
        return "GMT" + (if (offsetHour >= 0) "+$offsetHour" else offsetHour.toString()) + ":" + (if (offsetMinute < 10) "0$offsetMinute" else offsetMinute)
    }

    @JvmStatic
    fun getTimeZoneUTCOffset(timeZone: String): String {
        val tz = TimeZone.getTimeZone(timeZone)
        val offsetHour = tz.rawOffset / 3600000
        var offsetMinute = tz.rawOffset / 60000 % 60
        AppLogger.logWithTag("TimeZoneDebug", "offsetHour=$offsetHour,offsetMinute=$offsetMinute")
        offsetMinute = if (offsetMinute < 0) -offsetMinute else offsetMinute
        // A zero offset gives plain "UTC" with no suffix.
        return if (offsetHour != 0 || offsetMinute != 0)
            "UTC" + (if (offsetHour >= 0) "+$offsetHour" else offsetHour.toString()) + ":" + (if (offsetMinute < 10) "0$offsetMinute" else offsetMinute)
        else
            "UTC"
    }

    @JvmStatic
    fun getDevice2UtcOffsetHour(isUtcTimezoneDevice: Boolean): Int {
        // For a UTC-zone device the offset is 0; otherwise the hour count is the value returned by
        // getUserType().
        return if (isUtcTimezoneDevice) {
            0
        } else getLoginUser().getUserType()
    }

    @JvmStatic
    fun convertLocal2Utc2Device(timeInMillis: Long, isUtcTimezoneDevice: Boolean): Long {
        val offsetHour = getDevice2UtcOffsetHour(isUtcTimezoneDevice)
        // The zone ID for this calendar comes from getUserToken().
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(getLoginUser().getUserToken()))
        calendar.timeInMillis = timeInMillis
        // Removes that zone's offset and adds offsetHour hours, so a zone at +1 with offsetHour 8
        // moves the time forward 7 hours. convertDevice2Utc2Local applies the inverse shift.
        calendar.add(Calendar.MILLISECOND,
            -(calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) + offsetHour * 60 * 60 * 1000)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun convertDevice2Utc2Local(timeInMillis: Long, isUtcTimezoneDevice: Boolean): Long {
        val offsetHour = getDevice2UtcOffsetHour(isUtcTimezoneDevice)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(getLoginUser().getUserToken()))
        calendar.timeInMillis = timeInMillis
        calendar.add(Calendar.MILLISECOND,
            calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET) - offsetHour * 60 * 60 * 1000)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun formatToSecond(time: Long): String {
        val userSetting = getLoginUser()
        // Here the isGuest check comes first, unlike in formatToYearMonthDayHourMinuteSecond.
        val formatter = if(userSetting.isGuest()) SimpleDateFormat("dd/MM/yyyy HH:mm:ss") else if (userSetting.isLoggedIn()) SimpleDateFormat("yyyy/MM/dd hh:mm:ssa") else SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return formatter.format(time)
    }

    @JvmStatic
    fun convertDMYTime(time: Long): String {
        val userSetting = getLoginUser()
        // Guests get day-first order; getCurrentDateString parses with the same pair of patterns.
        val formatter = if(!userSetting.isGuest()) SimpleDateFormat("yyyy/MM/dd HH:mm") else SimpleDateFormat("dd/MM/yyyy HH:mm")
        return formatter.format(Date(time))
    }

    @JvmStatic
    private val startTime: Date
        get() {
            // Midnight of today in the default zone, as a Date.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

    /**
     * Looked up on every call, so a change to the settings applies to the next call of any
     * formatter.
     */
    private fun getLoginUser(): UserSettings = BaseApplication.getInstance().getAppComponent().userSettings()


    @JvmStatic
    fun calculateServiceDate(monthOfFactorAccount: Int, time: Long, needAddDay: Boolean): String {
        // endTimeStr holds milliseconds, not text. Both ends go through formatToCloudServiceTime
        // and are joined with " -- ".
        val endTimeStr = calculateCreateOrderEndDate(monthOfFactorAccount, time, needAddDay)
        val startTime = calculateCreateOrderStartDate(time)
        return StringBuffer().append(formatToCloudServiceTime(startTime)).append(" -- ").append(formatToCloudServiceTime(endTimeStr)).toString()
    }

    @JvmStatic
    fun calculateServiceEndTime(monthOfFactorAccount: Int, needAddDay: Boolean): String {
        val str = StringBuffer()
        val calendar = Calendar.getInstance()
        val nowDelta = calendar.get(Calendar.ZONE_OFFSET)
        val nowDaylight = calendar.get(Calendar.DST_OFFSET)
        if (needAddDay) {
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        calendar.add(Calendar.MILLISECOND, -(nowDelta + nowDaylight))
        calendar.add(Calendar.MONTH, monthOfFactorAccount)
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.add(Calendar.MILLISECOND, nowDelta + nowDaylight)
        return str.append(formatToCloudServiceTime(calendar.timeInMillis)).toString()
    }
}
