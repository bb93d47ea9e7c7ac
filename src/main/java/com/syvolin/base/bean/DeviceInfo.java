package com.syvolin.base.bean;

/**
 * A camera as the base modules see it: DeviceInfo2 plus whether it sleeps (power saving).
 */
public interface DeviceInfo extends DeviceInfo2 {
    boolean isSleeping();
}
