/*
 * Stand-in for the TUTK SDK's EventInfo (com.tutk.IOTC.EventInfo): one recorded event on a
 * camera's SD card, as listed by the event-list command.
 */
package com.tutk.IOTC;

import java.util.Calendar;

public class EventInfo {
    /** Start of the event, device time. */
    public Calendar sTimeDay;
    /** Length in seconds. */
    public int length;

    public EventInfo(Calendar sTimeDay, int length) {
        this.sTimeDay = sTimeDay;
        this.length = length;
    }
}
