package com.syvolin.base.model;

import com.dorvania.yicamera.bean.Counter;

/**
 * Keeps the reference it is given, and the public field can be reassigned later.
 */
public class InfoHolder {
    public Counter info;

    public InfoHolder(Counter videoContainer) {
        info = videoContainer;
    }
}
