/*
 * Converts a string into a boxed value picked by a numeric type code, and logs and returns null
 * when the code is unknown or parsing fails.
 */
package app.log;

public final class PluginResolver {

    /**
     * Type codes map as follows: 1 Integer, 2 Long, 3 the string itself, 4 Boolean, 5 Float, 6
     * Double. For example, resolve(2, "42") gives Long 42.
     */
    public static Object resolve(int type, String value) {
        try {
            switch (type) {
                case 1:
                    return Integer.valueOf(value);

                case 2:
                    return Long.valueOf(value);

                case 3:
                    return value;

                case 4:
                    return Boolean.valueOf(value);

                case 5:
                    return Float.valueOf(value);

                case 6:
                    return Double.valueOf(value);

                default:
                    SdkLog.error("MicroMsg.SDK.PluginProvider.Resolver", "unknown type");
                    break;
            }
        } catch (Exception e) {
            // Unparsable numbers land here, such as resolve(1, "abc"). They are logged, then fall
            // through to the null return.
            SdkLog.error("MicroMsg.SDK.PluginProvider.Resolver", "resolveObj exception:" + e.getMessage());
        }
        return null;
    }

}
