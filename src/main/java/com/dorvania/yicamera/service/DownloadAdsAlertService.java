/*
 * Fetches the image of one alert advert and records it in ConfigStore. The first start command
 * parses the passed JSON and takes the ad at position 4. When the caller asks for a download and
 * the ad has an image URL, it calls downloadPicture, and only once the image is on disk does the
 * callback store the AdsJson and the local path. downloadPicture reuses a cached file of the same
 * derived name or fetches the image over HTTP, and a 30-second timer then stops the service
 * whether or not the download finished.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorvania.yicamera.api.HttpClient;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.config.AdsJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

public class DownloadAdsAlertService extends Service {

    private Handler handler = new Handler();
    /**
     * Set by the first start command that carries an intent. Later start commands on the same
     * instance skip parsing, downloading and arming another timer.
     */
    private boolean started = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service. There is no JSON to work
        // from, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        if (!started) {
            started = true;
            boolean needDownload = intent.getBooleanExtra("ADS_ALERT_NEED_DOWNLOAD", false);
            String text = intent.getStringExtra("ADS_ALERT_JSON_STRING");
            final AdsJson adsJson = new AdsJson(text);
            AdsJson.AdItem ad = adsJson.findAdByPosition(4);
            // Three things must hold: the caller's flag, an ad at position 4, and a non-empty
            // image URL. Otherwise nothing is downloaded and ConfigStore is left unchanged.
            if (needDownload && null != ad && !TextUtils.isEmpty(ad.getImgUrl())){
                downloadPicture(ad.getImgUrl(), "ads_alert", new FileUtils.PathCallback() {
                    @Override
                    public void onPathReady(String strSavedPath) {
                        AntsLog.d("DownloadAdsAlertService", "AdsAlert onSaveCompleted strSavedPath=" + strSavedPath);
                        ConfigStore.setAdsAlertJson(adsJson);
                        ConfigStore.setAdsAlertPic(strSavedPath);
                    }
                });
                AntsLog.d("DownloadAdsAlertService", "need download:");

            }
            // 30 * 1000 ms is 30 seconds, counted from the first start. stopSelf runs whatever the
            // download state is.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 30 * 1000);
        }

        return super.onStartCommand(intent, flags, startId);
    }
    private void downloadPicture(final String strPicUrl, final String strFilePrefix, final FileUtils.PathCallback pathCallback) {
        File destFile = buildLocalFile( strPicUrl, strFilePrefix);
        if (null != destFile) {
            final String strSavePath = destFile.getAbsolutePath();
            // An existing file with the same name counts as already downloaded and is reported
            // synchronously, without checking its contents.
            if (destFile.exists()) {
                AntsLog.d("DownloadAdsAlertService", "downloadPic is already in local, url:" + strPicUrl + ", local path:" + strSavePath);
                pathCallback.onPathReady(strSavePath);
            } else {
                AntsLog.d("DownloadAdsAlertService", "downloadPic start download picture, url:" + strPicUrl);

                HttpClient httpClient = new HttpClient();
                httpClient.getRaw(strPicUrl, new ResponseCallback() {
                    @Override
                    public void onResponse(int method, Response response) {
                        super.onResponse(method, response);
                        if (response != null) {
                            FileOutputStream fos = null;
                            try {
                                // The whole body is read into memory and written in one call. On
                                // any failure the partial file is deleted, so the exists check
                                // above never mistakes it for a finished download.
                                fos = new FileOutputStream(strSavePath);
                                fos.write(response.body().bytes());
                                pathCallback.onPathReady(strSavePath);
                                AntsLog.d("DownloadAdsAlertService", "Finish download picture path:" + strSavePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                new File(strSavePath).delete();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }

                    @Override
                    public void onFailure(int method, OkHttpException exception) {
                        AntsLog.d("DownloadAdsAlertService", "onFailure download picture error = " + exception.getMsg());
                    }

                    @Override
                    public void onJsonResponse(int method, JSONObject jsonRst) {
                    }
                });
            }
        }
    }

    private String buildLocalPath(String strFilePrefix, String fileName) {
        String path;
        // Uses the external cache when external storage is mounted or built in and
        // getExternalCacheDir returns a directory. Otherwise it uses the internal cache.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (getExternalCacheDir() != null) {
                path = getExternalCacheDir().getAbsolutePath();
            } else {
                path = getCacheDir().getAbsolutePath();
            }
        } else {
            path = getCacheDir().getAbsolutePath();
        }
        return path + "/" + strFilePrefix + "_" + fileName;
    }

    private File buildLocalFile(String strPicUrl, String strFilePrefix) {
        File file = null;
        try {
            // The name is the URL text after its last slash, query string included. A URL ending
            // in /promo/banner.png with prefix ads_alert gives ads_alert_banner.png, and a URL
            // with no slash is used whole. A null URL throws inside the try, and the null result
            // makes downloadPicture do nothing.
            String fileName = strPicUrl.substring(strPicUrl.lastIndexOf('/') + 1, strPicUrl.length());
            String strLocalFilePath =  buildLocalPath(strFilePrefix, fileName);
            file = new File(strLocalFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

}
