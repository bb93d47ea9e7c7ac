package com.syvolin.camera.sdk;

import com.tutk.IOTC.AVFrame;

/**
 * What an AntsCamera reports to the screens that watch it. Every callback arrives on the main
 * thread.
 */
public interface AntsCameraListener {

    void receiveVideoFrameData(AVFrame avFrame);

    void receiveAudioFrameData(AVFrame avFrame);

    /** The first frame, and any frame whose size or live/recorded state differs from the one before. */
    void receiveVideoInfoChanged(AVFrame avFrame);

    void receiveConnectSuccess();

    void receiveConnectingProgress(int percent);

    /** step names where it failed, code is the SDK's error and messageId the app's reason (-1000...). */
    void receiveErrorState(String step, int code, int messageId);

    void receivePasswordError(int sessionId, int channelId);

    void receiveSendIOError(int sessionId, int code);

    void receiveSpeakEnableInfo(boolean successed);

    void receiveStopSpeakingStatus(int sessionId);

    void receiveP2pTypeInfo(String p2pType, int p2pModeInfo);
}
