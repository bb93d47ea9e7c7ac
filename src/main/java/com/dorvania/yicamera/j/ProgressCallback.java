/*
 * Generic callback with a start notice, a success carrying T, and failure.
 */
package com.dorvania.yicamera.j;

public interface ProgressCallback<T> {
    void onStart();

    void onSuccess(T t);

    void onFailure();
}
