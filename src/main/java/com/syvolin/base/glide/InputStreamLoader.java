package com.syvolin.base.glide;

import com.bumptech.glide.load.j.n;

import java.io.InputStream;

/**
 * 用来加载自定义协议（shttp、serverVideo、yuv）的图片
 */
public class InputStreamLoader implements n<com.bumptech.glide.load.j.g_2, InputStream> {
    /**
     * 为图片地址 model 创建缓存键和数据获取类
     * @param model 加载图片的地址
     */
    @Override
    public n.a<InputStream> b(com.bumptech.glide.load.j.g_2 model, int width, int height, com.bumptech.glide.load.e_2 options) {
        // Each request gets its own fetcher, built around the same model that keys it.
        return new n.a<>(new com.bumptech.glide.o.c_2(model), new GlideImageFetcher(model));
    }

    @Override
    public boolean a(com.bumptech.glide.load.j.g_2 model) {
        return GlideImageFetcher.isCustomScheme(model);
    }
}
