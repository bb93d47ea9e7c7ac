/*
 * Generic callback that reports either loaded data or a failure with no details.
 */
package com.syvolin.cloud.newCloud.util;

public interface LoadCallback<T> {
    void onSuccess(T data);

    void onFailure();
}
