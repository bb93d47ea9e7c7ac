/*
 * Classifies the running device by Build.MODEL against two fixed model lists and turns that class
 * into a yes or no. checkWhiteBlackList returns 1 for a model on the allowed list, -1 for one on
 * the blocked list and 0 otherwise, and isValidResult accepts 0 or 1 only when the free-upgrade
 * flag is set.
 */
package com.syvolin.cloud.newCloud.download;

import android.os.Build;

import com.syvolin.base.log.AppLogger;

public class PhoneModelChecker {
    private static PhoneModelChecker instance = null;

    private PhoneModelChecker() {

    }

    public static PhoneModelChecker getInstance() {
        if (instance == null) {
            instance = new PhoneModelChecker();
        }

        return instance;
    }

    private String[] whiteList = new String[]{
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
            "X9007",
            "R819T",
            "Nexus 6",
            "Letv X900+"
    };

    private String[] blackList = new String[]{
            "XT1085",
            "N9518",
            "MI 2",
            "MI 1S",
            "HM 1SLTETD",
            "Redmi Note 3",
            "HTC M9e",
            "SM-G9280"
    };

    public int checkWhiteBlackList() {
        String curModel = Build.MODEL;
        int checkStatus = 0;
        for (String model : whiteList) {
            // Compares case-insensitively, and also after trimming both sides, so a model reported
            // as "ab 1 " would match an entry "AB 1".
            if (curModel.equalsIgnoreCase(model) ||
                    curModel.trim().equalsIgnoreCase(model.trim())) {
                checkStatus = 1;
            }
        }

        // The blocked list is checked second, so a model appearing in both lists ends at -1.
        for (String model : blackList) {
            if (curModel.equalsIgnoreCase(model) ||
                    curModel.trim().equalsIgnoreCase(model.trim())) {
                checkStatus = -1;
            }
        }

        AppLogger.errorWithTag("HDListManager", "phone model:[" + curModel +
                "], checkWhiteBlackList:[" + checkStatus + "]");
        return checkStatus;
    }

    /**
     * Returns false whenever isFreeUpgrade is false or the status is -1; for example (0, true)
     * gives true and (-1, true) gives false.
     */
    public boolean isValidResult(int checkStatus, boolean isFreeUpgrade) {
        if (checkStatus == 0 || checkStatus == 1) {
            if (isFreeUpgrade) {
                return true;
            }
        }
        return false;
    }
}
