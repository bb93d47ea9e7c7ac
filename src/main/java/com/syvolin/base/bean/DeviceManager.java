/*
 * Device lookups and changes that the base modules ask of the app: finding a device by uid,
 * renaming it, changing its secret and reading its alert settings, with results handed to a
 * BaseObserver callback.
 */
package com.syvolin.base.bean;

import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.P2PDevice;

import org.json.JSONArray;

import java.util.List;

public interface DeviceManager {
    /** The device with this uid, or null. */
    DeviceInfo2 findDevice(String uid);

    void setDeviceName(String uid, String name, BaseObserver<Boolean> callback);

    OrderInfo2 getAlertSettings(String uid);

    void setDeviceSecret(String uid, String oldSecret, String newSecret, BaseObserver<Boolean> callback);

    void fetchAlertSwitch(String uid, String key, BaseObserver<AlertSwitchInfo> callback);

    P2PDevice toP2PDevice(DeviceInfo2 device);

    /**
     * Takes the P2PDevice that toP2PDevice returns, so getting a camera from a DeviceInfo2 is two
     * calls.
     */
    AntsCamera toAntsCamera(P2PDevice p2PDevice);

    List<DeviceInfo2> getCachedDevices();

    /**
     * DeviceSource answers this with its getOfflineDeviceInfo list.
     */
    List<DeviceInfo2> getOnlineDevices();

    List<DeviceInfo2> getCameraDevices();

    List<DeviceInfo2> getSharedDevices();

    List<DeviceInfo2> getApDevices();

    JSONArray getDeviceJsonArray();
}
