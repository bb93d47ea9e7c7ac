package com.syvolin.yiplayer;

/**
 * A voice file as seen by callers: its id, display name and duration.
 */
public interface VoiceInfo {
    /**
     * 语音文件Id
     *
     * @return 语音文件Id
     */
    String getVoiceId();

    /**
     * 语音文件名
     */
    String getVoiceName();

    /**
     * 时长
     */
    int getDuration();
}
