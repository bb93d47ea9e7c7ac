/*
 * Adapts ResponseCallback so that subclasses handle just two outcomes: handleFailure with a
 * message string, or handleSuccess with the parsed JSON. After each JSON reply it also reads the
 * "code" field, and for two codes it posts an IndexHolder event on the shared EventBus.
 */
package com.dorvania.yicamera.api;

import com.syvolin.base.EventBus;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.model.IndexHolder;
import com.syvolin.log.AntsLog;

import okhttp3.Response;

import org.json.JSONObject;

public abstract class SessionCallback extends ResponseCallback {
    /**
     * Raw responses are ignored; only JSON and failure results reach subclasses.
     */
    @Override
    public void onResponse(int responseCode, Response response) {
    }

    @Override
    public final void onFailure(int statusCode, OkHttpException failure) {
        // A null failure turns into the message "onFailure".
        handleFailure(statusCode, failure != null ? failure.getMsg() : "onFailure");
    }

    @Override
    public final void onJsonResponse(int responseCode, JSONObject jsonObject) {
        // handleSuccess runs first, even for the two codes checked below, so subclasses see those
        // replies before the events are posted.
        handleSuccess(responseCode, jsonObject);

        if (jsonObject!=null && jsonObject.has("code")){
            if (jsonObject.optInt("code") == 20202){
                AntsLog.D("CheckTokenPassword [YI] server token is expire.");
                EventBus.getInstance().post(new IndexHolder(2));
            }else if (jsonObject.optInt("code") == 20253){
                AntsLog.D("CheckAccount [YI] server account delete.");
                EventBus.getInstance().post(new IndexHolder(3));
            }
        }
    }

    /**
     * 处理失败
     */
    public abstract void handleFailure(int statusCode, String msg);

    /**
     * 处理成功的结果
     */
    public abstract void handleSuccess(int responseCode, JSONObject jsonObject);

}
