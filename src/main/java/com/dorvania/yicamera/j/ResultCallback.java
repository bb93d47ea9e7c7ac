/*
 * Generic callback: success delivers a value of type T, failure carries nothing.
 */
package com.dorvania.yicamera.j;

public interface ResultCallback<T> {
    void onSuccess(T t);

    void onFailure();
}
