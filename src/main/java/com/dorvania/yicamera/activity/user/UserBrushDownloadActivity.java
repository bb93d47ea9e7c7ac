/*
 * Downloads a manual firmware package to the app's cache and verifies it before the user may
 * continue to the hotspot step. onCreate and Retry call fetchDownloadUrl, which asks the update
 * API for a URL prefix and an MD5. It then either reuses an earlier verified file recorded in
 * ConfigStore or calls downloadUpdatePackage. That method streams the body to a cache file, posts
 * progress to the UI, then compares MD5s, saving the path and enabling Next on a match. Request
 * failures and MD5 mismatches go through showDownloadFailed, which enables Retry; back or
 * navigation presses ask for confirmation unless the last attempt failed.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.api.HttpClient;
import com.dorvania.yicamera.api.ResponseCallback;
import com.dorvania.yicamera.alert.api.Callback2;
import com.dorvania.yicamera.alert.api.HttpClientFactory;
import com.dorvania.yicamera.util.CommonUtils;
import com.dorvania.yicamera.util.Md5Util;
import com.syvolin.base.http.okhttp.exception.OkHttpException;
import com.syvolin.base.ui.SimpleBarRootActivity;
import com.syvolin.base.ui.OnDialogButtonClickListener;
import com.syvolin.base.ui.SimpleDialog;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import org.json.JSONObject;

public class UserBrushDownloadActivity extends SimpleBarRootActivity {
    private ImageView animImage;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView tipsText;
    private ImageView picImage;
    private Button nextButton;
    private Button retryButton;

    /**
     * Holds the region code from CommonUtils, sent as one argument of the update check.
     */
    private String uid;
    /**
     * Taken from the ImageView's drawable on the first startDownloadAnim call and reused
     * afterwards.
     */
    private AnimationDrawable animDrawable;

    /**
     * Set true only by showDownloadFailed and false at start, on retry and after a verified
     * download; onBackPressed and onNavigationIconClick skip the cancel dialog only while it is
     * true, that is, after a failure.
     */
    private boolean downloadFinished = false;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnNext) {
            startActivity(new Intent(this, UserBrushStartHotspotActivity.class));
        } else if (id == R.id.btnRetry) {
            // Retry restores the starting UI (0%, downloading text, default picture, running
            // animation) and disables itself until the next failure re-enables it, then asks for
            // the address again.
            downloadFinished = false;
            retryButton.setEnabled(false);
            startDownloadAnim();
            progressBar.setProgress(0);
            progressText.setText("0%");
            tipsText.setText(R.string.update_hint_downloadingFirmware);
            picImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_download));
            fetchDownloadUrl();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_brush_download);
        setTitle(R.string.update_manual);
        hideBaseLine(true);
        setBackground(R.color.white);

        nextButton = findView(R.id.btnNext);
        retryButton = findView(R.id.btnRetry);
        animImage = findView(R.id.ivAnimDownload);
        progressBar = findView(R.id.pbDownload);
        progressText = findView(R.id.tvProgress);
        tipsText = findView(R.id.tvDownloadTips);
        picImage = findView(R.id.ivPic);

        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Both start disabled: Next is enabled only once a package with the expected MD5 is on
        // disk, Retry only by showDownloadFailed.
        nextButton.setEnabled(false);
        retryButton.setEnabled(false);
        uid = CommonUtils.getRegionCode();
        fetchDownloadUrl();
    }

    @Override
    public void onBackPressed() {
        if (downloadFinished) {
            super.onBackPressed();
        } else {
            // 点击返回时减误操作
            confirmCancel();
        }
    }

    @Override
    public void onNavigationIconClick(View v) {
        if (downloadFinished) {
            super.onNavigationIconClick(v);
        } else {
            confirmCancel();
        }
    }

    private void confirmCancel() {
        getHelper().showConfirmDialog(R.string.update_hint_cancelConfirm, new OnDialogButtonClickListener() {
            @Override
            public void onDialogRightBtnClick(SimpleDialog dialog) {
                // Confirming the cancel leaves the flow for MainActivity; the left button only
                // closes the dialog.
                goToMain();
            }

            @Override
            public void onDialogLeftBtnClick(SimpleDialog dialog) {

            }
        });
    }

    private void fetchDownloadUrl() {
        // The response's downloadPath is used as the URL prefix and extraMessage as the expected
        // MD5. A non-success code, a null response or a missing value all end in the same
        // address-failed message and showDownloadFailed.
        HttpClientFactory.getClient(false)
            .checkFirmwareUpdate(null, null, null, CommonUtils.getY32ManualTag(), uid, "000000000000000", "old", new Callback2<DeviceUpdateInfo>() {
                @Override
                public void onSuccess(int code, DeviceUpdateInfo response) {
                    if (code == com.syvolin.base.http.Response.getSuccessCode()) {
                        if (response != null) {
                            String downloadUrl = response.downloadPath;
                            String md5 = response.extraMessage;

                            AntsLog.d("UserBrushDownloadActivity", "downloadUrl=" + downloadUrl);
                            if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(md5)) {
                                boolean needDownload = true;
                                // A file saved by an earlier verified download is reused only when
                                // its MD5 equals the expected one exactly, since String.equals is
                                // case-sensitive; a missing path or file means a fresh download.
                                String path = ConfigStore.getFirmwareUpdateManualPath();
                                if (!TextUtils.isEmpty(path)) {
                                    File file = new File(path);
                                    if (file.exists()) {
                                        if (Md5Util.fileMd5(file).equals(md5)) {
                                            needDownload = false;
                                        }
                                    }
                                }

                                if (needDownload) {
                                    downloadUpdatePackage(downloadUrl, "restore.zip", md5);
                                } else {
                                    // 如果之前的下载包正确，就直接使用以前的，不用重新下载
                                    stopDownloadAnim();
                                    // Shows the final animation frame and 100% at once, the same
                                    // end state a finished download produces.
                                    animImage.setVisibility(View.VISIBLE);
                                    animImage.setImageResource(R.drawable.ic_user_brush_download_anim8);
                                    progressBar.setProgress(100);
                                    progressText.setText("100%");
                                    nextButton.setEnabled(true);
                                    tipsText.setText(R.string.update_hint_device_downloadSuccess2);
                                }
                            } else {
                                getHelper().showMessage(R.string.update_hint_failed_getAddress);
                                showDownloadFailed();
                            }
                        } else {
                            getHelper().showMessage(R.string.update_hint_failed_getAddress);
                            showDownloadFailed();
                        }
                    } else {
                        getHelper().showMessage(R.string.update_hint_failed_getAddress);
                        showDownloadFailed();
                    }
                }

                @Override
                public void onFailure(int errorCode, Bundle errorBundle) {
                    showDownloadFailed();
                    getHelper().showMessage(R.string.update_hint_failed_getAddress);
                }
            });
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP an existing MainActivity is brought forward and the
        // activities above it are removed; finish() ends this one in any case.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void showDownloadFailed() {
        downloadFinished = true;
        retryButton.setEnabled(true);
        picImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_download_fail));
        tipsText.setText(R.string.update_hint_failed_download_checkNetwork);
        stopDownloadAnim();
    }

    private void startDownloadAnim() {
        // The view is made visible again because stopDownloadAnim leaves it invisible.
        animImage.setVisibility(View.VISIBLE);
        animImage.setScaleX(1f);
        animImage.setScaleY(1f);
        animImage.requestFocus();
        if (animDrawable == null) {
            // The cast expects the layout to give this ImageView an AnimationDrawable.
            animDrawable = (AnimationDrawable) animImage.getDrawable();
        }
        animDrawable.start();
    }

    private void stopDownloadAnim() {
        // Hiding is unconditional, while stop is called only on a running animation, so this can
        // run before any animation has started.
        animImage.setVisibility(View.INVISIBLE);
        if (animDrawable != null && animDrawable.isRunning()) {
            animDrawable.stop();
        }
    }

    public void downloadUpdatePackage(String baseUrl, String fileName, final String md5) {
        // The target is the cache file update_restore.zip for the name passed here; a null file,
        // from a path lookup that threw, ends the method with no UI change.
        File file = getCacheFile("update", fileName);
        if (file == null) {
            return;
        }
        final String filePath = file.getAbsolutePath();
        AntsLog.d("UserBrushDownloadActivity", "downloadUpdatePkg filePath=" + filePath);
        if (file.exists()) {
            {
                AntsLog.d("UserBrushDownloadActivity", "file exists will delete");
                file.delete();
            }
        }
        // The file name is appended to the server's prefix, so a prefix ending in /fw/ gives
        // .../fw/restore.zip.
        String url = baseUrl + fileName;
        AntsLog.d("UserBrushDownloadActivity", "downloadUpdatePkg start download picture, url:" + url);
        progressBar.setProgress(0);
        startDownloadAnim();
        HttpClient httpClient = new HttpClient();
        httpClient.getRaw(url, new ResponseCallback() {

            @Override
            public void onResponse(int code, Response response) {
                if (response != null) {
                    AntsLog.d("UserBrushDownloadActivity", "downloadUpdatePkg onSuccess");
                    // The body is copied in 2048-byte chunks, with a percentage posted after each
                    // chunk.
                    byte[] buf = new byte[2048];
                    FileOutputStream fos = null;
                    try {
                        int len;
                        long offset = 0;
                        InputStream inputStream = response.body().byteStream();
                        final long contentLength = response.body().contentLength();
                        fos = new FileOutputStream(filePath);
                        while ((len = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            offset += len;
                            // Bytes written over content length: 1024 of 4096 bytes gives 0.25 *
                            // 100 = 25. The final local gives each posted Runnable its own value.
                            final int percent = (int) (offset * 1.0f / contentLength * 100);
                            // Widget updates are posted through getHandler() instead of being made
                            // inside the network callback.
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    progressBar.setProgress(percent);
                                    progressText.setText(percent + "%");
                                }
                            });
                        }
                        fos.flush();
                        AntsLog.d("UserBrushDownloadActivity", "Finish download downloadUpdatePkg path:" + filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The body is closed whether or not the copy threw.
                        if (response.body() != null) {
                            response.body().close();
                        }
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Verification runs only if the output stream was opened; a file left
                            // partly written by an exception fails the MD5 comparison and takes
                            // the failure branch.
                            final String fileMd5 = Md5Util.fileMd5(new File(filePath));
                            AntsLog.d("UserBrushDownloadActivity", "md5=" + fileMd5);
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (md5.equals(fileMd5)) {
                                        stopDownloadAnim();
                                        animImage.setVisibility(View.VISIBLE);
                                        animImage.setImageResource(R.drawable.ic_user_brush_download_anim8);
                                        nextButton.setEnabled(true);
                                        tipsText.setText(R.string.update_hint_device_downloadSuccess2);
                                        // The path is stored only after the MD5 matches, which
                                        // lets fetchDownloadUrl skip the download next time.
                                        ConfigStore.setFirmwareUpdateManualPath(filePath);
                                        downloadFinished = false;
                                    } else {
                                        getHelper().showMessage(R.string.update_hint_failed_checkFile);
                                        showDownloadFailed();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, OkHttpException error) {
                // A network failure gets no message of its own here, only the failed state with
                // Retry enabled.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showDownloadFailed();
                    }
                });
            }

            @Override
            public void onJsonResponse(int statusCode, JSONObject response) {

            }
        });
    }

    public File getCacheFile(String cacheType, String path) {
        try {
            String cachePath = getCachePath(cacheType, path);
            return new File(cachePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCachePath(String cacheType, String path) {
        String cachePath;
        // External cache is used when storage is mounted or built in and getExternalCacheDir() is
        // non-null; otherwise the internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            || !Environment.isExternalStorageRemovable()) {
            if (getExternalCacheDir() != null) {
                cachePath = getExternalCacheDir().getAbsolutePath();
            } else {
                cachePath = getCacheDir().getAbsolutePath();
            }

        } else {
            cachePath = getCacheDir().getAbsolutePath();
        }
        // The parts are joined when either is non-empty: ("update", "restore.zip") gives
        // <cache>/update_restore.zip and ("update", "") gives <cache>/update_; only both empty
        // returns the bare directory.
        if (!TextUtils.isEmpty(cacheType) || !TextUtils.isEmpty(path)) {
            return cachePath + "/" + cacheType + "_" + path;
        }
        return cachePath;
    }
}
