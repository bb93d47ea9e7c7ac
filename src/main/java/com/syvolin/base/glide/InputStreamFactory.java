/*
 * Builds a new InputStreamLoader on each build call, so GlideUrl models with custom schemes are
 * fetched by GlideImageFetcher; teardown has nothing to release.
 */
package com.syvolin.base.glide;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * 用于决定每次真正加载的对象 GlideUrl 的时候，怎么加载
 */
public class InputStreamFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
    @Override
    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new InputStreamLoader();
    }

    @Override
    public void teardown() {
    }
}
