/*
 * Carries the outcome of one HTTP call from the io thread to the main thread: whether the status
 * was 2xx, the status code or -1, the raw body, and the parser and callback that finish the call.
 */
package com.dorvania.yicamera.mihome;

class ApiResult{
    boolean success;
    int code;
    byte[] body;
    MiHomeRemoteApi.ResponseParser parser;
    ResultCallback callback;
    public ApiResult(MiHomeRemoteApi mgr,boolean success,int code, byte[] body, MiHomeRemoteApi.ResponseParser parser, ResultCallback callback){
        this.success=success;
        this.code=code;
        this.body=body;
        this.parser=parser;
        this.callback=callback;
    }
}
