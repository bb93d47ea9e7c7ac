/*
 * Turns UI, camera, binding and network events into named analytics records and sends them to
 * Firebase Analytics, to the UploadStatsManager behind SyvolinEventLogger, or to both. Most public
 * helpers build a string map, usually with a result key, then call reportEventWithContext,
 * reportEventIfEnabled or reportEvent; the first two go through logEvent, while reportEvent calls
 * SyvolinEventLogger directly. Duration helpers go through reportDurationEventWithFlag, which adds
 * a long value and sends it to Firebase and, when asked, to the Syvolin calculate path. The
 * Firebase side drops plain events with an empty map, and the Syvolin side drops plain events with
 * a null context. Shared static state is the FirebaseAnalytics instance, the sampling Random, the
 * attach key and the enableLog flag, while modelName and modelPrefix turn model strings into the
 * short labels used inside several maps.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.config2.FirmwareCompat;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syvolin.base.util.PreferenceManager;
import com.syvolin.log.AntsLog;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Static helpers that turn UI and device events into named analytics events for Firebase, the
 * Syvolin upload logger, or both. The event name strings are what those services receive.
 */
public class StatisticHelper {

    /**
     * Read by reportWatchPageCallMode, which stores TALKBACK as mode "talkback" and PHONE as mode
     * "phone" under the WatchPageCallMode event.
     */
    public enum CallMode {
        TALKBACK, PHONE
    }

    /**
     * Read by reportPanoramaList, where each constant becomes a CamelCase result such as
     * FromPlayerActivity under ShowPanoramaList.
     */
    public enum EntryPanoramaEvent {
        FROM_PUSH, FROM_ALERT, FROM_PLAYER_ACTIVITY
    }

    /**
     * Read by reportShowAlertSetting, which sends FROM_PUSH as FromPush and FROM_ALERT as
     * FromAlert.
     */
    public enum EntryAlertEvent {
        FROM_PUSH, FROM_ALERT
    }

    /**
     * reportBarcodeBindResult turns each constant into its own lowercase name as the result, so
     * FAIL_GENCODE is sent as "fail_gencode" under BarCodeBindResult.
     */
    public enum BarcodeBindEvent {
        SUCCESS,
        FAIL_GET_BINDKEY,
        FAIL_GENCODE,
        FAIL_SCAN_CODE,
        FAIL_BARCODE_EXPIRE,
        FAIL_CHECK_BINDKEY,
    }

    /**
     * Shared by two reports: reportMainTabClick gives each constant its own dock event name, while
     * reportMainTabResidenceTime sends every constant under a single event name.
     */
    public enum MainTabClickEvent {
        CAMERA_LIST_FRAGMENT,
        AI_FRAGMENT,
        SERVICE_FRAGMENT,
        MALL_FRAGMENT,
        USER_FRAGMENT,
        ALERT_FRAGMENT,
        CLOUD_FRAGMENT,
        DISCOVER_CLICK,

    }

    public enum EntryCloudStateEvent {
        SUB,
        NOSUB,
        EXPIRED,
    }

    public enum EntryCloudVideoCtrlClickEvent {
        DOWNLOAD,
        DELETE,
        SCREENSHOT,
        MUTE,
    }

    /**
     * reportDeviceCardClick stores online or offline under the attach1 key rather than under
     * result.
     */
    public enum DeviceCardState {
        ONLINE,
        OFFLINE,
    }

    /**
     * reportCameraView maps these to the result values success, error_notconnect and
     * bad_closewindow.
     */
    public enum CameraViewEvent {
        SUCCESS, ERROR_NOTCONNECT, BAD_CLOSEWINDOE;
    }

    /**
     * Sends two events from one map. The first, CameraView, holds only result and goes to Firebase
     * alone. The second, CameraViewStatus, adds way and goes to both services. Because the Syvolin
     * logger is not called on the first send, it never sees the map before way is added.
     */
    public static void reportCameraView(Context context, CameraViewEvent event, String model, String way, String extra) {

        HashMap<String, String> map = new HashMap<>();

        switch (event) {
            case SUCCESS:
                map.put("result", "success");

                break;
            case ERROR_NOTCONNECT:
                map.put("result", "error_notconnect");
                break;
            case BAD_CLOSEWINDOE:
                map.put("result", "bad_closewindow");
                break;
            default:
                return;
        }
        // The flag is false, so extra, passed here as uId, has no effect on this first send.
        logEvent(context, false, "CameraView", map, extra);

        // way is put after the first send, and Firebase has already copied the map into its Bundle
        // by then. CameraView therefore has only result, and CameraViewStatus has result and way.
        map.put("way", way);
        // This send reaches both services, and extra reaches the Syvolin logger as uId.
        logEvent(context, true, "CameraViewStatus", map, extra);

    }

    /**
     * The model is shortened by modelName, so "h19" is sent as H19 and any unrecognised string as
     * default. The result is always success, and way is stored as given.
     */
    public static void reportCameraViewConnectTime(Context context, long duration, String model, String way) {
        // Only durations above 0 and at most 15 * 1000 pass. So 15000 is sent, while 0, a negative
        // value and 15001 are all dropped before any map is built.
        if (duration <= 0 || duration > 15 * 1000) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        map.put("way", way);
        map.put("model", modelName(model));
        reportDurationEvent(context, "CameraViewConnectTime", map, duration);

    }

    /**
     * Zero and negative durations are dropped here, which is stricter than the negative-only check
     * inside reportDurationEventWithFlag. The model is again reduced by modelName.
     */
    public static void reportCameraWatchDuration(Context context, String model, long duration) {
        if (duration <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("model", modelName(model));
        reportDurationEvent(context, "CameraWatchDuration", map, duration);
    }

    /**
     * reportCheckBindResult prefixes each lowercase name with checkbind_, so FAILED_LOCAL_TIMEOUT
     * is sent as checkbind_failed_local_timeout under CheckBindResultV2.
     */
    public enum CheckBindKeyEventV2 {
        CLOSE_WINDOW,
        WIFI_WRONG,//用户wifi不对
        SUCCESS,
        FAILED_SERVER_ERROR,
        FAILED_SERVER_BINDKEY_NOTFOUND,
        FAILED_SERVER_BINDKEY_TIMEOUT,
        FAILED_SERVER_OTHER,
        FAILED_LOCAL_TIMEOUT
    }


    public enum PaymentType {
        WEIXIN,
        ALIPAY
    }

    public enum MainBindEvent {
        ERROR_LOCAL_PING,
        ERROR_BIND,
        SUCCESS
    }

    /**
     * reportClickEvent maps these constants to event names. The names often differ from the
     * constant, so CAMERA_LIST_CLOUD, for example, is sent as YICloudListPage. Search that switch
     * when tracing a dashboard name back to code.
     */
    public enum ClickEvent {
        OPEN_CAMERA,
        PRINT_SCREEN,
        RECORD,
        UPGRADE,
        RENAME,
        ALERT_CLICK_CALENDAR,
        OFFLINE_DELETE,
        WATCH_ALERT_VIDEO,

        PANORAMA_CLICK_GUIDE,
        PANORAMA_MESSAGE_VIEW,

        BIND_BUY_CLOUD,
        BIND_START_USE,
        CLOUD_INTRODUCTION_BUY_CLOUD,
        BIND_SHARE_DEVICE,
        ALERT_REPLAY,
        ALERT_AD_BAR,
        CAMERA_LIST_MESSAGE,
        CAMERA_LIST_SETTING,
        CAMERA_LIST_CLOUD,
        CAMERA_LIST_SHARE,
        CAMERA_LIST_NEW_COUPON_VIEW,
        CAMERA_LIST_NEW_COUPON_CLOSE,
        CAMERA_TYPE_SELECT_SCAN,
        CAMERA_LIST_ITEM_CLICK,

        PAGE_BIND_CLOUD,
        PAGE_CLOUD_INTRODUCTION,

        CLOUD_MY_BUY_CLOUD,

        PAGE_MY_CLOUD,
        PAGE_SPLASH,
        PAGE_HOME,

        CAMERA_SETTING_SHARE,

        CLOUD_SWITCH_CLICK,
        CLOUD_SETTING_PASSENGERFLOW_CLICK,
        CLOUD_TIME_SCROLL,
        CLOUD_SETTING_DOWNLOAD_START,
        CLOUD_SETTING_DOWNLOAD_SUCCESS,
        CLOUD_SETTING_DOWNLOAD_FAILED,
        CLOUD_SETTING_DOWNLOAD_CANCELED,
        CLOUD_SETTING_CLICK,//云存储设置
        WATCH_CLOUDSTORAGE_TOBUY_CLICK_COUNT,//查看页面，云存储购买按钮触发
        CLOUD_RENEW_CLICK,//云存储续费
        CLOUD_VIDEO_FULLSCREEN_CLICK,
        CLOUD_SETTING_FAQ_CLICK,

        CLOUD_MANAGE_DEVICELIST_CLICK,
        CLOUD_MANAGE_SERVICELIST_CLICK,
        CLOUD_MANAGE_UPGRADE_CLICK,
        CLOUD_MANAGE_RENEW_CLICK,
        CLOUD_SETTING_MANAGE_CLICK,
        CLOUD_SETTING_CANCEL_CLICK,
        CLOUD_SETTING_TOSUBSCRIBE_CLICK,
        DISCOVER_CLOUD_PURCHASE_CLICK,//发现页面云存储按钮点击
        DISCOVER_MESSAGE_CLICK,//消息列表点击
        DISCOVER_SHARE_MANAGEMENT_CLICK,//共享管理点击
        DISCOVER_ALBUM_CLICK, //云相册点击
        DISCOVER_FACE_CLICK, //人脸识别点击
        DISCOVER_STORE_CLICK,//商城点击
        DISCOVER_CLOUD_MANAGE_CLICK,//发现页，云存储入口
        PROFILE_ORDER_MANAGEMENT_CLICK,//profile，订单管理点击
        MY_CLOUD_ACTIVATE_24_HFREE_CLICK,
        CLOUD_EXPERIENCE_CLICK,
        DISCOVER_EMERGENCY_RESPONSE,
        DISCOVER_SMART_SERVICE_CLICK,//智能特色服务 点击

        DISCOVER_BABY_SERVICE_CLICK,

    }

    /**
     * Reported by reportShareFailure under the single name ShareFailureEvent, SUCCESS included, so
     * a success and a failure are told apart only by result.
     */
    public enum ShareDeviceEvent {
        SUCCESS,
        TOKEN_EXPIRED,
        EXCEED_MAX_COUNT,
        DEVICE_EXISTED,
        SHARED_TO_SELF,
        QRCODE_INVALID,
    }

    /**
     * Each constant picks its own event name in reportShareClick, while the map is result=success
     * for all of them.
     */
    public enum ShareClickEvent {
        SHARE,
        CANCLE_SHARE,
        INVITED
    }

    public enum PasswordEyeClickEvent {
        PASSWORD_EYE_LOGIN,
        PASSWORD_EYE_REGISTER,
        PASSWORD_EYE_RESET,
        PASSWORD_EYE_UPDATE,
        PASSWORD_EYE_CONFIG_WIFI,
    }

    /**
     * Sent to both services. The result=success entry keeps the map non-empty, which Firebase
     * needs in order to keep the event.
     */
    public static void reportSuspendClick(Context context) {
        HashMap<String, String> data = new HashMap<>();
        data.put("result", "success");
        reportEventWithContext(context, "SuspendClick", data);
    }

    /**
     * A null or empty event name sends nothing. These on, off and result helpers go to the Syvolin
     * logger only.
     */
    public static void reportOnOffEvent(Context context, String event, boolean on) {
        HashMap<String, String> map = new HashMap<>();
        if (event != null && event.length() > 0) {
            map.put("result", on ? "on" : "off");
            reportEvent(context, event, map);
        }
    }

    /**
     * The int is stored as its decimal text, so -2 becomes "-2". The map is built before the name
     * check, so with a null or empty name it is discarded unsent.
     */
    public static void reportResultEvent(Context context, String event, int result) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", String.valueOf(result));
        if (event != null && event.length() > 0) {
            reportEvent(context, event, map);
        }
    }

    /**
     * result is stored as given, even null, since HashMap accepts null values. Only the event name
     * is checked.
     */
    public static void reportResultEventText(Context context, String event, String result) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", result);
        if (event != null && event.length() > 0) {
            reportEvent(context, event, map);
        }
    }

    /**
     * Firebase only; the Syvolin logger is not called.
     */
    public static void reportEventSuccess(Context context, String event) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportEventIfEnabled(context, false, event, map);
    }

    /**
     * Like reportEventSuccess, but the Syvolin logger also receives the event.
     */
    public static void reportYiEventSuccess(Context context, YiEvent event) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportEventIfEnabled(context, true, event.getLabel(), map);
    }

    /**
     * Every constant has a case, so the empty start value is always replaced. MY_CLOUD sends
     * Mycloud_Activate24hfree_Click, the same name reportClickEvent uses for
     * MY_CLOUD_ACTIVATE_24_HFREE_CLICK, so counts from the two paths add up under one name.
     */
    public static void reportActivateCloudEntry(Context context, ActivateCloudEntry activateCloudEntry) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        String event = "";
        switch (activateCloudEntry) {
            case BIND_SUCCESS:
                event = "PairingSuccessful_Activate24hfree_Click";
                break;
            case DEVICE_CARD:
                event = "DeviceCard_Activate_Click";
                break;
            case MY_CLOUD:
                event = "Mycloud_Activate24hfree_Click";
                break;
        }
        reportEventWithContext(context, event, map);
    }

    /**
     * Every reported click carries result=success and goes to both services.
     * CAMERA_LIST_ITEM_CLICK and DISCOVER_BABY_SERVICE_CLICK have no case and reach the default,
     * so they send nothing. A constant added to ClickEvent needs its own case before it is
     * reported.
     */
    public static void reportClickEvent(Context context, ClickEvent event) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        switch (event) {
            case OPEN_CAMERA:
                reportEventWithContext(context, "OpenCamera", map);
                break;
            case PRINT_SCREEN:
                reportEventWithContext(context, "PrintScreen", map);
                break;
            case RECORD:
                reportEventWithContext(context, "Record", map);
                break;
            case UPGRADE:
                reportEventWithContext(context, "Upgrade", map);
                break;
            case RENAME:
                reportEventWithContext(context, "Rename", map);
                break;
            case ALERT_CLICK_CALENDAR:
                reportEventWithContext(context, "AlertClickCalendar", map);
                break;
            case OFFLINE_DELETE:
                reportEventWithContext(context, "OffLineDeleteButton", map);
                break;
            case WATCH_ALERT_VIDEO:
                reportEventWithContext(context, "WatchAlertVideo", map);
                break;
            case PANORAMA_CLICK_GUIDE:
                reportEventWithContext(context, "PanoramaClickGuide", map);
                break;
            case PANORAMA_MESSAGE_VIEW:
                reportEventWithContext(context, "PanoramaMessageView ", map);
                break;
            // The three BuyCloudStorage names are numbered by where the purchase starts: 1 from
            // BIND_BUY_CLOUD, 2 from CLOUD_INTRODUCTION_BUY_CLOUD and 3 from CLOUD_MY_BUY_CLOUD.
            case BIND_BUY_CLOUD:
                reportEventWithContext(context, "BuyCloudStorage1", map);
                break;
            case CLOUD_INTRODUCTION_BUY_CLOUD:
                reportEventWithContext(context, "BuyCloudStorage2", map);
                break;
            case CLOUD_MY_BUY_CLOUD:
                reportEventWithContext(context, "BuyCloudStorage3", map);
                break;
            case BIND_SHARE_DEVICE:
                reportEventWithContext(context, "ShareDevice", map);
                break;
            case ALERT_REPLAY:
                reportEventWithContext(context, "Replay", map);
                break;
            case ALERT_AD_BAR:
                reportEventWithContext(context, "AdBar", map);
                break;
            case CAMERA_LIST_MESSAGE:
                reportEventWithContext(context, "MessageListPage", map);
                break;
            case CAMERA_LIST_SETTING:
                reportEventWithContext(context, "SettingListPage", map);
                break;
            case CAMERA_LIST_CLOUD:
                reportEventWithContext(context, "YICloudListPage", map);
                break;
            case CAMERA_LIST_SHARE:
                reportEventWithContext(context, "ShareListPage", map);
                break;
            case CAMERA_LIST_NEW_COUPON_VIEW:
                reportEventWithContext(context, "ViewNewCouponListPage", map);
                break;
            case CAMERA_LIST_NEW_COUPON_CLOSE:
                reportEventWithContext(context, "CloseNewCouponListPage", map);
                break;
            case CAMERA_TYPE_SELECT_SCAN:
                reportEventWithContext(context, "ScanDeviceModel", map);
                break;
            case PAGE_BIND_CLOUD:
                reportEventWithContext(context, "PageBindCloud", map);
                break;
            case BIND_START_USE:
                reportEventWithContext(context, "BindStartUse", map);
                break;
            case PAGE_CLOUD_INTRODUCTION:
                reportEventWithContext(context, "PageCloudIntroductionH5", map);
                break;
            case PAGE_MY_CLOUD:
                reportEventWithContext(context, "PageMyCloud", map);
                break;
            case PAGE_SPLASH:
                reportEventWithContext(context, "PageSplash", map);
                break;
            case PAGE_HOME:
                reportEventWithContext(context, "PageHome", map);
                break;
            case CAMERA_SETTING_SHARE:
                reportEventWithContext(context, "camerasetting_share_click", map);
                break;
            case CLOUD_SWITCH_CLICK:
                reportEventWithContext(context, "Cloud_switch_click", map);
                break;
            case CLOUD_SETTING_PASSENGERFLOW_CLICK:
                reportEventWithContext(context, "CloudSetting_passengerFlow_click", map);
                break;
            case CLOUD_TIME_SCROLL:
                reportEventWithContext(context, "Cloud_time_scroll", map);
                break;
            case CLOUD_SETTING_DOWNLOAD_START:
                reportEventWithContext(context, "CloudSetting_download_start", map);
                break;
            case CLOUD_SETTING_DOWNLOAD_SUCCESS:
                reportEventWithContext(context, "CloudSetting_download_success", map);
                break;
            case CLOUD_SETTING_DOWNLOAD_FAILED:
                reportEventWithContext(context, "CloudSetting_download_failed", map);
                break;
            case CLOUD_SETTING_DOWNLOAD_CANCELED:
                reportEventWithContext(context, "CloudSetting_download_canceled", map);
                break;
            case CLOUD_SETTING_CLICK:
                reportEventWithContext(context, "Cloud_setting_click", map);
                break;
            case WATCH_CLOUDSTORAGE_TOBUY_CLICK_COUNT:
                reportEventWithContext(context, "WatchCloudStorageToBuyClickCount", map);
                break;
            case CLOUD_RENEW_CLICK:
                reportEventWithContext(context, "Cloud_renew_click", map);
                break;
            case CLOUD_VIDEO_FULLSCREEN_CLICK:
                reportEventWithContext(context, "CloudVideo_fullscreen_click", map);
                break;
            case CLOUD_SETTING_FAQ_CLICK:
                reportEventWithContext(context, "CloudSetting_faq_click", map);
                break;
            case DISCOVER_ALBUM_CLICK:
                reportEventWithContext(context, "Discover_Album_Click", map);
                break;
            case DISCOVER_FACE_CLICK:
                reportEventWithContext(context, "discover_face", map);
                break;
            case DISCOVER_STORE_CLICK:
                reportEventWithContext(context, "Discover_Store_Click", map);
                break;
            case DISCOVER_MESSAGE_CLICK:
                reportEventWithContext(context, "Discover_Message_Click", map);
                break;
            // The CloudManage and CloudSetting names from here on use a double underscore after
            // the prefix. Any query has to match that exact spelling.
            case CLOUD_MANAGE_RENEW_CLICK:
                reportEventWithContext(context, "CloudManage__Renew_Click", map);
                break;
            case CLOUD_MANAGE_UPGRADE_CLICK:
                reportEventWithContext(context, "CloudManage__Upgrade_Click", map);
                break;
            case CLOUD_SETTING_CANCEL_CLICK:
                reportEventWithContext(context, "CloudSetting__Cancel_Click", map);
                break;
            case CLOUD_SETTING_MANAGE_CLICK:
                reportEventWithContext(context, "CloudSetting__Manage_Click", map);
                break;
            case CLOUD_MANAGE_DEVICELIST_CLICK:
                reportEventWithContext(context, "CloudManage__DeviceList_Click", map);
                break;
            case DISCOVER_CLOUD_PURCHASE_CLICK:
                reportEventWithContext(context, "Discover_CloudPurchase_Click", map);
                break;
            case CLOUD_MANAGE_SERVICELIST_CLICK:
                reportEventWithContext(context, "CloudManage__ServiceList_Click", map);
                break;
            case CLOUD_SETTING_TOSUBSCRIBE_CLICK:
                reportEventWithContext(context, "CloudSetting__ToSubscribe_Click", map);
                break;
            case DISCOVER_SHARE_MANAGEMENT_CLICK:
                reportEventWithContext(context, "Discover_ShareManagement_Click", map);
                break;
            case DISCOVER_CLOUD_MANAGE_CLICK:
                reportEventWithContext(context, "Discover_CloudManage_Click", map);
                break;
            case PROFILE_ORDER_MANAGEMENT_CLICK:
                reportEventWithContext(context, "Profile_OrderManagement_Click", map);
                break;
            case MY_CLOUD_ACTIVATE_24_HFREE_CLICK:
                reportEventWithContext(context, "Mycloud_Activate24hfree_Click", map);
                break;
            case CLOUD_EXPERIENCE_CLICK:
                reportEventWithContext(context, "Cloud_experience_click", map);
                break;
            case DISCOVER_EMERGENCY_RESPONSE:
                reportEventWithContext(context, "Discover_Emergency_Response_Click", map);
                break;
            // The smart service click from the discover page is sent under a Cloud_ prefix, not
            // the Discover_ prefix its neighbours use.
            case DISCOVER_SMART_SERVICE_CLICK:
                reportEventWithContext(context, "Cloud_smart_service_click", map);
                break;
            default:
                return;
        }
    }

    /**
     * result is passed through unchecked. Callers choose the value that both services record under
     * CloudSubscriptionStatusPagSubscribeNow.
     */
    public static void reportCloudSubscribeNow(Context context, String result) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", result);
        reportEventWithContext(context, "CloudSubscriptionStatusPagSubscribeNow", map);
    }

    /**
     * This goes to the Syvolin logger only, with no Firebase copy. Its name says less than
     * reportEventWithContext, which sends to both.
     */
    public static void reportEvent(Context context, String event, HashMap<String, String> map) {
        SyvolinEventLogger.sendEvent(context, event, map, "");
    }

    /**
     * Sends to both Firebase and the Syvolin logger with an empty uId.
     */
    public static void reportEventWithContext(Context context, String event, HashMap<String, String> map) {
        logEvent(context, true, event, map, "");
    }

    /**
     * Firebase always receives the event. The flag decides only whether the Syvolin logger also
     * does.
     */
    public static void reportEventIfEnabled(Context context, boolean reportSyvolin, String event,
                                            HashMap<String, String> map) {
        logEvent(context, reportSyvolin, event, map, "");
    }

    /**
     * Each URL is Base64-encoded from its platform-default-charset bytes, URL-safe and without
     * line breaks, so it fits in one JSON string value. A null or empty URL becomes an empty
     * string, and type is stored as its decimal text. event must be non-null because its label is
     * read at the end.
     */
    public static void reportEventWithImage(Context context, int type, String imgUrl, String destUrl, YiEvent event) {
        HashMap<String, String> map = new HashMap<>();
        String imgEnc = "";
        if (!TextUtils.isEmpty(imgUrl)) {
            imgEnc = Base64.encodeToString(imgUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
        String destUrlEnc = "";
        if (!TextUtils.isEmpty(destUrl)) {
            destUrlEnc = Base64.encodeToString(destUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        }
        map.put("id", String.valueOf(type));
        map.put("ImgUrl", imgEnc);
        map.put("DestUrl", destUrlEnc);
        // JSONObject copies the three entries id, ImgUrl and DestUrl. Its toString becomes the
        // single result value, so the map sent out has one key however many details it carries.
        JSONObject jsonObject = new JSONObject(map);
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("result", jsonObject.toString());
        // This goes through reportEventWithContext, so both services receive it. The Firebase side
        // keeps it because resultMap always has one entry.
        reportEventWithContext(context, event.getLabel(), resultMap);
    }

    /**
     * This is the central fan-out. Firebase always gets the event; the Syvolin logger gets it only
     * when reportSyvolin is true. uId reaches only the Syvolin side.
     */
    public static void logEvent(Context context, boolean reportSyvolin, String event,
                                HashMap<String, String> map, String uId) {
        FirebaseEventLogger.logFirebaseEvent(event, map);
        if (reportSyvolin) {
            SyvolinEventLogger.sendEvent(context, event, map, uId);
        }
    }

    /**
     * Only negative values are dropped, so zero is sent. This goes to the Syvolin logger alone.
     */
    public static void reportCalculateEvent(Context context, String event, HashMap<String, String> map, long value) {
        if (value < 0) {
            return;
        }
        SyvolinEventLogger.sendCalculateEvent(context, event, map, value);
    }

    /**
     * Always asks for the Syvolin side as well. The negative check and both sends are in
     * reportDurationEventWithFlag.
     */
    public static void reportDurationEvent(Context context, String event, HashMap<String, String> map, long value) {
        reportDurationEventWithFlag(context, true, event, map, value);
    }

    /**
     * Negative values are dropped and zero passes. Firebase always receives the duration event,
     * and the Syvolin calculate path receives it only when reportSyvolin is true.
     */
    public static void reportDurationEventWithFlag(Context context, boolean reportSyvolin, String event,
                                                   HashMap<String, String> map, long value) {
        if (value < 0) {
            return;
        }
        // Unlike plain events, an empty map still reaches Firebase on this path, because
        // logFirebaseDurationEvent does not require any keys. The value is added as a long named
        // value.
        FirebaseEventLogger.logFirebaseDurationEvent(event, map, value);
        if (reportSyvolin) {
            // reportCalculateEvent repeats the negative check, which always passes here because
            // value is already zero or more.
            reportCalculateEvent(context, event, map, value);
        }
    }

    /**
     * A null map is replaced by result=success. A caller's map is sent as it is, so an empty one
     * reaches only the Syvolin logger. yiEvent must be non-null because its label is the event
     * name.
     */
    public static void reportYiEvent(Context context, YiEvent yiEvent, HashMap<String, String> map) {
        HashMap<String, String> resultMap = new HashMap<>();
        if (map == null) {
            map = resultMap;
            resultMap.put("result", "success");
        }
        reportEventWithContext(context, yiEvent.getLabel(), map);
    }

    /**
     * Zero is sent, since the only check downstream drops negative values. The map is always
     * result=success.
     */
    public static void reportYiEventDuration(Context context, YiEvent yiEvent, long duration) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportDurationEvent(context, yiEvent.getLabel(), map, duration);
    }

    /**
     * Like reportYiEvent, a null map is replaced by result=success. Here the duration travels with
     * the map as a long value to both services.
     */
    public static void reportYiEventDurationWithMap(Context context, YiEvent yiEvent, long duration, HashMap<String, String> map) {
        HashMap<String, String> resultMap = new HashMap<>();
        if (map == null) {
            resultMap.put("result", "success");
            map = resultMap;
        }
        reportDurationEvent(context, yiEvent.getLabel(), map, duration);
    }

    /**
     * This skips both the negative check and Firebase, and calls the Syvolin logger directly.
     */
    public static void reportStayOnTopTime(Context context, long duration) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        SyvolinEventLogger.sendCalculateEvent(context, "StayOnTopTime", map, duration);
    }

    public static void reportSkipSplash(Context context) {
        HashMap<String, String> map = new HashMap<>();
        reportEventWithContext(context, "SkipYiSplash", map);
    }

    /**
     * Every notification goes under the fixed name Notification_, with the caller's map as the
     * only detail. Firebase never sees it, and a null context means nothing is sent.
     */
    public static void reportNotification(Context context, HashMap<String, String> map) {
        String event = "Notification_";
        SyvolinEventLogger.sendEvent(context, event, map, "");
    }

    /**
     * destUrl is encoded before any check, so it must be non-null. storeId and name are stored
     * raw, and the encoded URL goes under destUrl.
     */
    public static void reportStoreShopClick(Context context, String storeId, String destUrl, String name) {
        HashMap<String, String> map = new HashMap<>();
        String destUrlEnc = Base64.encodeToString(destUrl.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        map.put("storeID", storeId);
        map.put("destUrl", destUrlEnc);
        map.put("name", name);
        reportEventWithContext(context, "Storepage_Shop_Click", map);
    }

    /**
     * The model label is the key here, and on or off the value. "h20" with open true gives H20=on,
     * and an unrecognised model gives default=on or default=off.
     */
    public static void reportMotionDetectSetting(Context context, String model, boolean open) {
        HashMap<String, String> map = new HashMap<>();
        String modelName = modelPrefix(model);
        // strip the "_" suffix that modelPrefix appends to known models
        String name = TextUtils.isEmpty(modelName) ? "H18"
                : modelName.endsWith("_") ? modelName.substring(0, modelName.length() - 1) : modelName;
        map.put(name, open ? "on" : "off");
        reportEventWithContext(context, "MotionDetectSetting", map);
    }

    /**
     * Only 1, 2 and 3 produce a result. Zero and negatives fail the outer check, and values above
     * 3 null the map, so neither sends anything.
     */
    public static void reportHDSettingResult(Context context, int hdQuality) {
        if (hdQuality > 0) {
            HashMap<String, String> map = new HashMap<>();
            if (hdQuality == 1) {
                map.put("result", "720P@20fps");
            } else if (hdQuality == 2) {
                map.put("result", "1080P@20fps");
            } else if (hdQuality == 3) {
                map.put("result", "1080P@25fps");
            } else {
                map = null;
            }
            if (map != null) {
                reportEventWithContext(context, "HDSettingResult", map);
            }
        }
    }

    /**
     * Values 1 to 7 are sent as their digit and 8 as "7 more". Anything else returns before
     * sending.
     */
    public static void reportAlertChangeDate(Context context, int date) {
        HashMap<String, String> map = new HashMap<>();
        switch (date) {
            case 1:
                map.put("result", "1");
                break;
            case 2:
                map.put("result", "2");
                break;
            case 3:
                map.put("result", "3");
                break;
            case 4:
                map.put("result", "4");
                break;
            case 5:
                map.put("result", "5");
                break;
            case 6:
                map.put("result", "6");
                break;
            case 7:
                map.put("result", "7");
                break;
            case 8:
                map.put("result", "7 more");
                break;
            default:
                return;
        }
        reportEventWithContext(context, "AlertChangeDate", map);
    }

    /**
     * These two send Success with a capital S, not the lowercase success most helpers use. Filters
     * on result must match that case.
     */
    public static void reportWatchGuideVideo(Context context) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "Success");
        reportEventWithContext(context, "WatchGuideVideo", map);
    }


    public static void reportDeleteAlertVideoInPlay(Context context) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "Success");
        reportEventWithContext(context, "DeleteAlertVideoInPlay", map);
    }

    /**
     * In the result text 0 reads as Auto, 1 as High and 2 as Normal, so going from 1 to 2 sends
     * "High -> Normal". An unchanged value, or any value outside 0 to 2, leaves resultStr empty
     * and nothing is sent.
     */
    public static void reportQualityChange(Context context, int oldQuality, int newQuality) {
        HashMap<String, String> map = new HashMap<>();
        String resultStr = "";
        if (oldQuality == 0) {
            if (newQuality == 1) {
                resultStr = "Auto -> High";
            } else if (newQuality == 2) {
                resultStr = "Auto -> Normal";
            }
        } else if (oldQuality == 1) {
            if (newQuality == 0) {
                resultStr = "High -> Auto";
            } else if (newQuality == 2) {
                resultStr = "High -> Normal";
            }
        } else if (oldQuality == 2) {
            if (newQuality == 0) {
                resultStr = "Normal -> Auto";
            } else if (newQuality == 1) {
                resultStr = "Normal -> High";
            }
        }
        if (!TextUtils.isEmpty(resultStr)) {
            map.put("result", resultStr);
            reportEventWithContext(context, "ChangeQuality2", map);
        }
    }

    /**
     * Negative durations are dropped, and zero falls into the first bucket. Each bound is an
     * exclusive upper limit in the same unit as the 1000 multipliers. So 45000 gives "31-60 秒",
     * exactly 60000 moves up to "1-3 分", and anything from 1800000 upward gives "30 分~".
     */
    public static void reportSensorScrolled(Context context, int duration) {

        if (duration < 0) {
            return;
        }

        HashMap<String, String> map = new HashMap<>();

        if (duration < 1000 * 3) {
            map.put("result", "1-3 秒");
        } else if (duration < 1000 * 10) {
            map.put("result", "4-10 秒");
        } else if (duration < 1000 * 30) {
            map.put("result", "11-30 秒");
        } else if (duration < 1000 * 60) {
            map.put("result", "31-60 秒");
        } else if (duration < 1000 * 60 * 3) {
            map.put("result", "1-3 分");
        } else if (duration < 1000 * 60 * 10) {
            map.put("result", "3-10 分");
        } else if (duration < 1000 * 60 * 30) {
            map.put("result", "10-30 分");
        } else {
            map.put("result", "30 分~");

        }




        reportEventWithContext(context, "SensorScrolled", map);
    }

    /**
     * userId and errorInfo are stored unchanged. bindModel is read from the static
     * FirmwareCompat.productKey at the moment of the call.
     */
    public static void reportBarCodeGenerateFail(Context context, String userId,String errorInfo) {
        HashMap<String, String> map = new HashMap<>();
        map.put("userId", userId);
        map.put("errorInfo", errorInfo);
        map.put("bindModel",FirmwareCompat.productKey);
        reportEventWithContext(context, "BarCodeGenerateFail", map);
    }

    /**
     * Zero and negative durations are dropped. The user id comes from the UserManager singleton at
     * call time, and the duration is also written to the debug log before it is sent.
     */
    public static void reportBindQRCodeScanTime(Context context, long duration) {
        if (duration <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        map.put("userId", UserManager.getInstance().getUserInfo().getUserId());
        map.put("bindModel",FirmwareCompat.productKey);
        AntsLog.D("--统计的点击下一步的时间---" + duration);
        reportDurationEvent(context, "PageBindQRCodeScanTime", map, duration);
    }

    /**
     * code, userId and errorInfo are stored as given, with the product key added. The whole map is
     * written to the debug log before it is sent to both services.
     */
    public static void reportBindGetBindKeyFail(Context context,String code, String userId, String errorInfo) {
        HashMap<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("userId", userId);
        map.put("errorInfo", errorInfo);
        map.put("bindModel",FirmwareCompat.productKey);
        AntsLog.D("--统计的bindkey信息---" + map.toString());
        reportEventWithContext(context, "BindGetBindKeyFail", map);

    }

    /**
     * ticket is reported under the key bindKey, and isSyncTimeSuccess is stored as the text it
     * arrives as. The full map, ticket included, also goes to the debug log.
     */
    public static void reportBindCheckBindKeyFail(Context context,String code, String userId, String ticket,String errorInfo,String isSyncTimeSuccess) {
        HashMap<String, String> map = new HashMap<>();
        map.put("code", code);
        map.put("userId", userId);
        map.put("bindKey", ticket);
        map.put("errorInfo", errorInfo);
        map.put("bindModel",FirmwareCompat.productKey);
        map.put("isSyncTimeSuccess",isSyncTimeSuccess);
        AntsLog.D("--统计的checkbindkey信息---" + map.toString());
        reportEventWithContext(context, "BindCheckBindKeyFail", map);

    }

    /**
     * Zero and negative durations are dropped here, which is stricter than the negative-only check
     * in reportDurationEventWithFlag.
     */
    public static void reportBindCloseWindowTime(Context context, long duration) {
        if (duration <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportDurationEvent(context, "BindCloseWindowTime", map, duration);
    }

    /**
     * Same checks and flow as reportBindCloseWindowTime: a positive duration is sent as a long
     * value with result=success.
     */
    public static void reportBindNotHeardTime(Context context, long duration) {
        if (duration <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportDurationEvent(context, "BindNotHeardTime", map, duration);
    }

    /**
     * The result joins modelPrefix and the state. "h19" opened gives H19_Open, while an
     * unrecognised model has no underscore and gives defaultOpen.
     */
    public static void reportDomeCameraCruiseSwitch(Context context, boolean open, String model) {
        HashMap<String, String> map = new HashMap<>();
        StringBuffer buffer = new StringBuffer();
        buffer.append(modelPrefix(model));
        if (open) {
            buffer.append("Open");
        } else {
            buffer.append("Close");
        }
        map.put("result", buffer.toString());
        reportEventWithContext(context, "DomeCameraCruiseSwitch", map);
    }

    /**
     * After the same prefix, isDefault true adds BookMark and false adds 360. So "h30" with
     * isDefault false gives H30_360.
     */
    public static void reportDomeCameraCruiseState(Context context, boolean isDefault, String model) {
        HashMap<String, String> map = new HashMap<>();
        StringBuffer buffer = new StringBuffer();
        buffer.append(modelPrefix(model));
        if (isDefault) {
            buffer.append("BookMark");
        } else {
            buffer.append("360");
        }
        map.put("result", buffer.toString());
        reportEventWithContext(context, "DomeCameraCruiseState", map);
    }

    /**
     * Same prefix rule with Allday or Customize. "y10" with isDefault true gives Y10_Allday.
     */
    public static void reportDomeCameraCruiseTimeState(Context context, boolean isDefault, String model) {
        HashMap<String, String> map = new HashMap<>();
        StringBuffer buffer = new StringBuffer();
        buffer.append(modelPrefix(model));
        if (isDefault) {
            buffer.append("Allday");
        } else {
            buffer.append("Customize");
        }
        map.put("result", buffer.toString());
        reportEventWithContext(context, "DomeCameraCruiseTimeState", map);
    }


    /**
     * Every constant has a case, so the default only guards the switch. Each result is the
     * lowercase constant name.
     */
    public static void reportBarcodeBindResult(Context context, BarcodeBindEvent event) {
        HashMap<String, String> map = new HashMap<>();
        switch (event) {
            case SUCCESS:
                map.put("result", "success");
                break;
            case FAIL_CHECK_BINDKEY:
                map.put("result", "fail_check_bindkey");
                break;
            case FAIL_GENCODE:
                map.put("result", "fail_gencode");
                break;
            case FAIL_GET_BINDKEY:
                map.put("result", "fail_get_bindkey");
                break;
            case FAIL_BARCODE_EXPIRE:
                map.put("result", "fail_barcode_expire");
                break;
            case FAIL_SCAN_CODE:
                map.put("result", "fail_scan_code");
                break;
            default:
                return;
        }
        reportEventWithContext(context, "BarCodeBindResult", map);
    }

    /**
     * Every constant has a case. The checkbind_ prefix keeps these results apart from the plain
     * success values other events use.
     */
    public static void reportCheckBindResult(Context context, CheckBindKeyEventV2 resultEvent) {
        HashMap<String, String> map = new HashMap<>();
        switch (resultEvent) {
            case CLOSE_WINDOW:
                map.put("result", "checkbind_close_window");
                break;
            case WIFI_WRONG:
                map.put("result", "checkbind_wifi_wrong");
                break;
            case SUCCESS:
                map.put("result", "checkbind_success");
                break;
            case FAILED_SERVER_ERROR:
                map.put("result", "checkbind_failed_server_error");
                break;
            case FAILED_SERVER_BINDKEY_NOTFOUND:
                map.put("result", "checkbind_failed_server_bindkey_notfound");
                break;
            case FAILED_SERVER_BINDKEY_TIMEOUT:
                map.put("result", "checkbind_failed_server_bindkey_timeout");
                break;
            case FAILED_SERVER_OTHER:
                map.put("result", "checkbind_failed_server_other");
                break;
            case FAILED_LOCAL_TIMEOUT:
                map.put("result", "checkbind_failed_local_timeout");
                break;
            default:
                return;
        }
        reportEventWithContext(context, "CheckBindResultV2", map);
    }


    /**
     * All Wi-Fi details arrive as text and are stored unchanged, with the current user id and
     * product key added. The whole map, SSID and BSSID included, is written to the debug log
     * before sending.
     */
    public static void reportBarCodeWifiInfo(Context context, String ssid, String pwdLen, String specialChar, String signal, String bssid, String frequency, String authType, String hasProxy) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ssid", ssid);
        map.put("pwdLength", pwdLen);
        map.put("specialCharacter", specialChar);
        map.put("rssi", signal);
        map.put("bssid", bssid);
        map.put("frequency", frequency);
        map.put("authAlgorithms", authType);
        map.put("hasProxy", hasProxy);
        map.put("userId",UserManager.getInstance().getUserInfo().getUserId());
        map.put("bindModel",FirmwareCompat.productKey);
        AntsLog.D("--统计的wifi信息---" + map.toString());
        reportEventWithContext(context, "BarCodeWiFiInfo", map);

    }


    /**
     * 1 gives Man_out, 2 gives Man_in and 3 gives Auto. Any other value returns before sending.
     */
    public static void reportZoomInOut(Context context, int result) {
        HashMap<String, String> map = new HashMap<>();
        switch (result) {
            case 1:
                map.put("result", "Man_out");//人为缩小
                break;
            case 2:
                map.put("result", "Man_in");//人为放大
                break;
            case 3:
                map.put("result", "Auto");//自动
                break;
            default:
                return;
        }
        reportEventWithContext(context, "ZoomInOut", map);
    }


    public static void reportUnusedCount(Context context, long count) {
    }

    public static void reportUnusedDuration(Context context, long duration) {
    }

    public static void reportUnusedEvent(Context context, String eventName) {
    }


    /**
     * A count of zero or less is dropped. The count is sent as decimal text under result.
     */
    public static void reportReadedMessage(Context context, int count) {
        if (count <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "" + count);
        reportEventWithContext(context, "ReadedMessage", map);
    }

    /**
     * Same rule as reportReadedMessage: counts of zero or less are dropped, so a delete of nothing
     * is not reported.
     */
    public static void reportDeleteMessage(Context context, int count) {
        if (count <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "" + count);
        reportEventWithContext(context, "DeleteMessage", map);
    }

    /**
     * The flag chooses DownloadSuccess or DownloadFailure under the event name ClickAlertVideo.
     */
    public static void reportAlertVideoClick(Context context, boolean success) {
        HashMap<String, String> map = new HashMap<>();
        if (success) {
            map.put("result", "DownloadSuccess");
        } else {
            map.put("result", "DownloadFailure");
        }
        reportEventWithContext(context, "ClickAlertVideo", map);
    }

    /**
     * isText chooses Text, otherwise Pic, so every call sends exactly one of the two values.
     */
    public static void reportAlertMessageClick(Context context, boolean isText) {
        HashMap<String, String> map = new HashMap<>();
        if (isText) {
            map.put("result", "Text");
        } else {
            map.put("result", "Pic");
        }
        reportEventWithContext(context, "ClickAlertMessage", map);
    }

    public static void reportShowAlertSetting(Context context, EntryAlertEvent event) {
        HashMap<String, String> map = new HashMap<>();
        switch (event) {
            case FROM_PUSH:
                map.put("result", "FromPush");
                break;
            case FROM_ALERT:
                map.put("result", "FromAlert");
                break;
            default:
                return;
        }
        reportEventWithContext(context, "ShowAlertSetting", map);
    }

    /**
     * Here zero is sent and only negatives are dropped, unlike reportDeleteMessage, which also
     * drops zero.
     */
    public static void reportDeletePanoramaMessage(Context context, int count) {
        if (count < 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "" + count);
        reportEventWithContext(context, "DeletePanoramaMessage", map);
    }

    /**
     * The count travels as the duration value. Firebase gets it as the long named value, and the
     * Syvolin logger gets it as a calculated event.
     */
    public static void reportPanoramaMessageCount(Context context, long count) {
        if (count < 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportDurationEvent(context, "PanoramaMessageCount", map, count);
    }

    public static void reportMiRegisterFail(Context context) {
        // All three Mi reports are off unless this preference is set, since the default is false.
        // They go to the Syvolin logger only.
        if (PreferenceManager.getInstance().getBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", false)) {
            // The Google Play services check returns a ConnectionResult code, where 0 means
            // available. It is sent as decimal text under serviceResult, beside the account,
            // device model and locale tag.
            int availableResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context.getApplicationContext());
            HashMap<String, String> map = new HashMap<>();
            map.put("userAccount", MiPushHelper.getUserAccount());
            map.put("modelInfo", RegionManager.getDeviceModel());
            map.put("areaInfo", RegionManager.getLocaleTag());
            String result = String.valueOf(availableResult);
            map.put("serviceResult", result);
            // The event name sent is fcmPushRegisterFail. It goes through reportEvent, so Firebase
            // is not involved.
            reportEvent(context, "fcmPushRegisterFail", map);
        }

    }

    /**
     * miLog is stored as given. The same account, model and locale fields as reportMiRegisterFail
     * are added under the same preference gate.
     */
    public static void reportMiPushRegisterFail(Context context, String miLog) {
        if (PreferenceManager.getInstance().getBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", false)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("userAccount", MiPushHelper.getUserAccount());
            map.put("modelInfo", RegionManager.getDeviceModel());
            map.put("areaInfo", RegionManager.getLocaleTag());
            map.put("miLog", miLog);
            reportEvent(context, "miPushRegisterFail", map);
        }
    }

    /**
     * The same fields and gate as reportMiPushRegisterFail, sent under miPushRegisterSuccessEvent.
     */
    public static void reportMiPushRegisterSuccess(Context context, String miLog) {
        if (PreferenceManager.getInstance().getBoolean("DEVICE_UPLOAD_MI_REGISTER_LOG", false)) {
            HashMap<String, String> map = new HashMap<>();
            map.put("userAccount", MiPushHelper.getUserAccount());
            map.put("modelInfo", RegionManager.getDeviceModel());
            map.put("areaInfo", RegionManager.getLocaleTag());
            map.put("miLog", miLog);
            reportEvent(context, "miPushRegisterSuccessEvent", map);
        }
    }

    /**
     * CONTROL_TAB, TIMELAPSED_TAB and BABY_TAB have no case and keep the default
     * "Liveview_Control_Click". The map stays empty, so only the Syvolin logger records it.
     */
    public static void reportPlayerTabClick(Context context, PlayerTabClickEvent event) {
        HashMap<String, String> map = new HashMap<>();
        String eventName = "Liveview_Control_Click";
        switch (event) {
            case MESSAGE_TAB:
                eventName = "Liveview_Alert_Click";
                break;
            case PRESET_TAB:
                eventName = "Liveview_Bookmark_Click";
                break;
            case CLOUD_TAB:
                eventName = "Liveview_cloud_click";
                break;
            case SETTING_TAB:
                eventName = "Liveview_CameraSetting_Click";
                break;
        }
        reportEventWithContext(context, eventName, map);
    }

    /**
     * The map is empty, so Firebase drops these events and only the Syvolin logger counts the
     * clicks.
     */
    public static void reportMainTabClick(Context context, MainTabClickEvent event) {
        HashMap<String, String> map = new HashMap<>();
        switch (event) {
            case AI_FRAGMENT:
                reportEventWithContext(context, "DockAI_Click", map);
                break;
            case SERVICE_FRAGMENT:
                reportEventWithContext(context, "DockService_Click", map);
                break;
            case CAMERA_LIST_FRAGMENT:
                reportEventWithContext(context, "DockYI_Click", map);
                break;
            case MALL_FRAGMENT:
                reportEventWithContext(context, "DockMall_Click", map);
                break;
            case USER_FRAGMENT:
                reportEventWithContext(context, "DockProfile_Click", map);
                break;
            case ALERT_FRAGMENT:
                reportEventWithContext(context, "AlertFragment", map);

                break;
            case CLOUD_FRAGMENT:
                reportEventWithContext(context, "CloudFragment", map);

                break;
            case DISCOVER_CLICK:
                reportEventWithContext(context, "Discover_click", map);
                break;
        }
    }

    /**
     * Every tab is sent under MainTabResidenceTime with result=success, and the tab itself does
     * not appear in the map. Only negative durations are dropped downstream, so zero is sent.
     */
    public static void reportMainTabResidenceTime(Context context, MainTabClickEvent event, long duration) {

        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        String eventName = "MainTabResidenceTime";
        switch (event) {
            case AI_FRAGMENT:
                break;
            case SERVICE_FRAGMENT:
                break;
            case CAMERA_LIST_FRAGMENT:
                break;
            case MALL_FRAGMENT:
                break;
            case USER_FRAGMENT:
                break;
        }
        reportDurationEvent(context, eventName, map, duration);
    }

    /**
     * No context is needed because these DNS reports go only to Firebase. The result text repeats
     * host and server beside the addresses, for example "host: a, dnsServer:b, addresses:c".
     */
    public static void reportCustomDnsResolve(String host, String dnsServer, String addresses) {
        HashMap<String, String> map = new HashMap<>();
        map.put("hostname", host);
        map.put("dnsServer", dnsServer);
        map.put("result", String.format("host: %s, dnsServer:%s, addresses:%s", host, dnsServer,
                addresses));
        FirebaseEventLogger.logFirebaseEvent("CustomDnsResolve", map);
    }

    /**
     * Each address is appended with InetAddress.toString and a trailing semicolon, so two
     * addresses give "x;y;". A null or empty list gives UnknownHost. Both DNS result helpers share
     * the name CustomDnsResolve.
     */
    public static void reportCustomDnsAddresses(String host, String dnsServer, List<InetAddress> addresses) {
        StringBuilder builder = new StringBuilder();
        if (addresses != null && !addresses.isEmpty()) {
            for (InetAddress inetAddress : addresses) {
                builder.append(inetAddress.toString());
                builder.append(";");
            }
        } else {
            builder.append("UnknownHost");
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("hostname", host);
        map.put("dnsServer", dnsServer);
        map.put("result", String.format("host: %s, dnsServer:%s, addresses:%s", host, dnsServer,
                builder.toString()));
        FirebaseEventLogger.logFirebaseEvent("CustomDnsResolve", map);
    }

    /**
     * Only the host name is sent, so this start event can be paired with a later CustomDnsResolve
     * or CustomDnsResolveError for the same host.
     */
    public static void reportCustomDnsResolveStart(String host) {
        HashMap<String, String> map = new HashMap<>();
        map.put("hostname", host);
        FirebaseEventLogger.logFirebaseEvent("CustomDnsResolveStart", map);
    }

    /**
     * msg appears only inside the formatted result text, after host and server. Like the other DNS
     * reports this goes to Firebase alone.
     */
    public static void reportCustomDnsResolveError(String host, String dnsServer, String msg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("hostname", host);
        map.put("dnsServer", dnsServer);
        map.put("result", String.format("host: %s, dnsServer:%s, err:%s", host, dnsServer, msg));
        FirebaseEventLogger.logFirebaseEvent("CustomDnsResolveError", map);
    }

    /**
     * random.nextInt(1000) returns 0 to 999, and only values below 100 pass, so about one failure
     * in ten is sent. These go to Firebase only, with the details repeated inside errorMessage.
     */
    public static void reportOkHttpFailure(String url, String method, String msg) {
        if (random.nextInt(1000) < 100) {
            HashMap<String, String> map = new HashMap<>();
            map.put("url", url);
            map.put("method", method);
            map.put("errorMessage", String.format("url: %s, method:%s, error:%s", url, method, msg));
            FirebaseEventLogger.logFirebaseEvent("OKHttpFailure", map);
        }
    }

    /**
     * This and reportCameraViewSource share the name CameraViewConfigChanged. This one uses the
     * key click and the other the key from, so they are told apart by key.
     */
    public static void reportCameraViewConfigChanged(Context context) {
        HashMap<String, String> map = new HashMap<>();
        map.put("click", "success");
        reportEventWithContext(context, "CameraViewConfigChanged", map);
    }

    /**
     * from is click when fromClick is true and sensor otherwise. It is sent to both services.
     */
    public static void reportCameraViewSource(Context context, boolean fromClick) {
        HashMap<String, String> map = new HashMap<>();
        if (fromClick) {
            map.put("from", "click");
        } else {
            map.put("from", "sensor");
        }
        reportEventWithContext(context, "CameraViewConfigChanged", map);
    }

    /**
     * Only a count of exactly 1 reports On. Zero, 2 and negative counts all report Off.
     */
    public static void reportCameraBeepMode(Context context, int shakCount) {
        HashMap<String, String> map = new HashMap<>();
        if (shakCount == 1) {
            map.put("result", "On");
        } else {
            map.put("result", "Off");
        }
        reportEventWithContext(context, "CameraBeepMode", map);
    }

    /**
     * Firebase only. from records whether the offline dialog started the delete.
     */
    public static void reportDeleteDevice(Context context, String model, boolean fromDialog) {
        HashMap<String, String> map = new HashMap<>();
        if (fromDialog) {
            map.put("from", "OfflineDialog");
        } else {
            map.put("from", "other");
        }
        reportEventIfEnabled(context, false, "DeleteDevice", map);
    }

    /**
     * ok chooses ok, otherwise cancel, under the event name Format.
     */
    public static void reportFormat(Context context, boolean ok) {
        HashMap<String, String> map = new HashMap<>();
        if (ok) {
            map.put("result", "ok");
        } else {
            map.put("result", "cancel");
        }
        reportEventWithContext(context, "Format", map);
    }

    /**
     * type values 0 to 5 each map to a tfstat label, and any other value sends nothing. size is
     * added only when totalSize is positive: up to 8388608 gives 8G, up to 16777216 gives 16G and
     * above that 32G_plus. So 15000000 gives 16G.
     */
    public static void reportSdcardState(Context context, byte type, int totalSize) {
        HashMap<String, String> map = new HashMap<>();
        switch (type) {
            case 3:
                map.put("tfstat", "err_after_format");
                break;
            case 2:
                map.put("tfstat", "need_format");
                break;
            case 5:
                map.put("tfstat", "tf_not_found");
                break;
            case 0:
                map.put("tfstat", "state_good");
                break;
            case 1:
                map.put("tfstat", "speed_low");
                break;
            case 4:
                map.put("tfstat", "space_shortage");
                break;
            default:
                return;
        }
        if (totalSize > 0) {
            if (totalSize <= 8 * 1024 * 1024) {
                map.put("size", "8G");
            } else if (totalSize <= 16 * 1024 * 1024) {
                map.put("size", "16G");
            } else {
                map.put("size", "32G_plus");
            }
        }
        reportEventWithContext(context, "CheckSdcardState", map);
    }

    /**
     * Each call sends exactly one of Hand-freeMode or IntercomMode under CallMode.
     */
    public static void reportCallModeSwitch(Context context, boolean handFreeMode) {
        HashMap<String, String> map = new HashMap<>();
        if (handFreeMode) {
            map.put("result", "Hand-freeMode");
        } else {
            map.put("result", "IntercomMode");
        }
        reportEventWithContext(context, "CallMode", map);
    }

    /**
     * Both constants have a case, so mode is always set for non-null input.
     */
    public static void reportWatchPageCallMode(Context context, CallMode mode) {
        HashMap<String, String> map = new HashMap<>();
        switch (mode) {
            case TALKBACK:
                map.put("mode", "talkback");
                break;
            case PHONE:
                map.put("mode", "phone");
                break;
        }
        reportEventWithContext(context, "WatchPageCallMode", map);
    }


    /**
     * Success sends the model prefix plus success. Failure adds fail_ and the progress bucket, so
     * "h30" failing at 65 gives H30_fail_60%, and an unrecognised model gives defaultfail_60%.
     */
    public static void reportCameraUpdateResult(Context context, boolean ok, String model, int percent) {
        HashMap<String, String> map = new HashMap<>();
        if (ok) {
            map.put("updateResult", modelPrefix(model) + "success");
        } else {
            String prefix = modelPrefix(model) + "fail_";
            map.put("updateResult", prefix + percentText(percent));
        }
        reportEventWithContext(context, "CameraUpdateResult", map);
    }

    /**
     * Rounds down to a step of 20, with 100 kept exact. So 99 gives 80% and 19 gives 0%, values
     * over 100 fall to 80% and negatives give 0%.
     */
    private static String percentText(int percent) {
        if (percent == 100) {
            return "100%";
        } else if (percent >= 80) {
            return "80%";
        } else if (percent >= 60) {
            return "60%";
        } else if (percent >= 40) {
            return "40%";
        } else if (percent >= 20) {
            return "20%";
        } else {
            return "0%";
        }
    }

    /**
     * Every constant has a case, so the default only guards the switch.
     */
    public static void reportDownloadAlertVideo(Context context, DownloadAlertVideoEvent downloadAlertVideoEvent) {
        HashMap<String, String> map = new HashMap<>();
        switch (downloadAlertVideoEvent) {
            case SUCCESS:
                map.put("result", "Success");
                break;
            case FAILURE:
                map.put("result", "Failure");
                break;
            case SUCCESS_AFTER_FAILURE:
                map.put("result", "SuccessAfterFailure");
                break;
            default:
                return;
        }
        reportEventWithContext(context, "DownloadAlertVideo", map);
    }

    /**
     * errorCode is stored unchanged as result, so the set of values depends entirely on callers.
     */
    public static void reportDownloadAlertVideoFail(Context context, String errorCode) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", errorCode);
        reportEventWithContext(context, "DownloadAlertVideoFail", map);
    }

    /**
     * Every constant has a case, so result is always set for non-null input.
     */
    public static void reportPanoramaList(Context context, EntryPanoramaEvent event) {
        HashMap<String, String> map = new HashMap<>();
        switch (event) {
            case FROM_ALERT:
                map.put("result", "FromAlert");
                break;
            case FROM_PUSH:
                map.put("result", "FromPush");
                break;
            case FROM_PLAYER_ACTIVITY:
                map.put("result", "FromPlayerActivity");
                break;
        }
        reportEventWithContext(context, "ShowPanoramaList", map);
    }

    /**
     * false is sent as CaptureTooShort, the only failure value this event carries.
     */
    public static void reportPanoramaLaunchResult(Context context, boolean success) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", success ? "Success" : "CaptureTooShort");
        reportEventWithContext(context, "PanoramaLaunchResult", map);
    }

    /**
     * The int result is sent as decimal text with no range check.
     */
    public static void reportPanoramaShootingResult(Context context, int result) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", result + "");
        reportEventWithContext(context, "PanoramaShootingResult", map);
    }

    /**
     * isHeader chooses Header, otherwise Footer, so each pull is recorded as one of the two.
     */
    public static void reportPanoramaPullRefresh(Context context, boolean isHeader) {
        HashMap<String, String> map = new HashMap<>();
        if (isHeader) {
            map.put("result", "Header");
        } else {
            map.put("result", "Footer");
        }
        reportEventWithContext(context, "PanoramaPullRefresh", map);
    }

    /**
     * Every constant has a case, and each becomes a CamelCase result such as WatchBack.
     */
    public static void reportPanoramaMessageOperation(Context context, PanoramaMessageOperationEvent event) {
        HashMap<String, String> map = new HashMap<>();
        switch (event) {
            case ZOOM:
                map.put("result", "Zoom");
                break;
            case BACK:
                map.put("result", "Back");
                break;
            case SHARE:
                map.put("result", "Share");
                break;
            case WATCH_BACK:
                map.put("result", "WatchBack");
                break;
            case SAVE:
                map.put("result", "Save");
                break;
            case DELETE:
                map.put("result", "Delete");
                break;
        }
        reportEventWithContext(context, "PanoramaMessageOperation", map);
    }

    /**
     * success chooses Success, otherwise Fail, under PanoramaMessageResult.
     */
    public static void reportPanoramaMessageResult(Context context, boolean success) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", success ? "Success" : "Fail");
        reportEventWithContext(context, "PanoramaMessageResult", map);
    }

    public static void reportP2PConnectError(Context context, String model, String errCode, String errMsg, String uId) {
        HashMap<String, String> map = new HashMap<>();
        // Code and message are joined with a colon, so -3 and timeout give "-3:timeout".
        map.put("error", errCode + ":" + errMsg);
        // The flag is false, so only Firebase gets this, and uId never reaches the Syvolin logger.
        logEvent(context, false, "P2PConnectErrorV4", map, uId);
    }

    public static void reportMicrophone(Context context, String model, boolean open) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", open ? "On" : "Off");
        reportEventWithContext(context, "Microphone", map);
    }

    /**
     * on chooses On, otherwise Off, and the value is sent to both services.
     */
    public static void reportLightOnOff(Context context, boolean on) {
        HashMap<String, String> map = new HashMap<>();
        if (on) {
            map.put("result", "On");
        } else {
            map.put("result", "Off");
        }
        reportEventWithContext(context, "LightOnOff", map);
    }

    /**
     * distortion is sent as decimal text with no range check.
     */
    public static void reportH20DistortionSetting(Context context, int distortion) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", distortion + "");
        reportEventWithContext(context, "H20_DistortionSettingResult", map);
    }

    /**
     * The state goes under attach1 rather than result. Both constants have a case, so the map is
     * never empty for non-null input.
     */
    public static void reportDeviceCardClick(Context context, DeviceCardState state) {
        HashMap<String, String> map = new HashMap<>();
        switch (state) {
            case ONLINE:
                map.put(attachKey, "online");
                break;
            case OFFLINE:
                map.put(attachKey, "offline");
                break;
        }
        reportEventWithContext(context, "DeviceCardClickCount", map);
    }

    public static void reportSavePosition(Context context) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        reportEventWithContext(context, "SavePosition", map);
    }

    /**
     * full chooses Full, otherwise Half, under BackLive.
     */
    public static void reportBackLive(Context context, boolean full) {
        HashMap<String, String> map = new HashMap<>();

        if (full) {
            map.put("result", "Full");
        } else {
            map.put("result", "Half");
        }
        reportEventWithContext(context, "BackLive", map);
    }

    /**
     * reverse chooses On, otherwise Off, under CameraReverse.
     */
    public static void reportCameraReverse(Context context, boolean reverse) {
        HashMap<String, String> map = new HashMap<>();
        if (reverse) {
            map.put("result", "On");
        } else {
            map.put("result", "Off");
        }
        reportEventWithContext(context, "CameraReverse", map);
    }

    public static void reportCameraNightVersion(Context context, boolean model) {
        HashMap<String, String> map = new HashMap<>();
        if (model) {
            map.put("result", "On");
        } else {
            map.put("result", "Off");
        }
        reportEventWithContext(context, "CameraNightVersion", map);
    }

    /**
     * The raw model string follows the error code after an underscore, with no modelName mapping,
     * so code 5 and model h20 give "5_h20".
     */
    public static void reportHardDecodeException(Context context, String errorCode, String model) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", errorCode + "_" + model);
        reportEventWithContext(context, "HardDecodeException", map);
    }

    /**
     * Values 1 to 5 each map to a reason label, and any other value returns before sending.
     */
    public static void reportDeleteAccount(Context context, int result) {
        HashMap<String, String> map = new HashMap<>();

        switch (result) {
            case 1:
                map.put("result", "SecurityPrivacy");
                break;
            case 2:
                map.put("result", "DifficultUse");
                break;
            case 3:
                map.put("result", "Unwanted");
                break;
            case 4:
                map.put("result", "RedundantAccount");
                break;
            case 5:
                map.put("result", "Other");
                break;
            default:
                return;
        }
        reportEventWithContext(context, "DeleteAccount", map);

    }

    /**
     * Zero and negative durations are dropped, and the rest are sent with result Success.
     */
    public static void reportHandFreeModeTime(Context context, long duration) {
        if (duration <= 0) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();

        map.put("result", "Success");
        reportDurationEvent(context, "HandFreeModeTime", map, duration);

    }

    public static void reportShareFailure(Context context, ShareDeviceEvent event) {
        HashMap<String, String> map = new HashMap<>();
        // All constants have a case, and SUCCESS is reported under this failure event as well. A
        // constant hitting default sends an empty map, which only the Syvolin logger keeps.
        switch (event) {
            case SUCCESS:
                map.put("result", "success");
                break;
            case TOKEN_EXPIRED:
                map.put("result", "TokenExpired");
                break;
            case EXCEED_MAX_COUNT:
                map.put("result", "ExceedMaxCount");
                break;
            case DEVICE_EXISTED:
                map.put("result", "DeviceExisted");
                break;
            case SHARED_TO_SELF:
                map.put("result", "SharedToSelf");
                break;
            case QRCODE_INVALID:
                map.put("result", "QRCodeInvalid");
                break;
            default:
        }
        reportEventWithContext(context, "ShareFailureEvent", map);
    }

    /**
     * Every constant has a case. Each one sends result=success under its own event name.
     */
    public static void reportShareClick(Context context, ShareClickEvent shareClickEvent) {
        HashMap<String, String> map = new HashMap<>();
        map.put("result", "success");
        switch (shareClickEvent) {
            case SHARE:
                reportEventWithContext(context, "DeviceShareClick", map);
                break;
            case CANCLE_SHARE:
                reportEventWithContext(context, "CancelShareClick", map);
                break;
            case INVITED:
                reportEventWithContext(context, "Invited", map);
                break;
        }
    }

    /**
     * Used by reportOkHttpFailure for sampling. A single java.util.Random is shared by all
     * callers, and that class can be used from several threads.
     */
    static Random random = new Random();
    /**
     * Key that reportDeviceCardClick uses in place of result.
     */
    private static String attachKey = "attach1";

    public enum InternationalLoginEvent {
        SYVOLIN, XIAOMI, FACEBOOK, KAKAO,
        REGION, REGISTER, FORGOT_PASSWORD, INCORRECT_PASSWORD_FORMAT,
        SYVOLIN_LOGIN_BACK,
    }


    /**
     * Goes to Firebase only and does nothing when the FirebaseAnalytics instance is null. The
     * Syvolin side receives a uId on each call instead.
     */
    public static void setFirebaseUserId(String userId) {
        FirebaseEventLogger.setUserId(userId);
    }


    public static void reportInternationalLogin(Context context, InternationalLoginEvent event) {
    }

    /**
     * Firebase only. The error value joins code and message with a colon, the same format
     * reportP2PConnectError uses.
     */
    public static void reportReceivePasswordError(Context context, String userId, String errCode, String errMsg) {
        HashMap<String, String> map = new HashMap<>();
        map.put("error", errCode + ":" + errMsg);
        reportEventIfEnabled(context, false, "ReceivePasswordError", map);
    }

    public static void reportPasswordEyeClick(Context context, PasswordEyeClickEvent eyeClickEvent) {
    }

    /**
     * reportPanoramaMessageOperation sends each constant as a CamelCase result; WATCH_BACK, for
     * example, becomes WatchBack.
     */
    public enum PanoramaMessageOperationEvent {
        ZOOM, // 拖动放大
        BACK, //返回
        SHARE, //分享
        WATCH_BACK, //观看航拍
        SAVE, //保存为图片
        DELETE //删除
    }

    public enum PlayerTabClickEvent {
        CONTROL_TAB,
        PRESET_TAB,
        MESSAGE_TAB,
        CLOUD_TAB,
        SETTING_TAB,
        TIMELAPSED_TAB,
        BABY_TAB,
    }

    /**
     * reportDownloadAlertVideo maps these constants to Success, Failure and SuccessAfterFailure.
     */
    public enum DownloadAlertVideoEvent {
        SUCCESS,
        FAILURE,
        SUCCESS_AFTER_FAILURE,
    }

    /**
     * reportActivateCloudEntry gives each entry point its own event name.
     */
    public enum ActivateCloudEntry {
        DEVICE_CARD,
        MY_CLOUD,
        BIND_SUCCESS,
    }

    /**
     * Skips Firebase and the Syvolin logger and logs a Facebook App Event named Completed
     * registration. A new logger is bound to the app id from string resources on each call, so ctx
     * must be able to resolve R.string.facebook_app_id.
     */
    public static class FacebookRegistration {
        public static void reportFacebookRegistration(Context ctx) {
            // Get the facebookAppId
            final String facebookAppId = ctx.getString(R.string.facebook_app_id);
            AppEventsLogger logger = AppEventsLogger.newLogger(ctx, facebookAppId);
            logger.logEvent("Completed registration");
        }

    }

    /**
     * Every event sent to the SyvolinEventLogger passes through here. enableLog is private and
     * nothing in this file changes it, so both methods always forward.
     */
    private static class SyvolinEventLogger {
        private static boolean enableLog = true;

        /**
         * A null context drops the event before upload. The debug log line is written only when
         * the event is passed on to UploadStatsManager together with uId.
         */
        private static void sendEvent(Context context, String event, HashMap<String, String> map, String uId) {
            if (enableLog && context != null) {
                UploadStatsManager.getInstance().reportEvent(context, event, map, uId);
                AntsLog.d("onSyvolinEvent", event + " : " + map);
            }
        }

        /**
         * There is no context check here, unlike sendEvent, so a null context is handed on to
         * reportValueEvent as it is.
         */
        private static void sendCalculateEvent(Context context, String event, HashMap<String, String> map, long value) {
            if (enableLog) {
                UploadStatsManager.getInstance().reportValueEvent(context, event, map, value);
                AntsLog.d("onSyvolinCalculateEvent", event + " : " + map);
            }
        }
    }

    /**
     * Every FirebaseAnalytics call in the class goes through here, and each map is turned into a
     * Bundle of string parameters.
     */
    private static class FirebaseEventLogger {
        /**
         * Set when this nested class is first used, from the application instance. Each method
         * checks it for null before use.
         */
        private static FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AntsApplication.getInstance3());

        private static void logFirebaseEvent(String event, HashMap<String, String> map) {
            // The map must be non-empty or the event is dropped. Reports that pass an empty map,
            // such as reportSkipSplash, reportMainTabClick and reportPlayerTabClick, therefore
            // reach only the Syvolin logger.
            if (!TextUtils.isEmpty(event) && map != null && !map.isEmpty() && (firebaseAnalytics != null)) {
                // Each map entry becomes a string parameter under its own key, so the parameter
                // names seen in Firebase are the map keys.
                Bundle bundle = new Bundle();
                for (String key : map.keySet()) {
                    bundle.putString(key, map.get(key));
                }
                firebaseAnalytics.logEvent(event, bundle);
            }
        }

        private static void logFirebaseDurationEvent(String event, HashMap<String, String> map, long value) {
            // Only the name, a non-null map and the instance are checked here. An empty map still
            // sends an event that carries just value.
            if (!TextUtils.isEmpty(event) && map != null && (firebaseAnalytics != null)) {
                Bundle bundle = new Bundle();
                for (String key : map.keySet()) {
                    bundle.putString(key, map.get(key));
                }
                // value is written after the map entries, so a map key named value is replaced by
                // the long.
                bundle.putLong("value", value);
                firebaseAnalytics.logEvent(event, bundle);
            }
        }

        private static void setUserId(String userId) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserId(userId);
            }
        }

    }

    /**
     * Recognised models gain an underscore, so "h19" gives H19_. Unrecognised or null input gives
     * default unchanged, without an underscore, and callers that append text directly get forms
     * like defaultOpen.
     */
    public static String modelPrefix(String model) {
        String modelName = modelName(model);
        if (!TextUtils.isEmpty(modelName) && !modelName.equals("default")) {
            return modelName + "_";
        }
        return modelName;
    }

    /**
     * Matches are exact and case-sensitive, so "h20" gives H20 but "H20" gives default. Null also
     * gives default, because equals is called on the literal.
     */
    public static String modelName(String model) {
        if ("yunyi.camera.htwo1".equals(model)) {
            return "H21";
        } else if ("h19".equals(model)) {
            return "H19";
        } else if ("h20".equals(model)) {
            return "H20";
        } else if ("yunyi.camera.mj1".equals(model)) {
            return "M20";
        } else if ("yunyi.camera.y20".equals(model)) {
            return "Y20";
        } else if ("y10".equals(model)) {
            return "Y10";
        } else if ("y19".equals(model)) {
            return "Y19";
        } else if ("h30".equals(model)) {
            return "H30";
        } else {
            return "default";
        }
    }

}
