/*
 * Control surface a player offers on top of PlayerUpdatable: full-screen mode, recording, camera
 * access, play, stop, pause, volume, seeking between two timestamps, releasing talk, and muting.
 */
package com.syvolin.yiplayer;

import com.syvolin.camera.sdk.AntsCamera;

public interface PlayerControl2 extends PlayerUpdatable {

    void setFullScreen(boolean fullScreen);

    /**
     * 录像
     * @param isRecording 录像
     */
    void setRecording(boolean isRecording);

    AntsCamera getCamera();

    void play();

    void stop2();

    void setVolume2(int volume);

    void seekTo2(long startTime, long endTime);

    /**
     * 释放对讲
     */
    void release2();

    void pause();

    void mute();

    void unmute();
}
