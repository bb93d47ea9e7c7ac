/*
 * Turns the consent report response into the caller's Callback2. An HTTP failure passes on the
 * HTTP code. A body whose "code" equals the success code yields onSuccess(code, true), and any
 * other body code, including 0 when the field is missing, goes to onFailure.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.SessionCallback;

import com.syvolin.base.http.Response;
import org.json.JSONObject;

class AgreementSubmitResultCallback extends SessionCallback {
    final AgreementSubmitCallback submitCallback;

    AgreementSubmitResultCallback(AgreementSubmitCallback submitCallback) {
        this.submitCallback = submitCallback;
    }

    @Override
    public void handleFailure(int httpCode, String content) {
        submitCallback.callback.onFailure(httpCode, null);
    }

    @Override
    public void handleSuccess(int httpCode, JSONObject content) {
        int code = content.optInt("code");
        if (code == Response.getSuccessCode()) {
            submitCallback.callback.onSuccess(code, true);
        } else {
            submitCallback.callback.onFailure(code, null);
        }
    }
}
