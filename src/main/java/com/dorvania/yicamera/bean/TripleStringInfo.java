/*
 * Mutable holder for three strings; all start null.
 */
package com.dorvania.yicamera.bean;

public class TripleStringInfo {
    public String first;
    public String second;
    public String third;

}
