package com.syvolin.cloud.newCloud.activity;

import io.reactivex.functions.BiFunction;

import java.util.List;

/**
 * Passes both lists to access$6100 and returns the second list, so the combined result is the
 * second list after that call.
 */
public final class ServiceListMerger implements BiFunction {
    public static final ServiceListMerger INSTANCE = new ServiceListMerger();

    private ServiceListMerger() {
    }

    @Override
    public final Object apply(Object t1, Object t2) throws Exception {
        List first = (List) t1;
        List second = (List) t2;
        CloudManagementServiceManageActivity.access$6100(first, second);
        return second;
    }
}
