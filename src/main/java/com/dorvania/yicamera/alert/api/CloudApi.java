/*
 * Declares the calls the app makes to its cloud servers, each returning its result later through a
 * Callback2 rather than as a return value. HttpClientFactory hands out instances of this
 * interface, either the vendor client, the Mi client or the NoopCloudApi placeholder, so callers
 * work the same way whichever server is active. When the placeholder is in use, most of these
 * calls fail at once with code -10002, and a few never answer.
 */
package com.dorvania.yicamera.alert.api;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.BindKeyInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.OnvifInfo;
import com.dorvania.yicamera.bean.StringPairInfo;
import com.dorvania.yicamera.bean.TripleStringInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.bean.WarnMode;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface CloudApi {

    /**
     * The Boolean callback carries the result of the upload, which the caller gets only through
     * onSuccess or onFailure.
     */
    void uploadBackupInfo(String did, VideoBackupInfo backupInfo, Callback2<Boolean> callback);

    /**
     * Both alert queries take the same device id, time window and count, and hand the resulting
     * list of alerts to the callback.
     */
    void queryAlerts(String did, long startTime, long endTime, int count, Callback2<List<AlertInfo>> callback);

    void queryAlertsByPage(String did, long startTime, long endTime, int count, Callback2<List<AlertInfo>> callback);

    void getAlertSwitch(String did, String model, Callback2<AlertSwitchInfo> callback);

    /**
     * isNewApi lets one call serve two server versions of the same switch setting, and each
     * implementation decides what the flag changes.
     */
    void setAlertSwitch(String did, String model, AlertSwitchInfo alertSwitchInfo, boolean isNewApi, Callback2<Void> callback);

    /**
     * No device id is taken, so the time zone applies to the account, not to one camera.
     */
    void setTimeZone(int timeZone, int dstFlag, Callback2<Void> callback);

    void getBackupInfo(String uid, Callback2<VideoBackupInfo> callback);

    void queryConfig(String did, String configName, Callback2<JSONObject> callback);

    void updateSetting(String uid, String json, OnvifInfo onvifInfo, Callback2<Boolean> listener);

    void fetchString(String did, String type, Callback2<String> callback);

    void getDeviceSettings(String uid, Callback2<BindKeyInfo> callback);

    void getStatusInfo(String url, String uid, String pinCode, Callback2<String> callback);

    void getDeviceDetail(String uid, String keyNickName, Callback2<StringPairInfo> callback);

    void bindAccount(String code, String bindToken, String source, String region, Callback2<Boolean> callback);

    void checkAccount(String code, String bindToken, String region, Callback2<Boolean> callback);

    void getTokenInfo(String url, String region, Callback2<OnvifInfo> callback);

    void pushAlerts(String regId, List<AlertInfo> mAlertList, Callback2<Boolean> callback);

    void getGlobalWarnMode(Callback2<WarnMode> callback);

    void getWarnMode(String uid, Callback2<WarnMode> callback);

    void getSecurityCode(String url, Callback2<String> callback);

    void deleteAlerts(String uid, Callback2<Void> listener);

    void logout(Callback2<Void> callback);

    /**
     * All seven strings are passed on as given, and the callback receives a DeviceUpdateInfo.
     */
    void checkFirmwareUpdate(String model, String fv, String version, String hv, String regionCode, String devId, String sn, Callback2<DeviceUpdateInfo> callback);

    /**
     * Results come back as a map from string keys to TripleStringInfo values.
     */
    void getDeviceMap(String uid, Callback2<Map<String, TripleStringInfo>> callback);

    void unbindDevice(String uid, String model, Callback2<Void> callback);
}
