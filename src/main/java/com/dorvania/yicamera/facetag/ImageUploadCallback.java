/*
 * OkHttp callback that completes the Single of a FaceImageUploader. A transport failure or any
 * status other than 200 ends it with an error. A 200 first calls calcHmacWithoutArgs on the
 * uploader's face tag with the manager's userId, the token and token secret joined by '&', and the
 * names "facealertswitch" and "faceid", then emits 0.
 */
package com.dorvania.yicamera.facetag;

import android.util.Log;

import com.dorvania.yicamera.base.UserManager;

import io.reactivex.SingleEmitter;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ImageUploadCallback implements Callback {
    final FaceImageUploader uploader;
    final SingleEmitter emitter;
    ImageUploadCallback(FaceImageUploader faceImageUploader, SingleEmitter emitter){
        this.uploader = faceImageUploader;
        this.emitter = emitter;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        emitter.onError(new Throwable("upload file failed:"+e.getMessage()));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() consumes and closes the body; the status code read next is unaffected.
        Log.i("FaceTagManager", "onResponse: " + response.body().string());
        if (response.code() == HttpURLConnection.HTTP_OK){
            uploader.faceTag.calcHmacWithoutArgs(uploader.faceTagManager.userId,
                    UserManager.getInstance().getUserInfo().getToken()+"&"+UserManager.getInstance().getUserInfo().getTokenSecret(),
                    "facealertswitch", "faceid");
            emitter.onSuccess(0L);
        }else {
            emitter.onError(new Throwable("upload file error"));
        }
    }
}
