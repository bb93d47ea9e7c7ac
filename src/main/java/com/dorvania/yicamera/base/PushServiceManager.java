/*
 * Registers and removes this device's push-notification token with the cloud service through
 * CloudApi and only logs the outcomes. setPushService needs a logged-in user and an Android ID of
 * at least 10 characters, while deletePushService checks only the ID. registerFcmToken reads the
 * Firebase token, sends it through setPushService with mode 2, saves it under FCM_TOKEN, and also
 * binds it together with the app version name.
 */
package com.dorvania.yicamera.base;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.util.DeviceIdUtil;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class PushServiceManager {

	public static void setPushService(final int mode, String serviceId) {
		// Logged-out users send nothing.
		if (!UserManager.getInstance().getUserInfo().isLoggedIn()) {
			return;
		}

		String deviceId = DeviceIdUtil.getAndroidId();
		// An empty ID or one shorter than 10 characters ends the call with no request. For
		// example, a 9-character ID is skipped.
		if (TextUtils.isEmpty(deviceId) || deviceId.length() < 10) {
			return;
		}
		String userId = MiPushHelper.getUserAccount();
		CloudApi.updatePushInfo(userId, deviceId, mode, serviceId).subscribe(new SafeObserver<JSONObject>() {
			@Override
			public void onSafeResponse(JSONObject response) {
				AntsLog.d("YiPushServiceManager", "setYiPushService onSafeResponse response:" + response);
			}

			@Override
			public void onSafeFailure(OkHttpException exception) {
				AntsLog.d("YiPushServiceManager", "setYiPushService onSafeFailure error:" + (exception != null ? exception.toString() : "null"));
			}
		});
	}


	public static void registerFcmToken() {
		String fcmToken = FirebaseInstanceId.getInstance().getToken();
		// Firebase can return no token yet. In that case nothing is sent or saved.
		if (TextUtils.isEmpty(fcmToken)) {
			return;
		}
		AntsLog.d("YiPushServiceManager", "directly register fcm success token:" + fcmToken);
		PushServiceManager.setPushService(2, fcmToken);
		// Saved regardless of whether setPushService actually sent a request, e.g. when no user is
		// logged in.
		PreferenceManager.getInstance().putString("FCM_TOKEN", fcmToken);
		String userId = MiPushHelper.getUserAccount();
		try {
			// Needed only for the version name. If this lookup fails, the bind request is skipped,
			// but the token has already been sent and saved.
			PackageInfo pinfo = AntsApplication.getInstance3().getPackageManager().getPackageInfo(AntsApplication.getInstance3().getPackageName(), 0);
			String version = pinfo.versionName;
			String lang = "1";
			// Uses type "2", the same mode passed to setPushService above, with the language fixed
			// to "1".
			CloudApi.bindPushDevice("2", fcmToken, userId, version, lang)
					.subscribe(new SafeObserver<JSONObject>() {
						@Override
						public void onSafeResponse(JSONObject response) {
							AntsLog.D("set fcm push result success = 1");
						}

						@Override
						public void onSafeFailure(OkHttpException exception) {
							AntsLog.E("fcm register result set failed " + exception.toString());
						}
					});
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}


	public static void deletePushService(String token) {
		String deviceId = DeviceIdUtil.getAndroidId();
		if (TextUtils.isEmpty(deviceId) || deviceId.length() < 10) {
			return;
		}
		CloudApi.deletePushInfo(token, deviceId).subscribe(new SafeObserver<JSONObject>() {
			@Override
			public void onSafeResponse(JSONObject response) {
				AntsLog.d("YiPushServiceManager", "deleteYiPushService onSafeResponse response:" + response);
			}

			@Override
			public void onSafeFailure(OkHttpException exception) {
				AntsLog.d("YiPushServiceManager", "deleteYiPushService onSafeFailure error:" + (exception != null ? exception.toString() : "null"));
			}
		});
	}
}
