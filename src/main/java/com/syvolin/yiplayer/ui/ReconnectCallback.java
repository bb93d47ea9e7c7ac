/*
 * Receives the reply to the camera disconnect that a reconnect starts. Whether the disconnect
 * succeeds or fails, it schedules a task on the fragment one second later. That task clears the
 * fragment's reconnecting flag and restarts the camera with the stored reconnect flag.
 */
package com.syvolin.yiplayer.ui;

import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

class ReconnectCallback implements CameraCommandHelper.OnCommandResponse<String> {
    final SinglePlayerFragment fragment;
    final boolean reconnect;

    ReconnectCallback(SinglePlayerFragment playerFragment, boolean reconnect) {
        this.fragment = playerFragment;
        this.reconnect = reconnect;
    }

    @Override
    public void onResult(String result) {
        AntsLog.d("SinglePlayerFragment2", "innerReconnectCamera disconnect callback onResult s = " + result);
        this.fragment.doInUI(new ReconnectSuccessTask(this), 1000L);
    }

    @Override
    public void onError(int code) {
        AntsLog.d("SinglePlayerFragment2", "innerReconnectCamera disconnect callback onResult i = " + code);
        this.fragment.doInUI(new ReconnectFailureTask(this), 1000L);
    }
}
