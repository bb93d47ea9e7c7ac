/*
 * The path serves as both the cache key and the data, fetched through LocalStringDataFetcher. The
 * Factory builds a new stateless loader on each build call and has nothing to tear down.
 */
package com.dorvania.yicamera.base;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

/*
 * Hands paths of existing local mp4 files to Glide unchanged, as string data.
 */
public class VideoPathModelLoader implements ModelLoader<String, String> {

    @Override
    public ModelLoader.LoadData<String> buildLoadData(String model, int width, int height, Options options) {
        return new ModelLoader.LoadData<>(new ObjectKey(model), new LocalStringDataFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        // The suffix test runs first, so the file system is checked only for names ending in mp4.
        // The test has no dot, so a name such as "clipmp4" also passes if the file exists.
        return model.endsWith("mp4") && new File(model).exists();
    }

    /**
     * Factory for creating {@link VideoPathModelLoader VideoPathModelLoaders}.
     */
    public static class Factory implements ModelLoaderFactory<String, String> {
        @Override
        public ModelLoader<String, String> build(MultiModelLoaderFactory multiFactory) {
            return new VideoPathModelLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
