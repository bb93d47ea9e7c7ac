/*
 * Subclass of RefreshDevicePicEvent that declares no members of its own.
 */
package com.syvolin.base.model;

public class Sentinel extends com.syvolin.base.event.RefreshDevicePicEvent {
}
