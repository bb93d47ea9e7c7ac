package com.dorvania.yicamera.config2;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;

/**
 * 固件版本控制
 */
public class FirmwareCompat {

    /**
     * 按设备类型、地区和固件版本判断
     */
    public static boolean needsFirmwareUpdate(String fwVersion, int deviceType, DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return false;
        }

        // True when isHtwo1 holds and deviceType is positive, or when the device is none of
        // isHtwo1, isV1 and isH19. Outside China it is also true for an isV1 or isH19 device whose
        // version sorts strictly after its threshold.
        return (deviceInfo.isHtwo1() && deviceType > 0) || (!deviceInfo.isHtwo1() &&
                !deviceInfo.isV1() && !deviceInfo.isH19())
                || (!RegionManager.isChina() && deviceInfo.isV1() && fwVersion.compareTo("1.8.7.0D_201708091510") > 0)
                || (!RegionManager.isChina() && deviceInfo.isH19() && fwVersion.compareTo("1.9.1.0H_201708091518") > 0);
    }

    /**
     * 固件版本控制
     *
     * @param fwVersion  e.g. "1.8.7.0A_201702081101"
     * @param deviceInfo device info
     * @return true is supported
     */
    public static boolean isFirmwareSupported(String fwVersion, DeviceInfo deviceInfo) {
        // deviceInfo and fwVersion must be non-null here. Versions equal to a threshold count as
        // supported, and the China branch applies no isHtwo1 threshold.
        if (RegionManager.isChina()) {
            if ((!deviceInfo.isH19() || fwVersion.compareTo("1.9.1.0G_201701161401") >= 0) &&
                    (!deviceInfo.isV1() || fwVersion.compareTo("1.8.7.0B_201703271516") >= 0)) {
                return true;
            }
        } else {
            if ((!deviceInfo.isH19() || fwVersion.compareTo("1.9.1.0G_201701161401") >= 0) &&
                    (!deviceInfo.isV1() || fwVersion.compareTo("1.8.7.0A_201702081101") >= 0)
                    && (!deviceInfo.isHtwo1() || fwVersion.compareTo("2.1.1_20161111195700") >= 0)
                    ) {
                return true;
            }
        }
        return false;
    }

    public static String productKey = "yunyi.camera.v1";
    public static String lastCheckedVersion = "";
    public static boolean enabled = false;
}
