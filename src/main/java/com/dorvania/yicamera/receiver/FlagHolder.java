/*
 * Holds one process-wide Boolean, initially false, read and replaced through static accessors.
 */
package com.dorvania.yicamera.receiver;

public class FlagHolder {
    private static Boolean flag = false;

    public static Boolean getFlag() {
        return flag;
    }

    public static void setFlag(Boolean flag) {
        FlagHolder.flag = flag;
    }
}
