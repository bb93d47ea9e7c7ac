package com.dorvania.yicamera.activity.socket.core;

/**
 * What a SocketConnector and its SocketSession report. The connector reports on its own thread;
 * the session's sent, received and error reports arrive on the main thread.
 */
public interface SocketCallback {
    void onConnected(SocketSession session);

    void onConnectFailed(Exception e);

    void onMessageSent(SocketSession session, SocketMessage message);

    void onDataReceived(SocketSession session, byte[] data);

    void onError(SocketSession session, Exception e);
}
