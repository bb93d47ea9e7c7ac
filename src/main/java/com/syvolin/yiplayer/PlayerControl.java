/*
 * Declares the lifecycle and playback operations every engine shares: loose-argument init,
 * start/stop, seeking, volume, muting, render view and a status code.
 */
package com.syvolin.yiplayer;

import android.view.View;

public interface PlayerControl {
    boolean isInitialized();
	
	void init(Object... args);

    void reset();

    void release();

    void setVolume(int volume);

    void setRenderView(View renderView);

    void start();

    void stop();

    void setPosition(long position);

    void seekTo(long mseconds);

    void setMuted(boolean muted);

    void setTimeOffset(long timeOffset);

    int getStatus();
}
