/*
 * Holder for a single VideoInfo in a public field that can be reassigned.
 */
package com.syvolin.base.model;

import com.dorvania.yicamera.bean.VideoInfo;

public class VideoHolder {
    public VideoInfo videoInfo;

    public VideoHolder(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }
}
