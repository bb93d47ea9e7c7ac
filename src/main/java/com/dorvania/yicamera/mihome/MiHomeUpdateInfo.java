package com.dorvania.yicamera.mihome;

/**
 * The remote firmware check of a device: whether a newer version exists, the versions, and the
 * state of an update in progress.
 */
public class MiHomeUpdateInfo {
    public boolean hasUpdate;
    public String currentVersion;
    public String latestVersion;
    public String description;
    public boolean updating;
    public int otaProgress;
    public String otaStatus;
    public int otaFailedCode;
    public String otaFailedReason;
}
