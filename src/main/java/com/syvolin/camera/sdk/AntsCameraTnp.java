package com.syvolin.camera.sdk;

import com.p2p.pppp_api.PPPP_APIs;
import com.tutk.IOTC.AVFrame;

import java.nio.ByteBuffer;

import jni.AecRecorder;

/**
 * A camera on the TNP (PPPP) network, reached by its device id. The session carries io-control
 * packets on channel 0, video on channel 1 and audio both ways on channel 2; a reader thread per
 * incoming channel hands them on. While speaking, the microphone audio of the echo canceller that
 * the player set is sent to the camera; without one, a recorder opened here for the talk records it.
 */
public class AntsCameraTnp extends AntsCamera {
    private static final int CH_IOCTRL = 0;
    private static final int CH_VIDEO = 1;
    private static final int CH_AUDIO = 2;
    private static final int FRAME_HEADER = AVFrame.FRAMEINFO_SIZE;

    private volatile int handle = -1;
    private volatile long connectedTime;
    private volatile AecRecorder audioProcess;
    private AecRecorder ownRecorder;
    private Thread talkThread;

    public AntsCameraTnp(P2PDevice device) {
        super(device);
    }

    /**
     * Called before connectWithUpdateNonce by the callers that only send a command. Here the
     * session's replies reach the command helper from the connect on (openSession starts the
     * readers), so there is nothing more to register.
     */
    public void registerCameraListener() {
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    /** The echo canceller whose microphone audio is sent while speaking. */
    public void setAudioProcess(AecRecorder recorder) {
        audioProcess = recorder;
    }

    @Override
    protected int openSession(int mine) {
        int h = PPPP_APIs.PPPP_Connect(device.getConnectId(), device.password);
        if (h < 0) {
            return h;
        }
        if (!keepSession(mine, () -> handle = h)) {
            PPPP_APIs.PPPP_Close(h);
            return 0;
        }
        connectedTime = System.currentTimeMillis();
        startReader(h, CH_IOCTRL);
        startReader(h, CH_VIDEO);
        startReader(h, CH_AUDIO);
        return 0;
    }

    private void startReader(final int h, final int channel) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[][] packet = new byte[1][];
                while (handle == h) {
                    int result = PPPP_APIs.PPPP_Read(h, channel, packet, 500);
                    if (result == PPPP_APIs.ERROR_PPPP_TIME_OUT) {
                        continue;
                    }
                    if (result < 0) {
                        if (handle == h) {
                            handle = -1;
                            PPPP_APIs.PPPP_Close(h);
                            onSessionClosed(result);
                        }
                        return;
                    }
                    dispatch(channel, packet[0]);
                }
            }
        }, "AntsCameraTnp-ch" + channel);
        reader.setDaemon(true);
        reader.start();
    }

    private void dispatch(int channel, byte[] data) {
        if (channel == CH_IOCTRL) {
            ByteBuffer b = ByteBuffer.wrap(data);
            int type = b.getInt();
            byte[] body = new byte[b.remaining()];
            b.get(body);
            onIOCtrl(type, body);
            return;
        }
        byte[] header = new byte[FRAME_HEADER];
        byte[] payload = new byte[data.length - FRAME_HEADER];
        System.arraycopy(data, 0, header, 0, FRAME_HEADER);
        System.arraycopy(data, FRAME_HEADER, payload, 0, payload.length);
        AVFrame frame = AVFrame.parse(header, payload);
        if (channel == CH_VIDEO) {
            onVideoFrame(frame);
        } else {
            onAudioFrame(frame);
        }
    }

    @Override
    protected boolean isPasswordRefused(int result) {
        return result == PPPP_APIs.ERROR_PPPP_AUTH_FAILED;
    }

    @Override
    protected int errorReason(int result) {
        if (result == PPPP_APIs.ERROR_PPPP_DEVICE_NOT_ONLINE) {
            return ERROR_OFFLINE;
        }
        if (result == PPPP_APIs.ERROR_PPPP_MAX_SESSION) {
            return ERROR_CONNECT_MAX;
        }
        return ERROR_NETWORK;
    }

    @Override
    protected void closeSession() {
        int h = handle;
        handle = -1;
        stopTalkThread();
        if (h >= 0) {
            PPPP_APIs.PPPP_Close(h);
        }
    }

    @Override
    protected int sendSessionIOCtrl(int type, byte[] body) {
        int h = handle;
        if (h < 0) {
            return PPPP_APIs.ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        byte[] data = body == null ? new byte[0] : body;
        int result = PPPP_APIs.PPPP_Write(h, CH_IOCTRL, ByteBuffer.allocate(4 + data.length).putInt(type).put(data).array());
        return result < 0 ? result : 0;
    }

    @Override
    protected int sendSessionAudio(byte[] data) {
        int h = handle;
        return h < 0 ? PPPP_APIs.ERROR_PPPP_INVALID_SESSION_HANDLE : PPPP_APIs.PPPP_Write(h, CH_AUDIO, data);
    }

    @Override
    public void startSpeaking(int mode) {
        super.startSpeaking(mode);
        synchronized (this) {
            if (talkThread != null) {
                return;
            }
            AecRecorder source = audioProcess;
            if (source == null) {
                // The player handed no echo canceller: record the phone's voice here.
                source = new AecRecorder();
                if (source.open(8000, 1, 0, 2000, 15) != 0 || source.start3() != 0) {
                    source.close2();
                    return;
                }
                ownRecorder = source;
            }
            final AecRecorder recorder = source;
            final boolean owned = source == ownRecorder;
            talkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[640];
                    while (!Thread.currentThread().isInterrupted() && isSpeaking()) {
                        int n = recorder.read(buffer, 0, buffer.length);
                        if (n > 0) {
                            byte[] chunk = new byte[n];
                            System.arraycopy(buffer, 0, chunk, 0, n);
                            sendTalkData(chunk);
                            // The recorder's buffer answers at once: send at the pace the audio plays.
                            try {
                                Thread.sleep(n * 1000L / (recorder.sampleRate * 2));
                            } catch (InterruptedException e) {
                                break;
                            }
                        } else {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                    // The recorder opened for this talk is closed once its last read has returned.
                    if (owned) {
                        recorder.close2();
                    }
                }
            }, "AntsCameraTnp-talk");
            talkThread.setDaemon(true);
            talkThread.start();
        }
    }

    @Override
    public void stopSpeaking() {
        stopTalkThread();
        super.stopSpeaking();
    }

    private synchronized void stopTalkThread() {
        if (talkThread != null) {
            talkThread.interrupt();
            talkThread = null;
        }
        if (ownRecorder != null) {
            // The talk thread closes the recorder when it leaves its loop.
            ownRecorder = null;
        }
    }
}
