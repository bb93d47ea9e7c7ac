package com.syvolin.base.model;

import com.dorvania.yicamera.bean.Counter;

/**
 * Keeps the reference it is given, and the public field can be reassigned later. As a SceneChanged,
 * its scene mode is the count the counter held when it was built.
 */
public class InfoHolder extends com.syvolin.base.event.SceneChanged {
    public Counter info;

    public InfoHolder(Counter videoContainer) {
        super(new Scene(videoContainer.count));
        info = videoContainer;
    }
}
