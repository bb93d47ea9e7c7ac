/*
 * Captures logcat output into a shared ring buffer of 2000 lines. startLogcat launches a
 * LogcatReader thread that runs the logcat command, masks account and device identifiers outside
 * China, and stores each line under the LogcatRecorder class lock. stopLogcat signals the thread
 * and resets the buffer position. logLines, logIndex and logFull are public statics, so readers
 * should take the same class lock.
 */
package com.dorvania.yicamera.util;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 运行时log记录
 */
public class LogcatRecorder {
    private static LogcatRecorder instance;
    /**
     * When logFull is true, the oldest line sits at logIndex; otherwise the valid lines run from 0
     * to logIndex minus one.
     */
    public static String[] logLines = new String[2000];
    public static int logIndex = 0;
    public static boolean logFull = false;
    private UserInfo appConfig;

    private LogcatReader logcatThread = null;

    private LogcatRecorder() {
        android.os.Process.myPid();
    }

    public static LogcatRecorder getInstance() {
        if (instance == null) {
            instance = new LogcatRecorder();
        }
        return instance;
    }

    public void startLogcat() {
        if (logcatThread == null) {
            logcatThread = new LogcatReader();
        }

        // A Thread can start only once, so a reader that has left the NEW state is not restarted;
        // stopLogcat drops it so the next call builds a fresh one.
        if (logcatThread.running || logcatThread.getState() != Thread.State.NEW)
            return;

        logcatThread.start();
    }

    public void stopLogcat() {
        if (logcatThread != null) {
            logcatThread.stopReading();
            logcatThread = null;

            // Only the position and the full flag are reset; old strings stay in logLines until
            // they are overwritten.
            synchronized (LogcatRecorder.class) {
                logIndex = 0;
                logFull = false;
            }
        }
    }

    private class LogcatReader extends Thread {

        private BufferedReader reader = null;
        private volatile boolean keepReading = true;
        private volatile boolean running = false;
        private Process process;
        String logcatCommand = null;

        public LogcatReader() {
            // The user info is captured once here, so masking uses the account that was held when
            // the reader was created.
            appConfig = UserManager.getInstance().getUserInfo();
            logcatCommand = "logcat -v time *:i *:d";
        }

        public void stopReading() {
            running = false;
            this.keepReading = false;
        }

        @Override
        public void run() {
            try {
                running = true;
                process = Runtime.getRuntime().exec(logcatCommand);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()),
                        1024);

                String line = "";
                // readLine blocks, so after stopReading the loop ends only when the next line
                // arrives or the stream closes.
                while (keepReading && (line = reader.readLine()) != null) {
                    if (!keepReading) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // 非中国区时屏蔽账号、密码及设备uid
                    if (!RegionManager.isChina()) {
                        // Outside China, the username, the account's secret and every known device
                        // uid are masked before the line is stored.
                        line = line.replace(appConfig.getUserName(), "*******").replace(appConfig.getSecret(), "*******");
                        for (DeviceInfo deviceInfo : DeviceManager.getDeviceManager().getAllDevices()) {
                            line = line.replace(deviceInfo.uid, "****************");
                        }
                    }
                    // 环形缓冲区，写满后从头覆盖
                    synchronized (LogcatRecorder.class) {
                        // Rechecking under the lock stops a reader that has been told to stop from
                        // writing after stopLogcat has reset the index.
                        if (!keepReading) {
                            break;
                        }
                        logLines[logIndex++] = line;
                        // Example: writing slot 1999 raises logIndex to 2000, which sets logFull
                        // and wraps logIndex to 0, so the next line overwrites the oldest.
                        if (logIndex >= 2000) {
                            logFull = true;
                            logIndex = logIndex % 2000;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The logcat process is destroyed on every exit path, including after an
                // IOException.
                if (process != null) {
                    process.destroy();
                    process = null;
                }

                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
