/*
 * Stand-in for the TUTK IOTC/AV SDK's camera session (com.tutk.IOTC.TutkCamera): module
 * init/uninit, and one P2P session to a camera by uid with its view account and password, which
 * carries io-control packets, video and audio frames and talk audio. The cameras are the camera
 * stand-in (standin.camera), reached in-process; no native library is needed.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;

public class TutkCamera {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_UNLICENSE = -10;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_EXCEED_MAX_SIZE = -20006;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;

    private static volatile boolean initialized;

    /** What a session reports, on the SDK's own threads. */
    public interface Listener {
        void onIOCtrl(int type, byte[] data);

        void onVideoFrame(AVFrame frame);

        void onAudioFrame(AVFrame frame);

        void onSessionClosed(int code);
    }

    private final Listener listener;
    private volatile CameraDevice.Connection connection;

    public TutkCamera(Listener listener) {
        this.listener = listener;
    }

    public static synchronized int init() {
        initialized = true;
        return IOTC_ER_NoERROR;
    }

    public static synchronized int uninit() {
        initialized = false;
        return IOTC_ER_NoERROR;
    }

    /** Opens the session; blocks until the camera accepts or refuses. Returns 0 or an error code. */
    public int connect(String uid, String account, String password) {
        if (!initialized) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        if (uid == null || uid.isEmpty()) {
            return IOTC_ER_UNLICENSE;
        }
        CameraDevice device = CameraNetwork.find(uid);
        if (device == null || !device.isOnline()) {
            return IOTC_ER_DEVICE_OFFLINE;
        }
        int id = device.open(password, new CameraDevice.Link() {
            @Override
            public void deliver(int channel, byte[] data) {
                dispatch(channel, data);
            }

            @Override
            public void closedByDevice() {
                connection = null;
                listener.onSessionClosed(AV_ER_SESSION_CLOSE_BY_REMOTE);
            }
        });
        if (id == CameraDevice.REFUSED_WRONG_PASSWORD) {
            return AV_ER_WRONG_VIEWACCorPWD;
        } else if (id < 0) {
            return IOTC_ER_DEVICE_OFFLINE;
        }
        connection = device.connection(id);
        return IOTC_ER_NoERROR;
    }

    private void dispatch(int channel, byte[] data) {
        if (channel == CameraDevice.CH_IOCTRL) {
            ByteBuffer b = ByteBuffer.wrap(data);
            int type = b.getInt();
            byte[] body = new byte[b.remaining()];
            b.get(body);
            listener.onIOCtrl(type, body);
            return;
        }
        byte[] header = new byte[AVFrame.FRAMEINFO_SIZE];
        byte[] payload = new byte[data.length - header.length];
        System.arraycopy(data, 0, header, 0, header.length);
        System.arraycopy(data, header.length, payload, 0, payload.length);
        AVFrame frame = AVFrame.parse(header, payload);
        if (channel == CameraDevice.CH_VIDEO) {
            listener.onVideoFrame(frame);
        } else {
            listener.onAudioFrame(frame);
        }
    }

    public boolean isConnected() {
        return connection != null;
    }

    public int sendIOCtrl(int type, byte[] data) {
        CameraDevice.Connection c = connection;
        if (c == null) {
            return IOTC_ER_INVALID_SID;
        }
        byte[] body = data == null ? new byte[0] : data;
        c.receive(CameraDevice.CH_IOCTRL, ByteBuffer.allocate(4 + body.length).putInt(type).put(body).array());
        return IOTC_ER_NoERROR;
    }

    /** Talk audio to the camera's speaker. */
    public int sendAudio(byte[] data) {
        CameraDevice.Connection c = connection;
        if (c == null) {
            return IOTC_ER_INVALID_SID;
        }
        c.receive(CameraDevice.CH_AUDIO, data);
        return IOTC_ER_NoERROR;
    }

    public void disconnect() {
        CameraDevice.Connection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }
}
