/*
 * Wraps a single mutable string value, null until assigned.
 */
package com.dorvania.yicamera.bean;

public class TextHolder {
    public String value;

}
