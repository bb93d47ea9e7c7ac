/*
 * Downloads one video over HTTP in the background and saves it to a local path. params[0] is the
 * URL and params[1] the destination path. The whole body is read into memory, decrypted with the
 * item's key when that key is non-empty, then written to the file. doInBackground returns the path
 * on success and null on any failure. onPostExecute then dismisses the activity's loading state
 * and calls onSuccess or onFailure.
 */
package com.syvolin.yiplayer;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.syvolin.base.ui.BaseActivity;
import com.syvolin.base.util.PacketUtil;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<String, Void, String> {
    /**
     * Held weakly so the running task does not keep the activity alive. If the activity is gone,
     * no result is delivered.
     */
    private WeakReference<BaseActivity> activityRef;
    private DownloadCallback callback;

    private VideoItem videoItem;
    public VideoDownloadTask(VideoItem videoItem, BaseActivity act, DownloadCallback call)
    {
        this.videoItem = videoItem;
        activityRef = new WeakReference(act);
        callback = call;
    }

    @Override
    protected String doInBackground(String... params) {
        // filePath stays null unless every step below completes, and that null is what
        // onPostExecute reports as failure.
        String filePath = null;
        FileOutputStream fos = null;
        File file = null;
        HttpURLConnection httpConn = null;
        InputStream inputStream = null;
        try
        {
            // At least two params are needed. With fewer, the index throws inside the try, so the
            // task returns null.
            AntsLog.d("VideoDownTask", "download video, url:" + params[0] + ", path:" + params[1]);
            URL loadurl = new URL(params[0]);
            httpConn = (HttpURLConnection)loadurl.openConnection();
            // Five seconds to connect and fifteen seconds of allowed silence between reads.
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(15000);
            int responseCode = httpConn.getResponseCode();
            // For HTTP statuses of 400 and above, HttpURLConnection.getInputStream throws an
            // IOException. That lands in the catch, so the task returns null.
            inputStream = httpConn.getInputStream();
            // file is assigned only after the stream opens, so connection failures leave it null
            // and the catch deletes nothing.
            file = new File(params[1]);
            byte[] byArrayOutputStream;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len = 0;
            // Copies the response in 2048-byte chunks until end of stream. Memory use grows with
            // the video size, since nothing reaches disk before the download finishes.
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            byArrayOutputStream = bos.toByteArray();
            bos.close();
            // With an empty or null key the downloaded bytes are written unchanged.
            if (!TextUtils.isEmpty(videoItem.getKey()))
            {
                byArrayOutputStream = PacketUtil.decryptPacket(byArrayOutputStream, videoItem.getKey());
            }

            if (!file.exists())
                file.createNewFile();

            // FileOutputStream truncates an existing file, so a previous file at this path is
            // replaced.
            fos = new FileOutputStream(file);
            fos.write(byArrayOutputStream);
            // Set only after write returns, so a failed write still yields null.
            filePath = params[1];
        }
        catch (Exception e) {
            e.printStackTrace();
            // only remove the file once the download has started writing to it
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        finally {
            // Each close has its own try, so a failure closing the file does not skip closing the
            // input stream or disconnecting.
            try
            {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try
            {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return filePath;
    }
    @Override
    protected void onPostExecute(String filePath) {
        super.onPostExecute(filePath);
        // Runs on the main thread. The activity may have been collected or be finishing by now.
        BaseActivity activity = activityRef != null ? activityRef.get() : null;
        // When the activity is unavailable, neither dismissLoading nor any callback runs, and the
        // result is dropped.
        if (activity != null && !activity.isFinishing()) {
            activity.dismissLoading();
            if (callback != null) {
                // Success is signalled only by a non-null path from doInBackground.
                if (filePath != null)
                    callback.onSuccess(videoItem, filePath);
                else
                    callback.onFailure(videoItem);
            }
        }
    }

    public interface DownloadCallback {
        void onSuccess(VideoItem videoItem, String path);
        void onFailure(VideoItem videoItem);
    }
}
