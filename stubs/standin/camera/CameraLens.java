/*
 * Camera stand-in: what a camera does with the pairing QR code that the app shows to its lens
 * (GenerateAndScanBarcodeActivity). The code carries "b=" a bind key (only when pairing a new
 * camera), "s=" the Wi-Fi name and "p=" its password, both Base64, joined by '&'. The camera joins
 * that Wi-Fi and, with a bind key, takes a fresh view password and binds itself to the key's
 * account at the cloud stand-in.
 */
package standin.camera;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.cloud.CloudStandIn;

public final class CameraLens {
    private static final Map<String, String> wifiByUid = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private CameraLens() {
    }

    /**
     * The camera reads the code. Returns false when it can't use it (no Wi-Fi name, or the cloud
     * refused the bind key).
     */
    public static boolean read(CameraDevice camera, String content, CloudStandIn cloud) {
        String bindKey = null;
        String ssid = null;
        for (String part : content.split("&")) {
            if (part.startsWith("b=")) {
                bindKey = part.substring(2);
            } else if (part.startsWith("s=")) {
                ssid = new String(Base64.getDecoder().decode(part.substring(2)), StandardCharsets.UTF_8);
            }
        }
        if (ssid == null || ssid.isEmpty()) {
            return false;
        }
        wifiByUid.put(camera.getUid(), ssid);
        if (bindKey == null) {
            return true;
        }
        String viewPassword = String.format("%06d", random.nextInt(1000000));
        camera.setPassword(viewPassword);
        return cloud.bindDevice(bindKey, camera.getUid(), camera.getDid(), camera.getModel(), viewPassword);
    }

    /** The Wi-Fi the camera last joined from a code, or null. */
    public static String wifiOf(String uid) {
        return wifiByUid.get(uid);
    }
}
