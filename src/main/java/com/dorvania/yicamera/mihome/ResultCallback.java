package com.dorvania.yicamera.mihome;

/**
 * Network results arrive on the main thread. Input-building errors arrive on the calling thread.
 */
public interface ResultCallback<T> {

    /**
     * @param data parsed result, may be null
     */
    void onSuccess(T data);

    /**
     * @param code error code
     * @param msg  server result text, or null
     */
    void onError(int code, String msg);
}
