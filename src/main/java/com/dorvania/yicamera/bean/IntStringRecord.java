/*
 * Mutable record whose index is given at construction; all other fields keep their defaults until
 * assigned directly.
 */
package com.dorvania.yicamera.bean;

public class IntStringRecord {
    public int index;
    public boolean selected;
    public String name;
    public String url;
    public String path;

    public int type;
    public String remark;
    public String uid;

    public IntStringRecord(int index) {
        this.index = index;
    }

}
