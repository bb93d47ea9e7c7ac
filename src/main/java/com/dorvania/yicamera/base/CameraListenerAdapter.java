/*
 * Supplies an empty body for each camera listener callback it overrides, so a subclass overrides
 * only the events it needs and every other event is ignored.
 */
package com.dorvania.yicamera.base;

import com.tutk.IOTC.AVFrame;
import com.syvolin.camera.sdk.AntsCameraListener;

public class CameraListenerAdapter implements AntsCameraListener {

    /**
     * Each override here is a no-op, so video and audio frames passed in are dropped unless a
     * subclass handles them.
     */
    @Override
    public void receiveVideoFrameData(AVFrame avFrame) {

    }

    @Override
    public void receiveAudioFrameData(AVFrame avFrame) {

    }

    @Override
    public void receiveVideoInfoChanged(AVFrame avFrame) {

    }

    @Override
    public void receiveConnectSuccess() {

    }

    @Override
    public void receiveConnectingProgress(int percent) {

    }

    @Override
    public void receiveErrorState(String uid, int code, int messageId) {

    }

    @Override
    public void receivePasswordError(int sessionId, int channelId) {

    }

    @Override
    public void receiveSendIOError(int sessionId, int code) {

    }

    @Override
    public void receiveSpeakEnableInfo(boolean successed) {

    }

    @Override
    public void receiveStopSpeakingStatus(int sessionId) {

    }

    @Override
    public void receiveP2pTypeInfo(String p2pType, int p2pModeInfo) {

    }
}
