/*
 * Holds a single shared object whose native genPcmData is implemented in the pcmjni library,
 * loaded when the class is first initialised. reloadNativeLibrary repeats that load. PcmCallback
 * declares no methods and serves only as the type passed to the native call.
 */
package com.dorvania.yicamera.util;

import com.syvolin.log.AntsLog;

public class PcmUtil {
    static {
        try {
            AntsLog.d("PcmUtil", "load pcmjni");
            System.loadLibrary("pcmjni");
        } catch (Exception e) {
            AntsLog.E("load libpcmjni error " + e.toString());
        }
    }

    public interface PcmCallback {

    }


    private PcmUtil() {
    }

    public static PcmUtil getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialised only on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once across threads.
     */
    private static class SingletonHolder {
        private static PcmUtil INSTANCE = new PcmUtil();
    }

    public void reloadNativeLibrary() {
        try {
            System.loadLibrary("pcmjni");
        } catch (Exception e) {
            AntsLog.E("load libpcmjni error " + e.toString());
        }
    }

    /**
     * Calling this before pcmjni has loaded makes the JVM throw UnsatisfiedLinkError.
     */
    public native void genPcmData(String m4aPath, String pcmPath, int rate, PcmCallback callback);
}
