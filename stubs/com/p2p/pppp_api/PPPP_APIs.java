/*
 * Stand-in for the PPPP (TNP) P2P library's Java API (com.p2p.pppp_api.PPPP_APIs). A session is
 * opened to a device id and carries numbered channels of bytes; here the devices are the camera
 * stand-in (standin.camera), reached in-process.
 */
package com.p2p.pppp_api;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

/**
 * Keeps one process-wide table of sessions keyed by handles counted up from 1; PPPP_Initialize
 * must run first, since PPPP_Connect refuses until it has, and PPPP_DeInitialize closes every
 * session. PPPP_Connect looks the id up in CameraNetwork, opens a link with the password and turns
 * the device's refusal codes into the error constants. Each session holds one blocking queue per
 * channel: the device's deliver fills it and PPPP_Read polls it with a timeout, while PPPP_Write
 * hands bytes straight to the device's connection.
 */
public class PPPP_APIs {
    public static final int ERROR_PPPP_SUCCESSFUL = 0;
    public static final int ERROR_PPPP_NOT_INITIALIZED = -1;
    public static final int ERROR_PPPP_TIME_OUT = -3;
    public static final int ERROR_PPPP_INVALID_ID = -4;
    public static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPPP_MAX_SESSION = -5;
    /** The device refused the session's credentials. */
    public static final int ERROR_PPPP_AUTH_FAILED = -20;

    private static final int API_VERSION = 0x03040010;
    private static volatile boolean initialized;
    private static volatile int maxSessions;
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session implements CameraDevice.Link {
        final Map<Integer, BlockingQueue<byte[]>> channels = new ConcurrentHashMap<>();
        volatile CameraDevice.Connection connection;
        volatile boolean closed;

        BlockingQueue<byte[]> channel(int ch) {
            return channels.computeIfAbsent(ch, k -> new LinkedBlockingQueue<>());
        }

        @Override
        public void deliver(int channel, byte[] data) {
            channel(channel).offer(data);
        }

        @Override
        public void closedByDevice() {
            closed = true;
        }
    }

    public static int PPPP_Initialize(byte[] initString, int maxNumSess) {
        maxSessions = maxNumSess;
        initialized = true;
        return ERROR_PPPP_SUCCESSFUL;
    }

    public static int PPPP_GetAPIVersion() {
        return API_VERSION;
    }

    public static int PPPP_DeInitialize() {
        for (Integer handle : sessions.keySet()) {
            PPPP_Close(handle);
        }
        initialized = false;
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** Opens a session to a device id; returns a handle (>= 0) or an error (< 0). */
    public static int PPPP_Connect(String did, String password) {
        if (!initialized) {
            return ERROR_PPPP_NOT_INITIALIZED;
        }
        if (did == null || did.isEmpty()) {
            return ERROR_PPPP_INVALID_ID;
        }
        if (maxSessions > 0 && sessions.size() >= maxSessions) {
            return ERROR_PPPP_MAX_SESSION;
        }
        CameraDevice device = CameraNetwork.find(did);
        if (device == null || !device.isOnline()) {
            return ERROR_PPPP_DEVICE_NOT_ONLINE;
        }
        Session session = new Session();
        int result = device.open(password, session);
        if (result == CameraDevice.REFUSED_WRONG_PASSWORD) {
            return ERROR_PPPP_AUTH_FAILED;
        } else if (result == CameraDevice.REFUSED_TOO_MANY) {
            return ERROR_PPPP_MAX_SESSION;
        } else if (result < 0) {
            return ERROR_PPPP_DEVICE_NOT_ONLINE;
        }
        session.connection = device.connection(result);
        int handle = nextHandle.getAndIncrement();
        sessions.put(handle, session);
        return handle;
    }

    public static int PPPP_Close(int handle) {
        Session session = sessions.remove(handle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        session.closed = true;
        session.connection.close();
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** Writes one packet on a channel. */
    public static int PPPP_Write(int handle, int channel, byte[] data) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        if (session.closed) {
            return ERROR_PPPP_SESSION_CLOSED_REMOTE;
        }
        session.connection.receive(channel, data);
        return data.length;
    }

    /** Reads the next packet of a channel into out[0], waiting up to timeoutMs. */
    public static int PPPP_Read(int handle, int channel, byte[][] out, int timeoutMs) {
        Session session = sessions.get(handle);
        if (session == null) {
            return ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
        try {
            byte[] data = session.channel(channel).poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (data == null) {
                return session.closed ? ERROR_PPPP_SESSION_CLOSED_REMOTE : ERROR_PPPP_TIME_OUT;
            }
            out[0] = data;
            return data.length;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return ERROR_PPPP_TIME_OUT;
        }
    }
}
