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

// 服务请求Api空实现, 当请求服务时, 回调失败
public class NoopCloudApi implements CloudApi {
    /**
     * Each failing stub passes this value as serverType and always passes a null Bundle, so
     * onFailure implementations must accept a null Bundle. The calls themselves do no network
     * work.
     */
    private static final int NO_SERVER_TYPE = -10002;

    @Override
    public void uploadBackupInfo(String did, VideoBackupInfo backupInfo, ApiCallback<Boolean> callback) {
        // The failure is delivered synchronously on the calling thread, before this method
        // returns, so the callback must not assume it runs later. A null callback throws
        // NullPointerException.
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void queryAlerts(String did, long normalValue, long l, int warnListRequestCount, ApiCallback<List<AlertInfo>> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void queryAlertsByPage(String did, long sBegin, long l, int mAlertPage, ApiCallback<List<AlertInfo>> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getAlertSwitch(String did, String model, ApiCallback<AlertSwitchInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void setAlertSwitch(String did, String model, AlertSwitchInfo alertSwitchInfo, boolean isOn, ApiCallback<Void> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    /**
     * Returns without calling the callback. getDeviceDetail, deleteAlerts, getDeviceMap and
     * unbindDevice do the same, so their callbacks never fire from this class and callers waiting
     * on them keep waiting.
     */
    @Override
    public void setTimeZone(int timeZone, int dstFlag, ApiCallback<Void> callback) {
    }

    @Override
    public void getBackupInfo(String uid, ApiCallback<VideoBackupInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void queryConfig(String did, String configName, ApiCallback<JSONObject> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void updateSetting(String uid, String json, OnvifInfo onvifInfo, ApiCallback<Boolean> listener) {
        listener.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void fetchString(String did, String type, ApiCallback<String> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getDeviceSettings(String uid, ApiCallback<BindKeyInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getStatusInfo(String url, String uid, String pinCode, ApiCallback<String> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getDeviceDetail(String uid, String keyNickName, ApiCallback<StringPairInfo> callback) {}

    @Override
    public void bindAccount(String code, String bindToken, String source, String region, ApiCallback<Boolean> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void checkAccount(String code, String bindToken, String region, ApiCallback<Boolean> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getTokenInfo(String url, String region, ApiCallback<OnvifInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void pushAlerts(String regId, List<AlertInfo> mAlertList, ApiCallback<Boolean> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getGlobalWarnMode(ApiCallback<WarnMode> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getWarnMode(String uid, ApiCallback<WarnMode> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getSecurityCode(String url, ApiCallback<String> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void deleteAlerts(String uid, ApiCallback<Void> listener) {
    }

    @Override
    public void logout(ApiCallback<Void> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void checkFirmwareUpdate(String model, String fv, String version, String hv, String regionCode, String devId, String sn, ApiCallback<DeviceUpdateInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getDeviceMap(String uid, ApiCallback<Map<String, TripleStringInfo>> callback) {

    }

    @Override
    public void unbindDevice(String uid, String model, ApiCallback<Void> callback) {

    }
}
