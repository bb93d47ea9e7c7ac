/*
 * Formats epoch milliseconds as year/month/day in the default time zone, with a new formatter on
 * each call.
 */
package com.syvolin.cloud.newCloud.util;

import java.text.SimpleDateFormat;

public class DateFormatter {
    public static String formatDate(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return simpleDateFormat.format(timestamp);
    }

}
