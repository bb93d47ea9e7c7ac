/*
 * Cloud API stand-in: the cloud's product catalogue - the product type (server model) that the
 * device list reports for each camera model, as the app's feature configs number them.
 */
package standin.cloud;

import java.util.HashMap;
import java.util.Map;

final class ProductTypes {
    private ProductTypes() {
    }

    private static final String[] MODELS = {"yunyi.camera.v1", "yunyi.camera.htwo1", "h19", "h20",
            "yunyi.camera.mj1", "yunyi.camera.y20", "y10", "y19", "h30", "y25", "y31", "y32", "n10", "n20", "n30",
            "w10", "h31", "w102", "y20ga", "y25ga", "y30ga", "r30gb", "y501c", "y29ga", "y28ga", "y21ga", "h50ga",
            "h51ga", "h52ga", "y30", "h30ga", "h31ga", "d201", "w12ga", "w102s", "h60ga", "r40ga", "h53ga"};

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        for (int i = 0; i < MODELS.length; i++) {
            TYPES.put(MODELS[i], String.valueOf(i + 1));
        }
    }

    /** The product type of model; a device that reports no known model reports what it was bound with. */
    static String of(String model) {
        return TYPES.getOrDefault(model, model);
    }
}
