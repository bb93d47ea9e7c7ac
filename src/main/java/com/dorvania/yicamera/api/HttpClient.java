/*
 * Turns requests into RxJava chains over CloudApi and reports the outcome to a ResponseCallback.
 * Every get, post, put and delete overload funnels into execute, which parses on an io thread and
 * calls back on the Android main thread. getRaw, getRawSync and upload skip parsing and hand back
 * the raw OkHttp Response. The two static builders render a URL with its parameters appended;
 * BaseApiClient uses them for logging and for GET addresses.
 */
package com.dorvania.yicamera.api;

import android.text.TextUtils;

import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.net.request.RequestParams;
import com.dorvania.yicamera.base.StatisticHelper;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.http.okhttp.exception.OkHttpException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;

import okhttp3.Response;

import org.json.JSONObject;

public class HttpClient {

    /**
     * When needsEncoding is set, fullUrl is first decoded and then re-encoded through the
     * multi-argument URI constructor. Spaces and non-ASCII characters become percent escapes, and
     * input that is already escaped is not escaped twice. If that step fails, the original string
     * is kept. Next, the trimmed toGetParams text is appended after ?, or after & when a query is
     * already present: path?a=1 plus b=2 gives path?a=1&b=2. A null URL returns null, and empty or
     * lone ? parameters add nothing.
     */
    public static String buildGetUrl(boolean needsEncoding, String fullUrl, RequestParams params) {
        if (fullUrl == null) {
            return null;
        }

        if (needsEncoding) {
            try {
                String url = fullUrl;
                url = URLDecoder.decode(url, "UTF-8");
                URL u = new URL(url);
                url = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
                                     u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
                fullUrl = url;
            } catch (Exception ignore) {
            }
        }

        String urlParams = null;
        if (params != null) {
            urlParams = params.toGetParams().trim();
            if (!urlParams.equals("")&&!urlParams.equals("?")) {
                fullUrl += (fullUrl.contains("?") ? "&" : "?") + urlParams;
            }
        }
        return fullUrl;
    }

    /**
     * Identical to buildGetUrl except that the parameters come from toPostParams.
     */
    public static String buildPostUrl(boolean needsEncoding, String fullUrl, RequestParams params) {
        if (fullUrl == null) {
            return null;
        }

        if (needsEncoding) {
            try {
                String url = fullUrl;
                url = URLDecoder.decode(url, "UTF-8");
                URL u = new URL(url);
                url = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
                                     u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
                fullUrl = url;
            } catch (Exception ignore) {
            }
        }

        String urlParams = null;
        if (params != null) {
            urlParams = params.toPostParams().trim();
            if (!urlParams.equals("")&&!urlParams.equals("?")) {
                fullUrl += (fullUrl.contains("?") ? "&" : "?") + urlParams;
            }
        }
        return fullUrl;
    }

    /**
     * Each verb's overloads differ only in the CloudApi method constant they pass to execute; the
     * forms without params send null.
     */
    public void get(String relativePath, final ResponseCallback callback)  {
        getWithParams(relativePath, null, callback);
    }

    public void getWithParams(String relativePath, RequestParams params, final ResponseCallback callback) {
        execute(relativePath, CloudApi.getMethod, params, callback);
    }

    public void get(String relativePath, RequestParams params, final ResponseCallback callback) {
        getWithParams(relativePath, params, callback);
    }

    /**
     * Callbacks run on an io thread, not the main thread. Both success and failure report status
     * 200, and the Response is passed on unread, with nothing here closing it.
     */
    public void getRaw(String relativePath, final ResponseCallback callback) {
        CloudApi.fetchResponse(relativePath)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new SafeObserver<Response>() {
                    @Override
                    public void onSafeResponse(Response val) {
                        if (callback != null) {
                            callback.onResponse(200, val);
                        }
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e) {
                        if (callback != null) {
                            callback.onFailure(200, e);
                        }
                    }
        });
    }

    public void post(String relativePath, final ResponseCallback callback)  {
        postWithParams(relativePath, null, callback);
    }

    public void postWithParams(String relativePath, RequestParams params, final ResponseCallback callback) {
        execute(relativePath, CloudApi.postMethod, params, callback);
    }

    public void post(String relativePath, RequestParams params, final ResponseCallback callback) {
        postWithParams(relativePath, params, callback);
    }

    public void put(String relativePath, final ResponseCallback callback)  {
        putWithParams(relativePath, null, callback);
    }

    public void putWithParams(String relativePath, RequestParams params, final ResponseCallback callback) {
        execute(relativePath, CloudApi.putMethod, params, callback);
    }

    public void put(String relativePath, RequestParams params, final ResponseCallback callback) {
        putWithParams(relativePath, params, callback);
    }

    public void delete(String relativePath, final ResponseCallback callback)  {
        deleteWithParams(relativePath, null, callback);
    }

    public void deleteWithParams(String relativePath, RequestParams params, final ResponseCallback callback) {
        execute(relativePath, CloudApi.deleteMethod, params, callback);
    }

    public void delete(String relativePath, RequestParams params, final ResponseCallback callback) {
        deleteWithParams(relativePath, params, callback);
    }

    /**
     * No scheduler is applied, so subscription happens on the calling thread and callbacks arrive
     * on whichever thread CloudApi's observable emits on; statuses are 200 as in getRaw.
     */
    public void getRawSync(String relativePath, final ResponseCallback callback) {
        CloudApi.fetchResponse(relativePath).subscribe(new SafeObserver<Response>() {

            @Override
            public void onSafeResponse(Response val) {
                if (callback != null) {
                    callback.onResponse(200, val);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException e) {
                if (callback != null) {
                    callback.onFailure(200, e);
                }
            }
        });
    }

    /**
     * Chain order: the CloudApi request, then a map on an io thread, then delivery on the main
     * thread. The map turns the Response into a JSONObject or passes image responses through. A
     * null response, a non-200 code, an empty body or unparsable text becomes an OkHttpException.
     * Success goes to onJsonResponse or onResponse with the code from Response.getSuccessCode(),
     * and failure goes to onFailure.
     */
    public void execute(String relativePath,final String method, final RequestParams params, final ResponseCallback callback) {
        CloudApi.requestResponse(relativePath, method, params)
                .observeOn(Schedulers.io())
                .map(response -> {
                    if (response==null){
                        throw  new OkHttpException(0,"response == null");
                    }
                    // A non-200 status is reported and the response is closed before throwing,
                    // e.g. a 404 reaches onFailure with status 404; other 2xx codes such as 204
                    // count as failures too.
                    int code = response.code();
                    if (code!=200){
                        StatisticHelper.reportOkHttpFailure(relativePath, method, "Code:" + code + "," + response.message());
                        response.close();
                        throw new OkHttpException(code, "Server error" + response.message());
                    }
                    try {
                        // A body with no content type makes this line throw, which the last catch
                        // turns into an Invalid response failure with code 0. Image bodies are
                        // returned as the unread Response itself.
                        if (response.body().contentType().type().equalsIgnoreCase("image")) {
                            return response;
                        } else {
                            // string() consumes the whole body, so the body cannot be read again
                            // afterwards.
                            String bodyText = response.body().string();
                            if (TextUtils.isEmpty(bodyText))
                                throw new OkHttpException(0 , "Json null");
                            return new JSONObject(bodyText);
                        }
                    } catch (OkHttpException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new OkHttpException(0, "Invalid response: " + e.getMessage());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Only OkHttpException reaches the callback; any other Throwable goes only
                        // to BaseObserver.onError.
                        if (callback != null && e instanceof OkHttpException) {
                            callback.onFailure(((OkHttpException) e).getCode(), (OkHttpException)e);
                        }
                    }

                    @Override
                    public void onNext(Object object) {
                        if (callback != null) {
                            // The map emits either a JSONObject or an image Response, so anything
                            // that is not a JSONObject is cast to Response.
                            if (object instanceof JSONObject) {
                                callback.onJsonResponse(com.syvolin.base.http.Response.getSuccessCode(), (JSONObject) object);
                            } else {
                                callback.onResponse(com.syvolin.base.http.Response.getSuccessCode(), (Response) object);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the bytes through CloudApi.uploadBytes with no scheduler applied; as in getRaw, both
     * outcomes report status 200 and the Response is handed over unread.
     */
    public void upload(final String relativePath,
                       byte[] bytes,
                       final ResponseCallback callback) {
        CloudApi.uploadBytes(relativePath, bytes)
                .subscribe(new SafeObserver<Response>() {
                    @Override
                    public void onSafeResponse(Response val) {
                        if (callback != null) {
                            callback.onResponse(200, val);
                        }
                    }

                    @Override
                    public void onSafeFailure(OkHttpException e) {
                        if (callback != null) {
                            callback.onFailure(200, e);
                        }
                    }
                });
    }
}
