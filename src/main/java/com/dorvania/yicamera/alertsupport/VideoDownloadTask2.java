/*
 * Downloads one file over HTTP on a background thread, with params[0] as the URL and params[1] as
 * the destination path. It reads the whole body into memory and decrypts it when the alert carries
 * a non-empty remark. It then writes the bytes to the path and returns the path, or null on any
 * exception. On the UI thread, onPostExecute dismisses the loading indicator and calls the
 * callback, but only while the activity is still reachable and not finishing.
 */
package com.dorvania.yicamera.alertsupport;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.util.EncryptedPacketUtils;
import com.syvolin.base.ui.BaseActivity;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask2 extends AsyncTask<String, Void, String> {

    /**
     * Weak, so a running download does not keep the activity alive; onPostExecute re-checks it
     * before touching UI.
     */
    private WeakReference<BaseActivity> activityRef;
    private AlertInfo alertInfo;
    private DownloadCallback callback;

    /**
     * At most one method runs per task, on the UI thread; neither runs if the activity has been
     * collected or is finishing.
     */
    public interface DownloadCallback {
        void onSuccess(AlertInfo alertInfo, String filePath);

        void onFailure(AlertInfo alertInfo);
    }

    public VideoDownloadTask2(AlertInfo alertInfo, BaseActivity activity, DownloadCallback callback) {
        this.alertInfo = alertInfo;
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream in = null;
        FileOutputStream fout = null;
        String filePath = null;
        String responseCode = null;
        File file = null;
        HttpURLConnection connection = null;
        try {
            AntsLog.d("VideoDownTask", "download video, url:" + params[0] + ", path:" + params[1]);
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(15 * 1000);
            // Captured before the body is read, so it is non-null exactly when the server
            // answered; the failure report below depends on this.
            responseCode = connection.getResponseCode() + "";
            in = connection.getInputStream();
            file = new File(params[1]);

            // The body is buffered in full because decryptPacket takes the complete byte array
            // rather than a stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[2 * 1024];
            int len;
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
            byte[] data = out.toByteArray();
            out.close();
            // A null or empty remark means the bytes are written exactly as received.
            if (!TextUtils.isEmpty(alertInfo.remark)) {
                data = EncryptedPacketUtils.decryptPacket(data, alertInfo.remark);
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            fout = new FileOutputStream(file);
            fout.write(data);
            // Set only after the write returns, so any exception leaves it null and the task
            // reports failure.
            filePath = params[1];
        } catch (Exception e) {
            e.printStackTrace();
            // Removes whatever now sits at the target path so no partially written file remains
            // after a failure.
            if (file != null && file.exists()) {
                file.delete();
            }
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only failures that happened after a response code arrived are reported; connect errors
        // leave responseCode null. The activity passed in may already be null.
        if (filePath == null && responseCode != null && activityRef != null) {
            StatisticHelper.reportDownloadAlertVideoFail(activityRef.get(), responseCode);
        }
        return filePath;
    }

    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        // dismissLoading runs before the callback, and both are skipped together when the activity
        // is gone or finishing.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            activityRef.get().dismissLoading();
            if (callback != null) {
                if (filePath != null) {
                    callback.onSuccess(alertInfo, filePath);
                } else {
                    callback.onFailure(alertInfo);
                }
            }
        }
    }

}
