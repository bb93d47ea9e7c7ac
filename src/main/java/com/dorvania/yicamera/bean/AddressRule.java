/*
 * Turns a semicolon-separated setting string into a version token plus a list of IP range rules,
 * returned together as an Android Pair; the first field is the version and each later field
 * becomes one AddressRule.
 */
package com.dorvania.yicamera.bean;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class AddressRule {

    public String ipPattern;
    public int minValue;
    public int maxValue;


    public static Pair<String, List<AddressRule>> parseRules(String value) {
        List<AddressRule> addressRuleList = new ArrayList<>();
        String sceVersion = "";
        try {
            String[] splitVersions = value.split(";");
            if(splitVersions.length > 0) {
                sceVersion = splitVersions[0];
            }
            for(int i = 1; i < splitVersions.length; i++) {
                AddressRule addressRule = new AddressRule();
                String[] splitRule = splitVersions[i].split("_");
                String ipPattern = splitRule[0];
                String[] splits = ipPattern.split("\\.");//ip地址，分割单个数值
                if (splits != null && splits.length == 4) {
                    // Only a pattern with exactly four dot parts is masked; any other pattern is
                    // stored as given.
                    ipPattern = "*.*." + splits[2] + "." + splits[3];
                }
                addressRule.ipPattern = ipPattern;
                addressRule.minValue = Integer.valueOf(splitRule[1]);
                addressRule.maxValue = Integer.valueOf(splitRule[2]);
                addressRuleList.add(addressRule);
            }
        } catch (Exception e) {
            // a malformed entry ends parsing; rules read so far are kept
        }
        return new Pair<>(sceVersion, addressRuleList);
    }
}
