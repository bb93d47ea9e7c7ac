/*
 * Handles push SDK callbacks for this app. On arrival it posts a MediaItem built from the message
 * extras to the EventBus and, when the needed keys are present, reports the receipt time to the
 * cloud. On click it reports statistics, passes the extras to messageClicked, and restarts the app
 * on the main or login screen. messageClicked turns the extras into static fields that other code
 * reads through the getters and clears with resetMiPush. handleYIFCMPusher sends a JSON payload
 * from an intent through the same messageClicked rules.
 */
package com.dorvania.yicamera.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.config.RegionManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.syvolin.base.EventBus;
import com.syvolin.base.model.MediaItem;
import com.syvolin.log.AntsLog;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：小米推送
 */
public class MiMessageReceiver extends PushMessageReceiver {

    private static final String TAG = "MiMessageReceiver";
    private static final String XIAOMI = "xiaomi";

    /**
     * Bundle key whose value is the JSON string that handleYIFCMPusher parses.
     */
    public static final String EXTRA_KAY = "yps_extra";
    private static final String MESSAGE_TYPE = "msgtype";

    private static final String TYPE = "type";
    private static final String DEVICE_ID = "uid";
    private static final String EVENT_TYPE = "eventtype";
    private static final String ALERT_TIME = "time";
    private static final String LOCAL_VIDEO = "local_video";
    private static final String URL = "url";
    private static final String SOURCE = "__SOURCE__";
    private static final String USER_ID = "userid";
    private static final String IS_SENIOR_ALERT = "isSeniorAlert";

    /**
     * Static state shared by every caller. messageClicked sets it through setMiPush, the getters
     * read it, and resetMiPush restores these defaults. AlertTime and MessageType use -1 to mean
     * no value.
     */
    private static Boolean IsMiPush = false;
    private static String DeviceId = "";
    private static long AlertTime = -1;
    private static boolean LocalVideo = false;
    private static boolean isSeniorAlert = false;
    private static String Type = "";
    private static String SubType = "";
    private static int MessageType = -1;
    private static String Url = "";
    private static long diaryId = 0;
    private static long babyId = 0;


    public static boolean getIsMiPush() {
        return IsMiPush;
    }

    public static String getDeviceId() {
        return DeviceId;
    }

    public static long getAlertTime() {
        return AlertTime;
    }

    public static long getDiaryId() {
        return diaryId;
    }

    public static long getBabyId() {
        return babyId;
    }

    public static boolean getLocalVideo() {
        return LocalVideo;
    }

    public static String getType() {
        return Type;
    }

    public static String getSubType() {
        return SubType;
    }

    public static int getMessageType() {
        return MessageType;
    }

    /**
     * Passes msgType -1 and url "", so any earlier cloud-message fields are cleared too.
     */
    public static void setMiPush(boolean isMiPush, String deviceId, long alertTime, boolean localVideo, String type, String subType) {
        setMiPush(isMiPush, deviceId, alertTime, localVideo, type, subType, -1, "");
    }

    public static String getUrl() {
        return Url;
    }

    /**
     * isSeniorAlert, babyId and diaryId are set outside setMiPush, so this is the only place that
     * clears them.
     */
    public static void resetMiPush() {
        isSeniorAlert = false;
        setMiPush(false, "", -1, false, "", "");
        babyId = 0;
        diaryId = 0;
    }
    /**
     * Replaces all eight fields together; isSeniorAlert, diaryId and babyId are left as they are.
     */
    public static void setMiPush(boolean isMiPush, String deviceId, long alertTime, boolean localVideo, String type, String subType, int msgType, String url) {
        synchronized (MiMessageReceiver.IsMiPush) {
            IsMiPush = isMiPush;
            DeviceId = deviceId;
            AlertTime = alertTime;
            LocalVideo = localVideo;
            Type = type;
            SubType = subType;
            MessageType = msgType;
            Url = url;
            AntsLog.d(TAG, "deviceId:" + deviceId + "; time:" + alertTime + "; localVideo:" + localVideo + ";"
                    + "type: " + type + "; subType: " + subType);
        }
    }

    public static Boolean isSeniorAlert() {
        return isSeniorAlert;
    }


    /**
     * Only logs the command and up to two arguments; a null or short argument list gives null for
     * the missing ones.
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        try {
            String command = message.getCommand();
            AntsLog.d(TAG, "MiMessageReceiver onReceivePassThroughMessage message:" + message.toString());
            List<String> arguments = message.getCommandArguments();
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
            String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
            AntsLog.d(TAG, "onCommandResult:" + command + " " + cmdArg1 + " " + cmdArg2);
        } catch (Exception exception) {
            AntsLog.d(TAG, "MiMessageReceiver onCommandResult Exception:" + exception.toString());
        }
    }


    /**
     * Pass-through messages are logged and not acted on.
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        AntsLog.d(TAG, "MiMessageReceiver onReceivePassThroughMessage message:" + message.toString());
    }


    /**
     * Reuses MediaItem fields as carriers: subtitle gets type, title gets eventtype, size gets the
     * alert time in milliseconds (time "12" gives 12000), and path gets the device id. The item is
     * posted even when extras are null. A non-numeric time throws before the post and is only
     * logged.
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        try {
            AntsLog.d(TAG, "MiMessageReceiver onNotificationMessageArrived message:" + message.toString());
            MediaItem item = new MediaItem();
            Map<String, String> extra = message.getExtra();
            if (extra != null) {
                if (extra.containsKey(TYPE)) {
                    item.setSubtitle(extra.get(TYPE));
                }
                if (extra.containsKey(EVENT_TYPE)) {
                    item.setTitle(extra.get(EVENT_TYPE));
                }
                if (extra.containsKey(ALERT_TIME)) {
                    item.setSize(Long.parseLong(extra.get(ALERT_TIME)) * 1000);
                }
                if (extra.containsKey(DEVICE_ID)) {
                    item.setPath(extra.get(DEVICE_ID));
                }
            }
            EventBus.getInstance().post(item);
            // The receipt report is sent only when all four keys are present.
            if (extra != null && extra.containsKey("pushId") && extra.containsKey("times") && extra.containsKey(DEVICE_ID) && extra.containsKey("pushBusiness")) {
                uploadPushTime(extra.get("pushId"),extra.get("times"),extra.get(DEVICE_ID),extra.get("pushBusiness"));
            }
        } catch (Exception exception) {
            AntsLog.d(TAG, "MiMessageReceiver onNotificationMessageArrived Exception:" + exception.toString());
        }
    }

    /**
     * Runs the report on the io scheduler; a result is only logged and an error only printed, and
     * nothing here keeps the subscription.
     */
    private void uploadPushTime(String pushId,String times,String uid,String pushBusiness) {
        CloudApi.reportPushTimeCallback(pushId,times,uid,pushBusiness)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<JSONObject>() {
                    @Override
                    public void accept(JSONObject jsonObject) throws Exception {
                        if (jsonObject != null) {
                            Log.d("uploadPushTime", "------------- " +jsonObject.toString());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }


    /**
     * Requires both context and message; otherwise it only logs.
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        AntsLog.d(TAG, "onNotificationMessageClicked message");
        try {
            if (context != null && message != null) {
                AntsLog.d(TAG, "onNotificationMessageClicked message:" + message.toString());
                AntsLog.d(TAG, "MiMessageReceiver onNotificationMessageClicked message:" + message.toString());
                Map<String, String> extra = message.getExtra();
                // A missing or empty source falls back to the default source constant for the
                // statistics report.
                String source = extra.get(SOURCE);
                if (TextUtils.isEmpty(source)) {
                    source = XIAOMI;
                }
                HashMap<String, String> data = new HashMap<>();
                data.put("attach1", source);
                data.put("attach2", extra.get(EVENT_TYPE));
                data.put("attach3", "0");
                StatisticHelper.reportNotification(context, data);
                // Runs before the activity starts, so the static state is already set when the
                // launched screen reads it.
                messageClicked(extra);
                Intent intent;
                // Logged-in users go to MainActivity; otherwise the login screen is chosen by
                // RegionManager.isChina().
                if (UserManager.getInstance().getUserInfo().isLoggedIn()) {
                    intent = new Intent(context, MainActivity.class);
                } else {
                    intent = new Intent(context, RegionManager.isChina() ? LoginPlatformActivity.class : LoginAreaSelectActivity.class);
                }
                // NEW_TASK is required to start an activity from a non-Activity context;
                // CLEAR_TASK drops the existing back stack, so the app restarts at this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else {
                AntsLog.d(TAG, "MiMessageReceiver onReceiveMessage context or message is null");
            }
        } catch (Exception exception) {
            AntsLog.d(TAG, "MiMessageReceiver onReceiveMessage Exception:" + exception.toString());
        }
    }


    /**
     * Boolean.parseBoolean does not throw; any value other than "true", in any case, parses to
     * false.
     */
    private static boolean isBoolean(String bool) {
        try {
            Boolean.parseBoolean(bool);
        } catch (Exception exception) {
            return false;
        }
        return true;
    }


    /**
     * True only if parseLong succeeds, so null, "", "12a" and out-of-range values all give false.
     */
    private static boolean isLong(String str) {
        try {
            Long.parseLong(str);
        } catch (Exception exception) {
            return false;
        }
        return true;
    }


    /**
     * 处理推送消息的附加数据
     */
    private static void messageClicked(Map<String, String> extras) {
        // With type, uid, eventtype and a numeric time, an alert is stored. For example {type:"x",
        // uid:"d", eventtype:"e", time:"5"} gives setMiPush(true, "d", 5000, false, "x", "e").
        // Without eventtype, a "cloud" or "device_state" type is stored. Without uid, only "login"
        // is stored. Without type, the diaryId branch applies.
        if (extras != null && extras.containsKey(TYPE)) {
            String type = extras.get(TYPE);
            if (extras.containsKey(DEVICE_ID)) {
                String deviceId = extras.get(DEVICE_ID);
                if (extras.containsKey(EVENT_TYPE)) {
                    String eventType = extras.get(EVENT_TYPE);
                    if (extras.containsKey(ALERT_TIME) && isLong(extras.get(ALERT_TIME))) {
                        // The push time is in seconds and is stored in milliseconds.
                        long time = Long.parseLong(extras.get(ALERT_TIME)) * 1000;
                        // Defaults to false when the key is missing.
                        boolean localVideo = extras.containsKey(LOCAL_VIDEO) && isBoolean(extras.get(LOCAL_VIDEO)) ? Boolean.parseBoolean(extras.get(LOCAL_VIDEO)) : false;
                        // Updated only when the key is present, otherwise the previous value stays
                        // until resetMiPush.
                        if (extras.containsKey(IS_SENIOR_ALERT) && isBoolean(extras.get(IS_SENIOR_ALERT))) {
                            isSeniorAlert = Boolean.parseBoolean(extras.get(IS_SENIOR_ALERT));
                        }
                        setMiPush(true, deviceId, time, localVideo, type, eventType);
                    } else {
                        // Without a numeric time, only "share" is stored, with time -1.
                        if (type.equals("share")) {
                            setMiPush(true, deviceId, -1, false, type, eventType);
                        }
                    }

                    // Runs after the branch above, so a "1536" alert with a valid time is stored
                    // twice and the second call wins with localVideo false. Here the time is
                    // parsed without isLong, so a missing or non-numeric time throws
                    // NumberFormatException to the caller.
                    if (type.equals("1536")) {
                        long time = Long.parseLong(extras.get(ALERT_TIME)) * 1000;
                        setMiPush(true, deviceId, time, false, type, eventType);
                    }
                } else if (extras.containsKey(MESSAGE_TYPE) && extras.containsKey(URL) && type.equals("cloud")) {
                    // A non-integer msgtype throws here. Only types 1 and 2 are stored, and only
                    // type 2 keeps the URL: msgtype "2" with url "u" gives MessageType 2 and Url
                    // "u", while msgtype "1" gives Url "".
                    int messageType = Integer.parseInt(extras.get(MESSAGE_TYPE));
                    if (messageType == 1 || messageType == 2) {
                        setMiPush(true, deviceId, -1, false, type, "", messageType, messageType == 2 ? extras.get(URL) : "");
                    }
                } else if (type.equals("device_state")) {
                    setMiPush(true, deviceId, -1, false, type, "");
                }
            } else {
                if (type.equals("login")) {
                    setMiPush(true, "", -1, false, type, "");
                }
            }
        } else if (extras != null && extras.containsKey("diaryId")) {
            // diaryId is assigned before the time is parsed, so a missing time throws after
            // diaryId has changed. The time is passed as given, without the ×1000 used above, and
            // "diaryId" is stored as the type.
            diaryId = Long.parseLong(extras.get("diaryId"));
            String deviceId = "";
            if (extras.containsKey(DEVICE_ID)) {
                deviceId = extras.get(DEVICE_ID);
            }
            if(extras.containsKey("babyId")) {
                babyId = Long.parseLong(extras.get("babyId"));
            }
            setMiPush(true, deviceId, Long.parseLong(extras.get(ALERT_TIME)), false, "diaryId", "");
        }
    }

    /**
     * Copies only the known keys from the JSON into a map and reuses messageClicked, so the same
     * rules apply. Unlike a click, it neither reports statistics nor starts an activity.
     */
    public static void handleYIFCMPusher(Intent intent) {
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;

        Map<String, String> extras = new HashMap<>();
        try {
            String eKey = bundle.getString(EXTRA_KAY);
            AntsLog.d(TAG, "extra:" + eKey);
            if (TextUtils.isEmpty(eKey)) {
                return;
            }
            JSONObject json = new JSONObject(eKey);

            // type is required: getString throws JSONException when it is absent, and the catch
            // below ends the call with nothing stored.
            extras.put(TYPE, json.getString(TYPE));

            // optString returns "" for an absent key, and empty values are skipped, so
            // messageClicked's containsKey checks see only non-empty fields.
            String deviceID = json.optString(DEVICE_ID);
            if (!TextUtils.isEmpty(deviceID)) {
                extras.put(DEVICE_ID, deviceID);
            }

            String eventType = json.optString(EVENT_TYPE);
            if (!TextUtils.isEmpty(eventType)) {
                extras.put(EVENT_TYPE, eventType);
            }

            String time = json.optString(ALERT_TIME);
            if (!TextUtils.isEmpty(time)) {
                extras.put(ALERT_TIME, time);
            }

            String localVideo = json.optString(LOCAL_VIDEO);
            if (!TextUtils.isEmpty(localVideo)) {
                extras.put(LOCAL_VIDEO, localVideo);
            }

            String msgType = json.optString(MESSAGE_TYPE);
            if (!TextUtils.isEmpty(msgType)) {
                extras.put(MESSAGE_TYPE, msgType);
            }

            String url = json.optString(URL);
            if (!TextUtils.isEmpty(url)) {
                extras.put(URL, url);
            }

            String diaryId = json.optString("diaryId");
            if (!TextUtils.isEmpty(diaryId)) {
                extras.put("diaryId", diaryId);
            }

            String babyId = json.optString("babyId");
            if (!TextUtils.isEmpty(babyId)) {
                extras.put("babyId", babyId);
            }

            String seniorAlert = json.optString(IS_SENIOR_ALERT);
            if (!TextUtils.isEmpty(seniorAlert)) {
                extras.put(IS_SENIOR_ALERT, seniorAlert);
            }

            messageClicked(extras);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
