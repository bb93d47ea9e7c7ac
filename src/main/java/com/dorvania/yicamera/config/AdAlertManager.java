/*
 * Keeps, per device uid, a one-time decision on whether to show an ad alert, held in a
 * process-wide singleton. shouldShowAlert first records the device and then returns the stored
 * flag for that uid, and disableAlert turns the flag off. The decision is made only the first time
 * a uid is seen. Later changes to cloud service or sharing state are not read again until
 * clearInstance drops the singleton and its list.
 */
package com.dorvania.yicamera.config;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.syvolin.base.bean.OrderInfo2;
import com.syvolin.cloud.newCloud.download.CloudManager;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class AdAlertManager {
    private static AdAlertManager instance;
    /**
     * Holds at most one entry per uid, because recordAlert adds an entry only when no existing
     * entry matches.
     */
    private List<AdAlertEntry> alertEntries = new ArrayList<>();

    private AdAlertManager() {

    }

    public synchronized static void clearInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public synchronized static AdAlertManager getInstance() {
        if (instance == null) {
            instance = new AdAlertManager();
        }

        return instance;
    }

    /**
     * The alert is enabled only when the device has no in-service cloud order, a nonzero
     * signalLevel and shareStatus 0. For example, no order with signalLevel 2 and shareStatus 0
     * gives true, while any in-service order gives false.
     */
    public void recordAlert(DeviceInfo deviceInfo) {

        boolean exist = false;
        for (int i = 0; i < alertEntries.size(); i++) {
            if (alertEntries.get(i).getDevice().uid.equals(deviceInfo.uid)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            OrderInfo2 orderInfo = CloudManager.getInstance().getDeviceCloudInfo(deviceInfo.uid);
            boolean cloudServicesState = orderInfo != null && orderInfo.isInService();
            AntsLog.d("AdAlertVideoConfig", "cloudServicesState=" + cloudServicesState + " mDeviceInfo.sdStatus=" + deviceInfo.signalLevel + " mDeviceInfo.shareType" + deviceInfo.shareStatus);
            if (!cloudServicesState && deviceInfo.signalLevel != 0 && deviceInfo.shareStatus == 0) {
                alertEntries.add(new AdAlertEntry(deviceInfo, true));
            } else {
                alertEntries.add(new AdAlertEntry(deviceInfo, false));
            }

        }
    }

    /**
     * Sets the flag to false on every entry with this uid, and the flag stays off for as long as
     * the singleton lives.
     */
    public void disableAlert(DeviceInfo deviceInfo) {
        for (int i = 0; i < alertEntries.size(); i++) {
            if (alertEntries.get(i).getDevice().uid.equals(deviceInfo.uid)) {
                alertEntries.get(i).setEnabled(false);
            }
        }
    }

    /**
     * recordAlert runs first, so an entry for this uid exists and the loop returns that entry's
     * flag.
     */
    public boolean shouldShowAlert(DeviceInfo deviceInfo) {
        recordAlert(deviceInfo);

        for (int i = 0; i < alertEntries.size(); i++) {
            if (alertEntries.get(i).getDevice().uid.equals(deviceInfo.uid)) {
                return alertEntries.get(i).isEnabled();
            }
        }

        return false;
    }

    static class AdAlertEntry {
        private DeviceInfo device;
        private boolean enabled;

        AdAlertEntry(DeviceInfo device, boolean enabled) {
            this.device = device;
            this.enabled = enabled;
        }

        public DeviceInfo getDevice() {
            return device;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
