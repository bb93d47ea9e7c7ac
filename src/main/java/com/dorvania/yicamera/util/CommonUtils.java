/*
 * Stateless static helpers. They cover hex-to-bytes and AES decryption, a Base64-then-XOR string
 * decoder, bitmap decoding, and picking a region code and firmware tag from the region flags and a
 * camera's device-info reply. Others format alarm repeat days and return a camera's model text for
 * display.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionManager;
import com.dorvania.yicamera.db.DeviceManager;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.util.Base64;
import com.syvolin.log.AntsLog;

import java.io.UnsupportedEncodingException;

public class CommonUtils {

    /**
     * Cycled character by character over the input in decodeString.
     */
    private static String XOR_KEY = "XOR_KEY_PLACEHOLDER";

    /**
     * Reads two hex digits per byte, so "0aff" becomes {10, -1}. null or an odd length returns
     * null, and a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 == 1) {
            return null;
        }
        byte b[] = new byte[hex.length() / 2];
        for (int i = 0; i != hex.length() / 2; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    /**
     * The key and the plaintext both use the platform default charset. Any failure, including null
     * bytes from bad hex, is caught and gives an empty string.
     */
    public static String decrypt(String key, String hexCipherText) {
        AesDecryptor decryptor;
        String plainText = "";
        try {
            decryptor = new AesDecryptor(key.getBytes());
            plainText = new String(decryptor.decrypt(CommonUtils.hexToBytes(hexCipherText)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainText;
    }

    /**
     * Returns null for empty data or bytes that BitmapFactory cannot decode.
     */
    public static Drawable decodeDrawable(Resources res, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            return new BitmapDrawable(res, bitmap);
        }
        return null;
    }

    /**
     * Base64-decodes to UTF-8 text, then XORs character i with key character i % keylen. Where the
     * XOR would give 0 (the two characters are equal), the input character is kept, so the result
     * never holds a NUL.
     */
    public static String decodeString(String str) {
        try {
            str = new String(Base64.decode(str), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        char[] newStr = new char[str.length()];
        for (int i = 0; i < newStr.length; ++i) {
            newStr[i] = 0;
        }
        int strlen = str.length();
        int keylen = XOR_KEY.length();
        for (int i = 0; i < strlen; ++i) {
            newStr[i] = (char) (str.charAt(i) ^ XOR_KEY.charAt(i % keylen));
            if (newStr[i] == 0)
                newStr[i] = str.charAt(i);
        }
        return new String(newStr);
    }


    /**
     * China is tested first. Any region not matched below falls back to "mieu".
     */
    public static String getRegionCode() {
        String regionCode = "mieu";
        if (RegionManager.isChina()) {
            regionCode = "micn";
        } else if (RegionManager.isUsa()) {
            regionCode = "mius";
        } else if (RegionManager.isKorea() || RegionManager.isTaiwan() || RegionManager.isSea() || RegionManager.isJapan()) {
            regionCode = "aws";
        }
        return regionCode;
    }

    /**
     * Returns "familymonitor" when either argument is null. Otherwise the model tests run in order
     * and the first match wins; some tags also depend on the reported hardware_version. A model
     * matching none of them gets its firmware branch.
     */
    public static String getFirmwareTag(DeviceInfo deviceInfo, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp avIoctrlDeviceInfoResp) {
        String tag = "familymonitor";
        if (deviceInfo != null && avIoctrlDeviceInfoResp != null) {
            String firmwareBranch = deviceInfo.getFirmwareBranch();
            if (deviceInfo.isHtwo1()) {
                // version_type 100 or 103 selects the dogfood tag.
                if (avIoctrlDeviceInfoResp.version_type != 100 && avIoctrlDeviceInfoResp.version_type != 103) {
                    tag = "familymonitor-h21";
                } else {
                    tag = "familymonitor-h21-dogfood";
                }
            } else if (deviceInfo.isH19()) {
                tag = "familymonitor-h19";
            } else if (deviceInfo.isH20()) {
                if (avIoctrlDeviceInfoResp.hardware_version == 0x28) {
                    tag = "familymonitor-h201c";
                } else {
                    tag = "familymonitor-h20";
                }
            } else if (deviceInfo.isY20()) {
                if (avIoctrlDeviceInfoResp.hardware_version == 0x11) {
                    tag = "familymonitor-y203c";
                } else {
                    // A bound account name, when present, replaces the model tag.
                    tag = deviceInfo.hasBindAccount() ? deviceInfo.bindAccount : "familymonitor-y20";
                }
            } else if (deviceInfo.isH30()) {
                tag = deviceInfo.hasBindAccount() ? deviceInfo.bindAccount : "familymonitor-h30";
            } else if (deviceInfo.isY25()) {
                tag = "familymonitor-y25";
            } else if (deviceInfo.isY30()) {
                tag = "familymonitor-y30";
            } else if (deviceInfo.isY31()) {
                tag = "familymonitor-y31";
            } else if ((deviceInfo.isV1() && avIoctrlDeviceInfoResp.hardware_version == 0x0a)) {
                tag = "familymonitor-y18";
            } else if (deviceInfo.isY10()) {
                tag = "familymonitor-y10";
            } else if (deviceInfo.isY19()) {
                tag = "familymonitor-y19";
            } else if (deviceInfo.isH60ga()) {
                tag = "familymonitor-h60ga";
            } else if (deviceInfo.isV1() && avIoctrlDeviceInfoResp.hardware_version == 0) {
                // Outside China, interface_version 7 or higher chooses by version_type; types 1, 3
                // and unlisted values keep the default. Older interfaces only use language 2.
                if (!RegionManager.isChina()) {
                    if (avIoctrlDeviceInfoResp.interface_version >= 7) {
                        switch (avIoctrlDeviceInfoResp.version_type) {
                            case 1:
                            case 3:
                                break;
                            case 2:
                                tag = "familymonitor-kor";
                                break;
                            case 4:
                                tag = "familymonitor-isr";
                                break;
                            case 5:
                                tag = "familymonitor-sea";
                                break;
                        }
                    } else if (avIoctrlDeviceInfoResp.language == 2) {
                        tag = "familymonitor-kor";
                    }
                }
            } else {
                tag = firmwareBranch;
            }
        }
        return tag;
    }

    /**
     * days is a comma list of numbers 1 to 7 compared as exact strings, so "7,1" is not read as
     * weekends. Otherwise each n takes item n-1 of alert_calendar_time, joined by "、" with the
     * last separator cut; "1,3" gives item0、item2. A non-numeric or out-of-range entry throws.
     */
    public static String formatRepeatDays(Context context, String days) {
        if (TextUtils.isEmpty(days)) {
            return context.getString(R.string.system_onlyOnce);
        } else if (days.equals("2,3,4,5,6")) {
            return context.getString(R.string.system_weekdays);
        } else if (days.equals("1,7")) {
            return context.getString(R.string.system_weekends);
        } else if (days.equals("1,2,3,4,5,6,7")) {
            return context.getString(R.string.system_everyday);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            String[] mustVerifyDates = days.split(",");
            String[] dateArray = context.getResources().getStringArray(R.array.alert_calendar_time);
            for (String content : mustVerifyDates) {
                stringBuilder.append(dateArray[Integer.parseInt(content) - 1]);
                stringBuilder.append("、");
            }
            return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
        }
    }

    /**
     * Returns the stored model text, not the uid. The short form takes the first 10 characters and
     * throws if the model is shorter.
     */
    public static String showDeviceId(String uid, boolean full) {
        DeviceInfo deviceInfo = DeviceManager.getDeviceManager().getDeviceByUid(uid);
        AntsLog.d("", "showDeviceId info=" + deviceInfo);
        if (deviceInfo == null) {
            return "";
        }
        String deviceId = deviceInfo.model;
        AntsLog.d("", "showDeviceId info.showDid=" + deviceInfo.model);
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }
        if (full) {
            return deviceId;
        } else {
            return deviceId.substring(0, 10);
        }
    }


    public static String getFixedCode(String uid) {
        return "888888";
    }

    public static String getY32ManualTag() {
        return "familymonitor-y32-manual";
    }


}
