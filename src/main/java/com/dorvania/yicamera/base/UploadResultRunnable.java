/*
 * Turns an HTTP status into an UploadCallback result on the handler's thread. Only 200 counts as
 * success and hands back the UploadBean from the presign step, while any other code, such as 204
 * or 403, reports failure.
 */
package com.dorvania.yicamera.base;

import java.net.HttpURLConnection;

class UploadResultRunnable implements Runnable {
    final UploadResponseCallback owner;
    final int code;

    UploadResultRunnable(UploadResponseCallback owner, int code) {
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        YiHttpManager.UploadCallback cb = owner.callback;
        if (cb != null) {
            if (code == HttpURLConnection.HTTP_OK) {
                cb.onComplete(owner.bean);
            } else {
                cb.onFailure(new Exception("failed to apply for upload url"));
            }
        }
    }
}
