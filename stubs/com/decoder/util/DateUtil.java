/*
 * Stand-in for the decoder SDK's date helper (com.decoder.util.DateUtil): formats a time in
 * milliseconds in the local time zone. The app's DateTimeUtil extends it.
 */
package com.decoder.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String formatToNormalStyle(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    /** "yyyy-MM-dd": year, month (1-12) and day, separated by "-". */
    public static String formatToEventDateStyle(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }
}
