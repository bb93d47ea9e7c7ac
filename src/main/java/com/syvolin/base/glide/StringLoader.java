/*
 * Maps a String model to itself through LocalPathFetcher, keyed by the string, so a
 * String-to-Bitmap decoder receives the path. It claims only strings that end in mp4 and name an
 * existing file, and the nested Factory builds a new loader each time.
 */
package com.syvolin.base.glide;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;

public class StringLoader implements ModelLoader<String, String> {
    @Override
    public LoadData<String> buildLoadData(String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new LocalPathFetcher(model));
    }

    @Override
    public boolean handles(String model) {
        // The file is checked on every call: "/sdcard/a.mp4" qualifies only while the file exists,
        // and a URL ending in mp4 fails exists().
        return model.endsWith("mp4") && new File(model).exists();
    }

    public static class Factory implements ModelLoaderFactory<String, String> {
        @Override
        public ModelLoader<String, String> build(MultiModelLoaderFactory multiFactory) {
            return new StringLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
