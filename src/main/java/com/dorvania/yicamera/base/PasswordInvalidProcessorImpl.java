/*
 * Handles a camera's password-invalid event by fetching the device's password from the server,
 * then either updating the camera's password or ending the connection with an error code.
 * onPasswordInvalid starts a refresh at once through reconnectDelayed. A network failure schedules
 * another refresh after 5 seconds while the camera allows retries, and a new password is applied
 * after 2 seconds. All delayed work runs on one Handler created in the constructor, so the object
 * must be built on a thread with a Looper. Statistic events from the camera SDK go to
 * StatisticHelper with the stored context.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.db.DeviceManager;
import com.syvolin.base.http.Response;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.PasswordInvalidProcesser;
import com.syvolin.log.AntsLog;

import java.util.HashMap;

public class PasswordInvalidProcessorImpl implements PasswordInvalidProcesser {
    private Context context;
    private Handler handler;

    public PasswordInvalidProcessorImpl(Context context) {
        this.handler = new Handler();
        this.context = context;
    }

    /**
     * Stops silently when the camera is null or no stored device matches its UID. The client
     * depends on whether the device uses a third-party server, and the request carries the current
     * user, device id and owner id.
     */
    private void refreshPasswordAndReconnect(final AntsCamera camera) {
        if (camera == null) {
            return;
        }
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(camera.getUID());
        if (deviceInfo == null) {
            return;
        }
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String userID = userInfo.getUserName();
        HttpClientFactory.getClient(deviceInfo.isUsingThirdPartyServer()).getStatusInfo(userID,
                deviceInfo.did, deviceInfo.ownerId, new Callback2<String>() {
                    @Override
                    public void onSuccess(int code, String password) {
                        if (code == Response.getSuccessCode()) {
                            AntsLog.d("PasswordInvalidProcesserImpl",
                                    "onRefreshPasswordSuccess-from server:" + password);
                            // This fixed password value is treated as a rejection: the camera
                            // disconnects with error -1004 and no retry follows.
                            if ("000000000000000".equals(password)) {
                                camera.disconnect();
                                camera.receivePasswordError(-1004);
                            } else {
                                // Any other password is applied 2000 ms later if the camera still
                                // allows retries; otherwise, and whenever the code is not success,
                                // the camera ends with -998.
                                if (camera.canRetryConnect()) {
                                    updatePasswordDelayed(camera, password, 2000);
                                } else {
                                    camera.disconnect();
                                    camera.receivePasswordError(-998);
                                }
                            }
                        } else {
                            camera.disconnect();
                            camera.receivePasswordError(-998);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, Bundle errorBundle) {
                        AntsLog.d("PasswordInvalidProcesserImpl", "doRefreshPasswordAndConnectCamera onFailure");
                        // Transport failures refresh again every 5000 ms while canRetryConnect
                        // holds, then end with -1003.
                        if (camera.canRetryConnect()) {
                            reconnectDelayed(camera, 5000);
                        } else {
                            camera.disconnect();
                            camera.receivePasswordError(-1003);
                        }
                    }
                });
    }

    /**
     * Posts a refresh after ms milliseconds, or nothing when the user is logged out, which also
     * ends any retry loop after logout.
     */
    private void reconnectDelayed(final AntsCamera camera, int ms) {
        final UserInfo user = UserManager.getInstance().getUserInfo();
        if (!user.isLoggedIn()) return;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshPasswordAndReconnect(camera);
            }
        }, ms);
    }

    /**
     * After the delay, the password is saved to the device store and given to the camera only if
     * it differs from the camera's current one.
     */
    private void updatePasswordDelayed(final AntsCamera camera, final String password, int ms) {
        AntsLog.d("PasswordInvalidProcesserImpl",
                "updatePasswordDelay, old:" + (camera == null ? "null" : camera.getPassword()) + ", new:" + password);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!camera.isSamePasswrod(password)) {
                    DeviceManager.getDeviceManager().updateDevicePassword(camera.getUID(), password);
                    camera.updatePassword(password);
                }
            }
        }, ms);
    }

    @Override
    public void onPasswordInvalid(AntsCamera camera) {
        AntsLog.d("PasswordInvalidProcesserImpl",
                "onPasswordInvalid:" + (camera == null ? "null" : camera.getUID() + ", pwd:" + camera.getPassword()));
        // A zero delay still goes through the handler, so the refresh starts after this call
        // returns.
        reconnectDelayed(camera, 0);
    }

    @Override
    public void onUmengEvent(String eventId, HashMap<String, String> eventTag) {
        StatisticHelper.reportEvent(context, eventId, eventTag);
    }

    @Override
    public void onUmengTimeEvent(String eventId, int duration, HashMap<String, String> eventTag) {
        StatisticHelper.reportCalculateEvent(context, eventId, eventTag, duration);
    }
}
