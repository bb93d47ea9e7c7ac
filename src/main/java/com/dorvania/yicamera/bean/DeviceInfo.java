/*
 * Holds one camera, hub or sensor from the user's device list and answers questions about it. The
 * model string in deviceModel keys two sources: a static table of per-model string and drawable
 * resource ids, and a DeviceFeature fetched once from DeviceFeatureManager, whose integer flags
 * back most of the is…Supported checks. Static helpers turn serial numbers and server product
 * types into those model strings, which are then stored here and queried. Parent and sub-device
 * links are uid strings resolved through DeviceManager, and copyFrom and getSubDeviceCopies move
 * state between instances that share a uid. toP2PDevice packs the fields the P2P SDK needs, and
 * the overrides of the shared DeviceInfo interface are answered from fields, feature flags or
 * constants of this class.
 */
package com.dorvania.yicamera.bean;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.deviceshare.BitFlags;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.feature.DeviceFeature;
import com.dorvania.yicamera.feature.DeviceFeatureManager;
import com.dorvania.yicamera.util.DateTimeUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Identity is the uid alone: equals and hashCode compare only uid, so two instances with the same
 * uid count as one device in sets and maps, and copyFrom accepts only such a pair.
 */
public class DeviceInfo implements Serializable, Comparable<DeviceInfo>, com.syvolin.base.bean.DeviceInfo {
    /**
     * Registry from model string to a map of resource ids under fixed keys ("name", "thumbnail",
     * "blink", "reset", "configwifi", "qrscan", "binding", "bigimage", plus "n10_subdevice" for
     * sub-device models). The static block fills it, and getConfigValue and getDeviceConfigValue
     * read it.
     */
    public static HashMap<String, HashMap<String, Integer>> deviceConfigs = new HashMap<>();
    /**
     * The "config_default" map, captured right after the static block registers it. Every config
     * lookup falls back to this map when a model or a key is absent, so it must be set before any
     * lookup runs.
     */
    public static HashMap<String, Integer> defaultDeviceConfig;
    public boolean isLowBattery;
    public boolean isSubDevice;
    public boolean isUpgradable;
    public String productId;
    /**
     * Uid of the parent device, resolved through DeviceManager by isOnlineIncludingParent; null or
     * empty means the device has no parent.
     */
    public String parentUid;
    public String groupId;
    public String modelName;
    public String alarmPicUrl;
    public int signalLevel;
    public int batteryStatus;
    public int firmwareVersion;
    public int ptzStatus;
    /**
     * Several interface overrides read this: 0 makes isOnline() and isExpired() true, 1 makes
     * hasSdCard() true, and getBatteryLevel returns it unchanged.
     */
    public int shareStatus;
    public int ownerType;
    public String did;
    public String productKey;
    public String password;
    /**
     * Packed share flags that BitFlags.decode unpacks: flagOne gates isShareCloudAllowed and
     * flagThree makes isExpired true.
     */
    public int shareId;
    public String timezone;
    public int sortOrder;
    public String uuid;
    public int bindStatus;
    public String wifiSsid;
    public int wifiType;
    public String thumbnailUrl;
    public int ipcType;
    public String nickName;
    public long lastUpdateTimestamp;
    public int alarmMode;
    public String description;
    public int recordFlag;
    public boolean isOwner;
    /**
     * Event code that getAlarmTag maps to a localized tag string; codes it does not list give an
     * empty tag.
     */
    public int alarmType;
    public boolean isPublic;
    /**
     * Zero means no alarm is recorded; getLastAlarmTimeText shows an empty string in that case.
     */
    public long alarmTimestamp;
    public boolean isPrivate;
    public long lastActiveTimestamp;
    public long lastEventTimestamp;
    public int cloudStatus;
    public int cloudType;
    public int cloudExpireDays;
    public int upgradeStatus;
    public boolean isMarkedForAlarm;
    /**
     * Lazy cache that getDeviceFeature fills from deviceModel. It stays null until the first
     * feature query and is not among the fields that copyFrom copies.
     */
    private DeviceFeature deviceFeature;
    /**
     * The key for equals, hashCode, refresh (through getName), the snapshot file paths and the P2P
     * device. It starts as an empty string rather than null.
     */
    public String uid = "";
    /**
     * The isOnline field, which is separate from the isOnline() method that reads shareStatus.
     * isAvailable, compareTo, isOnlineIncludingParent, toString and getSubDeviceCopies use this
     * field.
     */
    public boolean isOnline = true;
    /**
     * Starts at -1 until set; getOfflineThreshold adds 300000 to it, and copyFrom copies it only
     * together with isOnline.
     */
    public long heartbeatTime = -1L;
    /**
     * Defaults to true; compareTo orders devices with this flag after those without it.
     */
    public boolean isFavorite = true;
    public boolean isLightOn = true;
    /** Image rotated 180 degrees, as the camera last reported it to the settings screen. */
    public boolean imageReversed;
    /** Talk mode: true for two-way conversation, false for push-to-talk (talkback). */
    public boolean conversationMode;
    public boolean isLiveOn = true;
    public boolean isStandbyFlag = false;
    public boolean isSelected = false;
    public boolean isChecked = false;
    /**
     * Starts at -1 and is handed unchanged to the P2PDevice in toP2PDevice.
     */
    public int channelCount = -1;
    public String serialNumber = "";
    /**
     * Only the part before the first ':' reaches the P2P device, through getTnpLicenseKeyPrefix.
     */
    public String tnpLicenseKey = "";
    public double latitude = 0.0D;
    public double longitude = 0.0D;
    /**
     * Model string that keys both deviceConfigs and the feature lookup. The initial "default" is
     * not registered in deviceConfigs, so config reads use the default map until a real model is
     * stored.
     */
    public String deviceModel = "default";
    public String bindAccount = "";
    public String ipAddress = "";
    public String macAddress = "";
    public String qrCode = "";
    public String wifiName = "";
    /**
     * Used as a fallback by getBatteryPercent: -10 or higher reads as 100 percent, -85 or lower as
     * 0, and values in between are scaled linearly.
     */
    public int signalStrength = 0;
    /**
     * Kept as text and parsed by getBatteryPercent; only a parsed value from 1 to 100 counts as a
     * real battery reading.
     */
    public String batteryLevel = "";
    public String hardwareVersion = "0";
    public String softwareVersion = "0";
    public boolean isAutoUpdate = true;
    public boolean isMarked = false;
    public String ownerId = "";
    public int groupIndex = -1;
    public int roomIndex = -1;
    /**
     * Passed to DateTimeUtil.getTimezoneOffsetHours in toP2PDevice and returned by isCharging.
     */
    public boolean isStopped = false;
    public boolean isPushEnabled = true;
    public boolean isGuest = false;
    public boolean wifiConnected = false;
    public boolean isCloudStorage = false;
    /**
     * Free-form string pairs stored through putExtra and read through getExtra; they are not part
     * of copyFrom.
     */
    private HashMap<String, String> extraParams = new HashMap<>();
    public boolean isBound = false;
    /**
     * Comma-separated uids that getSubDevices and getSubDeviceCopies resolve through
     * DeviceManager.
     */
    public String subDeviceIds = "";
    /**
     * Returned by getShowDid.
     */
    public String model;
    public boolean isBinding;
    public boolean isEncrypted;
    public String isAlarmOn;
    public boolean isAutoSwitch;
    public int networkType;
    public int connectionMode;
    public int pirSensitivity;
    public int motionSensitivity;
    public long lastOnlineTime;
    public int deviceStatus;
    public int sdLevel;
    public boolean isCloudOnly;
    public boolean isLowPower;
    public boolean isShared;

    static {
        registerDefaultConfig("config_default", R.string.system_name_homeCamera, R.drawable.choose_camera_type_g1,
                R.drawable.img_camera_front_glint_g1, R.drawable.camera_reset_g1, R.drawable.img_connection_wifi_g1,
                R.drawable.bind_scan_guide_card_device, R.drawable.img_bind_g1, R.drawable.img_g1_camera);
        // Captures the map object itself, so a later re-registration of "config_default" would
        // replace the entry in deviceConfigs but not this reference.
        defaultDeviceConfig = deviceConfigs.get("config_default");
        registerDefaultConfig("h30", R.string.system_name_H30, R.drawable.choose_camera_type_g8,
                R.drawable.img_camera_front_glint_g8, R.drawable.camera_reset_g8,
                R.drawable.img_connection_wifi_g8, R.drawable.bind_scan_guide_outdoor,
                R.drawable.img_bind_g8, R.drawable.img_g8_camera);
        registerDefaultConfig("h30ga", R.string.system_name_h30ga, R.drawable.choose_camera_type_g8,
                R.drawable.img_camera_front_glint_g8, R.drawable.camera_reset_g8,
                R.drawable.img_connection_wifi_g8, R.drawable.bind_scan_guide_outdoor,
                R.drawable.img_bind_g8, R.drawable.img_g8_camera);
        registerDefaultConfig("h31", R.string.system_name_H31, R.drawable.choose_camera_type_h31,
                R.drawable.img_camera_front_glint_h31, R.drawable.camera_reset_g8,
                R.drawable.img_connection_wifi_h31, R.drawable.bind_h31_scan_guide_outdoor,
                R.drawable.img_bind_h31, R.drawable.img_g8_camera);
        registerDefaultConfig("h20", R.string.system_name_H20, R.drawable.choose_camera_type_h20,
                R.drawable.img_camera_front_glint_h20, R.drawable.camera_reset_h20,
                R.drawable.img_connection_wifi_h20, R.drawable.bind_scan_guide_cloud,
                R.drawable.img_bind_h20, R.drawable.img_h20_camera);
        registerDefaultConfig("h19", R.string.system_name_H19, R.drawable.choose_camera_type_g3,
                R.drawable.img_camera_front_glint_g3, R.drawable.camera_reset_g3,
                R.drawable.img_connection_wifi_g3, R.drawable.bind_scan_guide_cloud,
                R.drawable.img_bind_g3, R.drawable.img_g3_camera);
        registerDefaultConfig("yunyi.camera.htwo1", R.string.my_camera_H21,
                R.drawable.choose_camera_type_g2, R.drawable.img_camera_front_glint_g2,
                R.drawable.camera_reset_g2, R.drawable.img_connection_wifi_g2,
                R.drawable.bind_scan_guide_card_device, R.drawable.img_bind_g2,
                R.drawable.img_g2_camera);
        registerDefaultConfig("yunyi.camera.v1", R.string.system_name_homeCamera,
                R.drawable.choose_camera_type_g1, R.drawable.img_camera_front_glint_g1,
                R.drawable.camera_reset_g1, R.drawable.img_connection_wifi_g1,
                R.drawable.bind_scan_guide_card_device, R.drawable.img_bind_g1,
                R.drawable.img_g1_camera);
        registerDefaultConfig("y32", R.string.system_name_Y32, R.drawable.choose_camera_type_y32,
                R.drawable.img_camera_front_glint_g32, R.drawable.camera_reset_g30,
                R.drawable.img_connection_wifi_g32, R.drawable.bind_scan_guide_y32,
                R.drawable.img_bind_g32, R.drawable.img_g32_camera);
        registerDefaultConfig("y31", R.string.system_name_Y31, R.drawable.choose_camera_type_y31,
                R.drawable.img_camera_front_glint_g6, R.drawable.camera_reset_g8,
                R.drawable.img_connection_wifi_g6, R.drawable.bind_scan_guide_card_device,
                R.drawable.img_bind_g6, R.drawable.img_g6_camera);
        registerDefaultConfig("y30", R.string.system_name_Y30, R.drawable.choose_camera_type_y30,
                R.drawable.img_camera_front_glint_g30, R.drawable.camera_reset_g30,
                R.drawable.img_connection_wifi_g30, R.drawable.bind_scan_guide_y32,
                R.drawable.img_bind_g30, R.drawable.img_g30_camera);
        registerDefaultConfig("y30ga", R.string.system_name_Y30, R.drawable.choose_camera_type_y30,
                R.drawable.img_camera_front_glint_g30, R.drawable.camera_reset_g30,
                R.drawable.img_connection_wifi_g30, R.drawable.bind_scan_guide_y32,
                R.drawable.img_bind_g30, R.drawable.img_g30_camera);
        registerDefaultConfig("y25", R.string.system_name_Y25, R.drawable.choose_camera_type_y25,
                R.drawable.img_camera_front_glint_g25, R.drawable.camera_reset_g25,
                R.drawable.img_connection_wifi_g25, R.drawable.bind_scan_guide_card_device,
                R.drawable.img_bind_g25, R.drawable.img_g25_camera);
        registerDefaultConfig("yunyi.camera.y20", R.string.system_name_Y20,
                R.drawable.choose_camera_type_g6, R.drawable.img_camera_front_glint_g6,
                R.drawable.camera_reset_g6, R.drawable.img_connection_wifi_g6,
                R.drawable.bind_scan_guide_card_device, R.drawable.img_bind_g6,
                R.drawable.img_g6_camera);
        registerDefaultConfig("y20ga", R.string.system_name_Y20, R.drawable.choose_camera_type_g6,
                R.drawable.img_camera_front_glint_g6, R.drawable.camera_reset_g6,
                R.drawable.img_connection_wifi_g6, R.drawable.bind_scan_guide_card_device,
                R.drawable.img_bind_g6, R.drawable.img_g6_camera);
        registerDefaultConfig("y21ga", R.string.system_name_Y20, R.drawable.choose_camera_type_g6,
                R.drawable.img_camera_front_glint_g6, R.drawable.camera_reset_g6,
                R.drawable.img_connection_wifi_g6, R.drawable.bind_scan_guide_card_device,
                R.drawable.img_bind_g6, R.drawable.img_g6_camera);
        registerDefaultConfig("y28ga", R.string.pairing_device_y28, R.drawable.choose_camera_type_y28ga,
                R.drawable.img_camera_front_glint_y28ga, R.drawable.camera_reset_y28ga,
                R.drawable.img_connection_wifi_y28ga, R.drawable.bind_scan_guide_card_device,
                R.drawable.img_bind_y28ga, R.drawable.img_y28ga_camera_front);
        // "r30gb" takes the Y20 name string and the r30ga drawables apart from its own thumbnail.
        registerDefaultConfig("r30gb", R.string.system_name_Y20, R.drawable.choose_camera_type_r30gb,
                R.drawable.img_camera_front_glint_r30ga, R.drawable.camera_reset_r30ga,
                R.drawable.img_connection_wifi_r30ga, R.drawable.bind_scan_guide_r30ga,
                R.drawable.img_bind_r30ga, R.drawable.img_r30ga_camera_front);
        registerDefaultConfig("y19", R.string.system_name_Y19, R.drawable.choose_camera_type_g9,
                R.drawable.img_camera_front_glint_g9, R.drawable.camera_reset_g9,
                R.drawable.img_connection_wifi_g9, R.drawable.bind_scan_guide_cloud,
                R.drawable.img_bind_g9, R.drawable.img_g9_camera);
        registerDefaultConfig("y501c", R.string.baby_camera_nameCap, R.drawable.y501_final_rabbit_front,
                R.drawable.img_camera_front_glint_y501, R.drawable.camera_reset_y501,
                R.drawable.img_connection_wifi_y501, R.drawable.bind_scan_guide_y501,
                R.drawable.img_bind_y501, R.drawable.img_y501_camera);
        // Sub-device registrations add the "n10_subdevice" icon that getSubDeviceImage reads. The
        // six zeros are stored as 0 ids, and a stored 0 is returned as 0 rather than replaced by
        // the default.
        registerSubDeviceConfig("w10", R.string.system_name_W10, R.drawable.choose_camera_type_w10,
                0, 0, 0, 0, 0, 0, R.drawable.ic_n10_subdevice_camera);
        // "n10" goes through registerDefaultConfig, so its map has no "n10_subdevice" key, and its
        // zero ids are returned as 0.
        registerDefaultConfig("n10", R.string.hub_kami, R.drawable.choose_camera_type_n10, 0, 0, 0, 0, 0, 0);
        registerSubDeviceConfig("n20", R.string.system_name_N20, R.drawable.choose_camera_type_n20,
                0, 0, 0, 0, 0, 0, R.drawable.ic_n10_subdevice_sensor);
        registerSubDeviceConfig("n30", R.string.system_name_N30, R.drawable.choose_camera_type_n30,
                0, 0, 0, 0, 0, 0, R.drawable.ic_n10_subdevice_pir);
        registerSubDeviceConfig("w102", R.string.system_name_W102, R.drawable.choose_camera_type_w102,
                R.drawable.img_camera_front_glint_w102, R.drawable.camera_reset_w102,
                R.drawable.img_connection_wifi_w102, R.drawable.bind_w102_scan_guide_outdoor,
                R.drawable.img_bind_w102, R.drawable.img_w102_camera, R.drawable.ic_n10_subdevice_camera);
        registerDefaultConfig("h51ga", R.string.pairing_device_h50_51, R.drawable.choose_camera_type_h50ga,
                R.drawable.img_camera_front_glint_h50ga, R.drawable.camera_reset_h50ga,
                R.drawable.img_connection_wifi_h50ga, R.drawable.bind_scan_guide_h50ga,
                R.drawable.img_bind_h50ga, R.drawable.img_h50ga_camera);
        registerDefaultConfig("h52ga", R.string.pairing_device_h52, R.drawable.choose_camera_type_h52ga,
                R.drawable.img_camera_front_glint_h50ga, R.drawable.camera_reset_h50ga,
                R.drawable.img_connection_wifi_h50ga, R.drawable.bind_scan_guide_h50ga,
                R.drawable.img_bind_h50ga, R.drawable.img_h50ga_camera);
        registerDefaultConfig("h53ga", R.string.pairing_device_h50_51, R.drawable.choose_camera_type_h50ga,
                R.drawable.img_camera_front_glint_h50ga, R.drawable.camera_reset_h50ga,
                R.drawable.img_connection_wifi_h50ga, R.drawable.bind_scan_guide_h50ga,
                R.drawable.img_bind_h50ga, R.drawable.img_h50ga_camera);
        registerDefaultConfig("h50ga", R.string.pairing_device_h50_51, R.drawable.choose_camera_type_h50ga,
                R.drawable.img_camera_front_glint_h50ga, R.drawable.camera_reset_h50ga,
                R.drawable.img_connection_wifi_h50ga, R.drawable.bind_scan_guide_h50ga,
                R.drawable.img_bind_h50ga, R.drawable.img_h50ga_camera);
        registerSubDeviceConfig("w102s", R.string.system_name_W102, R.drawable.choose_camera_type_w102,
                R.drawable.img_camera_front_glint_w102, R.drawable.camera_reset_w102,
                R.drawable.img_connection_wifi_w102, R.drawable.bind_w102_scan_guide_outdoor,
                R.drawable.img_bind_w102, R.drawable.img_w102_camera, R.drawable.ic_n10_subdevice_camera);
        registerDefaultConfig("d201", R.string.system_name_D201, R.drawable.choose_camera_type_d201,
                R.drawable.img_camera_front_glint_d201, R.drawable.camera_reset_d201,
                R.drawable.img_connection_wifi_d201, R.drawable.bind_scan_guide_d201,
                R.drawable.img_bind_d201, R.drawable.img_d201_camera);
        registerSubDeviceConfig("w12ga", R.string.system_name_w12ga, R.drawable.choose_camera_type_w102,
                R.drawable.img_camera_front_glint_w102, R.drawable.camera_reset_w102,
                R.drawable.img_connection_wifi_w102, R.drawable.bind_w102_scan_guide_outdoor,
                R.drawable.img_bind_w102, R.drawable.img_w102_camera, R.drawable.ic_n10_subdevice_camera);
        // "r40ga" uses the same drawable for both its thumbnail and its big image.
        registerDefaultConfig("r40ga", R.string.system_name_R40GA, R.drawable.img_r40ga_bind4,
                R.drawable.img_camera_front_glint_r40ga, R.drawable.camera_reset_r40ga,
                R.drawable.img_connection_wifi_r40ga, R.drawable.bind_scan_guide_card_device_r40ga,
                R.drawable.img_bind_r40ga, R.drawable.img_r40ga_bind4);
        registerDefaultConfig("h60ga", R.string.YICamera_4Pro, R.drawable.choose_camera_type_h60ga,
                R.drawable.img_camera_front_glint_h60ga, R.drawable.camera_reset_h60ga,
                R.drawable.img_connection_wifi_h60ga, R.drawable.bind_scan_guide_h60ga,
                R.drawable.img_bind_h60ga, R.drawable.img_h60ga_camera_front);
    }

    /**
     * Builds a new map of the eight resource keys and stores it under model, replacing any earlier
     * map for that model. The values are taken as given, so 0 is stored and later returned as 0.
     */
    public static void registerDefaultConfig(String model, int name, int thumbnail, int blink,
                                             int reset, int configWifi, int qrScan, int binding,
                                             int bigImage) {
        HashMap<String, Integer> config = new HashMap<>();
        config.put("name", name);
        config.put("thumbnail", thumbnail);
        config.put("blink", blink);
        config.put("reset", reset);
        config.put("configwifi", configWifi);
        config.put("qrscan", qrScan);
        config.put("binding", binding);
        config.put("bigimage", bigImage);
        deviceConfigs.put(model, config);
    }

    /**
     * Same as registerDefaultConfig plus the "n10_subdevice" icon. Only models registered here
     * carry a value that getSubDeviceImage can read, because the default map lacks that key.
     */
    public static void registerSubDeviceConfig(String model, int name, int thumbnail, int blink,
                                               int reset, int configWifi, int qrScan, int binding,
                                               int bigImage, int subDeviceIcon) {
        HashMap<String, Integer> config = new HashMap<>();
        config.put("name", name);
        config.put("thumbnail", thumbnail);
        config.put("blink", blink);
        config.put("reset", reset);
        config.put("configwifi", configWifi);
        config.put("qrscan", qrScan);
        config.put("binding", binding);
        config.put("n10_subdevice", subDeviceIcon);
        config.put("bigimage", bigImage);
        deviceConfigs.put(model, config);
    }

    /**
     * Static and uncached: each call asks DeviceFeatureManager again for the feature of modelAlias
     * and returns its bind approach code.
     */
    public static int getBindApproach(String modelAlias) {
        DeviceFeatureManager manager = DeviceFeatureManager.getInstance();
        DeviceFeature feature = manager.getFeature(modelAlias);
        return feature.getBindApproach();
    }

    /**
     * Only product id "10000" is checked, by asking DeviceFeatureManager whether deviceNumber
     * carries a known identifier prefix. Any other product id, including null, is accepted.
     */
    public static boolean isProductSupported(String productId, String deviceNumber) {
        if ("10000".equals(productId)) {
            return DeviceFeatureManager.getInstance().hasIdentifierPrefix(deviceNumber);
        }
        return true;
    }

    /**
     * Needs a serial of at least 15 characters because it reads characters 11 to 14 first; when
     * those spell "2015" the result is "yunyi.camera.v1" before the second character is examined.
     * Otherwise the second character picks the model: 'F' defers to the hardware code at indexes 5
     * and 6, and 'a' or any unlisted character gives "yunyi.camera.v1".
     */
    public static String parseProductType(String serialNumber) {
        if (serialNumber.substring(11, 15).equals("2015")) {
            return "yunyi.camera.v1";
        }

        // For example, a serial with 'C' at index 1 (and no "2015" at 11–14) gives "h30", while
        // '8' and '9' both give "yunyi.camera.y20".
        char prefix = serialNumber.charAt(1);
        if (prefix == 'C') {
            return "h30";
        }
        if (prefix != 'a') {
            if (prefix == 'E') {
                return "y10";
            }
            if (prefix == 'F') {
                return parseHardwareType(serialNumber);
            }
            switch (prefix) {
                case '3':
                    return "h19";
                case '4':
                    return "yunyi.camera.htwo1";
                case '5':
                    return "h20";
                case '6':
                    return "yunyi.camera.mj1";
                case '8':
                case '9':
                    return "yunyi.camera.y20";
                default:
                    return "yunyi.camera.v1";
            }
        }
        return "yunyi.camera.v1";
    }

    /**
     * 从硬件类型代码解析产品类型
     * @param serialNumber 序列号
     * @return 产品类型
     */
    private static String parseHardwareType(String serialNumber) {
        // The two characters at indexes 5 and 6 are the hardware code, so the serial must be at
        // least 7 long. For example, a code of "29" resolves to "y30ga".
        String hardwareType = serialNumber.substring(5, 7);
        if (TextUtils.isEmpty(hardwareType)) {
            return "yunyi.camera.v1";
        }

        // Matching is exact and case-sensitive, so "0e" falls to the default while "0E" gives
        // "yunyi.camera.y20". Some results, such as "y25ga", "y29ga" and "h31ga", have no map in
        // the static block, so their resource lookups use the default config.
        switch (hardwareType) {
            case "13":
                return "y32";
            case "02":
                return "y30";
            case "03":
                return "y31";
            case "04":
                return "y19";
            case "17":
            case "0E":
            case "21":
                return "yunyi.camera.y20";
            case "25":
            case "0D":
                return "y25";
            case "18":
                return "h30";
            case "1E":
                return "h20";
            case "05":
                return "n10";
            case "06":
                return "n20";
            case "07":
                return "n30";
            case "1A":
                return "w10";
            case "26":
                return "h31";
            case "27":
                return "w102";
            case "31":
            case "46":
                return "y20ga";
            case "32":
                return "y25ga";
            case "29":
                return "y30ga";
            case "36":
                return "r30gb";
            case "23":
                return "y501c";
            case "39":
                return "y29ga";
            case "48":
                return "y28ga";
            case "44":
                return "y21ga";
            case "40":
                return "h50ga";
            case "45":
                return "h51ga";
            case "49":
                return "h52ga";
            case "53":
                return "h53ga";
            case "59":
                return "h30ga";
            case "63":
                return "h31ga";
            case "33":
                return "d201";
            case "64":
                return "w12ga";
            case "66":
                return "w102s";
            case "60":
                return "h60ga";
            default:
                return "yunyi.camera.v1";
        }
    }

    /**
     * Maps a server product type to a model string, falling back to "y25". Numeric codes of one or
     * two digits and "10000" go to DeviceFeatureManager.getModelFromServerModel together with
     * model. Other strings of three or more characters are judged by their first three letters.
     */
    public static String resolveProductType(String productType, String model) {
        String resolved = "y25";
        if (!TextUtils.isEmpty(productType)) {
            Pattern numericPattern = Pattern.compile("^\\d{1,2}$");
            // "53" is rewritten before the numeric test, so it is looked up as server model "38".
            if ("53".equals(productType)) {
                productType = "38";
            }
            Matcher matcher = numericPattern.matcher(productType);
            // A one- or two-digit code such as "7" is resolved by the server-model table; if that
            // returns null, the guard at the end turns it into "y25".
            if (matcher.matches()) {
                resolved = DeviceFeatureManager.getModelFromServerModel(productType, model);
            } else {
                if (productType.equals("10000")) {
                    resolved = DeviceFeatureManager.getModelFromServerModel(productType, model);
                } else if (productType.length() >= 3) {
                    // For example, "h30ga" becomes "H30" and resolves to "h30", "y20ga" becomes
                    // "Y20" and returns "yunyi.camera.y20" at once, and "y25ga" gets "y25".
                    String productTypeuperCase = productType.substring(0, 3).toUpperCase();
                    // 65535 is the largest char value and serves as the no-match marker; 0 and 1
                    // mark "Y20" and "H30".
                    char c = 65535;
                    // 70821 and 87127 are the String.hashCode values of "H30" and "Y20". The
                    // equals checks inside each case reject other strings that happen to share a
                    // hash.
                    switch (productTypeuperCase.hashCode()) {
                        case 70821:
                            if (productTypeuperCase.equals("H30")) {
                                c = 1;
                            }
                            break;
                        case 87127:
                            if (productTypeuperCase.equals("Y20")) {
                                c = 0;
                            }
                            break;
                    }
                    if (c == 0) {
                        return "yunyi.camera.y20";
                    }
                    if (c != 1) {
                        resolved = "y25";
                    } else {
                        resolved = "h30";
                    }
                }
            }
        }
        if (resolved == null) {
            resolved = "y25";
        }
        return resolved;
    }

    /**
     * Returns id unchanged only when its first three characters are "H30" or "Y20", ignoring case;
     * anything else gives "". For example, "y20ga" is kept, while "10", "ab" and "y25xx" all
     * become "".
     */
    public static String filterSupportedId(String id) {
        if (TextUtils.isEmpty(id) || Pattern.compile("^\\d{1,2}$").matcher(id).matches() || id.length() < 3) {
            return "";
        }
        String prefix = id.substring(0, 3).toUpperCase();
        char c = 65535;
        switch (prefix.hashCode()) {
            case 70821:
                if (prefix.equals("H30")) {
                    c = 1;
                    break;
                }
                break;
            case 87127:
                if (prefix.equals("Y20")) {
                    c = 0;
                    break;
                }
                break;
        }
        if (c != 0 && c != 1) {
            return "";
        }
        return id;
    }

    /**
     * Fetched once per instance from the current deviceModel, and every feature-based check below
     * goes through it. Setting deviceModel after the first call leaves the earlier feature in
     * place.
     */
    private DeviceFeature getDeviceFeature() {
        if (this.deviceFeature == null) {
            DeviceFeatureManager manager = DeviceFeatureManager.getInstance();
            this.deviceFeature = manager.getFeature(this.deviceModel);
        }
        return this.deviceFeature;
    }

    /**
     * Reads the model's map and falls back to defaultDeviceConfig when the model is unknown or its
     * map lacks the key. For example, ("y10", "reset") uses the default because no "y10" map is
     * registered. The default map holds only the eight keys that registerDefaultConfig writes, so
     * a key outside those has no fallback value.
     */
    public static int getConfigValue(String model, String key) {
        HashMap<String, Integer> config = deviceConfigs.get(model);
        if (config == null) {
            return defaultDeviceConfig.get(key);
        }
        Integer value = config.get(key);
        if (value == null) {
            return defaultDeviceConfig.get(key);
        }
        return value;
    }

    /**
     * Static and uncached, unlike the instance checks: it looks up the feature for deviceModel on
     * each call and is true only for a flag of exactly 1.
     */
    public static boolean hasSoundBinding(String deviceModel) {
        DeviceFeatureManager manager = DeviceFeatureManager.getInstance();
        DeviceFeature feature = manager.getFeature(deviceModel);
        return feature.getSoundBinding() == 1;
    }

    /**
     * Feature flags are ints, and only exactly 1 counts as supported; 0, 2 or any other value
     * reads as false. The other is…Supported checks follow the same pattern.
     */
    public boolean isImageReverseSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getImageReverseSupport() == 1;
    }

    /**
     * Overwrites any earlier value under the same key.
     */
    public void putExtra(String key, String value) {
        this.extraParams.put(key, value);
    }

    public boolean isD201() {
        return "d201".equals(this.deviceModel);
    }

    /**
     * Updates this instance in place from a fresher copy of the same device; identity (uid) and
     * the cached feature are not touched.
     */
    public void copyFrom(DeviceInfo other) {
        // Copies only when other has the same uid (see equals); for any other device, or null,
        // nothing changes.
        if (equals(other)) {
            this.did = other.did;
            this.deviceModel = other.deviceModel;
            this.nickName = other.nickName;
            this.isFavorite = other.isFavorite;
            this.isPrivate = other.isPrivate;
            this.isPublic = other.isPublic;
            this.isOwner = other.isOwner;
            this.wifiSsid = other.wifiSsid;
            this.description = other.description;
            this.qrCode = other.qrCode;
            this.latitude = other.latitude;
            this.longitude = other.longitude;
            this.ipAddress = other.ipAddress;
            this.macAddress = other.macAddress;
            this.productId = other.productId;
            this.parentUid = other.parentUid;
            this.groupId = other.groupId;
            this.ownerType = other.ownerType;
            this.shareStatus = other.shareStatus;
            this.productKey = other.productKey;
            this.isMarked = other.isMarked;
            this.signalStrength = other.signalStrength;
            this.batteryLevel = other.batteryLevel;
            this.isMarked = other.isMarked;
            this.isAutoUpdate = other.isAutoUpdate;
            this.signalLevel = other.signalLevel;
            this.firmwareVersion = other.firmwareVersion;
            this.shareId = other.shareId;
            this.sortOrder = other.sortOrder;
            this.ipcType = other.ipcType;
            this.wifiType = other.wifiType;
            this.bindStatus = other.bindStatus;
            this.isGuest = other.isGuest;
            this.hardwareVersion = other.hardwareVersion;
            this.softwareVersion = other.softwareVersion;
            this.alarmMode = other.alarmMode;
            // An empty or null incoming thumbnailUrl keeps the current one.
            if (!TextUtils.isEmpty(other.thumbnailUrl)) {
                this.thumbnailUrl = other.thumbnailUrl;
            }
            // Online state and heartbeat are copied only when this device's feature has
            // onlineStatusP2p 0. The lookup runs after deviceModel was overwritten above, so on a
            // fresh instance it uses the copied model.
            if (getDeviceFeature().getOnlineStatusP2p() == 0) {
                this.isOnline = other.isOnline;
                this.heartbeatTime = other.heartbeatTime;
            }
        }
    }

    /**
     * The interface serial number comes from modelName.
     */
    @Override
    public String getSerialNumber() {
        return this.modelName;
    }

    public boolean isV1() {
        if ("yunyi.camera.v1".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isVoiceInteractionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getVoiceInteractionSupport() == 1;
    }

    public boolean isH19() {
        if ("h19".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isVoiceWarningSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getVoiceWarningSupport() == 1;
    }

    /**
     * Both getFirmwareVersion and getPinCode return ownerId, so a change to that field shows in
     * both.
     */
    @Override
    public String getFirmwareVersion() {
        return this.ownerId;
    }

    public boolean isH20() {
        if ("h20".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isHtwo1() {
        if ("yunyi.camera.htwo1".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isH30() {
        if ("h30".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isH31() {
        return "h31".equals(this.deviceModel);
    }

    public boolean isH31ga() {
        return "h31ga".equals(this.deviceModel);
    }

    /**
     * The isBound() method reads the feature's MstarAudioAECSupport flag and is separate from the
     * isBound field that toP2PDevice passes to the SDK.
     */
    @Override
    public boolean isBound() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getMstarAudioAECSupport() == 1;
    }

    public boolean isH60ga() {
        return "h60ga".equals(this.deviceModel);
    }

    /**
     * Reads shareStatus, not the isOnline field; a shareStatus of 0 also makes isExpired true.
     */
    @Override
    public boolean isOnline() {
        return shareStatus == 0;
    }

    public boolean isMj1() {
        if ("yunyi.camera.mj1".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isAbnormalSoundDetectionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getAbnormalSoundDetectionSupport() == 1;
    }

    public boolean isN10() {
        return "n10".equals(this.deviceModel);
    }

    public boolean isN20() {
        return "n20".equals(this.deviceModel);
    }

    public boolean isN30() {
        return "n30".equals(this.deviceModel);
    }

    public boolean isR40ga() {
        return "r40ga".equals(this.deviceModel);
    }

    public boolean isW10() {
        return "w10".equals(this.deviceModel);
    }

    public boolean isW102() {
        return "w102".equals(this.deviceModel);
    }

    public boolean isW102s() {
        return "w102s".equals(this.deviceModel);
    }

    public boolean isAlarmRegionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getAlarmRegionSupport() == 1;
    }

    public boolean isW12ga() {
        return "w12ga".equals(this.deviceModel);
    }

    public boolean isAlarmRingSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getAlarmRingSupport() == 1;
    }

    public boolean isY10() {
        if ("y10".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isAlertSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getAlertSupport() == 1;
    }

    public boolean isY19() {
        if ("y19".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isBabyCamSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getBabyCamSupport() == 1;
    }

    public boolean isY20() {
        if ("yunyi.camera.y20".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isBabycryDetectionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getBabycryDetectionSupport() == 1;
    }

    public boolean isY25() {
        if ("y25".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isCloudSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getCloudSupport() == 1;
    }

    public boolean isY30() {
        if ("y30".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    /**
     * A null other sorts before this device. Devices without isFavorite come before favorites,
     * online devices (by field) before offline ones, and ties fall to nickName order, with 1
     * whenever either nickName is null. For example, a favorite that is online compared with a
     * non-favorite that is offline gives 1, because the favorite check decides first.
     */
    @Override
    public int compareTo(DeviceInfo other) {
        if (other == null) {
            return 1;
        } else if (this.isFavorite != other.isFavorite) {
            return this.isFavorite ? 1 : -1;
        } else if (this.isOnline != other.isOnline) {
            return this.isOnline ? -1 : 1;
        } else {
            if (this.nickName != null && other.nickName != null) {
                return this.nickName.compareTo(other.nickName);
            }
            return 1;
        }
    }

    public boolean isY31() {
        if ("y31".equals(this.deviceModel)) {
            return true;
        }
        return false;
    }

    public boolean isControlPannelSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getControlpannelSupport() == 1;
    }

    public boolean isY32() {
        return "y32".equals(this.deviceModel);
    }

    @Override
    public boolean supportsFeature(com.syvolin.base.bean.DeviceFeature feature) {
        if (feature == com.syvolin.base.bean.DeviceFeature.batteryOnly) {
            return isW102();
        }
        if (feature == com.syvolin.base.bean.DeviceFeature.cloud16XSupport) {
            return isY31();
        }
        // Fills the cache through getDeviceFeature, then reads the cached field.
        getDeviceFeature();
        if (this.deviceFeature != null) {
            try {
                // Feature flags are looked up by the enum constant's name on the feature bean
                Field field = this.deviceFeature.getClass().getDeclaredField(feature.name());
                if (field != null) {
                    field.setAccessible(true);
                    int value = field.getInt(this.deviceFeature);
                    return value == 1;
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                AntsLog.E("no such feature " + e.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The three type checks compare the feature's device type with DeviceFeature's hub, sensor and
     * wireless camera constants.
     */
    public boolean isGateway() {
        return getDeviceType() == DeviceFeature.DEVICETYPE_HUB;
    }

    public boolean isSensor() {
        return getDeviceType() == DeviceFeature.DEVICETYPE_SENSOR;
    }

    public boolean isAccessory() {
        return getDeviceType() == DeviceFeature.DEVICETYPE_WIRELESS_CAMERA;
    }

    /**
     * Same answer as isControlPannelSupported.
     */
    public boolean isFullFeatured() {
        return isControlPannelSupported();
    }

    /**
     * Answers from the isOnline field, unlike isOnline(), which reads shareStatus.
     */
    @Override
    public boolean isAvailable() {
        return isOnline;
    }

    public int getDeviceType() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getDeviceType();
    }

    /**
     * True only when the feature's usingYiServer value is 0 and RegionManager reports China; any
     * other value, or another region, gives false. isShared delegates here.
     */
    public boolean isUsingThirdPartyServer() {
        DeviceFeature feature = getDeviceFeature();
        int usingServer = feature.getUsingYiServer();
        return usingServer == 0 && RegionManager.isChina();
    }

    /**
     * The interface name is the uid, and refresh queues the sync under it.
     */
    @Override
    public String getName() {
        return this.uid;
    }

    public boolean isEchoShowSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getEchoShowSupport() == 1;
    }

    /**
     * Requires both the "yunyi.camera.mj1" model and the China region.
     */
    public boolean isMj1Supported() {
        return isMj1() && RegionManager.isChina();
    }

    /**
     * Returns shareStatus unchanged.
     */
    @Override
    public int getBatteryLevel() {
        return shareStatus;
    }

    public boolean isFaceDetectionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getFaceDetectionSupport() == 1;
    }

    public boolean isPlatformSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getPlatform() == 1;
    }

    /**
     * Follows the parent chain through isOnlineIncludingParent.
     */
    @Override
    public boolean isSharing() {
        return isOnlineIncludingParent();
    }

    public boolean isFaceRecognitionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getFaceRecognitionSupport() == 1;
    }

    public boolean isOnlineStatusP2pSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getOnlineStatusP2p() == 1;
    }

    /**
     * Returns firmwareVersion unchanged.
     */
    @Override
    public int getSignalStrength() {
        return firmwareVersion;
    }

    public String getFirmwareBranch() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getFirmwareBranch();
    }

    /**
     * Null and empty bindAccount both count as having no bound account.
     */
    public boolean hasBindAccount() {
        return TextUtils.isEmpty(this.bindAccount) ? false : true;
    }

    /**
     * Equal when the other object has exactly this class and the same uid, with two null uids
     * counting as equal. No other field takes part, which is what copyFrom and getSubDeviceCopies
     * rely on.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (DeviceInfo.class != other.getClass()) {
            return false;
        } else {
            DeviceInfo otherDevice = (DeviceInfo) other;
            if (this.uid == null) {
                if (otherDevice.uid != null) {
                    return false;
                }
            } else if (!this.uid.equals(otherDevice.uid)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Asks DeviceManager to queue a sync for this uid; the refreshed data arrives outside this
     * call.
     */
    @Override
    public void refresh() {
        DeviceManager.getDeviceManager().queueSyncDevice(getName());
    }

    public int getAlertReserveDays() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getAlertReserveDays();
    }

    /**
     * Decided by model string alone: every model except "n10", "n20" and "n30", unknown ones
     * included, counts as a camera.
     */
    public boolean isCameraDevice() {
        return !isN10() && !isN20() && !isN30();
    }

    @Override
    public String getAlias() {
        // Blurred snapshot path under the external cache root; for example, uid "A1" gives "<cache
        // root>/.ants/home/device_last_snapshot/A1Blur.jpg".
        return FileUtils.getExternalCacheRoot(AntsApplication.getInstance3()) + "/.ants/home/device_last_snapshot/" + this.uid + "Blur.jpg";
    }

    /**
     * Only "y10" and "w10" are excluded, by model string.
     */
    public boolean isStreamingDevice() {
        return !"y10".equals(this.deviceModel) && !"w10".equals(this.deviceModel);
    }

    /**
     * True only for a shareStatus of exactly 1.
     */
    @Override
    public boolean hasSdCard() {
        return shareStatus == 1;
    }

    /**
     * Gives null for a key that putExtra never stored.
     */
    public String getExtra(String key) {
        return this.extraParams.get(key);
    }

    /**
     * Uses uid only, matching equals: a null uid gives 31, and any other uid gives uid.hashCode()
     * + 31.
     */
    @Override
    public int hashCode() {
        int hash = 31;
        if (this.uid == null) {
            return 1 * hash;
        }
        return this.uid.hashCode() + hash;
    }

    /**
     * Answered by the "w102" model check alone.
     */
    @Override
    public boolean isRecording() {
        return isW102();
    }

    public boolean isLdcAdjustSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getLdcAdjustSupport() == 1;
    }

    /**
     * Returns the isStopped field, the same flag that toP2PDevice uses for the timezone offset.
     */
    @Override
    public boolean isCharging() {
        return isStopped;
    }

    public boolean isLightSwitchSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getLightSwitchSupport() == 1;
    }

    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public String getDid() {
        return did;
    }

    /** The device id shown to the user (the device table's showDid column). */
    @Override
    public String getShowDid() {
        return model;
    }

    @Override
    public String getNickName() {
        return nickName;
    }

    /** The device table's pinCode column. */
    @Override
    public String getPinCode() {
        return ownerId;
    }

    /** The device table's viewPassword column. */
    @Override
    public String getViewPassword() {
        return thumbnailUrl;
    }

    /** The last snapshot of the device's picture (the path getNickname gives). */
    @Override
    public String getLastDeviceSnapPath() {
        return getNickname();
    }

    /** The blurred last snapshot (the path getAlias gives). */
    @Override
    public String getLastBlurDeviceSnapPath() {
        return getAlias();
    }

    @Override
    public boolean isCloudDisabled() {
        return !isCloudSupported();
    }

    /** A device of the account's list is never hidden from it. */
    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getUid() {
        return uid;
    }

    public boolean isLocalPlaybackSpeedAdjustSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getLocalPlaybackSpeedAdjust() == 1;
    }

    public boolean isMotionCruiseSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getMotionCruiseSuppport() == 1;
    }

    @Override
    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * heartbeatTime plus 300000, in heartbeatTime's own unit; with the initial -1 it gives 299999.
     */
    public long getOfflineThreshold() {
        return this.heartbeatTime + 300000L;
    }

    public boolean isMotionTrackSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getMotionTrackSupport() == 1;
    }

    /**
     * Returns nickName.
     */
    @Override
    public String getIp() {
        return this.nickName;
    }

    /**
     * Instance form of getConfigValue keyed by deviceModel, with the same fallback to
     * defaultDeviceConfig for an unknown model or a missing key.
     */
    public int getDeviceConfigValue(String key) {
        HashMap<String, Integer> config = deviceConfigs.get(this.deviceModel);
        if (config == null) {
            return defaultDeviceConfig.get(key);
        }
        Integer value = config.get(key);
        if (value == null) {
            return defaultDeviceConfig.get(key);
        }
        return value;
    }

    /**
     * Walks up through parentUid: the device counts as online only if its own field is true and
     * every parent that DeviceManager can find is online too. A parent uid that DeviceManager does
     * not know leaves only the device's own flag.
     */
    public boolean isOnlineIncludingParent() {
        if (!TextUtils.isEmpty(this.parentUid)) {
            DeviceInfo parentDevice = DeviceManager.getDeviceManager().getDeviceByUid(this.parentUid);
            if (parentDevice != null) {
                return parentDevice.isOnlineIncludingParent() && this.isOnline;
            }
        }
        return this.isOnline;
    }

    /**
     * Returns deviceModel.
     */
    @Override
    public String getMacAddress() {
        return this.deviceModel;
    }

    public boolean isPanoramaSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getPanoramaSupport() == 1;
    }

    /**
     * Snapshot path under the external cache root ending in uid + ".jpg"; getLastDeviceSnapPath
     * returns this.
     */
    @Override
    public String getNickname() {
        return FileUtils.getExternalCacheRoot(AntsApplication.getInstance3()) + "/.ants/home/device_last_snapshot/" + this.uid + ".jpg";
    }

    /**
     * Turns alarmType into a localized tag: 769, 513 and 514 each have their own string, 1025 and
     * 1537 share the motion tag, and any other code gives "".
     */
    public String getAlarmTag(Context context) {
        switch (alarmType) {
            case 769:
                return context.getString(R.string.system_tag_operation);
            case 513:
                return context.getString(R.string.system_tag_open);
            case 514:
                return context.getString(R.string.system_tag_close);
            case 1025:
            case 1537:
                return context.getString(R.string.system_tag_motion);
            default:
                return "";
        }
    }

    /**
     * True only when the feature's power supply type is exactly 1.
     */
    public boolean hasPowerSupply() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getPowerSupplyType() == 1;
    }

    /** A device that can be reached now. */
    public boolean isConnectable() {
        // Goes through the isOnline() method, so it follows shareStatus == 0 rather than the
        // isOnline field.
        return isOnline();
    }

    /** A doorbell (the d-series model), whose alerts are rings. */
    public boolean isBellAlert() {
        return isD201();
    }

    /** The user's own device (isOwner). */
    public boolean isOwnerDevice() {
        return isOwner;
    }

    /** A device on the user's list that another account owns. */
    public boolean isSharedWithMe() {
        return !isOwner;
    }

    /**
     * A device shared with this account whose share grants the video permission (the first of the
     * share flags held in shareId), so its cloud videos may be viewed.
     */
    public boolean isShareCloudAllowed() {
        return BitFlags.decode(shareId).flagOne == 1;
    }

    /** Only the owner can share a device. */
    public boolean isShareable() {
        return isOwner;
    }

    /**
     * Delegates to isUsingThirdPartyServer, so it depends on the feature flag and the region, not
     * on the share fields.
     */
    @Override
    public boolean isShared() {
        return isUsingThirdPartyServer();
    }

    /**
     * A zero timestamp gives an empty string; any other value is formatted relative to now by
     * DateTimeUtil.
     */
    public String getLastAlarmTimeText(Context context) {
        return alarmTimestamp == 0L ? "" : DateTimeUtil.formatRelativeTimestamp(alarmTimestamp, context);
    }

    public boolean isPresetSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getPresetSupport() == 1;
    }

    /**
     * Returns the "thumbnail" resource id from the config table, the same value as
     * getThumbnailResId.
     */
    @Override
    public int getVolume() {
        return getDeviceConfigValue("thumbnail");
    }

    /**
     * Puts the percent from getBatteryPercent into five steps: above 75 is 4, 51–75 is 3, 26–50 is
     * 2, 1–25 is 1 and 0 is 0. For example, an empty batteryLevel with signalStrength -40 gives
     * percent 60 and bucket 3.
     */
    public int getBatteryLevelBucket() {
        int value = Integer.valueOf(getBatteryPercent());
        if (value > 75) {
            return 4;
        }
        if (value > 50) {
            return 3;
        }
        if (value > 25) {
            return 2;
        }
        return value > 0 ? 1 : 0;
    }

    public boolean isSceneSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getSceneSupport() == 1;
    }

    /**
     * Returns the live DeviceManager instances in the order their uids appear; uids the manager
     * does not know are skipped, and an empty list comes back when none are set.
     */
    public List<DeviceInfo> getSubDevices() {
        List<DeviceInfo> subDevices = new ArrayList<>();
        if (TextUtils.isEmpty(subDeviceIds)) {
            return subDevices;
        }
        // String.split drops trailing empty strings, so "a,b," yields two uids.
        String[] ids = subDeviceIds.split(",");
        if (ids.length > 0) {
            for (String subUid : ids) {
                DeviceInfo subDevice = DeviceManager.getDeviceManager().getDeviceByUid(subUid);
                if (subDevice != null) {
                    subDevices.add(subDevice);
                }
            }
        }
        return subDevices;
    }

    public boolean isSdcardSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getSdcardSupport() == 1;
    }

    @Override
    public String getCoverUrl() {
        return did;
    }

    /**
     * Builds detached copies of the sub-devices, so callers can change the copies without touching
     * DeviceManager's instances.
     */
    public List<DeviceInfo> getSubDeviceCopies() {
        List<DeviceInfo> subDevices = new ArrayList<>();
        if (TextUtils.isEmpty(subDeviceIds)) {
            return subDevices;
        }
        String[] ids = subDeviceIds.split(",");
        if (ids.length > 0) {
            for (String subUid : ids) {
                DeviceInfo subDevice = DeviceManager.getDeviceManager().getDeviceByUid(subUid);
                if (subDevice != null) {
                    // Sub-devices whose type is 4 are left out unless RegionFlags.isDefault is
                    // set.
                    if (RegionFlags.isDefault || subDevice.getDeviceType() != 4) {
                        DeviceInfo copy = new DeviceInfo();
                        // The uid must be set before copyFrom, whose equality test needs matching
                        // uids; without it nothing would be copied.
                        copy.uid = subUid;
                        copy.copyFrom(subDevice);
                        // An offline parent forces each copy offline. Otherwise the copy keeps
                        // copyFrom's result, or the initial true when copyFrom skipped the online
                        // state.
                        if (!this.isOnline) {
                            copy.isOnline = false;
                        }
                        subDevices.add(copy);
                    }
                }
            }
        }
        return subDevices;
    }

    @Override
    public String toString() {
        // Log text as key=value pairs, each ending in ';'; isOnLine shows the field, not the
        // isOnline() method.
        return "UID=" + this.uid + ";" + "DID=" + this.did + ";" + "UUID=" + this.uuid + ";" + "nickName=" + this.nickName + ";" + "description=" + this.description + ";" + "isOnLine=" + this.isOnline + ";" + "mac=" + this.macAddress + ";" + "productId=" + this.productId + ";" + "isPublic=" + this.isPublic + ";" + "isLightOn=" + this.isLightOn + ";" + "isLiveOn=" + this.isLiveOn + ";";
    }

    /**
     * Meaningful only for models registered through registerSubDeviceConfig, since only those maps
     * carry the "n10_subdevice" key.
     */
    public int getSubDeviceImage() {
        return getDeviceConfigValue("n10_subdevice");
    }

    public boolean isSpeed2XSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getSpeed2XSupport() == 1;
    }

    /**
     * Returns isGuest.
     */
    @Override
    public boolean isLocked() {
        return isGuest;
    }

    public int getThumbnailResId() {
        return getDeviceConfigValue("thumbnail");
    }

    public boolean isStatusLedSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getStatusLEDSupport() == 1;
    }

    /**
     * Returns the text before the first ':' in tnpLicenseKey, or the whole key when it has no
     * colon. A null key throws inside split, and the handler logs it and returns "".
     */
    public String getTnpLicenseKeyPrefix() {
        try {
            return tnpLicenseKey.split(":")[0];
        } catch (Exception e) {
            AntsLog.d("DeviceInfo", "getTnpLicenseDeviceKey exception:" + e.getMessage());
            return "";
        }
    }

    /**
     * Unlike the flag checks, this compares the feature's audio mode with 2.
     */
    public boolean isTwoWayAudio() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getAudioMode() == 2;
    }

    /**
     * Gives a percent as text from 0 to 100. A parsed batteryLevel from 1 to 100 is used as is. An
     * unparsable value such as "" becomes -1 and, like 0, falls back to signalStrength.
     */
    public String getBatteryPercent() {
        int level;
        try {
            level = Integer.valueOf(this.batteryLevel);
        } catch (Exception e) {
            level = -1;
        }
        if (level > 0 && level <= 100) {
            return String.valueOf(level);
        }
        // 如果没有电池电量信息，则使用信号强度
        if (this.signalStrength >= -10) {
            // 满信号100%
            return "100";
        }
        if (this.signalStrength <= -85) {
            // 信号过弱0%
            return "0";
        }
        // 其余状态
        int sum = Math.abs(-85) + this.signalStrength;
        // (0, 75)
        return String.valueOf(sum * 100 / 75);
    }

    public boolean isTimeSwitchSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getTimeSwitchSupport() == 1;
    }

    /**
     * True when shareStatus is 0 or the third share flag decoded from shareId is 1; the first
     * condition is the same one that makes isOnline() true.
     */
    @Override
    public boolean isExpired() {
        BitFlags bitFlags = BitFlags.decode(shareId);
        return shareStatus == 0 || bitFlags.flagThree == 1;
    }

    public boolean isHumanMovingDetectionSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getHumanMovingDetectionSupport() == 1;
    }

    public boolean isTimelapseSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getTimelapseSupport() == 1;
    }

    @Override
    public String getTimezone() {
        return timezone;
    }

    public boolean isHumanTrackSupported() {
        DeviceFeature feature = getDeviceFeature();
        return feature.getHumanTrackSupport() == 1;
    }

    /**
     * Builds the SDK device from uid, password, thumbnailUrl, channel count, serial, license
     * prefix, a P2P type derived from the model, the auto-update flag, a timezone offset from
     * isStopped and the smart-service flag.
     */
    public P2PDevice toP2PDevice() {
        // "y30" is the starting type, so "y30" itself keeps it through the empty branch below.
        String pType = "y30";
        if (isV1()) {
            pType = "yunyi.camera.v1";
        } else if (isH19()) {
            pType = "h19";
        } else if (isHtwo1()) {
            pType = "yunyi.camera.htwo1";
        } else if (isMj1()) {
            pType = "yunyi.camera.mj1";
        } else if (isH20()) {
            pType = "h20";
        } else if (isY20()) {
            pType = "yunyi.camera.y20";
        } else if (isY10()) {
            pType = "y10";
        } else if (isY19()) {
            pType = "y19";
        } else if (isH30()) {
            pType = "h30";
        } else if (isY25()) {
            pType = "y25";
        } else if (isY31()) {
            pType = "y31";
        } else if (!isY30()) {
            if (isN10()) {
                pType = "n10";
            } else if (isW10()) {
                pType = "w10";
            } else if (isH31() || isY32()) {
                pType = "y30";
            } else if (isD201()) {
                pType = "d201";
            } else if (isW12ga()) {
                pType = "w12ga";
            } else if (isW102s()) {
                pType = "w102s";
            } else {
                // Any other model goes through unchanged; for example, "h60ga" gives a P2P type of
                // "h60ga".
                pType = this.deviceModel;
            }
        }
        // Smart service comes from the signed-in user's account, and "d201", "w12ga" and "w102s"
        // get it regardless.
        boolean hasSmartService = UserManager.getInstance().getUserInfo().hasSmartService()
                || isD201() || isW12ga() || isW102s();
        // The isBound passed here is the field, not the isBound() method, which reads a feature
        // flag instead.
        return new P2PDevice(this.uid, this.password, "", this.thumbnailUrl, channelCount,
                serialNumber, getTnpLicenseKeyPrefix(), pType, isAutoUpdate,
                DateTimeUtil.getTimezoneOffsetHours(isStopped),
                (byte) 0, isBound, hasSmartService);
    }

    /**
     * Constant interface answers: supportsOption, isOpen and matchesVersion are always false, and
     * getStatus and getPort are always 0.
     */
    @Override
    public boolean supportsOption(String option) {
        return false;
    }

    @Override
    public String getModel() {
        return deviceModel;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public boolean matchesVersion(String version) {
        return false;
    }
}
