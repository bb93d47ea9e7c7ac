/*
 * Stand-in for the Glnk P2P SDK's service (glnk.io.GlnkService): a process-wide service that keeps
 * the list of device ids (GIDs) it watches and reports their status. None of the app's flows
 * connects through it (the cameras are reached through the TUTK and PPPP stand-ins), so the
 * devices it watches are reported as offline.
 */
package glnk.io;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class GlnkService {
    public static final int STATUS_OFFLINE = 0;
    private static GlnkService instance;

    private final Map<String, String> gids = new LinkedHashMap<>();
    private OnDeviceStatusChangedListener listener;
    private boolean started;
    private boolean initialized;

    public static synchronized GlnkService getInstance() {
        if (instance == null) {
            instance = new GlnkService();
        }
        return instance;
    }

    public static String getGlnkBuildDate() {
        return "standin";
    }

    public static String getGlnkIOVersion() {
        return "0.0";
    }

    public int init(Context context, String initString, String modelName, String plugins, int lanEnable,
                    int autoUpdate) {
        initialized = true;
        return 0;
    }

    public synchronized int addGID(String gid, String server, short type, short plugin) {
        gids.put(gid, server);
        if (started && listener != null) {
            listener.onChanged(gid, STATUS_OFFLINE);
        }
        return 0;
    }

    public int setNeedKeepHole(boolean needKeep) {
        return 0;
    }

    public synchronized void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener l) {
        this.listener = l;
    }

    public int setStatusAutoUpdate(boolean enable, int intervalMs) {
        return 0;
    }

    public synchronized int start() {
        if (!initialized) {
            return -1;
        }
        started = true;
        if (listener != null) {
            for (String gid : gids.keySet()) {
                listener.onChanged(gid, STATUS_OFFLINE);
            }
        }
        return 0;
    }

    public synchronized void release() {
        gids.clear();
        started = false;
        initialized = false;
    }

    synchronized long handleFor(long user) {
        return started ? user : 0;
    }
}
