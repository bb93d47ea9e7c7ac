/*
 * Mutable holder for an enabled flag and a retry count; the no-argument constructor leaves them
 * false and 0.
 */
package com.syvolin.cloud.e911.model;

public class RetryState extends com.syvolin.cloud.e911.event.BabyServiceReminderShownEvent {
    public boolean enabled;
    public int retryCount;

    public RetryState() {
    }

    public RetryState(boolean has, int count) {
        enabled = has;
        retryCount = count;
    }
}
