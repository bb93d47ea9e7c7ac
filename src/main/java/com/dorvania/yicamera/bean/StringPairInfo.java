/*
 * Mutable holder for two strings; both start null.
 */
package com.dorvania.yicamera.bean;

public class StringPairInfo {
    public String first;
    public String second;

}
