/*
 * Camera stand-in: the set of cameras that the P2P SDK stand-ins (TutkCamera, PPPP_APIs) can
 * reach, by uid or by P2P device id. A test or the cloud stand-in adds a camera when it is bound.
 */
package standin.camera;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CameraNetwork {
    private static final Map<String, CameraDevice> devices = new ConcurrentHashMap<>();

    private CameraNetwork() {
    }

    public static CameraDevice add(CameraDevice device) {
        devices.put(device.getUid(), device);
        if (device.getDid() != null && !device.getDid().isEmpty()) {
            devices.put(device.getDid(), device);
        }
        return device;
    }

    /** The camera with this uid or P2P device id, or null. */
    public static CameraDevice find(String id) {
        return id == null ? null : devices.get(id);
    }

    public static void remove(String uid) {
        CameraDevice device = devices.remove(uid);
        if (device != null) {
            devices.remove(device.getDid());
            device.powerOff();
        }
    }

    public static void clear() {
        for (CameraDevice device : devices.values()) {
            device.powerOff();
        }
        devices.clear();
    }
}
