package com.syvolin.base.util

import com.syvolin.base.BaseApplication
import com.syvolin.base.bean.UserSettings
import com.syvolin.base.view.calendar.CalendarDay
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Date and time formatting utilities.
 */
object DateUtils2 {

    /**
     * Fixed-width fields only. The find() in parseMarkedDate accepts the first match anywhere in a
     * longer string.
     */
    private val DATE_PATTERN =
        Pattern.compile("(\\d{4}Y\\d{2}M\\d{2}D\\d{2}H\\d{2}M\\d{2}S)")

    /** Current month string "MM" */
    @JvmStatic
    val month: String
        get() = formatDate(System.currentTimeMillis()).split("/").toTypedArray()[1]

    /** Current year string "yyyy" */
    @JvmStatic
    val year: String
        get() = formatDate(System.currentTimeMillis()).split("/").toTypedArray()[0]

    /** The time now, in milliseconds. */
    @JvmStatic
    fun getCurrentTime(): Long = System.currentTimeMillis()

    @JvmStatic
    fun getTimeZoneHours(isUtc: Boolean): Int {
        // When isUtc is true the offset is 0. Otherwise settings.userType is used as a whole number
        // of hours.
        return if (isUtc) 0 else settings.userType
    }

    // ========== Core conversion ==========

    /**
     * Parse a compact timestamp string "yyyyMMddHHmmss" to milliseconds.
     */
    @JvmStatic
    fun parseCompactTime(compact: String): Long {
        // SimpleDateFormat is not thread-safe, so each call builds its own. The string is read in
        // the device zone.
        val sdf = SimpleDateFormat("yyyyMMddHHmmss")
        var ms: Long = 0
        try {
            ms = sdf.parse(compact).time
        } catch (e: ParseException) {
            // An unparseable string yields 0, the epoch, not an error.
            e.printStackTrace()
        }
        return ms
    }

    /**
     * Format as short date: "MM/dd" or "dd/MM", depending on the settings.
     */
    @JvmStatic
    fun formatShortDate(timeInMillis: Long): String {
        val settings = settings
        // isGuest false puts the month first. True puts the day first.
        val result = if (!settings.isGuest) {
            val sdf = SimpleDateFormat("MM/dd")
            sdf.format(timeInMillis)
        } else {
            val sdf = SimpleDateFormat("dd/MM")
            sdf.format(timeInMillis)
        }
        return result
    }

    /**
     * Format date range as two formatDateForLocale results joined by "-".
     */
    @JvmStatic
    fun formatDateRange(timeInMillis1: Long, timeInMillis2: Long): String {
        val s1 = formatDateForLocale(timeInMillis1)
        val s2 = formatDateForLocale(timeInMillis2)
        return "$s1-$s2"
    }

    /**
     * Get timestamp of 00:00:00.000 for the given date.
     */
    @JvmStatic
    fun startOfDay(timeInMillis: Long): Long {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(timeInMillis)
        // HOUR_OF_DAY, not HOUR, so an afternoon time also resets to midnight in the device zone.
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.timeInMillis
    }

    /**
     * Get timestamp of 00:00:00.000 today (in GMT+8 or the default timezone).
     */
    @JvmStatic
    fun todayStart(): Long {
        // With isNotificationEnabled this is midnight in fixed GMT+8, otherwise device midnight.
        // The two can differ by the gap between those zones.
        val cal: Calendar = if (settings.isNotificationEnabled) {
            Calendar.getInstance(TimeZone.getTimeZone("GMT+8"))
        } else {
            Calendar.getInstance(TimeZone.getDefault())
        }
        cal[Calendar.HOUR_OF_DAY] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0
        return cal.timeInMillis
    }

    /**
     * Check if two timestamps are on the same calendar day.
     */
    @JvmStatic
    fun isSameDay(timeInMillis: Long, timeInMillis2: Long): Boolean {
        // Compares formatted day keys in the device zone. Both sides use the same format, so
        // either layout gives the same answer.
        val d1 = formatDayKey(timeInMillis)
        val d2 = formatDayKey(timeInMillis2)
        return d1 == d2
    }

    /**
     * Parse date-marked string "2026Y02M13D08H43M27S" to milliseconds.
     */
    @JvmStatic
    fun parseMarkedDate(dateStr: String?, useGmt8: Boolean): Long {
        // Null input, no match and a parse failure all return 0.
        if (dateStr == null) return 0
        val matcher = DATE_PATTERN.matcher(dateStr)
        var ms: Long = 0
        if (matcher.find()) {
            // group(0) is the whole match. Text around it is dropped.
            val s = matcher.group(0)
            val sdf = SimpleDateFormat("yyyy'Y'MM'M'dd'D'HH'H'mm'M'ss'S'")
            // useGmt8 picks the zone the digits are read in. The result is epoch milliseconds.
            if (useGmt8) {
                sdf.timeZone = TimeZone.getTimeZone("GMT+8")
            } else {
                sdf.timeZone = TimeZone.getTimeZone("GMT+0")
            }
            try {
                ms = sdf.parse(s).time
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return ms
    }

    /**
     * Shift the time by the zone's offset minus the configured hour offset.
     */
    @JvmStatic
    fun convertToLocal(timeInMillis: Long, isUtc: Boolean): Long {
        val timeZoneHours = getTimeZoneHours(isUtc)
        // An unrecognised zone ID gives GMT, so both offsets become 0 and only timeZoneHours
        // applies.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(settings.userToken))
        calendar.setTimeInMillis(timeInMillis)
        calendar.add(
            Calendar.MILLISECOND,
            calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET] - (timeZoneHours * 3600) * 1000
        )
        return calendar.timeInMillis
    }

    /**
     * Reverse of convertToLocal.
     */
    @JvmStatic
    fun convertFromLocal(timeInMillis: Long, isUtc: Boolean): Long {
        val timeZoneHours = getTimeZoneHours(isUtc)
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(settings.userToken))
        calendar.setTimeInMillis(timeInMillis)
        calendar.add(
            Calendar.MILLISECOND,
            (0 - (calendar[Calendar.ZONE_OFFSET] + calendar[Calendar.DST_OFFSET])) + (timeZoneHours * 3600) * 1000
        )
        return calendar.timeInMillis
    }

    /**
     * Same as formatTimeOfDay without forcing the 12-hour format.
     */
    @JvmStatic
    fun formatTime(timeStr: String): String {
        return formatTimeOfDay(timeStr)
    }

    // ========== Time formatting ==========

    /**
     * Convert "HH:mm" to 12-hour "h:mma" when the settings ask for it or force12Hour is true,
     * otherwise return the input unchanged.
     */
    @JvmStatic
    fun formatTimeOfDay(input: String, force12Hour: Boolean = false): String {
        var input = input
        val settings = settings
        // Input is returned untouched unless isLoggedIn or force12Hour is true.
        if (!settings.isLoggedIn && !force12Hour) {
            return input
        }
        val sdf = SimpleDateFormat("HH:mm")
        val date = SimpleDateFormat("h:mma")
        try {
            // parse reads a leading "HH:mm" and ignores any trailing text. Unparseable input comes
            // back unchanged. The AM/PM marker follows the default locale.
            input = date.format(sdf.parse(input))
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return input
    }

    // ========== Date formatting ==========

    /**
     * Calculate days between two timestamps.
     */
    @JvmStatic
    fun daysBetween(timeInMillis: Long, timeInMillis2: Long): Int {
        var days = 0
        val cal = Calendar.getInstance()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        try {
            // Reformatting through "yyyy-MM-dd" drops the time of day, so both values become
            // device-zone midnights.
            val d1 = sdf.parse(sdf.format(timeInMillis))!!
            val d2 = sdf.parse(sdf.format(timeInMillis2))!!
            cal.setTime(d1)
            val time1 = cal.timeInMillis
            cal.setTime(d2)
            val time2 = cal.timeInMillis
            // 86,400,000 ms per day. The quotient is rounded to the nearest day, so a daylight saving
            // hour is absorbed, and goes negative when the second time is earlier. Example:
            // 259,200,000 / 86,400,000 = 3.
            days = Math.round((time2 - time1) / (1000.0 * 3600 * 24)).toInt()
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return days
    }

    /**
     * Format as "yyyy/MM/dd".
     */
    @JvmStatic
    fun formatDate(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("yyyy/MM/dd")
        return sdf.format(timeInMillis)
    }

    /**
     * Format as "MM/dd h:mm:ssa", "MM/dd HH:mm:ss" or "dd/MM HH:mm:ss", depending on the settings.
     */
    @JvmStatic
    fun formatDateTime(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (settings.isLoggedIn) {
            SimpleDateFormat("MM/dd h:mm:ssa")
        } else {
            if (!settings.isGuest) {
                SimpleDateFormat("MM/dd HH:mm:ss")
            } else {
                SimpleDateFormat("dd/MM HH:mm:ss")
            }
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Format as formatDateNumeric or formatDateTimeMinutes, depending on the settings.
     */
    @JvmStatic
    fun formatDateForLocale(timeInMillis: Long): String {
        // isNotificationEnabled gives date only. Otherwise the date comes with hours and minutes.
        return if (settings.isNotificationEnabled) {
            formatDateNumeric(timeInMillis)
        } else {
            formatDateTimeMinutes(timeInMillis)
        }
    }

    /**
     * Format with formatDateNumeric in either case.
     */
    @JvmStatic
    fun formatDateDefault(timeInMillis: Long): String {
        return if (settings.isNotificationEnabled) {
            formatDateNumeric(timeInMillis)
        } else {
            formatDateNumeric(timeInMillis)
        }
    }

    /**
     * Format as "MM/dd".
     */
    @JvmStatic
    fun formatMonthDay(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("MM/dd")
        val cal = GregorianCalendar()
        cal.setTimeInMillis(timeInMillis)
        return sdf.format(timeInMillis)
    }

    /**
     * Format as "yyyy-MM-dd".
     */
    @JvmStatic
    fun formatIsoDate(value: Long): String {
        val date = Date(value)
        return SimpleDateFormat("yyyy-MM-dd").format(date)
    }

    // ========== HH:mm:ss time-of-day formatting ==========

    /**
     * Format as "h:mma" or "HH:mm", depending on the settings.
     */
    @JvmStatic
    fun formatClockTime(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (settings.isLoggedIn) {
            SimpleDateFormat("h:mma")
        } else {
            SimpleDateFormat("HH:mm")
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Format with seconds as "h:mm:ssa" or "HH:mm:ss", depending on the settings.
     */
    @JvmStatic
    fun formatClockTimeWithSeconds(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (settings.isLoggedIn) {
            SimpleDateFormat("h:mm:ssa")
        } else {
            SimpleDateFormat("HH:mm:ss")
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Compact timestamp: "yyyyMMddHHmmssSSS".
     */
    @JvmStatic
    fun formatCompactTimestamp(timeInMillis: Long): String {
        // 17 digits, millisecond precision, device zone.
        return SimpleDateFormat("yyyyMMddHHmmssSSS").format(timeInMillis)
    }

    /**
     * Format as "HH:mm:ss" in UTC.
     */
    @JvmStatic
    fun formatDuration(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("HH:mm:ss")
        // UTC keeps the zone offset out, so a millisecond count shows as elapsed time. 3,723,000
        // gives "01:03:43". Values of 24 h or more wrap: 90,000,000 gives "01:00:00".
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(timeInMillis)
    }

    // ========== Compact / timeline formatting ==========

    /**
     * Format as "MM-dd" or "dd/MM", depending on the settings.
     */
    @JvmStatic
    fun formatDayMonth(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (!settings.isGuest) {
            SimpleDateFormat("MM-dd")
        } else {
            SimpleDateFormat("dd/MM")
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Format as "dd/MM/yyyy" or "yyyy/MM/dd", depending on the settings.
     */
    @JvmStatic
    fun formatDateNumeric(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (settings.isGuest) {
            SimpleDateFormat("dd/MM/yyyy")
        } else {
            SimpleDateFormat("yyyy/MM/dd")
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Format as "yyyy/MM/dd hh:mma", "yyyy/MM/dd HH:mm" or "dd/MM/yyyy HH:mm", depending on the settings.
     */
    @JvmStatic
    fun formatDateTimeMinutes(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (settings.isLoggedIn) {
            // "hh" pads the 12-hour value to two digits, unlike the "h" used by formatClockTime.
            SimpleDateFormat("yyyy/MM/dd hh:mma")
        } else {
            if (!this.settings.isGuest) {
                SimpleDateFormat("yyyy/MM/dd HH:mm")
            } else {
                SimpleDateFormat("dd/MM/yyyy HH:mm")
            }
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Format with seconds in 12-hour or 24-hour form, depending on the settings.
     */
    @JvmStatic
    fun formatDateTimeSeconds(timeInMillis: Long): String {
        val settings = settings
        val sdf = if (settings.isLoggedIn) {
            SimpleDateFormat("yyyy/MM/dd hh:mm:ssa")
        } else {
            if (!this.settings.isGuest) {
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            } else {
                SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
            }
        }
        return sdf.format(timeInMillis)
    }

    /**
     * Day key for grouping: "yyyy-MM-dd" or "dd/MM/yyyy", depending on the settings.
     */
    @JvmStatic
    fun formatDayKey(timeInMillis: Long): String {
        val settings = settings
        // Keys made under different isGuest values never compare equal.
        val sdf = if (!settings.isGuest) {
            SimpleDateFormat("yyyy-MM-dd")
        } else {
            SimpleDateFormat("dd/MM/yyyy")
        }
        return sdf.format(timeInMillis)
    }

    // ========== Fixed formats ==========

    /**
     * "MMM dd, yyyy"
     */
    @JvmStatic
    fun formatDateLong(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("MMM dd, yyyy")
        return sdf.format(Date(timeInMillis))
    }

    /**
     * "MMM dd, yyyy HH:mm"
     */
    @JvmStatic
    fun formatDateLongTime(timeInMillis: Long): String {
        val sdf = SimpleDateFormat("MMM dd, yyyy HH:mm")
        return sdf.format(Date(timeInMillis))
    }

    /**
     * Format hour as "HH:00", converted by formatTimeOfDay.
     *
     * @param hour 0-23 hour
     * @return formatted time string (e.g. "08:00" or "8:00AM" depending on the settings)
     */
    @JvmStatic
    fun formatHour(hour: Int): String {
        return formatHourWithFlag(hour, false)
    }

    /**
     * Format hour as "HH:00", converted by formatTimeOfDay.
     *
     * @param hour 0-23 hour
     * @param isOriginFormate if true, always convert to the 12-hour form
     * @return formatted time string
     */
    @JvmStatic
    fun formatHourWithFlag(hour: Int, isOriginFormate: Boolean): String {
        // Pads single digits: 8 becomes "08:00" before any 12-hour conversion.
        val timeStr = if (hour < 10) "0$hour:00" else "$hour:00"
        return formatTimeOfDay(timeStr, isOriginFormate)
    }

    /**
     * Convert millisecond timestamp to CalendarDay.
     */
    @JvmStatic
    fun toCalendarDay(timestamp: Long): CalendarDay {
        // Split by position, which relies on formatIsoDate's year-month-day order.
        val parts = formatIsoDate(timestamp).split("-").toTypedArray()
        val year = Integer.parseInt(parts[0])
        val month = Integer.parseInt(parts[1]) - 1  // month is passed 0-based
        val day = Integer.parseInt(parts[2])
        return CalendarDay(year, month, day)
    }

    /**
     * Looked up on every access, so a settings change applies on the next call.
     */
    private val settings: UserSettings
        get() = BaseApplication.getInstance().getAppComponent().userSettings!!
}
