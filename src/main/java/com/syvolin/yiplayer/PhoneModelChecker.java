/*
 * Sorts the running device into an allowlist, a blocklist or neither by its Build.MODEL, then
 * turns that result and a user setting into an HD yes/no. getInstance lazily builds one shared
 * instance that holds both fixed model arrays. checkWhiteBlackList returns 1, -1 or 0, and that
 * value is meant to be passed as the type argument of isHdSupported.
 */
package com.syvolin.yiplayer;

import android.os.Build;

import com.syvolin.log.AntsLog;

public class PhoneModelChecker {

    /**
     * The shared instance. It stays null until the first getInstance call creates it.
     */
    private static PhoneModelChecker instance;

    //白名单机型
    private String[] whiteListModels;

    //黑名单机型
    private String[] blackListModels;

    /**
     * Private, so instances come only from getInstance. Both arrays are filled once here and never
     * changed afterwards.
     */
    private PhoneModelChecker() {
        whiteListModels = new String[] {
                "MI 3",
                "MI 3C",
                "MI 3W",
                "MI 4W",
                "MI 4LTE",
                "MI 4LTE-CMCC",
                "MI 4LTE-CU",
                "Mi-4C",
                "MI 5",
                "MI NOTE LTE",
                "HM 2LTE-CMCC",
                "HM NOTE 1LTE",
                "H60-L02",
                "HUAWEI MT7-TL10",
                "HUAWEI GRA-UL10",
                "三星Galaxy Note III",
                "GT-I9300",
                "GT-N7100",
                "SCH-I939D",
                "SM-G9280",
                "X9007",
                "R819T",
                "Nexus 6",
                "Letv X900+"
        };
        blackListModels = new String[] {
                "XT1085",
                "N9518",
                "MI 2",
                "MI 1S",
                "HM 1SLTETD",
                "Redmi Note 3",
                "HTC M9e"
        };
    }
    /**
     * The null check and the assignment are not synchronized, so the first calls should come from
     * one thread.
     */
    public static PhoneModelChecker getInstance() {
        if(instance == null)
            instance = new PhoneModelChecker();
        return instance;
    }

    /**
     * 查询当前设备型号 黑名单、白名单，返回结果
     * @return 0，不在黑名单、白名单
     * @return -1，在黑名单
     * @return 1，在白名单
     */
    public int checkWhiteBlackList() {
        int result = 0;
        // Build.MODEL is read on every call, so the result is not cached between calls.
        String model = Build.MODEL;

        // Neither loop breaks on a match. The blocklist loop runs second, so a model listed in
        // both arrays ends as -1. A match ignores case and also tries both strings trimmed, so a
        // model of "mi 3 " matches "MI 3".
        for(String item : whiteListModels) {
            if(model.equalsIgnoreCase(item) || model.trim().equalsIgnoreCase(item.trim())) {
                result = 1;
            }
        }
        for(String item : blackListModels) {
            if(model.equalsIgnoreCase(item) || model.trim().equalsIgnoreCase(item.trim())) {
                result = -1;
            }
        }

        AntsLog.d("HDListManager", "phone model:[" + model + "], checkWhiteBlackList:[" + result + "]");
        return result;
    }

    /**
     * 查询当前设备是否支持高清
     * @param type checkWhiteBlackList的结果值，0（黑白都没命中），-1（黑名单），1（白名单）
     * @param isOpen 用户设置值
     * @return true（高清）；false（非高清）
     */
    public boolean isHdSupported(int type, boolean isOpen) {
        // Only 0 and 1 can give true, and then the result is isOpen. A blocklisted device (-1), or
        // any other type value, returns false whatever the user set.
        if(type == 0 || type == 1) {
            if(isOpen) {
                return true;
            }
        }
        return false;
    }

}
