package com.dorvania.yicamera.base;

import com.bumptech.glide.load.j.g_2;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * Returns a new StreamModelLoader on every build call. teardown has nothing to release because the
 * factory keeps no state.
 */
public class StreamModelLoaderFactory implements ModelLoaderFactory<g_2, InputStream> {

    @Override
    public ModelLoader<g_2, InputStream> build(MultiModelLoaderFactory multiFactory) {
        return new StreamModelLoader();
    }

    @Override
    public void teardown() {
    }
}
