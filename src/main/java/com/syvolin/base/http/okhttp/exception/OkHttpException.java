/*
 * A checked exception pairing a numeric code with a message; toString shows both, while getMessage
 * stays null because nothing is passed to super.
 */
package com.syvolin.base.http.okhttp.exception;

public class OkHttpException extends Exception {
    private int code;
    private String msg;

    public OkHttpException(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString(){
        return "error code = " + code + " msg = " + msg;
    }

}
