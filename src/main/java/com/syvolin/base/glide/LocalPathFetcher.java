/*
 * Hands its path straight back as the data, so the original String reaches a String decoder
 * unchanged. Nothing is opened, which leaves cleanup and cancel with nothing to do.
 */
package com.syvolin.base.glide;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

public class LocalPathFetcher implements com.bumptech.glide.load.data.DataFetcher<String> {
    private String path;

    public LocalPathFetcher(String path) {
        this.path = path;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }


    @Override
    public Class<String> getDataClass() {
        return String.class;
    }

    @Override
    public void loadData(Priority priority, com.bumptech.glide.load.data.DataFetcher.DataCallback<? super String> callback) {
        callback.onDataReady(path);
    }

    @Override
    public DataSource getDataSource() {
        // LOCAL marks the data as coming from the device.
        return DataSource.LOCAL;
    }
}
