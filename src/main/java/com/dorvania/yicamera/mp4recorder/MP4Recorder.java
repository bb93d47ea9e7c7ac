/*
 * Records live camera AVFrame packets into an MP4 file through a native muxer. Callers feed
 * writeVideoFrame and writeAudioFrame, which rebase timestamps on a start time taken from the
 * first I-frame and nearby audio, hold audio that runs ahead of video in a timestamp-ordered
 * buffer, and push FrameData onto a blocking queue. The RecordThread started by startRecord
 * configures the native side and drains that queue into the native writers. Once interrupted by
 * stopVideo or by a new startRecord, it clears every buffer and calls stopRecord. Native events
 * return through notifyFromNative, which resolves the singleton from the weak reference given to
 * init and forwards them to the RecordListener.
 */
package com.dorvania.yicamera.mp4recorder;

import android.text.TextUtils;

import com.dorvania.yicamera.util.DateTimeUtil;
import com.tutk.IOTC.AVFrame;
import com.syvolin.log.AntsLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

public class MP4Recorder {

    static {
        // The native methods below resolve only after this library is loaded, so loading happens
        // when the class initialises.
        System.loadLibrary("mp4recorder");
    }

    private static final String TAG = "MP4Recorder";
    private static MP4Recorder instance = null;
    private RecordListener recordListener;
    private String filename;
    /**
     * Becomes true once an I-frame has been accepted; until then writeVideoFrame drops every
     * non-I-frame.
     */
    private volatile boolean firstIframe = false;
    /**
     * Session time base in the camera's milliseconds. Zero means it has not been chosen yet, and
     * writeAudioFrame uses that to keep buffering audio.
     */
    private volatile long firstFrameTime = 0;
    private volatile long firstVideoFrameTime = 0;

    private RecordThread thread;

    private static boolean writeDebugFile = false;
    private String videofile = null;
    private String writedVideoFile = null;
    private String audiofile = null;

    private BufferedOutputStream videoOutputStream = null;
    private BufferedOutputStream writedVideoOutputStream = null;
    private BufferedOutputStream audioOutputStream = null;
    private boolean isPlayback = false;

    /**
     * I-frame packets under 100 bytes are held here by processAvFrame until a full-size I-frame
     * arrives; bufferedbyte is their total length.
     */
    private ArrayList<AVFrame> bufferdPkt = new ArrayList<>();
    private int bufferedbyte = 0;

    /**
     * Pts of the last video frame the writer thread handed to native code, so it trails what has
     * been queued; writeAudioFrame compares audio pts against it.
     */
    private volatile long lastVideoPts = 0;
    /**
     * Audio held back until video catches up. The comparator orders by ascending timestamp, so
     * peek and poll return the earliest frame. Example: frames offered at 300, 100 and 200 are
     * polled as 100, 200, 300.
     */
    private Queue<AVFrame> bufferdAudio = new PriorityBlockingQueue<AVFrame>(100, new Comparator<AVFrame>() {
        @Override
        public int compare(AVFrame rhs, AVFrame lhs) {
            return rhs.getTimestamp_ms() - lhs.getTimestamp_ms();
        }
    });
    private boolean isLive = true;
    /**
     * Loop condition of the writer thread; startRecord sets it true before the thread starts, and
     * the thread sets it false when it exits.
     */
    private volatile boolean encoding = false;
    /**
     * Hand-off queue from the producer methods to RecordThread, which blocks on take.
     */
    private LinkedBlockingQueue<FrameData> frameData = new LinkedBlockingQueue<>();

    /**
     * Lazily creates the singleton with double-checked locking and registers a weak reference with
     * native code, which passes it back to notifyFromNative.
     */
    public static MP4Recorder getInstance() {
        if (instance == null) {
            synchronized (MP4Recorder.class) {
                if (instance == null) {
                    instance = new MP4Recorder();
                    init(new WeakReference(instance));
                }
            }
        }

        return instance;
    }

    /**
     * set record configuration
     *
     * @param filePath   mp4 record file path
     * @param frameWidth video frame width
     * @param frameRate  video frame rate
     */
    private native void setConfig(String filePath, int frameWidth, int frameHeight, int frameRate,
                                  int nType);

    /**
     * write video frame data
     *
     * @param h264Data     encoded video data
     * @param timestamp_ms video presentation time(ms)
     * @param isKeyFrame   is Key frame or not
     */
    private native void writeVideoFrame(byte[] h264Data, long timestamp_ms, boolean isKeyFrame);

    /**
     * write audio data
     *
     * @param aacData   encoded audio data
     * @param timestamp audio presentation time(ms)
     */
    private native void writeAudioFrame(byte[] aacData, long timestamp);

    private native void getSteamInfo(String path);

    /**
     * stop and finished record
     */
    private native void stopRecord();


    /**
     * Returns the bytes to queue for a video packet, or null while an I-frame is still being
     * collected. I-frame packets under 100 bytes are stashed. The next I-frame of 100 bytes or
     * more is emitted with all stashed bytes prepended in arrival order, and the stash is then
     * reset. Example: stashed packets of 20 and 30 bytes plus a 5000-byte I-frame give a 5050-byte
     * buffer. Non-I-frames pass through unchanged and leave the stash alone.
     */
    private byte[] processAvFrame(AVFrame avFrame) {
        byte[] buf = null;
        if (avFrame.isIFrame()) {
            if (avFrame.frmData.length < 100) {
                bufferdPkt.add(avFrame);
                bufferedbyte += avFrame.frmData.length;
                return null;
            } else {

                buf = new byte[avFrame.frmData.length + bufferedbyte];
            }

            int bufPos = 0;
            for (AVFrame frame : bufferdPkt) {
                System.arraycopy(frame.frmData, 0, buf, bufPos, frame.frmData.length);
                bufPos += frame.frmData.length;
            }

            System.arraycopy(avFrame.frmData, 0, buf, bufPos, avFrame.frmData.length);
            bufferdPkt.clear();
            bufferedbyte = 0;
        } else {
            buf = avFrame.frmData;
        }
        return buf;
    }

    /**
     * Only when writeDebugFile is set, this opens raw-video, accepted-video and audio dump files
     * under a timestamp-named prefix, creating the directory first.
     */
    private void writeDebugMedia() {
        if (!writeDebugFile)
            return;

        AntsLog.d(TAG, "WriteTestFile begin to write test file");

        String time = DateTimeUtil.formatCompactTimestamp(System.currentTimeMillis());

        videofile = "/mnt/sdcard/YiCameraDebug/" + time + "_video";
        writedVideoFile = "/mnt/sdcard/YiCameraDebug/" + time + "_video_writed";

        audiofile = "/mnt/sdcard/YiCameraDebug/" + time + "_audio";
        AntsLog.d(TAG, "WriteTestFile begin to write test file : " + videofile);
        AntsLog.d(TAG, "WriteTestFile begin to write test file : " + audiofile);

        File tmp = new File(audiofile);
        File parent = tmp.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        tmp = new File(videofile);
        parent = tmp.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        try {
            videoOutputStream = new BufferedOutputStream(new FileOutputStream(tmp));
            audioOutputStream = new BufferedOutputStream(new FileOutputStream(audiofile));
            writedVideoOutputStream = new BufferedOutputStream(new FileOutputStream(writedVideoFile));
        } catch (FileNotFoundException e) {
            AntsLog.d(TAG, "WriteTestFile file not found " + e.getMessage());

            e.printStackTrace();
            videoOutputStream = null;
            audioOutputStream = null;
        }

    }

    /**
     * Flushes and closes the raw video and audio dump streams if they were opened.
     */
    private void closeDebugMedia() {
        try {
            AntsLog.d(TAG, "WriteTestFile close test file");
            if (videoOutputStream != null) {
                videoOutputStream.flush();
                videoOutputStream.close();
            }

            if (audioOutputStream != null) {
                audioOutputStream.flush();
                audioOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * delete invalid mp4 file
     *
     * @param path the invalid mp4 file path
     * @return true: deleted or nothing to delete, false: not deleted
     */
    public boolean deleteTrashFile(String path) {
        // An empty path, or one that is not an existing regular file, counts as nothing to delete
        // and yields true.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.isFile()) {
                if (file.exists()) {
                    AntsLog.d(TAG, "delete file @: " + path);
                    return file.delete();
                }
            }
        }
        return true;
    }

    /**
     * get current mp4 record file path
     *
     * @return mp4 record file path
     */
    public String getFilename() {
        return filename;
    }

    public boolean isEncoding() {
        return encoding;
    }

    public void setEncoding(boolean b) {
        encoding = b;
    }

    /**
     * static native method to init record resource
     *
     * @param mediaRecorder_this weak reference to this recorder
     */
    private static native int init(Object mediaRecorder_this);

    /**
     * private construction
     */
    private MP4Recorder() {

    }

    private static final int ERROR_UNKNOWN = 1002;
    private static final int INFO_INFO = 1001;


    /**
     * notify java callback to  process native info or error message
     *
     * @param msg      event id
     * @param arg      message arg
     * @param filePath record file path
     */
    public static void notifyFromNative(Object mediaRecorder_ref, int msg, int arg,
                                        String filePath) {
        // A null reference means native code has no recorder to report to, so the event is
        // ignored.
        if (mediaRecorder_ref == null) {
            return;
        }
        AntsLog.d(TAG, "msg: " + msg + " arg: " + arg + " filePath: " + filePath);

        MP4Recorder mediaRecorder = (MP4Recorder) ((WeakReference) mediaRecorder_ref).get();
        // Info events only go to the listener. An unknown error first interrupts the writer thread
        // through stopVideo and is then reported. Other message ids are ignored.
        switch (msg) {
            case INFO_INFO:
                if (null != mediaRecorder.recordListener) {
                    mediaRecorder.recordListener.onRecordInfo(arg, filePath);
                }
                break;
            case ERROR_UNKNOWN:
                mediaRecorder.stopVideo();
                if (null != mediaRecorder.recordListener) {
                    mediaRecorder.recordListener.onRecordError(arg, filePath);
                }
                break;
        }

    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    private class RecordThread extends Thread {
        private String path = null;

        public RecordThread(String localPath) {
            path = localPath;
        }

        @Override
        public void run() {
            super.run();
            // Native configuration runs on this thread before any frame is written: width and
            // height are passed as zero, frame rate as 25, and nType is 1 only for playback.
            setConfig(path, 0, 0, 25, isPlayback ? 1 : 0);
            AntsLog.i(TAG, "consume frame queue start ");

            while (encoding) {
                FrameData f = null;
                try {
                    // Blocks until a frame arrives. stopVideo or startRecord interrupt this wait,
                    // which ends the loop through the catch below.
                    f = frameData.take();

                    if (null != f) {
                        if (f.isVideo()) {
                            writeVideoFrame(f.getData(), f.getTimestamp(), f.isKeyFrame());
                            // Recorded after the native write, so writeAudioFrame can tell which
                            // audio already lies behind written video.
                            lastVideoPts = f.getTimestamp();
                        } else {
                            writeAudioFrame(f.getData(), f.getTimestamp());
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            AntsLog.i(TAG, "consume frame queue end ");
            // Frames still queued at stop are discarded rather than written, and only then is the
            // native file finalised by stopRecord.
            frameData.clear();
            bufferdPkt.clear();
            bufferedbyte = 0;
            bufferdAudio.clear();
            stopRecord();
            encoding = false;
        }
    }

    /**
     * Resets timing and buffers for a new file. A running thread is interrupted and awaited, so
     * its cleanup and stopRecord finish before the new session starts.
     */
    public void startRecord(String filepath, boolean live) {
        if (null != thread) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag; setup then continues even though the old
                // thread may not have finished.
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
        writeDebugMedia();
        frameData.clear();
        bufferdPkt.clear();
        bufferedbyte = 0;
        bufferdAudio.clear();
        // Set before start so the new thread's loop condition holds from its first check.
        encoding = true;
        firstIframe = false;
        firstFrameTime = 0L;
        lastVideoPts = 0;
        isLive = live;
        thread = new RecordThread(filepath);
        filename = filepath;
        thread.start();
    }

    /**
     * Closes the debug dumps and interrupts the writer thread. The thread then clears buffers and
     * finalises the file on its own, so this returns without waiting.
     */
    public void stopVideo() {
        AntsLog.i(TAG, "stopVideo: ");
        closeDebugMedia();
        if (null != thread) {
            AntsLog.i(TAG, "interrupt encoding thread");
            thread.interrupt();
        }
    }

    public void writeAudioFrame(AVFrame avFrame) {

        // Packets over 4000 bytes are dropped entirely, including from the debug dump.
        if (avFrame.getFrmSize() > 4000)
            return;
        long pts = avFrame.getTimestamp_ms() - firstFrameTime;
        // Audio is buffered while no time base exists, or when it is ahead of the last written
        // video pts, and writeVideoFrame releases it later. Example: with base 10000 and
        // lastVideoPts 2000, audio at 11500 (pts 1500) is queued at once, while audio at 12500
        // (pts 2500) is buffered.
        if (pts > lastVideoPts || firstFrameTime == 0) {
            bufferdAudio.offer(avFrame);
        } else {
            // Audio at or before the time base, giving pts zero or negative, is dropped.
            if (pts > 0) {
                frameData.add(new FrameData(false, avFrame.frmData, pts));
                AntsLog.i(TAG, "writeAudioFrame: " + avFrame.frmData.length + " pts: " + pts);
            }
        }

        if (writeDebugFile && audioOutputStream != null) {
            String log = "WriteTestFile audio video : " + avFrame.frmData.length;
            AntsLog.d(TAG, log);
            try {
                audioOutputStream.write(avFrame.frmData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeVideoFrame(AVFrame avFrame) {

        if (writeDebugFile && videoOutputStream != null) {
            try {
                videoOutputStream.write(avFrame.frmData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // After the first I-frame, every video packet is queued with pts relative to the base,
        // though small I-frames may be held back by processAvFrame.
        if (firstIframe) {
            byte[] buf = processAvFrame(avFrame);
            if (buf != null) {
                frameData.add(new FrameData(true, buf, avFrame.getTimestamp_ms() - firstFrameTime, avFrame.isIFrame()));
                AntsLog.d(TAG, "writeVideoFrame: " + avFrame.frmData.length + " pts: " + (avFrame.getTimestamp_ms() - firstFrameTime));
            }

            if (writeDebugFile && writedVideoOutputStream != null) {
                try {
                    writedVideoOutputStream.write(avFrame.frmData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {
            if (avFrame.isIFrame()) {
                // The base is fixed only on the first I-frame of a session. It starts as that
                // frame's timestamp and may move earlier to nearby buffered audio.
                if (firstFrameTime == 0) {
                    firstFrameTime = avFrame.getTimestamp_ms();
                    AntsLog.d(TAG, "get first timestamps _ms " + firstFrameTime);
                    boolean firstFrame = true;
                    AVFrame firstAudioFrame = null;
                    // Drains buffered audio in timestamp order, dropping or queueing each frame
                    // until one is later than the I-frame.
                    while (!bufferdAudio.isEmpty()) {
                        AVFrame audioFrame = bufferdAudio.poll();
                        if (firstFrame) {
                            // Audio earlier than 500 ms before the I-frame is discarded. The first
                            // audio within that window becomes time zero unless it is later than
                            // the I-frame, so audio starts the file. Example: I-frame 10000,
                            // audio 9400 dropped, audio 9600 becomes zero, and the I-frame gets
                            // pts 400.
                            if (audioFrame.getTimestamp_ms() - firstFrameTime > -500) {
                                firstFrameTime = Math.min(audioFrame.getTimestamp_ms(), firstFrameTime);
                                AntsLog.d(TAG, "get modified first timestamps _ms " + firstFrameTime);
                                firstFrame = false;
                            } else {
                                continue;
                            }
                        }

                        AntsLog.d(TAG, "add audio data when first iframe found : " + audioFrame.getTimestamp_ms());
                        // Audio after the I-frame is put back and left for the drain at the end of
                        // this method.
                        if (avFrame.getTimestamp_ms() < audioFrame.getTimestamp_ms() ||
                                audioFrame.getTimestamp_ms() < firstFrameTime) {
                            bufferdAudio.offer(audioFrame);
                            break;
                        }
                        firstAudioFrame = audioFrame;
                        frameData.add(new FrameData(false, audioFrame.frmData, audioFrame.getTimestamp_ms() - firstFrameTime));
                        AntsLog.i(TAG, "writeAudioFrame: " + audioFrame.frmData.length + " pts: " + (audioFrame.getTimestamp_ms() - firstFrameTime));
                    }
                    if (firstFrame) {
                        if (null != firstAudioFrame) {
                            firstFrameTime = firstAudioFrame.getTimestamp_ms();
                            AntsLog.d(TAG, "get modified first timestamps _ms " + firstFrameTime);
                            AntsLog.d(TAG, "add audio data when first iframe found : " + firstAudioFrame.getTimestamp_ms());
                            frameData.add(new FrameData(false, firstAudioFrame.frmData, firstAudioFrame.getTimestamp_ms() - firstFrameTime));
                        }
                    }
                }

                // Always true here, so later packets take the first branch until startRecord
                // resets the flag.
                firstIframe = avFrame.isIFrame();

                byte[] buf = processAvFrame(avFrame);
                if (buf != null) {
                    frameData.add(new FrameData(true, buf, avFrame.getTimestamp_ms() - firstFrameTime, avFrame.isIFrame()));
                    AntsLog.d(TAG, "writeVideoFrame: " + buf.length + " pts: " + (avFrame.getTimestamp_ms() - firstFrameTime));
                }

                if (writeDebugFile && writedVideoOutputStream != null) {
                    try {
                        writedVideoOutputStream.write(avFrame.frmData);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Non-I-frames before the first I-frame are dropped, and buffered audio stays
                // waiting.
                return;
            }
        }

        //消费音频
        while (bufferdAudio.size() != 0) {
            AVFrame frame = bufferdAudio.peek();
            if (frame.getTimestamp_ms() < avFrame.getTimestamp_ms()) {
                frameData.add(new FrameData(false, frame.frmData, frame.getTimestamp_ms() - firstFrameTime));
                AntsLog.i(TAG, "writeAudioFrame: " + frame.frmData.length + " pts: " + (frame.getTimestamp_ms() - firstFrameTime));
                bufferdAudio.poll();
            } else {
                break;
            }
        }
    }

    /**
     * use for callback event after native operation
     */
    public interface RecordListener {
        /**
         * Receives the native arg and the record file path for info events.
         */
        void onRecordInfo(int arg, String message);

        /**
         * Called after stopVideo when native code reports an unknown error.
         */
        void onRecordError(int arg, String message);
    }
}
