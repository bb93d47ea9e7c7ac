/*
 * Records the upload, download and share links of an UploadBean for one device, stamped with its
 * creation time so that isValid can later expire it.
 */
package com.dorvania.yicamera.bean;

import com.dorvania.yicamera.bean.gson.UploadBean;

public class CloudUploadInfo {

    public String deviceId;
    public String uploadUrl;
    public String downloadUrl;
    public String videoShareUrl;
    public long createdTime;

    public static CloudUploadInfo fromBean(String deviceId, UploadBean uploadBean) {
        // A null bean yields null rather than an empty record.
        if (uploadBean == null) {
            return null;
        }
        CloudUploadInfo info = new CloudUploadInfo();
        info.deviceId = deviceId;
        info.downloadUrl = uploadBean.downloadUrl;
        info.videoShareUrl = uploadBean.videoShareUrl;
        info.uploadUrl = uploadBean.uploadUrl;
        info.createdTime = System.currentTimeMillis();
        return info;
    }

    // Valid for 30 days after creation
    public boolean isValid() {
        // Elapsed milliseconds truncate to whole seconds. A record not built through fromBean
        // keeps createdTime 0, so it is never valid.
        long delta = System.currentTimeMillis() - createdTime;
        long seconds = delta / 1000L;
        return seconds < 2592000L;
    }

}
