/*
 * Mutable holder for two strings, with an explicit empty constructor.
 */
package com.dorvania.yicamera.bean;

public class StringPairRecord {
    public String first;
    public String second;

    public StringPairRecord(){}

}
