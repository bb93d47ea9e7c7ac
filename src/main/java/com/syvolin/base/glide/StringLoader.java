package com.syvolin.base.glide;

import com.bumptech.glide.load.j.n;
import com.bumptech.glide.load.j.o;
import com.bumptech.glide.load.j.r;

import java.io.File;

public class StringLoader implements n<String, String> {
    @Override
    public n.a<String> b(String model, int width, int height, com.bumptech.glide.load.e_2 options) {
        return new n.a<>(new com.bumptech.glide.o.c_2(model), new LocalPathFetcher(model));
    }

    /**
     * Accepts only strings ending in "mp4" that name an existing file, and the file check runs on
     * every call.
     */
    @Override
    public boolean a(String model) {
        return model.endsWith("mp4") && new File(model).exists();
    }

    public static class Factory implements o<String, String> {
        @Override
        public n<String, String> b(r multiFactory) {
            return new StringLoader();
        }
    }
}
