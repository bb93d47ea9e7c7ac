/*
 * Holds statistics for one day (duration, cnt, start, end and ts) and prints them either as raw
 * numbers or as formatted dates.
 */
package com.syvolin.cloud.newCloud.bean;

import androidx.annotation.Keep;

import java.text.SimpleDateFormat;

@Keep
public class QuickViewDay {
    private double duration;
    private int cnt;
    private long start;
    private long end;
    private long ts;//起始天的零点时间

    public int getCnt() {
        return cnt;
    }

    public double getDuration() {
        return duration;
    }

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public long getTs() {
        return ts;
    }

    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    /**
     * start, end and ts are multiplied by 1000 before formatting, so they are read as seconds; for
     * example, start 60 becomes 60000 ms. The caller passes in the formatter, so its pattern and
     * time zone decide the output.
     */
    public String toDateString(SimpleDateFormat sdf){
        StringBuilder sb = new StringBuilder();
        sb.append(" duration: " + duration);
        sb.append(" cnt: " + cnt);
        String startTime = sdf.format(start * 1000);
        sb.append(" start: " + startTime);
        String endTime = sdf.format(end * 1000);
        sb.append(" end: " + endTime);
        String tsTime = sdf.format(ts * 1000);
        sb.append(" ts: " + tsTime);

        return sb.toString();
    }

    @Override
    public String toString() {
        // Prints raw values, unlike toDateString, with the same field order and leading spaces so
        // the two outputs line up.
        StringBuilder sb = new StringBuilder();
        sb.append(" duration: " + duration);
        sb.append(" cnt: " + cnt);
        sb.append(" start: " + start);
        sb.append(" end: " + end);
        sb.append(" ts: " + ts);

        return sb.toString();
    }
}
