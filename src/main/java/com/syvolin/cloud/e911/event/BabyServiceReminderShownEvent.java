package com.syvolin.cloud.e911.event;

/**
 * The baby-service reminder has been shown, or (posted as RetryState) an emergency address was
 * saved; the device list fetches the E911 state again.
 */
public class BabyServiceReminderShownEvent {
}
