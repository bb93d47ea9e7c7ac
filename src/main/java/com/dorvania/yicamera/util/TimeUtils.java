package com.dorvania.yicamera.util;

/**
 * The date and time helpers under the name most callers import; they are DateTimeUtil's.
 */
public class TimeUtils extends DateTimeUtil {
}
