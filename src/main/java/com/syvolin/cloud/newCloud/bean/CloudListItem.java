/*
 * Holds the display state of one list row: title, content, a count, enabled and selected flags, a
 * timestamp, an index and a level, each with a getter and a setter. Unlike the other beans in this
 * package it has no @Keep, so code shrinking may rename its members. Nothing in it orders,
 * validates or derives values, so numbers default to 0, strings to null and flags to false.
 */
package com.syvolin.cloud.newCloud.bean;

public class CloudListItem {
    private String title;
    private String content;
    private int count;
    private boolean enabled;
    private long timestamp;
    private int index;
    private int level;
    private boolean selected;

    public int getLevel() {
        return level;
    }

    public int getCount() {
        return count;
    }

    public String getContent() {
        return content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
