package com.syvolin.camera.sdk;

import java.util.regex.Pattern;

/**
 * What AntsCamera needs to reach one camera: its uid, the P2P id and view password, and which
 * P2P network it is on (type 1 TUTK by uid, type 2 TNP by device id).
 */
public class P2PDevice {
    public static final int TYPE_TUTK = 1;
    public static final int TYPE_TNP = 2;
    /** A TNP device id: letters, a serial number and a check code, e.g. "TNPUSAC-123456-ABCDE". */
    private static final Pattern TNP_DID = Pattern.compile("^[A-Z]{1,8}-\\d{6,}-[A-Z]{5}$");

    public String uid;
    public String p2pid;
    public String account;
    public String password;
    public int type;
    public String tnpServerString;
    public String tnpLicenseDeviceKey;
    public String model;
    public boolean isAutoUpdate;
    public int timezoneOffsetHours;
    public byte encryptFlag;
    public boolean isBound;
    public boolean hasSmartService;
    public String p2pMode = "P2P";
    public int relayRatio;
    public String netType = "";

    public P2PDevice(String uid, String p2pid, String account, String password, int type,
                     String tnpServerString, String tnpLicenseDeviceKey, String model, boolean isAutoUpdate,
                     int timezoneOffsetHours, byte encryptFlag, boolean isBound, boolean hasSmartService) {
        this.uid = uid;
        this.p2pid = p2pid;
        this.account = account;
        this.password = password;
        this.type = type;
        this.tnpServerString = tnpServerString;
        this.tnpLicenseDeviceKey = tnpLicenseDeviceKey;
        this.model = model;
        this.isAutoUpdate = isAutoUpdate;
        this.timezoneOffsetHours = timezoneOffsetHours;
        this.encryptFlag = encryptFlag;
        this.isBound = isBound;
        this.hasSmartService = hasSmartService;
    }

    /** 2 for a TNP device id, 1 for anything else (a TUTK uid). */
    public static int getDeviceType(String id) {
        return id != null && TNP_DID.matcher(id).matches() ? TYPE_TNP : TYPE_TUTK;
    }

    public String getTypeDes() {
        return type == TYPE_TNP ? "TNP" : "TUTK";
    }

    /** The id the P2P network knows the camera by. */
    public String getConnectId() {
        return type == TYPE_TNP && p2pid != null && !p2pid.isEmpty() ? p2pid : uid;
    }
}
