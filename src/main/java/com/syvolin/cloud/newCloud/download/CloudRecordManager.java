/*
 * Runs one cloud-recording download at a time. startRecording requests a video URL for the
 * record's device and time range, stores a new output path on the record, and hands the URL and
 * path to Hls2Mp4 for conversion to an MP4 file. Hls2Mp4 callbacks update the shared progress and
 * size fields, pass each event to every registered RecordListener, and refresh a progress
 * notification when a builder and context are set. Completion, error and cancellation each go
 * through updateRecordStatus, which clears the recording flag and persists the final status;
 * releaseResources then drops the converter.
 */
package com.syvolin.cloud.newCloud.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.ScopeProvider;
import com.syvolin.base.BaseApplication;
import com.syvolin.base.EventBus;
import com.syvolin.base.bean.BaseObserver;
import com.syvolin.base.bean.DeviceInfo2;
import com.syvolin.base.device.provider.PropertyProviderHolder;
import com.syvolin.base.log.AppLogger;
import com.syvolin.cloud.R;
import com.syvolin.cloud.newCloud.bean.CloudRecordInfo;
import com.syvolin.cloud.newCloud.event.RecordStartEvent;
import com.syvolin.media.Hls2Mp4;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton; its fields describe the single in-flight recording and are overwritten
 * by each accepted startRecording call.
 */
public class CloudRecordManager {
    private static CloudRecordManager instance;
    /**
     * True from startRecording until updateRecordStatus runs, the URL request fails, or the
     * request is disposed before conversion starts; while it is true, startRecording refuses new
     * work.
     */
    private boolean recording;
    private List<RecordListener> listeners = new ArrayList<>();
    private Hls2Mp4 hls2Mp4;
    private Context context;

    private CloudRecordInfo recordInfo;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private int progress;
    private int size;

    private String filePath;

    /**
     * Set by onError so that an onComplete arriving afterwards from the same conversion is ignored
     * instead of marking the failed record complete.
     */
    private boolean hasError = false;

    public void addListener(RecordListener listener){
        listeners.add(listener);
        AppLogger.errorWithTag("CloudRecordManager", "addListener");
    }

    public void removeListener(RecordListener listener){
        listeners.remove(listener);
        AppLogger.errorWithTag("CloudRecordManager", "removeListener");
    }

    /**
     * Dropping the converter makes the next startHlsConversion create a fresh one; clearing the
     * builder also stops any further progress notification updates.
     */
    private void releaseResources(){
        if (hls2Mp4 != null){
            hls2Mp4.cancel();
            hls2Mp4 = null;
        }
        if (notificationManager != null){
            notificationBuilder = null;
            notificationManager = null;
        }
    }


    private void startHlsConversion(final String videoUrl, final String outputPath) {
        AppLogger.errorWithTag("CloudRecordManager", "doStartRecord url : "+videoUrl+", filePath : "+outputPath);
        if (hls2Mp4 == null) {
            hls2Mp4 = new Hls2Mp4();
        }
        // Reset before starting so an error flag left over from a previous conversion cannot
        // swallow this one's completion.
        hasError = false;
        hls2Mp4.setInfoListener(new Hls2Mp4.InfoListener() {
            @Override
            public void onStart() {
                hasError = false;
                for (RecordListener listener : listeners)
                    listener.onStart(videoUrl, outputPath);
            }

            @Override
            public void onCancelled() {
                handleCancel();
            }

            /**
             * 录制失败
             */
            @Override
            public void onError(int code) {
                hasError = true;
                updateRecordStatus(false);
                releaseResources();
                for (RecordListener listener : listeners)
                    listener.onError(code);
            }

            /**
             * 录制完成
             */
            @Override
            public void onComplete() {
                // An error was already reported and the record already marked FAIL, so the flag is
                // consumed and completion handling is skipped.
                if (hasError){
                    AppLogger.error("hls2mp4 on error called");
                    hasError = false;
                    return;
                }
                updateRecordStatus(true);
                releaseResources();
                for (RecordListener listener : listeners)
                    listener.onComplete();
            }

            @Override
            public void onInfo(int code) {
                for (RecordListener listener : listeners)
                    listener.onInfo(code);
            }

            /**
             * 录制进度监听
             */
            @Override
            public void onProgress(int progress) {
                CloudRecordManager.this.progress = progress;
                for (RecordListener listener : listeners)
                    listener.onProgress(progress);
                if (notificationBuilder != null && context != null) {
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentText(progress + "%");
                    // At 100 the title switches to the success text while the bar shows full.
                    if (progress == 100) {
                        notificationBuilder.setContentTitle(context.getString(R.string.cloud_videoDownloadSuccessful));
                    }
                    // The fixed id 1001 makes each update replace the same notification rather
                    // than add a new one.
                    notificationManager.notify(1001, notificationBuilder.build());
                }
            }

            /**
             * 录制文件大小
             */
            @Override
            public void onSize(int size) {
                CloudRecordManager.this.size = size;
                for (RecordListener listener : listeners)
                    listener.onSize(size);
            }


        });
        hls2Mp4.start(videoUrl, outputPath);
    }

    public static CloudRecordManager getInstance() {
        if (instance == null) {
            instance = new CloudRecordManager();
        }
        return instance;
    }

    private void postStartEvent(){
        EventBus.getLocalBroadcaster().post(new RecordStartEvent());
    }

    /**
     * Called with false for errors and cancellation and true for completion. Example: a cancel at
     * progress 40 and size 2048 stores FAIL, progress 40 and size 2048, and deletes the partly
     * written file at recordInfo.filePath.
     */
    private void updateRecordStatus(boolean isComplete){
        AppLogger.errorWithTag("CloudRecordManager", "updateRecordStatus isComplete : "+isComplete);
        recording = false;
        if (notificationBuilder != null && context != null){
            if (!isComplete){
                notificationBuilder.setContentTitle(context.getString(R.string.cloud_videoDownloadFailed));
            }
            notificationManager.notify(1001, notificationBuilder.build());
        }
        if (recordInfo != null){
            if (isComplete){
                recordInfo.status = CloudRecordInfo.COMPLETE;
                if (context != null){
                    // The media scanner broadcast lets the finished MP4 be indexed by the media
                    // store.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(new File(filePath)));
                    context.sendBroadcast(scanIntent);
                }
            }else {
                recordInfo.status = CloudRecordInfo.FAIL;
                if (!TextUtils.isEmpty(recordInfo.filePath)){
                    File file = new File(recordInfo.filePath);
                    if (file.exists()){
                        file.delete();
                    }
                }
            }
            recordInfo.size = size;
            recordInfo.progress = progress;
            CloudRecordDbManager.getInstance().updateRecord(recordInfo);
        }
    }

    /**
     * Only the first non-null context is kept; later calls are ignored.
     */
    public void setContext(Context context){
        if (this.context == null){
            this.context = context;
        }
    }

    public boolean isRecording(){
        return recording;
    }

    /**
     * Also used when the URL request returns an empty URL, so listeners see onCancelled in that
     * case as well.
     */
    public void handleCancel(){
        AppLogger.errorWithTag("CloudRecordManager", "onCancelledListener");
        updateRecordStatus(false);
        releaseResources();
        for (RecordListener listener : listeners)
            listener.onCancelled();
    }

    /**
     * Returns false with no side effects while a recording is active. Otherwise it posts
     * RecordStartEvent, resets the counters and returns true at once; the URL request and
     * conversion continue asynchronously, with results observed on the main thread.
     */
    public boolean startRecording(CloudRecordInfo cloudRecordInfo, ScopeProvider scopeProvider){
        if (recording){
            return false;
        }
        postStartEvent();
        recordInfo = cloudRecordInfo;
        progress = 0;
        size = 0;
        recording = true;
        DeviceInfo2 deviceInfo2 = BaseApplication.getApplication().appComponent.getDeviceManager().
                findDevice(recordInfo.uid);
        // An empty firmware version is sent when the device cannot be found.
        String firmwareVersion = "";
        if (deviceInfo2 != null){
            firmwareVersion = deviceInfo2.getFirmwareVersion();
        }
        ((ObservableSubscribeProxy) CloudManager.getInstance().getVideoUrl(recordInfo.videoSpeed, recordInfo.uid,
                recordInfo.startTime / 1000L, recordInfo.endTime / 1000L, firmwareVersion)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> recording = false)
                .doOnDispose(() -> {
                    // If the scope disposes the request before conversion exists, nothing else
                    // would clear the flag, so it is reset here; once hls2Mp4 is set, its
                    // callbacks own the flag.
                    if (hls2Mp4 == null) {
                        recording = false;
                    }
                })
                .as(AutoDispose.autoDisposable(scopeProvider)))
                .subscribe(new BaseObserver<String>() {
            @Override
            public void onNext(String videoUrl) {
                if (!TextUtils.isEmpty(videoUrl)){
                    // The path is saved on the record before conversion so that a later failure
                    // can delete the partial file through recordInfo.filePath.
                    filePath = PropertyProviderHolder.INSTANCE.getProvider().getProperty(".mp4");
                    if (recordInfo != null){
                        recordInfo.videoUrl = videoUrl;
                        recordInfo.filePath = filePath;
                        CloudRecordDbManager.getInstance().updateRecord(recordInfo);
                    }
                    startHlsConversion(videoUrl, filePath);
                }else
                    handleCancel();
            }
        });
        return true;
    }

    /**
     * Callbacks forwarded from Hls2Mp4; onError, onCancelled and onComplete arrive after the
     * record status has been persisted.
     */
    public interface RecordListener{
        void onStart(String videoUrl, String filePath);
        void onSize(int size);
        void onProgress(int progress);
        void onCancelled();
        void onError(int code);
        void onInfo(int code);
        void onComplete();
    }
}
