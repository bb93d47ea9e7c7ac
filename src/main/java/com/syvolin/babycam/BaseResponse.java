package com.syvolin.babycam;

/**
 * Envelope of every baby-service reply: {"code": "20000", "msg": "...", "data": ...}. A reply
 * counts as a success only with code 20000; an empty instance (what the callers fall back to on a
 * request error) is a failure with no data.
 */
public class BaseResponse<T> {
    public static final String CODE_SUCCESS = "20000";

    public String code;
    public String msg;
    public T data;

    public boolean isSuccess() {
        return CODE_SUCCESS.equals(code);
    }
}
