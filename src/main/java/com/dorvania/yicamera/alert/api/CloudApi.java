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

/**
 * Server operations for alerts, device settings, accounts and firmware, chosen per caller through
 * HttpClientFactory.getClient. Every method returns void and reports only through the callback,
 * tagging the result with a server type. Implementations decide whether and when the callback
 * fires, so callers must not block waiting for it or assume it runs before the call returns.
 */
public interface CloudApi {

    void uploadBackupInfo(String did, VideoBackupInfo backupInfo, ApiCallback<Boolean> callback);

    void queryAlerts(String did, long normalValue, long l, int warnListRequestCount, ApiCallback<List<AlertInfo>> callback);

    void queryAlertsByPage(String did, long sBegin, long l, int mAlertPage, ApiCallback<List<AlertInfo>> callback);

    void getAlertSwitch(String did, String model, ApiCallback<AlertSwitchInfo> callback);

    void setAlertSwitch(String did, String model, AlertSwitchInfo alertSwitchInfo, boolean isOn, ApiCallback<Void> callback);

    void setTimeZone(int timeZone, int dstFlag, ApiCallback<Void> callback);

    void getBackupInfo(String uid, ApiCallback<VideoBackupInfo> callback);

    void queryConfig(String did, String configName, ApiCallback<JSONObject> callback);

    void updateSetting(String uid, String json, OnvifInfo onvifInfo, ApiCallback<Boolean> listener);

    void fetchString(String did, String type, ApiCallback<String> callback);

    void getDeviceSettings(String uid, ApiCallback<BindKeyInfo> callback);

    void getStatusInfo(String url, String uid, String pinCode, ApiCallback<String> callback);

    void getDeviceDetail(String uid, String keyNickName, ApiCallback<StringPairInfo> callback);

    void bindAccount(String code, String bindToken, String source, String region, ApiCallback<Boolean> callback);

    void checkAccount(String code, String bindToken, String region, ApiCallback<Boolean> callback);

    void getTokenInfo(String url, String region, ApiCallback<OnvifInfo> callback);

    void pushAlerts(String regId, List<AlertInfo> mAlertList, ApiCallback<Boolean> callback);

    void getGlobalWarnMode(ApiCallback<WarnMode> callback);

    void getWarnMode(String uid, ApiCallback<WarnMode> callback);

    void getSecurityCode(String url, ApiCallback<String> callback);

    void deleteAlerts(String uid, ApiCallback<Void> listener);

    void logout(ApiCallback<Void> callback);

    void checkFirmwareUpdate(String model, String fv, String version, String hv, String regionCode, String devId, String sn, ApiCallback<DeviceUpdateInfo> callback);

    void getDeviceMap(String uid, ApiCallback<Map<String, TripleStringInfo>> callback);

    void unbindDevice(String uid, String model, ApiCallback<Void> callback);
}
