/*
 * Holds one app-upgrade record as plain fields, each with a getter and a setter, and no logic of
 * its own. Values go in only through the setters and come out unchanged. Nothing is validated, so
 * strings stay null and ints stay 0 until they are set. The @Keep annotation stops R8/ProGuard
 * code shrinking from renaming or removing the class and its members, so the field names stay as
 * written.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

@Keep
public class AppUpgradeInfoBean {
    private String appCode;
    private String appId;
    private int appPlatform;
    /**
     * Both times are kept as strings, so no parsing or format is applied here, unlike the long
     * time fields in the other beans of this package.
     */
    private String createdTime;
    private int id;
    private String message;
    /**
     * Typed as Object, so it holds whatever value is assigned, including null. Callers must check
     * its runtime type before casting.
     */
    private Object multiMessage;
    private String region;
    private int status;
    private int upDown;
    private int updateType;
    private String updatedTime;
    private String uploadUrl;

    public String getAppCode() {
        return appCode;
    }

    public String getAppId() {
        return appId;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Object getMultiMessage() {
        return multiMessage;
    }

    public String getRegion() {
        return region;
    }

    public int getStatus() {
        return status;
    }

    public int getUpDown() {
        return upDown;
    }

    public int getUpdateType() {
        return updateType;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppPlatform(int appPlatform) {
        this.appPlatform = appPlatform;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMultiMessage(Object multiMessage) {
        this.multiMessage = multiMessage;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpDown(int upDown) {
        this.upDown = upDown;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public void setUpdatedTime(String updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
