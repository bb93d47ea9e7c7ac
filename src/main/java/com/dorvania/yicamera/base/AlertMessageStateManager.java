package com.dorvania.yicamera.base;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.util.HashSet;
import java.util.List;

public class AlertMessageStateManager {

    public static String lastUid = "";

    /**
     * Holds the device uids that have new alerts. Reads and writes through the methods here lock
     * on lock.
     */
    private static HashSet<String> latestAlertIds = new HashSet<>();

    private static final Object lock = new Object();

    public static boolean containsAlert(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        synchronized (lock) {
            return latestAlertIds.contains(uid);
        }
    }

    public static int getLatestAlertCount() {
        synchronized (lock) {
            AntsLog.d("AlertMessageStateManager", " LatestInfoSize size: " + latestAlertIds.size());
            return latestAlertIds.size();
        }
    }

    /**
     * The lock is taken per device. The method returns true at the first normal device whose uid
     * is in the set.
     */
    public static boolean hasUnreadAlert() {
        List<DeviceInfo> deviceInfoList = DeviceManager.getDeviceManager().getNormalDevices();
        for (DeviceInfo deviceInfo : deviceInfoList) {
            synchronized (lock) {
                if (latestAlertIds.contains(deviceInfo.uid)) {
                    return true;
                }
            }

        }
        return false;
    }

    public static void loadLatestAlerts(Context context) {
        // Replaces the whole set with what was saved. A null result from the file becomes an empty
        // set.
        latestAlertIds = (HashSet<String>) FileUtils.loadObject(context, "-latest.bat");
        if (latestAlertIds == null) {
            latestAlertIds = new HashSet<String>();
        }
    }

    public static void notifyAlertsChanged() {
    }

    public static void removeAlert(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        synchronized (lock) {
            latestAlertIds.remove(id);
        }
    }

    public static void saveLatestAlerts(Context context) {
        FileUtils.saveObject(context, "-latest.bat", latestAlertIds);
    }

    /**
     * A null or empty list leaves the set unchanged.
     */
    public static void addAlerts(List<AlertInfo> alerts) {
        if (alerts == null || alerts.size() == 0) {
            return;
        }
        synchronized (lock) {
            for (AlertInfo info : alerts) {
                // strip the "yunyi." prefix so ids match the device uid
                if (info.did.startsWith("yunyi.")) {
                    // 6 is the length of "yunyi.", so "yunyi.abc" is stored as "abc".
                    latestAlertIds.add(info.did.substring(6));
                } else {
                    latestAlertIds.add(info.did);
                }
            }
            notifyAlertsChanged();
        }
    }
}
