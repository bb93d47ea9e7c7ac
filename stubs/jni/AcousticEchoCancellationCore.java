/*
 * Stand-in for the native echo-cancellation library's Java binding (jni.AcousticEchoCancellationCore,
 * libaudioproc): an instance per handle that removes from the near-end (microphone) block the part
 * that follows the far-end (speaker) block, with a least-squares gain per block, plus the key pair
 * the app uses to check that the library is present.
 */
package jni;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public class AcousticEchoCancellationCore {
    private static final int KEY_LENGTH = 11;
    /** 10 ms of 16 kHz 16-bit mono. */
    private static final int ONCE_RUN_MIN_BYTES = 320;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, int[]> instances = new ConcurrentHashMap<>();

    public long handle;

    public static int GetKeyLen() {
        return KEY_LENGTH;
    }

    public static int GetOnceRunMinByteLen() {
        return ONCE_RUN_MIN_BYTES;
    }

    public long Create() {
        long h = nextHandle.getAndIncrement();
        instances.put(h, new int[]{8000, 1, 0});
        return h;
    }

    public int Release(long h) {
        return instances.remove(h) == null ? -1 : 0;
    }

    public int Reset(long h) {
        return instances.containsKey(h) ? 0 : -1;
    }

    public int Set(long h, int sampleRate, int channels, int grade) {
        int[] params = instances.get(h);
        if (params == null) {
            return -1;
        }
        params[0] = sampleRate;
        params[1] = channels;
        params[2] = grade;
        return 0;
    }

    /** Cancels echo in place in near: samples 16-bit little-endian samples from each offset. */
    public int Run(long h, byte[] near, int nearOffset, byte[] far, int farOffset, int samples) {
        if (!instances.containsKey(h)) {
            return -1;
        }
        int n = Math.min(samples, Math.min((near.length - nearOffset) / 2, (far.length - farOffset) / 2));
        double nf = 0;
        double ff = 0;
        for (int i = 0; i < n; i++) {
            int a = sample(near, nearOffset + 2 * i);
            int b = sample(far, farOffset + 2 * i);
            nf += (double) a * b;
            ff += (double) b * b;
        }
        double gain = ff == 0 ? 0 : Math.max(0, Math.min(1, nf / ff));
        for (int i = 0; i < n; i++) {
            int at = nearOffset + 2 * i;
            int v = (int) Math.round(sample(near, at) - gain * sample(far, farOffset + 2 * i));
            v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            near[at] = (byte) v;
            near[at + 1] = (byte) (v >> 8);
        }
        return 0;
    }

    private static int sample(byte[] b, int at) {
        return (short) ((b[at] & 0xff) | (b[at + 1] << 8));
    }

    /** Fills len bytes: random bytes, the last two a checksum of the others. */
    public int GenKey(long h, byte[] msg, int offset, int len) {
        if (!instances.containsKey(h) || len < 3) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < len - 2; i++) {
            msg[offset + i] = (byte) ThreadLocalRandom.current().nextInt(256);
            sum += msg[offset + i] & 0xff;
        }
        msg[offset + len - 2] = (byte) sum;
        msg[offset + len - 1] = (byte) (sum >> 8);
        return 0;
    }

    /** 0 when the checksum holds, -1 otherwise. */
    public int VerifyKey(long h, byte[] msg, int offset, int len) {
        if (!instances.containsKey(h) || len < 3) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < len - 2; i++) {
            sum += msg[offset + i] & 0xff;
        }
        return msg[offset + len - 2] == (byte) sum && msg[offset + len - 1] == (byte) (sum >> 8) ? 0 : -1;
    }
}
