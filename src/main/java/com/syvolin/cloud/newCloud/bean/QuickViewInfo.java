/*
 * Wraps a code and a list of QuickViewStat entries. toString joins the code and each stat's text
 * with no separator between the stats.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class QuickViewInfo {
    /**
     * Starts empty, but setStats can replace it with null, after which toString throws
     * NullPointerException.
     */
    private List<QuickViewStat> stats = new ArrayList<>();
    private int code;

    public List<QuickViewStat> getStats() {
        return stats;
    }

    public int getCode() {
        return code;
    }

    public void setStats(List<QuickViewStat> stats) {
        this.stats = stats;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" code: " + code);
        for (QuickViewStat quickViewStat : stats){
            sb.append(quickViewStat.toString());
        }

        return sb.toString();
    }
}
