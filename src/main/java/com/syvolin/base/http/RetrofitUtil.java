/*
 * Turns streams of server Response objects into streams of their payloads. The shared transformer
 * subscribes on the io scheduler and delivers on the Android main thread. It prints upstream
 * errors, then flatMaps each Response through fromResponse. fromResponse emits the data and
 * completes on success, or fails with an APIException carrying the server code. A 20202 failure
 * also posts an IndexHolder(2) event on the app EventBus.
 */
package com.syvolin.base.http;

import com.syvolin.base.EventBus;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.model.IndexHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;

/**
 * Retrofit工具类
 */

public class RetrofitUtil {

    final static ObservableTransformer responseTransformer = upstream -> upstream
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            })
            .flatMap(o -> fromResponse((Response) o));

    @SuppressWarnings("unchecked")
    public static <T> ObservableTransformer<Response<T>, T> getResponseTransformer() {
        return (ObservableTransformer<Response<T>, T>)responseTransformer;
    }

    public static <T> Observable<T> fromResponse(Response<T> resp) {
        return Observable.create(emitter -> {
            if (resp.isSuccess()) {
                if (!emitter.isDisposed()) {
                    // RxJava 2 rejects null in onNext, so null data is sent as an empty string
                    // cast to T.
                    emitter.onNext(resp.getData() == null ? (T) "" : resp.getData());
                }
            } else {
                if (!emitter.isDisposed()) {
                    AppLogger.error("error response " + resp.toString());
                    emitter.onError(new APIException(resp.getCode(), "error code : " + resp.getCode()));
                }
                // server token has expired
                if (resp.getCode() == 20202) {
                    AppLogger.debugNoTag("CheckTokenPassword [YI] server token is expire.");
                    EventBus.getInstance().post(new IndexHolder(2));
                }
            }
            if (!emitter.isDisposed()) {
                emitter.onComplete();
            }
        });
    }

    /**
     * getMessage is overridden because the superclass constructor gets no message; code holds the
     * server's failure code.
     */
    public static class APIException extends Exception {
        public int code;
        public String message;
        public APIException(int code, String message) {
            this.code = code;
            this.message = message;
        }
        @Override
        public String getMessage() {
            return message;
        }
    }
}
