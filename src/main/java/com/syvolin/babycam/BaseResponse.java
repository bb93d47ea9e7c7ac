package com.syvolin.babycam;

import com.google.gson.annotations.Expose;

/**
 * Envelope of every baby-service reply: {"code": "20000", "msg": "...", "data": ...}. A reply
 * counts as a success only with code 20000; an empty instance (what the callers fall back to on a
 * request error) is a failure with no data.
 */
public class BaseResponse<T> {
    public static final String CODE_SUCCESS = "20000";

    @Expose
    public String code;
    @Expose
    public String msg;
    @Expose
    public T data;

    public boolean isSuccess() {
        return CODE_SUCCESS.equals(code);
    }
}
