package com.syvolin.yiplayer.ui;

/**
 * Same restart after the disconnect failed, so playback is retried whatever the disconnect
 * outcome.
 */
class ReconnectFailureTask implements Runnable {
    final ReconnectCallback callback;

    ReconnectFailureTask(ReconnectCallback reconnectCallback1) {
        this.callback = reconnectCallback1;
    }

    @Override
    public void run() {
        this.callback.fragment.reconnecting = false;
        callback.fragment.startCamera(this.callback.reconnect);
    }
}
