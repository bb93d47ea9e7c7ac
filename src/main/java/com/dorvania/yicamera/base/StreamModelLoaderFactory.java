package com.dorvania.yicamera.base;

import com.bumptech.glide.load.model.GlideUrl;
import com.syvolin.base.glide.InputStreamLoader;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Returns a new InputStreamLoader on every build call. teardown has nothing to release because the
 * factory keeps no state.
 */
public class StreamModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

    @Override
    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new InputStreamLoader();
    }

    @Override
    public void teardown() {
    }
}
