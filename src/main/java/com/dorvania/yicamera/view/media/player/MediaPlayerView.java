package com.dorvania.yicamera.view.media.player;

import android.content.Context;

import com.dorvania.yicamera.view.media.IjkVideoView;

/**
 * The app's media view: an IjkVideoView that play(position) starts from the given position (ms)
 * once it has a source.
 */
public class MediaPlayerView extends IjkVideoView {

    public MediaPlayerView(Context context) {
        super(context);
    }

    public void play(int position) {
        seekTo(position);
        start();
    }
}
