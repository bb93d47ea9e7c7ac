package com.syvolin.yiplayer;

import com.syvolin.camera.sdk.AntsCamera;

/**
 * Control surface for one camera player. getCamera exposes the AntsCamera that the other calls act
 * on.
 */
public interface PlayerControl2 extends PlayerUpdatable {

    /**
     * 横竖屏
     * @param isPortrait 横竖屏
     */
    void setPortrait(boolean isPortrait);

    /**
     * 录像
     * @param isRecording 录像
     */
    void setRecording(boolean isRecording);

    AntsCamera getCamera();

    void refresh();
    /**
     * 截屏
     */
    void takeScreenshot();

    /**
     * 控制音量
     * @param vol 音量
     */
    void setVolume(int vol);

    /**
     * 对讲
     */
    void talk(long startTime, long totalFrame);

    /**
     * 释放对讲
     */
    void releaseTalk();


    void pause();
    void resume();

    /**
     * 唤醒
     */
    void wakeUp();


}
