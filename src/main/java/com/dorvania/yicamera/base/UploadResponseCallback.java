/*
 * Receives the OkHttp result of the presigned-URL PUT and reposts it to the given Handler, which
 * YiHttpManager builds on the main looper, so UploadCallback methods run on that thread. Network
 * failures pass the IOException through, and responses pass only their status code to
 * UploadResultRunnable, which decides success.
 */
package com.dorvania.yicamera.base;

import android.os.Handler;

import com.dorvania.yicamera.bean.gson.UploadBean;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class UploadResponseCallback implements Callback {
    final Handler handler;
    final YiHttpManager.UploadCallback callback;
    final UploadBean bean;

    UploadResponseCallback(Handler handler, YiHttpManager.UploadCallback callback, UploadBean bean) {
        this.handler = handler;
        this.callback = callback;
        this.bean = bean;
    }

    @Override
    public void onFailure(Call call, final IOException exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                YiHttpManager.UploadCallback cb = callback;
                // A null callback means the result is silently dropped.
                if (cb != null) {
                    cb.onFailure(exception);
                }
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final int code = response.code();
        // Only the status code is needed, so the response is closed at once to release its
        // connection.
        response.close();
        handler.post(new UploadResultRunnable(this, code));
    }
}
