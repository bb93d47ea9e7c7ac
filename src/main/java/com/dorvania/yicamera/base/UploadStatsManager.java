/*
 * Builds analytics events as JSON objects and uploads them with a shared map of common query
 * parameters. reportEvent and reportValueEvent each wrap one event in a new list and make sure
 * commonParams exists, which also refreshes the user ids. They then clone the map and hand both to
 * uploadEvents, which checks connectivity and posts in batches of five through
 * CloudApi.reportInfoGif. commonParams is the only state shared across calls; once built it is
 * kept, and a failed build sets it back to null so the next call starts over.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.dorvania.yicamera.callback.CloudApi;
import com.dorvania.yicamera.callback.SafeObserver;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.util.Md5Util;
import com.dorvania.yicamera.util.ScreenUtils;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.util.DeviceIdUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadStatsManager {

    private static UploadStatsManager instance;

    private HashMap<String, String> commonParams;

    /**
     * The event holds "c" for the type, "t" of "n" with a numeric "v" or "e" without one, and "ts"
     * in milliseconds. Caller pairs are written last, so a pair named "c", "v", "t" or "ts"
     * overwrites the built-in value. Returns null if JSON building throws.
     */
    private JSONObject buildEvent(String eventType, HashMap<String, String> keyValuePairs, Long value) {
        JSONObject event = new JSONObject();
        try {
            event.put("c", eventType);
            if (value != null) {
                event.put("v", value);
                event.put("t", "n");
            } else {
                event.put("t", "e");
            }
            event.put("ts", System.currentTimeMillis());
            if (keyValuePairs != null) {
                Set<String> keys = keyValuePairs.keySet();
                for (String key : keys) {
                    event.put(key, keyValuePairs.get(key));
                }
            }
            AntsLog.d("UploadStatsManager", event.toString());
            return event;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private UploadStatsManager() {
        CopyOnWriteArrayList<JSONObject> events = new CopyOnWriteArrayList<>();
    }

    public static UploadStatsManager getInstance() {
        if (instance == null) {
            instance = new UploadStatsManager();
        }
        return instance;
    }

    /**
     * Leaves the map unchanged when the user name is empty. Otherwise both ids come from the bytes
     * of "vendor_" plus the user name, e.g. "vendor_abc": "uid" is their MD5 hex and "uid2" their
     * URL-safe Base64 without line breaks.
     */
    private void addUserParams(HashMap<String, String> params) {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (TextUtils.isEmpty(userInfo.getUserName())) {
            return;
        }
        // The ids are recomputed on each call, so the shared map follows the current user.
        if (params != null) {
            String uid = "";
            String base64Uid = "";
            String tag;
            byte[] param = null;

            if (userInfo != null) {
                tag = "vendor_" + userInfo.getUserName();
                param = tag.getBytes();
                if (param != null) {
                    uid = Md5Util.md5Hex(param);
                    base64Uid = Base64.encodeToString(param, Base64.NO_WRAP | Base64.URL_SAFE);
                }
            }

            if (!TextUtils.isEmpty(uid)) {
                params.put("uid", uid);
                params.put("uid2", base64Uid);
            }
        }
    }

    /**
     * After the first successful build, later calls only refresh the user ids and return true.
     * During the first build any exception, such as getPackageInfo failing, drops the partial map
     * and returns false, so nothing is uploaded and the next call rebuilds from the start.
     */
    public boolean initCommonParams(Context context) {
        if (null != commonParams) {
            addUserParams(commonParams);
            return true;
        }

        try {
            commonParams = new HashMap<>();
            commonParams.put("v", "1");
            addUserParams(commonParams);
            commonParams.put("cid", DeviceIdUtil.getOriginKey());
            commonParams.put("sr", ScreenUtils.screenWidth + "*" + ScreenUtils.screenHeight);
            commonParams.put("p", "android");
            commonParams.put("ov", Build.VERSION.RELEASE + "");
            commonParams.put("dn", Build.MODEL + "");
            commonParams.put("ul", context.getResources().getConfiguration().locale.getLanguage());
            commonParams.put("an", "sampleapp");
            String packageName = context.getPackageName();
            commonParams.put("aid", packageName);
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            commonParams.put("av", packageInfo.versionName);
        } catch (Exception e) {
            AntsLog.d("UploadStatsManager", e.toString());
            commonParams = null;
            return false;
        }
        return true;
    }

    public void reportValueEvent(Context context, String eventType, HashMap<String, String> values, long time) {
        CopyOnWriteArrayList<JSONObject> events = new CopyOnWriteArrayList<>();
        synchronized (this) {
            // time is boxed to a non-null Long, so a value event always carries "v" and "t" set to
            // "n".
            events.add(buildEvent(eventType, values, time));
        }
        if (!initCommonParams(context)) {
            return;
        }
        // The clone keeps per-call additions, such as "csn" in reportEvent, out of the shared map.
        HashMap<String, String> extraParams = (HashMap<String, String>) commonParams.clone();
        uploadEvents(context, events, extraParams);
    }

    public void reportEvent(Context context, String eventType, HashMap<String, String> values, String uid) {
        CopyOnWriteArrayList<JSONObject> events = new CopyOnWriteArrayList<>();
        synchronized (this) {
            events.add(buildEvent(eventType, values, null));
        }
        if (!initCommonParams(context)) {
            return;
        }
        HashMap<String, String> extraParams = (HashMap<String, String>) commonParams.clone();
        if (!TextUtils.isEmpty(uid)) {
            extraParams.put("csn", uid);
        }
        uploadEvents(context, events, extraParams);
    }

    /**
     * Synchronized on the instance, so uploads from different threads do not interleave. With no
     * connected network it returns without sending, and the caller's single-event list is not kept
     * anywhere.
     */
    public synchronized void uploadEvents(Context context, CopyOnWriteArrayList<JSONObject> events, HashMap<String, String> extraParams) {
        if (events.isEmpty()) {
            AntsLog.d("UploadStatsManager", "no event");
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return;
        }

        List<JSONObject> eventCopy = new ArrayList<>(events);
        try {
            // events are sent in batches of five
            final int countPerSubmit = 5;
            // Batches are consecutive slices of the snapshot; 12 events give indices 0–4, 5–9 and
            // 10–11, i.e. three requests.
            for (int count = 0; count < eventCopy.size(); count += countPerSubmit) {
                JSONObject root = new JSONObject();
                JSONArray data = new JSONArray();
                for (int index = count; index < count + countPerSubmit && index < eventCopy.size(); index++) {
                    data.put(eventCopy.get(index));
                }
                root.put("data", data);
                // Each batch is an independent request whose failure is only logged; nothing is
                // retried.
                CloudApi.reportInfoGif(extraParams, root.toString()).subscribe(new SafeObserver<Object>() {
                    @Override
                    public void onSafeFailure(OkHttpException e) {
                        AntsLog.d("UploadStatsManager", e.toString());
                    }

                    @Override
                    public void onSafeResponse(Object data) {
                        AntsLog.d("UploadStatsManager", "success");
                    }
                });
            }
            // The list is cleared once all requests are started, not when they answer; batching
            // used the snapshot eventCopy.
            events.clear();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
