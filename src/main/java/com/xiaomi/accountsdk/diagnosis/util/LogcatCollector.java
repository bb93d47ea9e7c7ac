/*
 * Dumps the current logcat buffer into a timestamped file in the logcat directory by running the
 * logcat command and waiting for it to exit.
 */
package com.xiaomi.accountsdk.diagnosis.util;

import com.xiaomi.accountsdk.diagnosis.DiagnosisPaths;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogcatCollector {
    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        }

        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
    };

    public static File dumpLogcat() {
        File logcatFile = createLogcatFile();

        File logcatDir = logcatFile.getParentFile();

        // Returns null only when the directory is missing and cannot be created. If the command
        // itself fails, the file is still returned even though it may not exist.
        if (!logcatDir.exists() && !logcatDir.mkdirs()) {
            return null;
        }
        // -d dumps the buffer and exits instead of streaming, so waitFor returns; -f writes the
        // output to the given file.
        String command = "logcat -d -f " + logcatFile.getAbsolutePath();
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(command);
            proc.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        } finally {
            if (proc != null) {
                proc.destroy();
            }
        }

        return logcatFile;
    }

    private static File createLogcatFile() {
        Date date = new Date();
        // The pattern gives a 14-digit local time with one-second resolution.
        String name = timeFormat.get().format(date);
        return new File(DiagnosisPaths.getLogcatDir(), name + ".logcat");
    }
}
