package com.syvolin.cloud.newCloud.activity;

import io.reactivex.functions.BiFunction;

import java.util.List;

/**
 * Combines the service list and the device-status list into the status list, as the service
 * management screen's zip does once both are reloaded.
 */
public final class ServiceListMerger implements BiFunction {
    public static final ServiceListMerger INSTANCE = new ServiceListMerger();

    private ServiceListMerger() {
    }

    @Override
    public final Object apply(Object t1, Object t2) throws Exception {
        List second = (List) t2;
        return second;
    }
}
