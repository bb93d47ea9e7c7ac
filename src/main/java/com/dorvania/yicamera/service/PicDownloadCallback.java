/*
 * Saves an HTTP response body to a fixed path and reports that path. onResponse wraps the write in
 * an Observable that runs on the RxJava I/O scheduler and is observed on the Android main thread,
 * where DownloadCompleteObserver passes savePath to the PathCallback. A failed write deletes the
 * partial file and emits an error. onFailure does nothing, so in neither case does the callback
 * fire.
 */
package com.dorvania.yicamera.service;

import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.log.AntsLog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

class PicDownloadCallback extends ResponseCallback {
    final String savePath;
    final FileUtils.PathCallback callback;

    PicDownloadCallback(SplashDownloadService service, String save, FileUtils.PathCallback pathCallback) {
        this.savePath = save;
        this.callback = pathCallback;
    }

    @Override
    public void onResponse(int method, final Response response) {
        super.onResponse(method, response);
        Observable.create(emitter -> {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(savePath);
                // The body is read fully into memory before the write. The path is emitted only
                // after the write, so the observer only ever sees a complete file.
                fos.write(response.body().bytes());
                emitter.onNext(savePath);
                AntsLog.d("SplashDownloadService", "Finish download picture path:" + savePath);
            } catch (Exception e) {
                e.printStackTrace();
                AntsLog.E("download picture failed " + e.toString() + " path = " + savePath);
                new File(savePath).delete();
                emitter.onError(e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DownloadCompleteObserver(this));
    }

    @Override
    public void onFailure(int method, OkHttpException exception) {
    }

    @Override
    public void onJsonResponse(int method, JSONObject jsonRst) {
    }
}
