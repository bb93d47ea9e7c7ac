/*
 * Callbacks a player raises: progress, keyed info changes, readiness with its IMediaPlayer, and
 * errors.
 */
package com.syvolin.yiplayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface PlayerListener {
    void onProgress(int progress);
    void onInfoChanged(int key, Object data);
    void onPlayerReady(IMediaPlayer player);

    void onError2(String message, int time, int duration);
}
