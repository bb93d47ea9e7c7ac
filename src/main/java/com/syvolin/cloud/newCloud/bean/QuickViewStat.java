/*
 * Pairs a uid with its list of QuickViewDay entries. Its toString is what QuickViewInfo.toString
 * appends for each stat.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class QuickViewStat {
    private String uid;
    private List<QuickViewDay> days = new ArrayList<>();

    public List<QuickViewDay> getDays() {
        return days;
    }

    public String getUid() {
        return uid;
    }

    public void setDays(List<QuickViewDay> days) {
        this.days = days;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(" uid: " + uid);
        // Uses each day's raw toString rather than toDateString, so the times print as plain
        // numbers.
        for (QuickViewDay day : days){
            sb.append(day.toString());
        }

        return sb.toString();
    }
}
