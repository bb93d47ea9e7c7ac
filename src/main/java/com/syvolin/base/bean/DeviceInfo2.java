/*
 * Defines the read-only view of a device that callers program against: identity strings, status
 * flags and levels, capability checks by DeviceFeature or by option name, and a refresh() request.
 * The interface holds no state, so each value, and the effect of refresh(), come from the
 * implementing class.
 */
package com.syvolin.base.bean;

public interface DeviceInfo2 {
    String getUid();
    String getFirmwareVersion();
    String getTimezone();
    String getCoverUrl();
    String getMacAddress();
    String getName();
    String getAlias();
    int getBatteryLevel();
    int getSignalStrength();
    boolean isCharging();
    boolean isOpen();
    boolean isWifiConnected();
    boolean isRecording();
    boolean isSharing();
    boolean isShared();
    boolean isLocked();
    int getStatus();
    int getVolume();
    boolean hasSdCard();

    boolean supportsFeature(DeviceFeature feature);
    boolean isExpired();
    void refresh();

    String getSerialNumber();
    String getModel();
    boolean matchesVersion(String version);
    String getNickname();
    String getIp();
    int getPort();
    /**
     * Capability check keyed by a plain string, unlike supportsFeature, which takes a
     * DeviceFeature.
     */
    boolean supportsOption(String option);

    boolean isOnline();
    boolean isBound();
    boolean isAvailable();

    // Members the players read through their DeviceInfo2 wrapper.
    String getDid();
    String getShowDid();
    String getNickName();
    String getPinCode();
    String getViewPassword();
    String getLastDeviceSnapPath();
    String getLastBlurDeviceSnapPath();
    boolean isCloudDisabled();
    boolean isSleeping();
    boolean isHidden();
}
