package jni;

/**
 * The native side's handle that CameraPlayerFragment keeps a field of. The fragment only declares the field, so the
 * type has no members.
 */
public class NativeBridge {
}
