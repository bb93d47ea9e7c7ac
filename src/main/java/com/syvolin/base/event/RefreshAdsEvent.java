package com.syvolin.base.event;

/** The ads changed: the device list refreshes. */
public class RefreshAdsEvent {
}
