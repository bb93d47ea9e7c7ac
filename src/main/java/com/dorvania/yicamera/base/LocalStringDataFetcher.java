/*
 * Glide data fetcher that hands its stored path string straight back as the loaded data and
 * reports it as coming from a local source; it holds no resources, so cleanup and cancel have
 * nothing to do.
 */
package com.dorvania.yicamera.base;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

public class LocalStringDataFetcher implements DataFetcher<String> {
    private String path;

    public LocalStringDataFetcher(String path) {
        this.path = path;
    }

    @Override
    public Class<String> getDataClass() {
        return String.class;
    }

    @Override
    public void cleanup() {
        // ignore
    }

    @Override
    public void cancel() {
        // ignore
    }

    @Override
    public void loadData(Priority priority, DataFetcher.DataCallback<? super String> callback) {
        // Calls back at once on the calling thread with the path unchanged; no I/O happens here.
        callback.onDataReady(path);
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }
}
