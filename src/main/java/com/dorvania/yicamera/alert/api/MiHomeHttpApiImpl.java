/*
 * Adapts the CloudApi interface onto one MiHomeRemoteApi client. Each implemented method forwards
 * its arguments to a single remote call, and an anonymous ResultCallback turns the remote reply
 * into a Callback2 success code plus a bean, or into a failure code. Most error paths go through
 * notifyFailure, which adds a token-expiry signal for code -13. Alert pushes are sent in chained
 * batches of at most 20, each sent only after the previous one succeeds. Alert queries convert
 * remote items to AlertInfo, scaling seconds to milliseconds, and sort them newest first.
 */
package com.dorvania.yicamera.alert.api;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.BindKeyInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.OnvifInfo;
import com.dorvania.yicamera.bean.StringPairInfo;
import com.dorvania.yicamera.bean.TripleStringInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.bean.WarnMode;
import com.dorvania.yicamera.mihome.AlarmSettings;
import com.dorvania.yicamera.mihome.MiHomeAlertItem;
import com.dorvania.yicamera.mihome.MiHomeRemoteApi;
import com.dorvania.yicamera.mihome.MiHomeUpdateInfo;
import com.dorvania.yicamera.mihome.ResultCallback;
import com.dorvania.yicamera.mihome.Scene;
import com.syvolin.base.http.Response;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiHomeHttpApiImpl implements CloudApi {
    /**
     * The single remote client that every method here uses; it is assigned only in the
     * constructor.
     */
    private MiHomeRemoteApi api;

    /**
     * Headers are registered right after the client is built, so they are already in place before
     * any method of this object can issue a call.
     */
    public MiHomeHttpApiImpl(Context context, Long miId, String accessToken) {
        api = new MiHomeRemoteApi(context, miId, accessToken);
        HttpClientFactory.registerMiHeaders(context, api);
    }

    @Override
    public void getStatusInfo(String uid, String token, String did, final Callback2<String> callback) {
        // Only token and did reach the remote call; uid is not used. A non-empty result is passed
        // on unchanged with the standard success code.
        api.getYunyiPassword(token, did, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {  // an empty result is reported with code 51125
                    callback.onSuccess(51125, "");
                } else {
                    callback.onSuccess(Response.getSuccessCode(), result);
                }
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });

    }

    @Override
    public void uploadBackupInfo(String uid, VideoBackupInfo info, final Callback2<Boolean> callback) {
        // The backup info goes to the device named by uid as the single element of the RPC params
        // array. Only the exact reply "ok" counts as success; any other reply, including null,
        // gives failure -10002 with no value.
        api.callDeviceRpc(uid, "set_router_config", new JSONArray().put(info.toJson()), new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if ("ok".equals(result)) {
                    callback.onSuccess(Response.getSuccessCode(), true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void getBackupInfo(String did, final Callback2<VideoBackupInfo> callback) {
        // The RPC takes no params. The reply is parsed into a fresh bean, and if parseJson returns
        // false the caller gets failure -10002 instead of a partly filled bean.
        api.callDeviceRpc(did, "get_router_config", new JSONArray(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                VideoBackupInfo info = new VideoBackupInfo();
                if (info.parseJson(result)) {
                    callback.onSuccess(Response.getSuccessCode(), info);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void updateSetting(String uid, String token, OnvifInfo info, final Callback2<Boolean> callback) {

    }

    @Override
    public void queryConfig(String uid, String token, final Callback2<JSONObject> callback) {

    }

    @Override
    public void unbindDevice(String uid, String token, final Callback2<Void> callback) {

    }

    @Override
    public void getDeviceMap(String uid, final Callback2<Map<String, TripleStringInfo>> callback) {

    }

    @Override
    public void getDeviceDetail(String uid, String did, final Callback2<StringPairInfo> callback) {

    }

    @Override
    public void getTokenInfo(String uid, String token, final Callback2<OnvifInfo> callback) {

    }

    @Override
    public void setTimeZone(int action, int mode, final Callback2<Void> callback) {

    }

    @Override
    public void logout(final Callback2<Void> callback) {
        // The integer from syncTime becomes the success code itself rather than the standard
        // success code. Failures go straight to onFailure without notifyFailure, so code -13 here
        // does not trigger onTokenExpired.
        api.syncTime(new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                callback.onSuccess(result, null);
            }

            @Override
            public void onError(int code, String msg) {
                callback.onFailure(code, null);
            }
        });
    }

    @Override
    public void checkAccount(String uid, String token, String pin, final Callback2<Boolean> callback) {
        // The integer result is mapped to three outcomes: 0 gives success true, -1 gives success
        // false, and any other value gives failure -10002.
        api.checkPinCode(token, pin, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                AntsLog.d("pincode", "checkPincode result:" + result);
                if (result == 0) {
                    callback.onSuccess(Response.getSuccessCode(), true);
                } else if (result == -1) {
                    callback.onSuccess(Response.getSuccessCode(), false);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void onError(int code, String msg) {
                AntsLog.d("pincode", "checkPincode failure");
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void getWarnMode(String uid, final Callback2<WarnMode> callback) {

    }

    @Override
    public void getGlobalWarnMode(final Callback2<WarnMode> callback) {

    }

    @Override
    public void checkFirmwareUpdate(String uid, String did, String mac, String model, String fwVersion, String ip, String port, final Callback2<DeviceUpdateInfo> callback) {
        // Only uid, did and mac reach the remote check; model, fwVersion, ip and port are not
        // used. The result is copied field by field, with forceUpdate fixed to false and
        // downloadPath fixed to an empty string.
        api.checkVersion(uid, did, mac, new ResultCallback<MiHomeUpdateInfo>() {
            @Override
            public void onSuccess(MiHomeUpdateInfo result) {
                DeviceUpdateInfo dui = new DeviceUpdateInfo();
                dui.needUpdate = result.hasUpdate;
                dui.forceUpdate = false;
                dui.currentVersion = result.currentVersion;
                dui.newVersion = result.latestVersion;
                dui.downloadPath = "";
                dui.updating = result.updating;
                dui.newMessage = result.description;
                dui.otaStatus = result.otaStatus;
                dui.otaProgress = result.otaProgress;
                dui.otaFailedCode = result.otaFailedCode;
                dui.otaFailedReason = result.otaFailedReason;
                callback.onSuccess(Response.getSuccessCode(), dui);
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void getAlertSwitch(String uid, String did, Callback2<AlertSwitchInfo> callback) {
        // Only the first scene of the returned list is read, and did is not used. A null or empty
        // list is reported as success with everything switched off and no scene attached.
        api.getSceneList(uid, "4", uid, "", new ResultCallback<List<Scene>>() {
            @Override
            public void onSuccess(List<Scene> result) {
                if (result != null && result.size() > 0) {
                    Scene scene = result.get(0);
                    AlarmSettings as = scene.getAlarmSettings();
                    AlertSwitchInfo info = new AlertSwitchInfo();
                    // enableAlarm 0 gives mode "0" with both switches off and no hours. Otherwise
                    // start and end hour both 24 give mode "1" with hours left unset, and any
                    // other pair gives mode "2" carrying the hours. For example, 8 and 18 give
                    // mode "2" with startHour 8 and endHour 18.
                    if (as.enableAlarm == 0) {
                        info.mode = "0";
                        info.alertSwitch = "0";
                        info.pushSwitch =  "0";
                    }  else {
                        if (as.alarmStartHour == 24 && as.alarmEndHour == 24) {
                            info.mode = "1";
                        } else {
                            info.mode = "2";
                            info.startHour = as.alarmStartHour;
                            info.endHour = as.alarmEndHour;
                        }
                        info.alertSwitch = "1";
                        info.pushSwitch = "1";
                    }
                    // Sensitivity is read from uploadAlertVideo. The scene is stored in info so
                    // that setAlertSwitch can edit the same scene later.
                    info.sensitivity = as.uploadAlertVideo;
                    info.scene = scene;
                    callback.onSuccess(Response.getSuccessCode(), info);
                } else {
                    AlertSwitchInfo info = new AlertSwitchInfo();
                    info.mode = "0";
                    info.alertSwitch = "0";
                    info.pushSwitch =  "0";
                    callback.onSuccess(Response.getSuccessCode(), info);
                }
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void bindAccount(String uid, String token, String pin, String did, final Callback2<Boolean> callback) {
        // Unlike checkAccount, only result 0 counts as success. Every other value, -1 included,
        // gives failure -10002.
        api.setPinCode(token, pin, did, new ResultCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                AntsLog.d("pincode", "setPincode result:" + result);
                if (result == 0) {
                    callback.onSuccess(Response.getSuccessCode(), true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void onError(int code, String msg) {
                AntsLog.d("pincode", "setPincode failure");
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void setAlertSwitch(String uid, String did, AlertSwitchInfo info, boolean isNewApi, final Callback2<Void> callback) {
        // When info carries the scene read by getAlertSwitch, that scene is edited. Otherwise a
        // new Scene is filled in. info.mode must be non-null because equals is called on it;
        // isNewApi is not used.
        Scene scene = info.scene;
        if (scene == null) {
            scene = new Scene();
        }

        // This is the reverse of the mapping in getAlertSwitch. Mode "0" disables with hours "8"
        // and "18", and mode "1" enables with "24" and "24", which getAlertSwitch reads back as
        // mode "1". Any other mode enables with startHour and endHour.
        if (info.mode.equals("0")) {
            scene.setAlarmSettings("0", info.sensitivity, "8", "0", "18", "0");
        } else if (info.mode.equals("1")){
            scene.setAlarmSettings("1", info.sensitivity, "24", "0", "24", "0");
        } else {
            scene.setAlarmSettings("1", info.sensitivity, "" + info.startHour, "0", "" + info.endHour, "0");
        }

        // The reply string is ignored. Any success is reported with a null value.
        api.editScene(scene, new ResultCallback<String>() {

            @Override
            public void onSuccess(String result) {
                callback.onSuccess(Response.getSuccessCode(), null);
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void getDeviceSettings(String did, final Callback2<BindKeyInfo> callback) {
        // Missing keys fall back to defaults: check_after and ret become 0, and bind_did becomes
        // the empty string that optString returns.
        api.checkBindKey(did, new ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                AntsLog.d("MiHttpClientApiImpl", "checkBindKey result=" + json);
                BindKeyInfo info = new BindKeyInfo();
                info.checkAfter = json.optInt("check_after", 0);
                info.ret = json.optInt("ret", 0);
                info.bindDid = json.optString("bind_did");
                callback.onSuccess(Response.getSuccessCode(), info);
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void getSecurityCode(String did, final Callback2<String> callback) {
        // did is not used. The bind key from the remote call is passed through unchanged.
        api.getBindKey(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(Response.getSuccessCode(), result);
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void fetchString(String did, String uri, final Callback2<String> callback) {
        // did and uri are forwarded to devUpgrade, and its string is returned unchanged.
        api.devUpgrade(did, uri, new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(Response.getSuccessCode(), result);
            }

            @Override
            public void onError(int code, String msg) {
                notifyFailure(code, callback);
            }
        });
    }

    @Override
    public void pushAlerts(String did, final List<AlertInfo> alerts, final Callback2<Boolean> callback) {
        // Each alert's time is divided by 1000 with truncation, so 1999 becomes 1. toAlertInfo
        // multiplies it back by 1000, so a round trip drops the part below 1000. The title becomes
        // the item type and the content becomes its key.
        List<MiHomeAlertItem> items = new ArrayList<MiHomeAlertItem>();
        for (int i = 0; i < alerts.size(); i++) {
            AlertInfo info = alerts.get(i);
            MiHomeAlertItem item = new MiHomeAlertItem();
            item.type = info.pushTitle;
            item.time = info.time / 1000L;
            item.key = info.pushContent;
            item.did = info.did;
            items.add(item);
        }

        // The first batch is allowed one retry. An empty list reaches pushAlertsInBatches and is
        // reported there as failure -10002.
        pushAlertsInBatches(items, 1, callback);
    }

    @Override
    public void queryAlerts(String did, long startTime, long endTime, int count, Callback2<List<AlertInfo>> callback) {
        // This method never contacts the remote API and always fails with -10002;
        // queryAlertsByPage is the method here that fetches alerts.
        callback.onFailure(-10002, null);
    }

    @Override
    public void deleteAlerts(String did, Callback2<Void> callback) {

    }

    @Override
    public void queryAlertsByPage(String did, long startTime, long endTime, int count, final Callback2<List<AlertInfo>> callback) {
        // did is not used, and the model, key and type arguments are fixed strings. A null or
        // empty result is reported as success with an empty list.
        api.getDeviceData("yunyi.camera.v1", "event", "motion", startTime, endTime, count, new ResultCallback<List<MiHomeAlertItem>>() {

            @Override
            public void onSuccess(List<MiHomeAlertItem> result) {
                AntsLog.d("MiHttpClientApiImpl", "getAlertList onSuccess:" + (result == null ? "null" : result.size()));
                final List<AlertInfo> alertInfoList = new ArrayList<AlertInfo>();
                if (result != null && result.size() > 0) {
                    for (MiHomeAlertItem item : result) {
                        alertInfoList.add(toAlertInfo(item));
                    }
                }
                // newest first
                Collections.sort(alertInfoList, new Comparator<AlertInfo>() {
                    @Override
                    public int compare(AlertInfo a1, AlertInfo a2) {
                        // The times are compared explicitly rather than subtracted, so a long
                        // difference is never narrowed to int. Equal times return 0, and because
                        // Collections.sort is stable, ties keep their fetched order.
                        if (a1.time < a2.time) {
                            return 1;
                        } else if (a1.time == a2.time) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                AntsLog.d("MiHttpClientApiImpl", "getAlertList callback return:" + alertInfoList.size());
                callback.onSuccess(Response.getSuccessCode(), alertInfoList);
            }

            @Override
            public void onError(int code, String msg) {
                AntsLog.d("MiHttpClientApiImpl", "getAlertList onFailure.");
                notifyFailure(code, callback);
            }
        });
    }

    /**
     * Items are sent recursively, at most 20 per call. For example, 45 items are sent as 20 items,
     * then the remaining 25 as 20, then the last 5 with isLast true, and only then is success
     * reported. Each new batch starts with one retry again. A failure that is not retried ends the
     * chain, and batches already sent stay sent. The sublists are views of the caller's list, so
     * that list must not change size while the chain runs.
     */
    private void pushAlertsInBatches(final List<MiHomeAlertItem> items, final int reties, final Callback2<Boolean> callback) {
        if (items == null || items.size() == 0) {
            callback.onFailure(-10002, null);
            return;
        }

        // end is the smaller of the list size and 20. isLast is true exactly when the whole
        // remainder fits in this batch.
        int end = items.size() < 20 ? items.size() : 20;
        final boolean isLast = (end == items.size());
        final List<MiHomeAlertItem> batch = items.subList(0, end);
        final int nextIndex = end;

        api.deleteDeviceData(batch, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (isLast) {
                    callback.onSuccess(Response.getSuccessCode(), true);
                } else {
                    // 当前批次推成功了，而且还有下一批
                    pushAlertsInBatches(items.subList(nextIndex, items.size()), 1, callback);
                }
            }

            @Override
            public void onError(int code, String msg) {
                // on error -4 the same batch is retried while retries remain
                if (reties > 0 && code == -4) {
                    pushAlertsInBatches(batch, reties -1, callback);
                } else {
                    notifyFailure(code, callback);
                }
            }
        });
    }

    /**
     * Maps a remote item back into an AlertInfo, reversing the pushAlerts mapping: times in
     * seconds are multiplied by 1000, and status, read flag, category, version and push flag get
     * fixed defaults. A null item gives null.
     */
    private AlertInfo toAlertInfo(MiHomeAlertItem item) {
        if (item != null) {
            AlertInfo info = new AlertInfo();
            info.uid = item.uid;
            info.did = item.did;
            info.time = item.time * 1000L;
            info.pushContent = item.key;
            info.eventDesc = item.firstValue;
            info.imageUrl = item.imageUrl;
            info.videoUrl = item.videoUrl;
            info.videoKey = item.videoKey;
            info.durationMillis = item.videoExpireTime * 1000L;
            info.lastPushTime = item.imageExpireTime * 1000L;
            info.pushTitle = item.type;
            info.pushStatus = 0;
            info.read = false;
            info.category = 0;
            info.yiSubType = item.alertType;
            info.source = item.source;
            info.version = 1;
            info.pushEnabled = true;
            // The id joins uid, title and time in milliseconds. For example, "u1", "motion" and
            // 5000 give "u1_motion_5000". Two items with the same uid and type in the same second
            // therefore get the same id.
            info.alertId = info.uid + "_" + info.pushTitle + "_" + info.time;
            info.eventType = item.eventType;
            return info;
        }
        return null;
    }

    /**
     * The raw Callback2 type lets one helper serve every result type. A null callback is ignored.
     * For code -13, onTokenExpired fires and onFailure still follows, so callers see both. The
     * remote message is always dropped.
     */
    private void notifyFailure(int code, Callback2 callback) {
        if (callback != null) {
            if (code == -13) {
                callback.onTokenExpired();
            }
            callback.onFailure(code, null);
        }
    }
}
