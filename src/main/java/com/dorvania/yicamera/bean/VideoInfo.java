package com.dorvania.yicamera.bean;

import java.io.Serializable;

/**
 * A video of the album. AlbumManager lists them by file name (date, time, index) and
 * AntsGalleryManagerService by file (path, modification time, day), so both sets of fields are
 * here.
 */
public class VideoInfo implements Serializable {
    public int index;
    public String path;
    public String time;
    public long date;
    public String mimeType;
    public int duration;
    public boolean checked;

    public String filePath;
    public long lastModified;
    public String dateText;
    public long dayId;
    public String genre;
    // A cover image; VideoFragment shows the video file itself while it is unset.
    public String thumbPath;
}
