package com.syvolin.base.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

/**
 * Hands the path string on unchanged and reports it as LOCAL data. There is nothing to cancel or
 * clean up.
 */
public class LocalPathFetcher implements com.bumptech.glide.load.i.d_2<String> {
    private String path;

    public LocalPathFetcher(String path) {
        this.path = path;
    }

    @Override
    public void b() {

    }

    @Override
    public void cancel() {

    }


    @Override
    public Class<String> a() {
        return String.class;
    }

    @Override
    public void d(Priority priority, com.bumptech.glide.load.i.d_2.a<? super String> callback) {
        callback.e(path);
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
