package com.dorvania.yicamera.activity.socket.core;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One open connection to a LAN device. Messages are written in order by the session's writer
 * thread; whatever the device sends back is handed to the callback as it is read.
 */
public class SocketSession {
    public static class Info {
        public final String address;
        /** The device id, once known (the connection itself does not carry it). */
        public String did;

        public Info(String address) {
            this.address = address;
        }
    }

    private static final SocketMessage END = new SocketMessage("");

    private final Socket socket;
    private final Info info;
    private final SocketCallback callback;
    private final BlockingQueue<SocketMessage> queue = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    /** What the session reads, sends and loses is reported on the main thread, where its callers update their screens. */
    private final Handler main = new Handler(Looper.getMainLooper());

    SocketSession(Socket socket, Info info, SocketCallback callback) {
        this.socket = socket;
        this.info = info;
        this.callback = callback;
    }

    public Info getInfo() {
        return info;
    }

    /** Queues the message; it goes out after the ones queued before it. */
    public void enqueue(SocketMessage message) {
        if (!closed) {
            queue.offer(message);
        }
    }

    public void send(SocketMessage message) {
        enqueue(message);
    }

    /** Closes the connection; nothing is reported after this. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        queue.offer(END);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public void release() {
        close();
    }

    void start() {
        new Thread(this::writeLoop, "socket-write-" + info.address).start();
        new Thread(this::readLoop, "socket-read-" + info.address).start();
    }

    private void writeLoop() {
        try {
            OutputStream out = socket.getOutputStream();
            while (!closed) {
                SocketMessage message = queue.take();
                if (message == END) {
                    break;
                }
                out.write(message.toBytes());
                out.flush();
                main.post(() -> callback.onMessageSent(this, message));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            fail(e);
        }
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while (!closed && (n = in.read(buffer)) != -1) {
                byte[] data = Arrays.copyOf(buffer, n);
                main.post(() -> callback.onDataReceived(this, data));
            }
            if (!closed) {
                fail(new IOException("connection closed by " + info.address));
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    private synchronized void fail(Exception e) {
        if (!closed) {
            close();
            main.post(() -> callback.onError(this, e));
        }
    }
}
