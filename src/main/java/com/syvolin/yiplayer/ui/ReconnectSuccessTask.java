/*
 * Runs on the fragment one second after a successful disconnect. It clears the reconnecting flag
 * so that reconnectCamera accepts new attempts, then restarts playback.
 */
package com.syvolin.yiplayer.ui;

class ReconnectSuccessTask implements Runnable {
    final ReconnectCallback callback;

    ReconnectSuccessTask(ReconnectCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.fragment.reconnecting = false;
        callback.fragment.startCamera(this.callback.reconnect);
    }
}
