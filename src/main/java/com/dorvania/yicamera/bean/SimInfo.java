/*
 * Serializable record of one SIM slot: subscription id, carrier name, data usage and last update
 * time.
 */
package com.dorvania.yicamera.bean;

import java.io.Serializable;

public class SimInfo implements Serializable {
    public int slotIndex;
    public long subscriptionId;

    public String carrierName = "";

    public long dataUsage;

    public long lastUpdateTime;
}
