/*
 * Mutable holder for one file entry's fields plus a checked flag.
 */
package com.dorvania.yicamera.bean;

public class FileRecord {
    public int type;
    public String name;
    public String path;
    public String url;
    public long size;
    public boolean checked;
}
