package com.syvolin.base.http;

import com.syvolin.base.EventBus;
import com.syvolin.base.log.AppLogger;
import com.syvolin.base.model.IndexHolder;

import io.reactivex.android.b.a;
import io.reactivex.i_2;
import io.reactivex.n;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.x.e_2;

/**
 * Retrofit工具类
 */

public class RetrofitUtil {

    final static n responseTransformer = upstream -> upstream
            .L(Schedulers.io())
            .w(a.a())
            .h(new e_2<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    throwable.printStackTrace();
                }
            })
            .l(o -> fromResponse((Response) o));

    @SuppressWarnings("unchecked")
    public static <T> n<Response<T>, T> getResponseTransformer() {
        return (n<Response<T>, T>)responseTransformer;
    }

    public static <T> i_2<T> fromResponse(Response<T> resp) {
        return i_2.f(emitter -> {
            if (resp.isSuccess()) {
                if (!emitter.a()) {
                    emitter.onNext(resp.getData() == null ? (T) "" : resp.getData());
                }
            } else {
                if (!emitter.a()) {
                    AppLogger.error("error response " + resp.toString());
                    emitter.onError(new APIException(resp.getCode(), "error code : " + resp.getCode()));
                }
                // server token has expired
                if (resp.getCode() == 20202) {
                    AppLogger.debugNoTag("CheckTokenPassword [YI] server token is expire.");
                    EventBus.getInstance().post(new IndexHolder(2));
                }
            }
            if (!emitter.a()) {
                emitter.onComplete();
            }
        });
    }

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
