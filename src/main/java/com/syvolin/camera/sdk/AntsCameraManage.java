package com.syvolin.camera.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one AntsCamera per camera uid, so every screen watching a camera shares its session, and
 * opens or closes them together.
 */
public class AntsCameraManage {
    private static final String DOORBELL_MODEL = "d201";
    private static final Map<String, AntsCamera> cameras = new LinkedHashMap<>();
    /** TNP sessions the P2P library may hold at once; 0 is unlimited. */
    private static int maxSessions;

    /** The camera for this device: the one already made for its uid, or a new one. */
    public static synchronized AntsCamera getAntsCamera(P2PDevice device) {
        AntsCamera camera = cameras.get(device.uid);
        if (camera != null && camera.getCameraType() == device.type) {
            if (!camera.isSamePasswrod(device.password)) {
                camera.updatePasswordOnly(device.password);
            }
            camera.updateP2PDeviceInfo(device);
            return camera;
        }
        if (camera != null) {
            camera.disconnect();
        }
        camera = device.type == P2PDevice.TYPE_TNP ? new AntsCameraTnp(device) : new AntsCamera(device);
        cameras.put(device.uid, camera);
        return camera;
    }

    public static synchronized void remove(AntsCamera camera) {
        if (camera != null && cameras.get(camera.getUID()) == camera) {
            cameras.remove(camera.getUID());
            camera.disconnect();
        }
    }

    private static synchronized List<AntsCamera> all() {
        return new ArrayList<>(cameras.values());
    }

    public static void closeAllCamera() {
        for (AntsCamera camera : all()) {
            camera.disconnect();
        }
    }

    public static void closeAllCameraExcludeUid(String uid) {
        for (AntsCamera camera : all()) {
            if (!camera.getUID().equals(uid)) {
                camera.disconnect();
            }
        }
    }

    public static void closeDoorbellCamera(String uid) {
        AntsCamera camera;
        synchronized (AntsCameraManage.class) {
            camera = cameras.get(uid);
        }
        if (camera != null && DOORBELL_MODEL.equals(camera.getDeviceModel())) {
            camera.disconnect();
        }
    }

    /**
     * Before uid's TNP camera connects: when the TNP sessions in use reach the limit, closes the
     * one that connected first among the others.
     */
    public static void closeEarliestConnectTnpCamera(String uid) {
        if (maxSessions <= 0) {
            return;
        }
        AntsCameraTnp earliest = null;
        int open = 0;
        for (AntsCamera camera : all()) {
            if (camera instanceof AntsCameraTnp && camera.isConnected() && !camera.getUID().equals(uid)) {
                open++;
                AntsCameraTnp tnp = (AntsCameraTnp) camera;
                if (earliest == null || tnp.getConnectedTime() < earliest.getConnectedTime()) {
                    earliest = tnp;
                }
            }
        }
        if (earliest != null && open >= maxSessions) {
            earliest.disconnect();
        }
    }

    public static void openAllCamera() {
        for (AntsCamera camera : all()) {
            camera.connect();
        }
    }

    public static void openAllCameraWithoutDoorbell() {
        for (AntsCamera camera : all()) {
            if (!DOORBELL_MODEL.equals(camera.getDeviceModel())) {
                camera.connect();
            }
        }
    }

    public static synchronized void setMaxSessions(int sessions) {
        maxSessions = sessions;
    }
}
