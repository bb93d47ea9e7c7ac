/*
 * Received audio frames go into a queue that holds at most 50. One background thread, started by
 * startPlay, takes each frame and writes it to a streaming AudioTrack, and to the canceller's far
 * end while that writing is on. release stops the thread and the track and empties the queue, and
 * a later startPlay creates them again. The fields read by both threads are volatile.
 */
package com.syvolin.camera.sdk;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.IOTC.AVFrame;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jni.AecRecorder;

/**
 * Plays the camera's audio (16-bit mono PCM frames) on the phone's speaker. With an echo
 * canceller set and its far-end writing started, every played frame is also handed to the
 * canceller, so the phone's microphone audio sent back to the camera loses the echo.
 */
public class AntsAudioPlayer {
    private static final int DEFAULT_SAMPLE_RATE = 8000;

    public interface OnCommandResponse<T> {
        void onResult(T result);

        void onError(int code);
    }

    private final String gainMode;
    private final int keyAes;
    private final int sampleRate;
    private final String model;
    /**
     * Holds at most 50 frames; addAvFrame drops the oldest frame to make room for a new one.
     */
    private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>(50);
    private AudioTrack track;
    private Thread playThread;
    private volatile boolean playing;
    private volatile int talkMode;
    private volatile AecRecorder audioProcess;
    private volatile boolean farEndWriting;

    public AntsAudioPlayer(String model) {
        this("DEFAULT", 0, DEFAULT_SAMPLE_RATE, model);
    }

    public AntsAudioPlayer(String gainMode, int keyAes, int sampleRate, String model) {
        this.gainMode = gainMode;
        this.keyAes = keyAes;
        this.sampleRate = sampleRate;
        this.model = model;
    }

    public synchronized void startPlay() {
        if (playing) {
            return;
        }
        int minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 3200), AudioTrack.MODE_STREAM);
        track.play();
        // Set before the thread starts so that its loop runs.
        playing = true;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (playing) {
                    try {
                        // The timeout lets the loop check playing every 200 ms, so it ends soon
                        // after release even when no frames arrive.
                        byte[] pcm = frames.poll(200, TimeUnit.MILLISECONDS);
                        if (pcm == null) {
                            continue;
                        }
                        // Read into a local because release can clear the track field while this
                        // thread is writing.
                        AudioTrack t = track;
                        if (t != null) {
                            t.write(pcm, 0, pcm.length);
                        }
                        AecRecorder aec = audioProcess;
                        // The same frame that went to the speaker goes to the canceller as the
                        // far-end signal.
                        if (farEndWriting && aec != null) {
                            aec.writeFarEnd(pcm, 0, pcm.length);
                        }
                    } catch (InterruptedException e) {
                        // release interrupts the thread while it waits, which ends the thread
                        // here.
                        return;
                    }
                }
            }
        }, "AntsAudioPlayer");
        playThread.start();
    }

    /** Queues a received audio frame; the oldest is dropped when the queue is full. */
    public void addAvFrame(AVFrame frame) {
        if (!playing || frame == null || frame.frmData == null) {
            return;
        }
        // Removes the oldest frames until the new one fits, so playback stays near the live audio.
        while (!frames.offer(frame.frmData)) {
            frames.poll();
        }
    }

    public void clearBuffer() {
        frames.clear();
    }

    /** 0 listening only, 1 talking (two-way). */
    public void setTalkMode(int mode) {
        talkMode = mode;
    }

    public int getTalkMode() {
        return talkMode;
    }

    public void setAudioProcess(AecRecorder recorder) {
        audioProcess = recorder;
    }

    /** Starts handing played audio to the echo canceller; fails without one. */
    public void startMstarAudioWrite(OnCommandResponse<Integer> callback) {
        // Without a canceller, the callback gets -1 and writing stays off.
        if (audioProcess == null) {
            if (callback != null) {
                callback.onError(-1);
            }
            return;
        }
        farEndWriting = true;
        if (callback != null) {
            callback.onResult(0);
        }
    }

    public void stopMstarAudioWrite() {
        farEndWriting = false;
    }

    public synchronized void release() {
        // Cleared first, so addAvFrame stops queuing and the play loop exits.
        playing = false;
        farEndWriting = false;
        if (playThread != null) {
            // Wakes the thread if it is waiting in poll.
            playThread.interrupt();
            playThread = null;
        }
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        frames.clear();
    }
}
