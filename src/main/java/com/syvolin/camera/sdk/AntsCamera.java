package com.syvolin.camera.sdk;

import android.os.Handler;
import android.os.Looper;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.TutkCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One camera as the app sees it: a P2P session (TUTK by uid here, TNP in AntsCameraTnp) that is
 * opened on demand, queues io-control commands until it is up, and hands frames, audio and state
 * changes to its listeners on the main thread. A refused password goes to the registered
 * PasswordInvalidProcesser, which fetches the current one and calls updatePassword.
 */
public class AntsCamera {
    private static final String TAG = "AntsCamera";

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /** Reasons given to receiveErrorState. */
    public static final int ERROR_NETWORK = -1000;
    public static final int ERROR_OFFLINE = -1001;
    public static final int ERROR_SESSION_LOST = -1002;
    public static final int ERROR_CONNECT_MAX = -1006;
    public static final int ERROR_PASSWORD = -998;

    /** How many times a refused password is refreshed before the error reaches the screens. */
    private static final int MAX_PASSWORD_RETRIES = 3;

    private static PasswordInvalidProcesser passwordErrorHandler;

    /** What the camera last told about itself. */
    public static class CameraInfo {
        public AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo;
        public String firmwareVersion;
    }

    /** How the session reaches the camera. */
    public static class SessionInfo {
        public String modeDes;
        public int relayRatio;

        public SessionInfo(String modeDes, int relayRatio) {
            this.modeDes = modeDes;
            this.relayRatio = relayRatio;
        }
    }

    protected P2PDevice device;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraCommandHelper commandHelper = new CameraCommandHelper(this);
    private final List<AntsCameraListener> listeners = new CopyOnWriteArrayList<>();
    private final List<byte[]> queuedCommands = new ArrayList<>();
    private final List<Integer> queuedTypes = new ArrayList<>();
    private volatile int state = STATE_DISCONNECTED;
    /** Which connect is the current one: each connect and disconnect moves it on, superseding the one under way. */
    private int attempt;
    private volatile int connectingProgress;
    private int passwordRetries;
    private boolean passwordRefreshing;
    private boolean playing;
    private boolean listening;
    private boolean speaking;
    private boolean enableListening = true;
    private int resolutionType;
    private long startPlayTime;
    private int device2UtcOffsetHour;
    /** Forgotten by a new session, by resume and by the camera's answer to a quality, speed or recorded play or live
     * command (CameraCommandHelper), so the next frame is reported as new video information. */
    volatile AVFrame lastAvFrame;
    private TutkCamera session;

    public AntsCamera(P2PDevice device) {
        this.device = device;
    }

    public static void registerPasswordErrorHandler(PasswordInvalidProcesser processer) {
        passwordErrorHandler = processer;
    }

    // ---- identity ----

    public String getUID() {
        return device.uid;
    }

    public String getPassword() {
        return device.password;
    }

    public boolean isSamePasswrod(String password) {
        return device.password != null && device.password.equals(password);
    }

    public int getCameraType() {
        return device.type;
    }

    public String getCameraTypeDes() {
        return device.getTypeDes();
    }

    public String getDeviceModel() {
        return device.model;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraCommandHelper getCommandHelper() {
        return commandHelper;
    }

    public SessionInfo getSessionInfo() {
        return new SessionInfo(device.p2pMode, device.relayRatio);
    }

    public AVFrame getLastAvFrame() {
        return lastAvFrame;
    }

    public int getConnectingProgress() {
        return connectingProgress;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    // ---- listeners ----

    public AntsCameraListener getAntsCameraListener() {
        return listeners.isEmpty() ? null : listeners.get(listeners.size() - 1);
    }

    /** Adds a listener; one already added is not added twice. */
    public void setAntsCameraListener(AntsCameraListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Whether the listener was there to remove. */
    public boolean removeAntsCameraListener(AntsCameraListener listener) {
        return listeners.remove(listener);
    }

    private interface Event {
        void send(AntsCameraListener l);
    }

    private void notifyListeners(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (AntsCameraListener l : listeners) {
                    event.send(l);
                }
            }
        });
    }

    // ---- connection ----

    /** Opens the session in the background unless it is open or opening. */
    public synchronized void connect() {
        if (state != STATE_DISCONNECTED) {
            return;
        }
        state = STATE_CONNECTING;
        final int mine = ++attempt;
        setProgress(10);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The screens act on the step at 25 (the P2P search under way): gateway settings and
                // the paired camera's first commands queue from there.
                setProgress(25);
                int result = openSession(mine);
                onSessionOpened(mine, result);
            }
        }, TAG + "-connect").start();
    }

    /** Connects afresh: the password retries start over. */
    public void connectWithUpdateNonce() {
        synchronized (this) {
            passwordRetries = 0;
        }
        connect();
    }

    private void setProgress(final int percent) {
        connectingProgress = percent;
        notifyListeners(l -> l.receiveConnectingProgress(percent));
    }

    /** Runs keep (which makes the opened session the camera's) if the attempt is still the current one. */
    protected synchronized boolean keepSession(int mine, Runnable keep) {
        if (mine != attempt) {
            return false;
        }
        keep.run();
        return true;
    }

    private void onSessionOpened(int mine, int result) {
        if (result == 0) {
            synchronized (this) {
                // A superseded attempt's session was closed by its own handle, or by the disconnect after it was kept.
                if (mine != attempt) {
                    return;
                }
                if (state != STATE_CONNECTING) {
                    closeSession();
                    return;
                }
                state = STATE_CONNECTED;
                passwordRetries = 0;
                lastAvFrame = null; // the new session's first frame is new video information
                // Sent under the lock, so a command sent meanwhile cannot overtake the queued ones.
                for (int i = 0; i < queuedTypes.size(); i++) {
                    sendSessionIOCtrl(queuedTypes.get(i), queuedCommands.get(i));
                }
                queuedTypes.clear();
                queuedCommands.clear();
            }
            setProgress(100);
            final SessionInfo info = getSessionInfo();
            notifyListeners(l -> {
                l.receiveConnectSuccess();
                l.receiveP2pTypeInfo(info.modeDes, info.relayRatio);
            });
            commandHelper.getDeviceInfo(null);
            restoreStreams();
            return;
        }
        synchronized (this) {
            if (mine != attempt) {
                return;
            }
            state = STATE_DISCONNECTED;
            queuedTypes.clear();
            queuedCommands.clear();
        }
        connectingProgress = 0;
        if (isPasswordRefused(result)) {
            notifyListeners(l -> l.receivePasswordError(result, 0));
            PasswordInvalidProcesser processer = passwordErrorHandler;
            boolean retry;
            synchronized (this) {
                // Connects refused while a refresh is asking for the password wait for its answer.
                if (passwordRefreshing) {
                    commandHelper.failAll(result);
                    return;
                }
                retry = processer != null && canRetryConnect();
                if (retry) {
                    passwordRetries++;
                    passwordRefreshing = true;
                }
            }
            if (retry) {
                processer.onPasswordInvalid(this);
            } else {
                receivePasswordError(ERROR_PASSWORD);
            }
            commandHelper.failAll(result);
            return;
        }
        final int reason = errorReason(result);
        commandHelper.failAll(result);
        notifyListeners(l -> l.receiveErrorState("connect", result, reason));
    }

    private void restoreStreams() {
        boolean play;
        boolean listen;
        boolean speak;
        synchronized (this) {
            play = playing;
            listen = listening;
            speak = speaking;
        }
        if (play) {
            sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, null);
            if (startPlayTime > 0) {
                seekTo(startPlayTime);
            }
        }
        if (listen) {
            sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, null);
        }
        if (speak) {
            sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, null);
        }
    }

    /** Whether another password refresh may run. */
    public synchronized boolean canRetryConnect() {
        return passwordRetries < MAX_PASSWORD_RETRIES;
    }

    /** The password could not be put right: the screens get reason code (-998, -1003, -1004). */
    public void receivePasswordError(final int code) {
        synchronized (this) {
            passwordRefreshing = false;
        }
        notifyListeners(l -> l.receiveErrorState("password", code, code));
    }

    public void disconnect() {
        synchronized (this) {
            attempt++;
            state = STATE_DISCONNECTED;
            queuedTypes.clear();
            queuedCommands.clear();
        }
        connectingProgress = 0;
        closeSession();
        commandHelper.failAll(ERROR_SESSION_LOST);
    }

    /** Disconnects in the background, then tells callback (on the main thread). */
    public void disconnect(final CameraCommandHelper.OnCommandResponse<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
                if (callback != null) {
                    mainHandler.post(() -> callback.onResult(getUID()));
                }
            }
        }, TAG + "-disconnect").start();
    }

    /** Forgets the streams and the session, and what the camera told. */
    public void reset() {
        resetWithoutCameraInfo();
        cameraInfo.deviceInfo = null;
        cameraInfo.firmwareVersion = null;
    }

    /** Forgets the streams and the session, keeping what the camera told. */
    public void resetWithoutCameraInfo() {
        synchronized (this) {
            playing = false;
            listening = false;
            speaking = false;
        }
        lastAvFrame = null;
        disconnect();
    }

    /** A new password: stored, and the session reopened with it. */
    public void updatePassword(String password) {
        updatePasswordOnly(password);
        disconnect();
        connect();
    }

    public void updatePasswordOnly(String password) {
        synchronized (this) {
            passwordRefreshing = false;
        }
        device.password = password;
    }

    public void updateP2PDeviceInfo(P2PDevice newDevice) {
        device.p2pMode = newDevice.p2pMode;
        device.relayRatio = newDevice.relayRatio;
        device.netType = newDevice.netType;
    }

    /** New TNP server string and license; an open session is reopened with them. */
    public void updateTnpConnectInfo(String serverString, String licenseKey) {
        device.tnpServerString = serverString;
        device.tnpLicenseDeviceKey = licenseKey;
        if (state != STATE_DISCONNECTED) {
            disconnect();
            connect();
        }
    }

    // ---- streams ----

    public void startPlay() {
        synchronized (this) {
            playing = true;
        }
        if (isConnected()) {
            sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START, null);
            if (startPlayTime > 0) {
                seekTo(startPlayTime);
            }
        } else {
            connect();
        }
    }

    public void stopPlay() {
        synchronized (this) {
            playing = false;
        }
        if (isConnected()) {
            sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP, null);
        }
    }

    public void pausePlay() {
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PAUSE, null);
    }

    public void resumePlay() {
        lastAvFrame = null;
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RESUME, null);
    }

    /** Plays the SD-card recording from a device time in milliseconds (sent to the camera in seconds). */
    public void seekTo(long deviceTimeMillis) {
        commandHelper.playControl((int) (deviceTimeMillis / 1000));
    }

    public void goLive() {
        startPlayTime = 0;
        commandHelper.playControl(0);
    }

    public void stopRecordPlay() {
        goLive();
    }

    /** Where playback starts (ms) when play begins; 0 plays live. */
    public void setStartPlayTime(long timeMillis) {
        startPlayTime = timeMillis;
    }

    public void setResolutionType(int resolutionType) {
        this.resolutionType = resolutionType;
    }

    public int getResolutionType() {
        return resolutionType;
    }

    public void setDevice2UtcOffsetHour(int hours) {
        device2UtcOffsetHour = hours;
    }

    public int getDevice2UtcOffsetHour() {
        return device2UtcOffsetHour;
    }

    public void startListening() {
        synchronized (this) {
            listening = true;
        }
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART, null);
    }

    public void stopListening() {
        synchronized (this) {
            listening = false;
        }
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP, null);
    }

    /** Whether received audio reaches the listeners. */
    public void setEnableListening(boolean enable) {
        enableListening = enable;
    }

    public void startSpeaking() {
        startSpeaking(0);
    }

    /** Opens the camera's speaker; mode is the talk mode (0 one-way, 1 two-way). */
    public void startSpeaking(int mode) {
        synchronized (this) {
            speaking = true;
        }
        final boolean sent = sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART, null) >= 0;
        notifyListeners(l -> l.receiveSpeakEnableInfo(sent));
    }

    public void stopSpeaking() {
        synchronized (this) {
            speaking = false;
        }
        sendIOCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP, null);
        notifyListeners(l -> l.receiveStopSpeakingStatus(1));
    }

    public synchronized boolean isSpeaking() {
        return speaking;
    }

    /** Talk audio for the camera's speaker, while speaking. */
    public int sendTalkData(byte[] data) {
        if (!isSpeaking() || !isConnected()) {
            return -1;
        }
        return sendSessionAudio(data);
    }

    // ---- io-control ----

    /**
     * Sends a command, or queues it until the session is up (opening it if needed). Returns 0 when
     * sent or queued, below 0 when the session refused it.
     */
    public int sendIOCtrl(int type, byte[] body) {
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                queuedTypes.add(type);
                queuedCommands.add(body);
                if (state == STATE_DISCONNECTED) {
                    connect();
                }
                return 0;
            }
        }
        final int result = sendSessionIOCtrl(type, body);
        if (result < 0) {
            notifyListeners(l -> l.receiveSendIOError(type, result));
        }
        return result;
    }

    // ---- what the session reports ----

    protected void onIOCtrl(int type, byte[] data) {
        commandHelper.onResponse(type, data);
    }

    protected void onVideoFrame(final AVFrame frame) {
        AVFrame previous = lastAvFrame;
        lastAvFrame = frame;
        final boolean changed = previous == null || previous.getVideoWidth() != frame.getVideoWidth()
                || previous.getVideoHeight() != frame.getVideoHeight() || previous.isLive() != frame.isLive();
        notifyListeners(l -> {
            if (changed) {
                l.receiveVideoInfoChanged(frame);
            }
            l.receiveVideoFrameData(frame);
        });
    }

    protected void onAudioFrame(final AVFrame frame) {
        if (enableListening) {
            notifyListeners(l -> l.receiveAudioFrameData(frame));
        }
    }

    protected void onSessionClosed(final int code) {
        synchronized (this) {
            if (state == STATE_DISCONNECTED) {
                return;
            }
            state = STATE_DISCONNECTED;
        }
        closeSession();
        connectingProgress = 0;
        commandHelper.failAll(code);
        notifyListeners(l -> l.receiveErrorState("session", code, ERROR_SESSION_LOST));
    }

    // ---- the session (TUTK); AntsCameraTnp replaces these ----

    protected int openSession(int mine) {
        TutkCamera tutk = new TutkCamera(new TutkCamera.Listener() {
            @Override
            public void onIOCtrl(int type, byte[] data) {
                AntsCamera.this.onIOCtrl(type, data);
            }

            @Override
            public void onVideoFrame(AVFrame frame) {
                AntsCamera.this.onVideoFrame(frame);
            }

            @Override
            public void onAudioFrame(AVFrame frame) {
                AntsCamera.this.onAudioFrame(frame);
            }

            @Override
            public void onSessionClosed(int code) {
                AntsCamera.this.onSessionClosed(code);
            }
        });
        setProgress(40);
        String account = device.account == null || device.account.isEmpty() ? "admin" : device.account;
        int result = tutk.connect(device.uid, account, device.password);
        if (result == 0 && !keepSession(mine, () -> session = tutk)) {
            tutk.disconnect();
        }
        return result;
    }

    protected boolean isPasswordRefused(int result) {
        return result == TutkCamera.AV_ER_WRONG_VIEWACCorPWD;
    }

    protected int errorReason(int result) {
        return result == TutkCamera.IOTC_ER_DEVICE_OFFLINE ? ERROR_OFFLINE : ERROR_NETWORK;
    }

    protected void closeSession() {
        TutkCamera tutk;
        synchronized (this) {
            tutk = session;
            session = null;
        }
        if (tutk != null) {
            tutk.disconnect();
        }
    }

    protected int sendSessionIOCtrl(int type, byte[] body) {
        TutkCamera tutk = session;
        return tutk == null ? TutkCamera.IOTC_ER_INVALID_SID : tutk.sendIOCtrl(type, body);
    }

    protected int sendSessionAudio(byte[] data) {
        TutkCamera tutk = session;
        return tutk == null ? TutkCamera.IOTC_ER_INVALID_SID : tutk.sendAudio(data);
    }
}
