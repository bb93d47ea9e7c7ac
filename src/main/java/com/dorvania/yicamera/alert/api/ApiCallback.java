package com.dorvania.yicamera.alert.api;

/**
 * The same server callback as Callback2, under the name some callers use.
 */
public abstract class ApiCallback<T> extends Callback2<T> {
}
