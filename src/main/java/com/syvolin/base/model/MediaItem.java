/*
 * Plain bean for a media entry. The strings start empty and size starts at zero, so the getters
 * return non-null values until a setter is given null. Setters store their values without checks.
 */
package com.syvolin.base.model;

public class MediaItem {
    private String title = "";
    private String subtitle = "";
    private long size = 0;
    private String path = "";

    public String getTitle() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
