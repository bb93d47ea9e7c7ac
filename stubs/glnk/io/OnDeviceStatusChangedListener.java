/*
 * Stand-in for the Glnk SDK's device-status callback (glnk.io.OnDeviceStatusChangedListener).
 */
package glnk.io;

public interface OnDeviceStatusChangedListener {
    void onChanged(String gid, int status);
}
