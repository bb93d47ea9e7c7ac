package com.syvolin.base.glide;

import com.bumptech.glide.load.j.n;
import com.bumptech.glide.load.j.o;
import com.bumptech.glide.load.j.r;

import java.io.InputStream;

/**
 * 用于决定每次真正加载的对象 g_2 的时候，怎么加载
 */
public class InputStreamFactory implements o<com.bumptech.glide.load.j.g_2, InputStream> {
    /**
     * Each call builds a new InputStreamLoader, and multiFactory is not used.
     */
    @Override
    public n<com.bumptech.glide.load.j.g_2, InputStream> b(r multiFactory) {
        return new InputStreamLoader();
    }

}
