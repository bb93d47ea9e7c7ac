/*
 * Packs three flags into bits 3, 2 and 1 of an int, always sets bit 0, and unpacks them again;
 * decode ignores bit 0.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.util.Objects;

public class BitFlags {
    public int flagOne;
    public int flagTwo;
    public int flagThree;

    public static int encode(BitFlags flags) {
        // Flags are taken as 0 or 1: for 1, 0, 1 this gives 8 | 0 | 2 = 10, and the return makes
        // it 11.
        int value = flags.flagOne << 3 | flags.flagTwo << 2 | flags.flagThree << 1;
        Objects.requireNonNull(flags);
        // lowest bit is always set
        return value | 1;
    }

    public static BitFlags decode(int value) {
        BitFlags flags = new BitFlags();

        // decode(11) yields 1, 0, 1, so encode(decode(v)) gives back v when v uses only bits 0 to
        // 3 and has bit 0 set.
        flags.flagOne = value >> 3 & 1;

        flags.flagTwo = value >> 2 & 1;

        flags.flagThree = value >> 1 & 1;

        return flags;
    }
}
