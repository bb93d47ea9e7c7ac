/*
 * A placeholder CloudApi that HttpClientFactory hands out before init, after reset, and as the Mi
 * client in vendor-only mode. Most methods call the callback's onFailure at once, on the caller's
 * thread, with code -10002 and a null second argument. setTimeZone, getDeviceDetail, deleteAlerts,
 * getDeviceMap and unbindDevice return without calling their callback at all. Nothing is stored,
 * so one instance can serve any number of calls.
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

// 服务请求Api空实现, 当请求服务时, 回调失败
public class NoopCloudApi implements CloudApi {
    /**
     * Callers can compare the failure code with this value to tell that no server is set up, as
     * distinct from a failure the server reports.
     */
    private static final int NO_SERVER_TYPE = -10002;

    @Override
    public void uploadBackupInfo(String did, VideoBackupInfo backupInfo, Callback2<Boolean> callback) {
        // Runs before the method returns, so a caller's failure handler fires within its own call.
        // A null callback here throws NullPointerException.
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void queryAlerts(String did, long startTime, long endTime, int count, Callback2<List<AlertInfo>> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void queryAlertsByPage(String did, long startTime, long endTime, int count, Callback2<List<AlertInfo>> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getAlertSwitch(String did, String model, Callback2<AlertSwitchInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void setAlertSwitch(String did, String model, AlertSwitchInfo alertSwitchInfo, boolean isNewApi, Callback2<Void> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    /**
     * Returns without calling the callback, so callers get neither success nor failure from it.
     */
    @Override
    public void setTimeZone(int timeZone, int dstFlag, Callback2<Void> callback) {
    }

    @Override
    public void getBackupInfo(String uid, Callback2<VideoBackupInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void queryConfig(String did, String configName, Callback2<JSONObject> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void updateSetting(String uid, String json, OnvifInfo onvifInfo, Callback2<Boolean> listener) {
        listener.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void fetchString(String did, String type, Callback2<String> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getDeviceSettings(String uid, Callback2<BindKeyInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getStatusInfo(String url, String uid, String pinCode, Callback2<String> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    /**
     * Like setTimeZone, this gives the callback no result.
     */
    @Override
    public void getDeviceDetail(String uid, String keyNickName, Callback2<StringPairInfo> callback) {}

    @Override
    public void bindAccount(String code, String bindToken, String source, String region, Callback2<Boolean> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void checkAccount(String code, String bindToken, String region, Callback2<Boolean> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getTokenInfo(String url, String region, Callback2<OnvifInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void pushAlerts(String regId, List<AlertInfo> mAlertList, Callback2<Boolean> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getGlobalWarnMode(Callback2<WarnMode> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getWarnMode(String uid, Callback2<WarnMode> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void getSecurityCode(String url, Callback2<String> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    /**
     * Returns without calling the listener.
     */
    @Override
    public void deleteAlerts(String uid, Callback2<Void> listener) {
    }

    @Override
    public void logout(Callback2<Void> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    @Override
    public void checkFirmwareUpdate(String model, String fv, String version, String hv, String regionCode, String devId, String sn, Callback2<DeviceUpdateInfo> callback) {
        callback.onFailure(NO_SERVER_TYPE, null);
    }

    /**
     * Returns without calling the callback.
     */
    @Override
    public void getDeviceMap(String uid, Callback2<Map<String, TripleStringInfo>> callback) {

    }

    /**
     * Returns without calling the callback.
     */
    @Override
    public void unbindDevice(String uid, String model, Callback2<Void> callback) {

    }
}
