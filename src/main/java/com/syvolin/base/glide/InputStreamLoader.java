/*
 * Turns a GlideUrl into LoadData keyed by the URL itself, with GlideImageFetcher doing the fetch.
 * handles defers to isCustomScheme, so other URLs are left to Glide's other registered loaders.
 */
package com.syvolin.base.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

/**
 * 用来加载自定义协议（shttp、serverVideo、yuv）的图片
 */
public class InputStreamLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * 为图片地址 model 创建缓存键和数据获取类
     * @param model 加载图片的地址
     */
    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        // ObjectKey relies on the model's equals and hashCode, so equal URLs share a cache key.
        return new LoadData<>(new ObjectKey(model), new GlideImageFetcher(model));
    }

    @Override
    public boolean handles(GlideUrl model) {
        return GlideImageFetcher.isCustomScheme(model);
    }
}
