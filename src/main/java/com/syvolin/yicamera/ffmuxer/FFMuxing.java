/*
 * Singleton that feeds live camera audio and video frames into a native muxer while a recording is
 * active. startRecord chooses the output path and zeroes the stream parameters. recordVideoFrame
 * pushes video parameters to the native side whenever the frame size changes, then writes each
 * frame. recordAudioFrame does the same for the audio sample rate. stopRecord clears the flag and
 * calls native stop. The native code reports back through notifyFromNative, using the weak
 * reference handed to init, which dispatches to the registered listener.
 */
package com.syvolin.yicamera.ffmuxer;

import android.os.Environment;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.tutk.IOTC.AVFrame;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

public class FFMuxing {
    private final static String TAG = "FFMuxing";

    private static final int INFO_INFO = 1001;

    // error type
    private static final int ERROR_UNKNOWN = 1002;

    /**
     * The holder class is initialised on first call, so the single instance and its native init
     * are created lazily.
     */
    public static final FFMuxing getInstance() {
        return FFMuxingHolder.instance;
    }

    private static class FFMuxingHolder {
        private static final FFMuxing instance = new FFMuxing();
    }

    private long mNativeContext = 0; // accessed by native methods

    private String filePath;
    private int width = 0;
    private int height = 0;
    private int frameRate = 0;
    private int sampleRate = 0;

    private boolean isRecording = false;

    public interface onRecordListener {
        void onRecordInfo(int info, String filePath);

        void onRecordError(int error, String filePath);
    }

    private onRecordListener recordListener;

    private FFMuxing() {
        // The native side receives only a weak reference, so callbacks do not by themselves keep
        // this object reachable.
        init(new WeakReference<FFMuxing>(this));
    }

    /**
     * Returns true when there is nothing to delete (empty name, or not an existing file);
     * otherwise returns the result of the delete.
     */
    public boolean deleteTrashFile(String mTrashFileName) {
        if (!TextUtils.isEmpty(mTrashFileName)) {
            File file = new File(mTrashFileName);
            if (file.isFile() && file.exists()) {
                AntsLog.d(TAG, "delete file @: " + mTrashFileName);
                return file.delete();
            }
        }
        return true;
    }

    public boolean isRecording(){
        return isRecording;
    }

    public void recordAudioFrame(AVFrame frame, DeviceInfo deviceInfo) {
        if (isRecording) {
            if (frame != null) {
                // The sample rate is chosen once per recording because startRecord resets it to 0.
                // For example, a V1 device gets 8000 and any other device gets 16000.
                if (sampleRate == 0) {
                    sampleRate = AUDIO_SAMPLE_RATE_16K;
                    if (deviceInfo != null && deviceInfo.isV1()) {
                        sampleRate = AUDIO_SAMPLE_RATE_8K;
                    }
                }
                setAudioInfo(sampleRate);
                writeAudioToFile(frame.frmData, frame.frmData.length, 0, 0);
            }
        }
    }

    public void recordVideoFrame(AVFrame frame, DeviceInfo deviceInfo) {
        if (!isRecording) {
            AntsLog.d(TAG, "recordVideoFrame->" + " not recording currently");
            return;
        }

        // Width and height are zeroed by startRecord, so the first video frame of every recording
        // always takes this branch and calls setVideoInfo.
        if (width != frame.getVideoWidth() || height != frame.getVideoHeight()) {
            AntsLog.d(TAG, "update params for record");
            if (width != 0 && height != 0) {
                resetRecord();
            }

            width = frame.getVideoWidth();
            height = frame.getVideoHeight();
            // Frame rate derivation: the default is 20, the four listed models get 15, and htwo1
            // gets 0. A non-zero networkType then overrides all of these. For example, "h20" with
            // networkType 0 gives 15, and with networkType 25 gives 25.
            frameRate = 20;
            if ("yunyi.camera.mj1".equals(deviceInfo.deviceModel)
                    || "h20".equals(deviceInfo.deviceModel)
                    || "yunyi.camera.y20".equals(deviceInfo.deviceModel)
                    || "y31".equals(deviceInfo.deviceModel)) {
                frameRate = 15;
            }
            if ("yunyi.camera.htwo1".equals(deviceInfo.deviceModel)) {
                AntsLog.d(TAG, "update params for record " + "YUNYI_MODEL2");
                frameRate = 0;
            }
            int network = deviceInfo.networkType;
            if (network != 0) {
                frameRate = network;
            }
            setVideoInfo(width, height, frameRate, filePath);
        }

        writeVideoToFile(frame.frmData, frame.frmData.length, 0, 0);
    }

    public void setRecordListener(onRecordListener listener){
        recordListener = listener;
    }

    public void startRecord(String filePath) {
        AntsLog.d(TAG, "startRecord");
        // With no path given, the file is named from the current time in milliseconds plus ".mp4"
        // in the external storage root. If storage is not mounted or the root is missing, the path
        // stays null.
        if (TextUtils.isEmpty(filePath)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                if (Environment.getExternalStorageDirectory().exists()) {
                    final Date date = new Date();
                    this.filePath = Environment.getExternalStorageDirectory() + File.separator + date.getTime() + ".mp4";
                } else {
                    this.filePath = null;
                }
            } else {
                this.filePath = null;
            }
        } else {
            this.filePath = filePath;
        }
        AntsLog.d(TAG, "filePath: " + this.filePath);

        width = 0;
        height = 0;
        frameRate = 0;
        sampleRate = 0;

        // Frames arriving before this flag is set are dropped by both record methods.
        isRecording = true;
    }

    public String stopRecord() {
        AntsLog.d(TAG, "stopRecord");
        isRecording = false;
        stop();
        // Returns null for both a null path and an empty path.
        if (!TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        return null;
    }

    private void resetRecord(){
    }

    /**
     * what 1001 goes to onRecordInfo and 1002 to onRecordError. Other codes are only logged.
     * mediarecorder_ref is the WeakReference passed to init.
     */
    public static void notifyFromNative(Object mediarecorder_ref, int what, int extra, String filePath) {
        if(mediarecorder_ref == null) {
            return;
        }
        AntsLog.d(TAG, "msg: " + what + " arg: " + extra + " filePath: " + filePath);
        FFMuxing recorder = (FFMuxing)((WeakReference)mediarecorder_ref).get();
        switch (what){
            case INFO_INFO:
                if(recorder.recordListener != null)recorder.recordListener.onRecordInfo(extra,filePath);
                break;
            case ERROR_UNKNOWN:
                if(recorder.recordListener != null) recorder.recordListener.onRecordError(extra,filePath);
                break;
        }

    }

    private static final int AUDIO_SAMPLE_RATE_16K = 16000;
    private static final int AUDIO_SAMPLE_RATE_8K = 8000;

    private native static int init(Object weak_this);

    private native int writeVideoToFile(byte [] data, int offset, int length, int flags);

    private native int writeAudioToFile(byte [] data, int offset, int length, int flags);

    private native void setVideoInfo(int width, int height, int fps, String filePath);

    private native void setAudioInfo(int sampleRate);

    private native void stop();

}
