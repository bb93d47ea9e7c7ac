/*
 * Wraps cloud requests for the logged-in user and turns their JSON replies into Callback2 or
 * UploadCallback results. Most methods build a CloudApi from the user's token and secret, call one
 * endpoint, and treat a reply whose "code" equals Response.getSuccessCode() as success, otherwise
 * failure with -10002. Uploading takes two steps: startUpload asks for a presigned URL using the
 * file suffix and a timestamp in seconds, then putFileToUrl PUTs the file through
 * ProgressRequestBody. ProgressRequestBody posts progress to the main thread, and
 * UploadResponseCallback delivers the final result. queryTimelapsePhotos can issue two queries
 * that fill one shared list.
 */
package com.dorvania.yicamera.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.bean.gson.UploadBean;
import com.dorvania.yicamera.config.RegionFlags;
import com.dorvania.yicamera.db.DeviceManager;
import com.dorvania.yicamera.api.CloudApi;
import com.dorvania.yicamera.api.SessionCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.callback.SafeObserver;
import com.google.gson.Gson;
import com.syvolin.base.http.Response;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YiHttpManager {
    /**
     * Streams the file in reads of up to 8192 bytes and posts a percentage after each one. The
     * callback is held weakly, so a pending upload does not keep its owner alive, and progress is
     * simply dropped once the owner is collected.
     */
    static class ProgressRequestBody extends RequestBody {
        private File file;
        private MediaType mediaType;
        private WeakReference<UploadCallback> callback;

        public ProgressRequestBody(File file, MediaType mediaType, UploadCallback callback) {
            this.file = file;
            this.mediaType = mediaType;
            this.callback = new WeakReference<>(callback);
        }

        @Override
        public long contentLength() throws IOException {
            // Sent as the Content-Length and used as the divisor for the percentage.
            return file.length();
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long totalBytes = contentLength();
            // try-with-resources closes the file when the upload ends, also when a write fails.
            try (Source fileIn = Okio.source(file)) {
                long readBytes = 0L;
                Buffer buffer = new Buffer();
                // Progress runnables go to the main looper, while writeTo itself runs on OkHttp's
                // thread.
                Handler handler = new Handler(Looper.getMainLooper());
                // An empty file returns -1 on the first read, so the loop body, including the
                // division, never runs.
                for (long read; (read = fileIn.read(buffer, 8192L)) != -1; ) {
                    sink.write(buffer, read);
                    // Computed before the current read is added, so it reflects bytes already
                    // sent. For a 20000-byte file, reads of 8192, 8192 and 3616 post 0, 40 and 81,
                    // and 100 is never posted.
                    final int progress = (int) (100 * readBytes / totalBytes);
                    AntsLog.d("YiHttpManager", " progress: " + progress);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback.get() != null) {
                                callback.get().onProgress(progress);
                            }
                        }
                    });
                    readBytes += read;
                }
            }
        }
    }

    public static void fetchAdsList(final Callback2<List<AdsInfo>> callback) {
        // Uses the Rx-style CloudApi from the callback package rather than the session-based one
        // used elsewhere in this class.
        com.dorvania.yicamera.callback.CloudApi.queryAds(UserManager.getInstance().getUserInfo().getUserName()).subscribe(new SafeObserver<JSONObject>() {
            @Override
            public void onSafeResponse(JSONObject response) {
                AntsLog.d("YiHttpManager", "ads response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    JSONObject data = response.optJSONObject("data");
                    JSONArray adArray = data.optJSONArray("ads");
                    List<AdsInfo> list = new ArrayList<>();
                    try {
                        for (int i = 0; i < adArray.length(); i++) {
                            AdsInfo info = new Gson().fromJson(adArray.getJSONObject(i).toString(), AdsInfo.class);
                            // Each ad is tagged with the current region code.
                            info.localArea = RegionFlags.regionCode;
                            list.add(info);
                        }
                        callback.onSuccess(errCode, list);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-success code is reported as -10002 with a null list.
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void onSafeFailure(OkHttpException exception) {
                callback.onFailure(-10002, null);
            }
        });
    }

    /**
     * Sends the status for uid through updateMemoMotionState. Success yields true, a non-success
     * code goes to onFailure(-10002), and a request failure arrives through onSuccess with false.
     */
    public static void updateFlagPair(String uid, String status, final Callback2<Boolean> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.updateMemoMotionState(mUserInfo.getUserName(), uid, status, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    callback.onSuccess(errCode, true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                // Request failures are reported through onSuccess with -10002 and false, unlike
                // non-success codes, so callers must check both paths.
                callback.onSuccess(-10002, false);
            }
        });
    }

    /**
     * Same result pattern as updateFlagPair, but sent through stopVideoRecord.
     */
    public static void updateFlagPairAlt(String extra, String status, final Callback2<Boolean> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.stopVideoRecord(mUserInfo.getUserName(), extra, status, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    callback.onSuccess(errCode, true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                callback.onSuccess(-10002, false);
            }
        });
    }

    /**
     * Same result pattern as updateFlagPair, but sent through updateIpcState.
     */
    public static void updateFlagPairExtra(String extra, String status, final Callback2<Boolean> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.updateIpcState(mUserInfo.getUserName(), extra, status, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    callback.onSuccess(errCode, true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                callback.onSuccess(-10002, false);
            }
        });
    }

    private static void putFileToUrl(final String filePath, UploadBean bean, String contentType, final UploadCallback callback) {
        File file = new File(filePath);
        // This failure runs on the thread that handled the presign reply, not through the handler.
        if (!file.exists()) {
            callback.onFailure(new Exception("File not exists "));
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        ProgressRequestBody requestBody = new ProgressRequestBody(file, MediaType.parse(contentType), callback);
        Request request = new Request.Builder().put(requestBody).url(bean.uploadUrl).build();
        // A new client is built for each upload, with a 10-second connect timeout and OkHttp's
        // defaults for the other timeouts.
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build();
        Call call = mOkHttpClient.newCall(request);
        // Runs asynchronously, and the outcome reaches callback only through
        // UploadResponseCallback on the main looper.
        call.enqueue(new UploadResponseCallback(handler, callback, bean));
    }

    public static void startUpload(final String filePath, final String contentType, final UploadCallback callback) {
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailure(new Exception(" you must specify the file path or content-type"));
            return;
        }
        // For "/sdcard/a.jpg" the suffix is "jpg", and "/sdcard/a." is rejected here. A path with
        // no dot gives -1, so the whole path becomes the suffix.
        int offset = filePath.lastIndexOf(".");
        if (offset == filePath.length() - 1) {
            callback.onFailure(new Exception(" you must ensure the file suffix is correct"));
            return;
        }
        String suffix = filePath.substring(offset + 1);
        if (TextUtils.isEmpty(suffix)) {
            callback.onFailure(new Exception(" you must ensure the file suffix is correct"));
            return;
        }
        // Seconds since the epoch, sent as a string.
        long currentTime = System.currentTimeMillis() / 1000;
        String timestamp = String.valueOf(currentTime);
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.getPresignedUrl(mUserInfo.getUserName(), suffix, timestamp, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    Gson gson = new Gson();
                    // The whole reply is mapped to UploadBean. Its uploadUrl is the PUT target,
                    // and the bean is what onComplete receives.
                    UploadBean bean = gson.fromJson(response.toString(), UploadBean.class);
                    putFileToUrl(filePath, bean, contentType, callback);
                } else {
                    callback.onFailure(new Exception("failed to apply for upload url"));
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                callback.onFailure(new Exception("failed to apply for upload url"));
            }
        });
    }

    /**
     * onProgress receives 0–99 percent values from ProgressRequestBody, onComplete receives the
     * UploadBean after a 200 response, and onFailure covers every failed step.
     */
    public interface UploadCallback<T> {
        void onProgress(int progress);

        void onComplete(T restful);

        void onFailure(Exception exception);
    }

    public static void queryTimelapsePhotos(final String uid, long beginTime, long endTime, String order, int currentPage, int pageSize, final Callback2<List<TimelapsedPhotography>> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        final List<TimelapsedPhotography> photos = new ArrayList<>();
        // Short-circuit order means the device lookup runs only when uid is non-empty and both
        // feature flags hold. All four conditions must be true to query memo motions.
        boolean enable = !uid.equals("") && RegionFlags.hasPremiumFeatures &&
                UserManager.getInstance().getUserInfo().hasSmartService() &&
                DeviceManager.getDeviceManager().getDeviceByUid(uid).isLowPower;
        if (enable) {
            api.getCloudMemoMotions(mUserInfo.getUserName(), uid, String.valueOf(beginTime), String.valueOf(endTime), order, String.valueOf(currentPage), String.valueOf(pageSize), new SessionCallback() {
                @Override
                public void handleSuccess(int status, JSONObject response) {
                    AntsLog.d("YiHttpManager", " response: " + response);
                    int errCode = response.optInt("code");
                    if (errCode == Response.getSuccessCode()) {
                        JSONArray array = response.optJSONArray("data");
                        // Appends into the list shared with the second query, so its onSuccess may
                        // carry entries from both.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject photoJson = array.optJSONObject(i);
                            TimelapsedPhotography photography = TimelapsedPhotography.fromJson(photoJson);
                            photos.add(photography);
                        }
                        callback.onSuccess(errCode, photos);
                    } else {
                        callback.onFailure(-10002, null);
                    }
                }

                @Override
                public void handleFailure(int status, String error) {
                    callback.onFailure(-10002, null);
                }
            });
        }

        // Always runs, whether or not the first query was sent. When both run, callback can get
        // two onSuccess calls, the later one with the combined list, in whatever order the replies
        // arrive.
        api.getVideoInfoList(mUserInfo.getUserName(), uid, String.valueOf(beginTime), String.valueOf(endTime), order, String.valueOf(currentPage), String.valueOf(pageSize), new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    JSONArray array = response.optJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject photoJson = array.optJSONObject(i);
                        TimelapsedPhotography photography = TimelapsedPhotography.fromJson(photoJson);
                        photos.add(photography);
                    }
                    callback.onSuccess(errCode, photos);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                callback.onFailure(-10002, null);
            }
        });

    }

    public static void createTimelapse(int mode, String uid, String cover, String dateTime, final Callback2<String> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.setVideoRecord(mode, mUserInfo.getUserName(), uid, cover, dateTime, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    try {
                        // The new record's id is read from data.id and returned as a string. A
                        // missing field goes to onFailure with the success code itself.
                        long indexId = response.getJSONObject("data").getLong("id");
                        callback.onSuccess(errCode, String.valueOf(indexId));
                    } catch (Exception e) {
                        AntsLog.E("timelapsed error " + e.toString());
                        callback.onFailure(errCode, null);
                    }
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                // Passes the request's status through instead of -10002.
                callback.onFailure(status, null);
            }
        });
    }

    /**
     * Deletes the memo motions named by extra and follows the same result pattern as
     * updateFlagPair.
     */
    public static void requestFlagById(String extra, final Callback2<Boolean> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.deleteMemoMotions(mUserInfo.getUserName(), extra, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    callback.onSuccess(errCode, true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                callback.onSuccess(-10002, false);
            }
        });
    }

    /**
     * Reports a memo motion for uid and mac. Unlike the flag updates, a request failure goes to
     * onFailure with the request's status.
     */
    public static void updateDeviceFlag(String uid, String mac, String status, final Callback2<Boolean> callback) {
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        CloudApi api = new CloudApi(mUserInfo.loadToken(), mUserInfo.getTokenSecret());
        api.reportMemoMotion(mUserInfo.getUserName(), uid, mac, status, new SessionCallback() {
            @Override
            public void handleSuccess(int status, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int errCode = response.optInt("code");
                if (errCode == Response.getSuccessCode()) {
                    callback.onSuccess(errCode, true);
                } else {
                    callback.onFailure(-10002, null);
                }
            }

            @Override
            public void handleFailure(int status, String error) {
                callback.onFailure(status, null);
            }
        });
    }
}
