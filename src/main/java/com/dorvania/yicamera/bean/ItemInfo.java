/*
 * Title, size and selection state of a list item; summary starts unset.
 */
package com.dorvania.yicamera.bean;

public class ItemInfo {
    public String title;
    public int size;
    public boolean selected;
    public String summary;

    public ItemInfo(String title, int size) {
        this.title = title;
        this.size = size;
    }
}
