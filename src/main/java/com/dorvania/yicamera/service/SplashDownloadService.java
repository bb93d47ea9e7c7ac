/*
 * Downloads cached images for the app's configuration. onCreate fetches the cloud storage pictures
 * and an ad animation when the stored copies are stale, and each start command fetches every
 * listed advert that needs it. Every download goes through downloadPicture, which reuses a file of
 * the derived name in the cache directory or fetches it with a PicDownloadCallback. The caller's
 * PathCallback then records the saved path in ConfigStore or the ads database, and a 30-second
 * stopSelf armed in onCreate limits how long the service runs.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorvania.yicamera.api.HttpClient;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.config.AdAnimationJson;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.CloudStorageJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.db.AdsDbManager;
import com.dorvania.yicamera.db.AdsManager;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

public class SplashDownloadService extends Service {

    /**
     * Counts cloud image callbacks across the loop. It is never reset, and the cloud JSON is saved
     * once it equals the number of URLs.
     */
    private int cloudDownloadCount = 0;
    private Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AntsLog.d("SplashDownloadService", "start onCreate.");

        final AppConfig appConfig = ConfigStore.getConfigJson();
        CloudStorageJson cloudStorageJson = ConfigStore.getCloudStorageJson();
        AdAnimationJson adAnimationJson = ConfigStore.getAdAnimationJson();
        String picStatic = ConfigStore.getCloudStoragePic(0);
        String adAnimationPic = ConfigStore.getAdAnimationPic();
        // Runs only when shouldRedownload reports the stored cloud data stale and the new config
        // has a URL list.
        if (CloudStorageJson.shouldRedownload(appConfig.cloudStorage, cloudStorageJson, picStatic) && appConfig.cloudStorage.imageUrls != null) {
            for (int i = 0, cloudImageCount = appConfig.cloudStorage.imageUrls.size(), count = i; count < cloudImageCount; count++) {
                final String picUrl = appConfig.cloudStorage.imageUrls.get(count);
                if (!TextUtils.isEmpty(picUrl)) {
                    // The loop counter is copied into a final local so each callback stores its
                    // path under the matching entry of indexes.
                    final int index = count;
                    downloadPicture(picUrl, "cloud", new FileUtils.PathCallback() {
                        @Override
                        public void onPathReady(String strSavedPath) {
                            cloudDownloadCount++;
                            AntsLog.d("SplashDownloadService", "cloudStorage cloudDownCount : " + cloudDownloadCount );
                            // With three URLs, the third callback raises the count to 3 and saves
                            // the JSON. Cached files call back synchronously, so an all-cached
                            // list reaches the total inside this loop. indexes must have an entry
                            // for every URL position, or get throws.
                            if (cloudDownloadCount == cloudImageCount) {
                                ConfigStore.setCloudStorageJson(appConfig.cloudStorage);
                            }
                            ConfigStore.setCloudStoragePic(appConfig.cloudStorage.indexes.get(index).intValue(), strSavedPath);
                        }
                    });
                }
            }
        }
        // The animation JSON and picture path are stored together, and only after the image exists
        // locally.
        if (AdAnimationJson.needsRefresh(appConfig.adAnimation, adAnimationJson, adAnimationPic)) {
            AntsLog.d("picPath","mConfigJson.adAnimationJson.url : " + appConfig.adAnimation.url);
            if (!TextUtils.isEmpty(appConfig.adAnimation.url)) {
                downloadPicture(appConfig.adAnimation.url, "adanimation", new FileUtils.PathCallback() {
                    @Override
                    public void onPathReady(String strSavedPath) {
                        ConfigStore.setAdAnimationJson(appConfig.adAnimation);
                        ConfigStore.setAdAnimationPic(strSavedPath);
                    }
                });
            }
        }
        // The timer starts in onCreate, so start commands that arrive later get less of the 30
        // seconds before stopSelf.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 30 * 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<AdsInfo> listAdsInfo = AdsManager.getInstance().getAdsList();
        if (null != listAdsInfo) {
            for (final AdsInfo ad:listAdsInfo) {
                // Only ads whose needDownload is true are fetched. On success the local path and
                // the current time are saved to the ads database.
                if (ad.needDownload()) {
                    downloadPicture(ad.imgUrl, "ads", new FileUtils.PathCallback() {
                        @Override
                        public void onPathReady(String strSavedPath) {
                            ad.localPath = strSavedPath;
                            ad.updateDate = System.currentTimeMillis();
                            AdsDbManager.getInstance().saveAds(ad);
                        }
                    });
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void downloadPicture(final String strPicUrl, final String strFilePrefix, final FileUtils.PathCallback pathCallback) {
        File destFile = buildLocalFile( strPicUrl, strFilePrefix);
        if (null != destFile) {
            final String strSavePath = destFile.getAbsolutePath();
            if (destFile.exists()) {
                AntsLog.d("SplashDownloadService", "downloadPic is already in local, url:" + strPicUrl + ", local path:" + strSavePath);
                pathCallback.onPathReady(strSavePath);
            } else {
                AntsLog.d("SplashDownloadService", "downloadPic start download picture, url:" + strPicUrl);

                HttpClient httpClient = new HttpClient();
                // PicDownloadCallback writes the body on an I/O thread and delivers the path on
                // the main thread.
                httpClient.getRaw(strPicUrl, new PicDownloadCallback(this, strSavePath, pathCallback));
            }
        }
    }

    /**
     * Uses the external cache when external storage is mounted or built in and getExternalCacheDir
     * returns a directory, and the internal cache otherwise. The result is the directory, then
     * prefix, underscore and file name.
     */
    private String buildLocalPath(String strFilePrefix, String fileName) {
        String path;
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
            // The file name is the URL text after its last slash. A null URL throws inside the
            // try, and the null result makes downloadPicture skip the image.
            String fileName = strPicUrl.substring(strPicUrl.lastIndexOf('/') + 1, strPicUrl.length());
            String strLocalFilePath =  buildLocalPath(strFilePrefix, fileName);
            file = new File(strLocalFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
}
