package com.syvolin.base.bean;

import java.util.List;

/**
 * The DeviceManager the app hands to the base component, whose lists go by other names:
 * all devices are the cached ones, and the camera list is the one the screens use as online.
 */
public interface DeviceSource extends DeviceManager {
    List<DeviceInfo2> getAllDeviceInfo();

    List<DeviceInfo2> getOfflineDeviceInfo();

    @Override
    default List<DeviceInfo2> getCachedDevices() {
        return getAllDeviceInfo();
    }

    @Override
    default List<DeviceInfo2> getOnlineDevices() {
        return getOfflineDeviceInfo();
    }
}
