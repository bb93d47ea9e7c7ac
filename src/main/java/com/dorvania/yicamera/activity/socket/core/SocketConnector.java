/*
 * Each connect call starts a new thread that makes one blocking connection attempt. On success it
 * wraps the socket in a SocketSession and starts the session's reader and writer threads. Both
 * connect callbacks run on that new thread, not on the main thread.
 */
package com.dorvania.yicamera.activity.socket.core;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens a TCP connection to a LAN device on a background thread and hands the open SocketSession
 * to the callback.
 */
public class SocketConnector {
    /**
     * Ten seconds, given to Socket.connect in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    private final String host;
    private final int port;

    public SocketConnector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void connect(final SocketCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                } catch (Exception e) {
                    try {
                        // The socket that failed to connect is closed before the failure is
                        // reported.
                        socket.close();
                    } catch (Exception ignored) {
                    }
                    callback.onConnectFailed(e);
                    return;
                }
                SocketSession session = new SocketSession(socket, new SocketSession.Info(host + ":" + port), callback);
                // onConnected runs before start, so the callback can fill in the session's info or
                // queue messages before any data is read.
                callback.onConnected(session);
                session.start();
            }
        }, "socket-connect-" + host).start();
    }
}
