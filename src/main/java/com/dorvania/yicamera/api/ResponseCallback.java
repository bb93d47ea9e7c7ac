/*
 * Receives HTTP outcomes. Both success hooks do nothing by default, so subclasses override the one
 * matching the response they expect, while onFailure must be implemented.
 */
package com.dorvania.yicamera.api;

import com.syvolin.base.http.okhttp.exception.OkHttpException;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Http Client callback
 */
public abstract class ResponseCallback {

    public void onResponse(int status, Response response) {
    }

    public void onJsonResponse(int status, JSONObject response) {
    }

    public abstract void onFailure(int status, OkHttpException e);
}
