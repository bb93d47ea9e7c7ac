/*
 * Declares an empty public class with no fields or methods.
 */
package com.syvolin.cloud.newCloud.device;

public class DeviceConstants {
}
