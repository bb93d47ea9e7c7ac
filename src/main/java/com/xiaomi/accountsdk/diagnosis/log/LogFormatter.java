/*
 * Builds the prefix for one log line from the current time, the process id, the thread id, a
 * cached process name, the level and the tag.
 */
package com.xiaomi.accountsdk.diagnosis.log;

import android.text.TextUtils;

import com.xiaomi.accountsdk.diagnosis.util.ProcessUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFormatter {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter with millisecond
     * precision.
     */
    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        }

        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };

    private static String processName;

    private static String currentTime() {
        Date date = new Date();
        return timeFormat.get().format(date);
    }

    public static String buildPrefix(LogLevel logLevel, String tag) {
        String processName = getProcessName();
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();

        String time = currentTime();
        String levelName = logLevel.toString();

        // For pid 1234, tid 1250, an unresolved process name and tag Net, the prefix is the time,
        // then "1234-1250/UnknownProcess", then the level name and "/Net: ".
        return time + " " + pid + "-" + tid + "/" + processName + " " + levelName + "/" + tag + ": ";
    }

    private static String getProcessName() {
        // The name is looked up on first use and reused after that; an empty lookup result falls
        // back to UnknownProcess.
        if (processName == null) {
            processName = ProcessUtils.getProcessName(android.os.Process.myPid());
            if (TextUtils.isEmpty(processName)) {
                processName = "UnknownProcess";
            }
        }
        return processName;
    }
}
