/*
 * Camera stand-in: one home camera on the P2P network, for the SDK stand-ins (TutkCamera,
 * PPPP_APIs) to reach in-process. It checks the view password, keeps what each set command sends
 * and answers the get commands and the device-info query from that state, streams frames of a
 * plain generated picture (FramePicture) and a tone for listening, accepts talk audio, moves its
 * pan position on PTZ commands and lists the SD-card recordings it has made since power-on. It is on a
 * Wi-Fi network (ipcParam: what it reports to the cloud when it binds) and goes into Wi-Fi set-up on
 * switch_wifi mode 2 (waiting for a new network's QR code) until mode 1 takes it back. It records the time-lapse job
 * the cloud hands it until the job's end, reporting the seconds left in v1_lapse_left_time (0 once ended or stopped).
 *
 * Wire: channel 0 carries io-control packets (type int, big endian, then the request's records,
 * AVIOCTRLDEFs.encode); channel 1 video frames and channel 2 audio frames (AVFrame header then
 * payload); the app sends talk audio on channel 2.
 */
package standin.camera;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraDevice {
    public static final int CH_IOCTRL = 0;
    public static final int CH_VIDEO = 1;
    public static final int CH_AUDIO = 2;

    public static final int REFUSED_WRONG_PASSWORD = -1;
    public static final int REFUSED_OFFLINE = -2;
    public static final int REFUSED_TOO_MANY = -3;

    /** Length of each SD-card recording segment, seconds. */
    public static final int SEGMENT_SECONDS = 60;
    private static final int MAX_CONNECTIONS = 4;

    /** The app side of a connection. */
    public interface Link {
        void deliver(int channel, byte[] data);

        void closedByDevice();
    }

    private final String uid;
    private final String did;
    private final String model;
    private volatile String password;
    private volatile boolean online = true;
    private final String wifiSsid = "HomeNet";
    private volatile boolean wifiSetup;
    private final long powerOnSeconds;
    private final Map<String, Object> deviceInfo = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> blocks = new HashMap<>();
    private final List<Integer> presets = new ArrayList<>();
    private String firmware = "2.1.0_20240101";
    private String previousFirmware = "2.0.9_20231001";
    private String upgradeUrl;
    private long upgradeStartMs;
    private volatile int panX;
    private volatile long panMovingUntilMs;
    private final AtomicInteger nextConnection = new AtomicInteger();
    private final Map<Integer, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicInteger talkBytes = new AtomicInteger();
    private volatile boolean heardVoice;
    /** The end (epoch seconds) of the time-lapse job it records; 0 when none. */
    private long lapseEnd;

    public CameraDevice(String uid, String did, String password, String model) {
        this.uid = uid;
        this.did = did;
        this.password = password;
        this.model = model;
        // The SD card holds what the camera recorded since it was switched on, two hours ago.
        this.powerOnSeconds = System.currentTimeMillis() / 1000 - 2 * 3600;
        deviceInfo.put("interface_version", 4);
        deviceInfo.put("hardware_version", 1);
        deviceInfo.put("version_type", 1);
        deviceInfo.put("language", 1);
        deviceInfo.put("is_utc_time", 1);
        deviceInfo.put("frame_rate", 15);
        deviceInfo.put("speak_mode", 1);
        deviceInfo.put("tfstat", 0);
        // SD-card sizes in KiB.
        deviceInfo.put("total", 30436 * 1024);
        deviceInfo.put("free", 21020 * 1024);
        deviceInfo.put("battery_precent", 100);
        deviceInfo.put("charger_plugin", 1);
        deviceInfo.put("signal_quality", 4);
        deviceInfo.put("v2_speaker_volume", 60);
        deviceInfo.put("alarm_sensitivity", 1);
        deviceInfo.put("v1_lapse_left_time", 0);
        Map<String, Object> ptz = new LinkedHashMap<>();
        ptz.put("cruiseMode", 0);
        ptz.put("curiseState", 0);
        ptz.put("startTime", 0);
        ptz.put("endTime", 0);
        ptz.put("motionTrackState", 0);
        deviceInfo.put("pizInfo", ptz);
        deviceInfo.put("work_mode_plan_time", new ArrayList<Map<String, Object>>());
        block("motion_detect").put("open", 1);
        block("motion_detect").put("bottom_right_x", 100);
        block("motion_detect").put("bottom_right_y", 100);
        block("pir_mode").put("area", new int[]{1, 1, 1, 1});
        block("pir_mode").put("pirSensity", 5);
        // A router on the camera's network with a disk to back recordings up to (sizes in MiB).
        block("video_backup").put("is_sd", 1);
        block("video_backup").put("is_mi_router", 1);
        block("video_backup").put("router_sd_total_size", 500 * 1024);
        block("video_backup").put("router_sd_free_size", 400 * 1024);
        block("video_backup").put("router_sd_cam_used_size", 2048);
        block("play_mode").put("speed", 1);
        // Thousandths of a degree Celsius and of a percent.
        block("baby").put("temperature", 22500);
        block("baby").put("humidity", 45000);
        block("baby").put("palyer_volume", 50);
        block("baby").put("voiceId", "");
    }

    public String getUid() {
        return uid;
    }

    public String getDid() {
        return did;
    }

    public String getModel() {
        return model;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public boolean isOnline() {
        return online;
    }

    /** True while the camera waits in Wi-Fi set-up for a new network (switch_wifi mode 2). */
    public boolean isInWifiSetup() {
        return wifiSetup;
    }

    /** Its network as the camera reports it to the cloud (the keys DeviceManager reads from ipcParam). */
    public synchronized String ipcParam() {
        int quality = (Integer) deviceInfo.get("signal_quality");
        int mac = uid.hashCode();
        return String.format("{\"ssid\":\"%s\",\"ip\":\"127.0.0.1\",\"mac\":\"02:00:%02x:%02x:%02x:%02x\","
                + "\"rssi\":%d,\"signal_quality\":\"%d\"}", wifiSsid, mac >>> 24, (mac >> 16) & 0xff, (mac >> 8) & 0xff,
                mac & 0xff, -85 + quality * 75 / 4, quality);
    }

    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            powerOff();
        }
    }

    /** Ends every connection, as when the camera loses power. */
    public void powerOff() {
        for (Connection c : new ArrayList<>(connections.values())) {
            c.close();
            c.link.closedByDevice();
        }
    }

    /** A copy of the device-info state. */
    public synchronized Map<String, Object> getDeviceInfo() {
        Map<String, Object> info = new LinkedHashMap<>(deviceInfo);
        info.put("v1_lapse_left_time", (int) Math.max(0, lapseEnd - System.currentTimeMillis() / 1000));
        return info;
    }

    /** The cloud hands the camera a time-lapse job that ends at end (epoch seconds). */
    public synchronized void recordTimelapse(long end) {
        lapseEnd = end;
    }

    public int getPanPosition() {
        return panX;
    }

    /** What the set commands stored under key in the named block (null when nothing is). */
    public synchronized Object getSetting(String block, String key) {
        return block(block).get(key);
    }

    public int getTalkBytes() {
        return talkBytes.get();
    }

    /** Whether talk audio that is not silence (all zero) reached the speaker. */
    public boolean heardVoice() {
        return heardVoice;
    }

    public boolean isListenedTo() {
        for (Connection c : connections.values()) {
            if (c.audio != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isSpeakerOn() {
        for (Connection c : connections.values()) {
            if (c.speaker) {
                return true;
            }
        }
        return false;
    }

    /** The device time (seconds) a connection plays the SD card back from; 0 while all are live. */
    public long getPlaybackStart() {
        for (Connection c : connections.values()) {
            if (c.playbackStart > 0) {
                return c.playbackStart;
            }
        }
        return 0;
    }

    public int getConnectionCount() {
        return connections.size();
    }

    /** Opens a connection; returns its id, or a REFUSED_ code. */
    public synchronized int open(String givenPassword, Link link) {
        if (!online) {
            return REFUSED_OFFLINE;
        }
        if (password != null && !password.equals(givenPassword)) {
            return REFUSED_WRONG_PASSWORD;
        }
        if (connections.size() >= MAX_CONNECTIONS) {
            return REFUSED_TOO_MANY;
        }
        int id = nextConnection.getAndIncrement();
        connections.put(id, new Connection(id, link));
        return id;
    }

    public Connection connection(int id) {
        return connections.get(id);
    }

    private Map<String, Object> block(String name) {
        return blocks.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** One app connection. */
    public final class Connection {
        private final int id;
        private final Link link;
        private final ExecutorService commands = Executors.newSingleThreadExecutor(daemon("camera-cmd"));
        private final ScheduledExecutorService media = Executors.newSingleThreadScheduledExecutor(daemon("camera-av"));
        private ScheduledFuture<?> video;
        private ScheduledFuture<?> audio;
        private volatile boolean speaker;
        private volatile boolean paused;
        private volatile boolean closed;
        private int frameNo;
        /** Device time of the recording being played back; 0 while live. */
        private volatile long playbackStart;
        private volatile long playbackStartedMs;

        Connection(int id, Link link) {
            this.id = id;
            this.link = link;
        }

        /** Data from the app on a channel. */
        public void receive(int channel, byte[] data) {
            if (closed) {
                return;
            }
            if (channel == CH_AUDIO) {
                if (speaker) {
                    for (byte b : data) {
                        heardVoice |= b != 0;
                    }
                    talkBytes.addAndGet(data.length);
                }
                return;
            }
            if (channel != CH_IOCTRL || data.length < 4) {
                return;
            }
            final int type = ByteBuffer.wrap(data).getInt();
            final byte[] body = new byte[data.length - 4];
            System.arraycopy(data, 4, body, 0, body.length);
            commands.execute(() -> handle(type, body));
        }

        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            connections.remove(id);
            commands.shutdownNow();
            media.shutdownNow();
        }

        private void reply(int type, Map<String, Object> records) {
            if (closed) {
                return;
            }
            byte[] body = AVIOCTRLDEFs.encode(records);
            link.deliver(CH_IOCTRL, ByteBuffer.allocate(4 + body.length).putInt(type).put(body).array());
        }

        private void handle(int type, byte[] body) {
            Map<String, Object> req = body.length == 0 ? new HashMap<>() : AVIOCTRLDEFs.decode(body);
            Object seq = req.remove("seq");
            Map<String, Object> resp;
            switch (type) {
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START:
                    startVideo();
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP:
                    if (video != null) {
                        video.cancel(false);
                        video = null;
                    }
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PAUSE:
                    paused = true;
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RESUME:
                    paused = false;
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTART:
                    if (audio == null) {
                        audio = media.scheduleAtFixedRate(this::sendAudio, 0, 100, TimeUnit.MILLISECONDS);
                    }
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_AUDIOSTOP:
                    if (audio != null) {
                        audio.cancel(false);
                        audio = null;
                    }
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTART:
                    speaker = true;
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SPEAKERSTOP:
                    speaker = false;
                    return;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL:
                    resp = playControl(req);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ:
                    resp = listEvents(req);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ:
                    advanceUpgrade();
                    resp = getDeviceInfo();
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_DEVINFO_REQ:
                    synchronized (CameraDevice.this) {
                        // The app switches the time-lapse with v1_lapse_left_time: 0 stops it, 1 keeps the cloud's job.
                        if (Integer.valueOf(0).equals(req.remove("v1_lapse_left_time"))) {
                            lapseEnd = 0;
                        }
                        mergeInto(deviceInfo, req);
                    }
                    resp = getDeviceInfo();
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_BLOCK_REQ:
                    resp = blockView((String) req.get("struct"));
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_BLOCK_REQ: {
                    String name = (String) req.remove("struct");
                    synchronized (CameraDevice.this) {
                        mergeInto(block(name), req);
                    }
                    resp = blockView(name);
                    break;
                }
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND:
                    resp = ptz(req);
                    break;
                case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_ACTION_REQ:
                    resp = action(req);
                    break;
                default:
                    resp = new LinkedHashMap<>();
                    resp.put("result", -1);
                    break;
            }
            if (seq != null) {
                resp.put("seq", seq);
            }
            reply(type + 1, resp);
        }

        private void startVideo() {
            if (video == null) {
                video = media.scheduleAtFixedRate(this::sendVideo, 0, 100, TimeUnit.MILLISECONDS);
            }
        }

        private long deviceSeconds() {
            if (playbackStart > 0) {
                return playbackStart + (System.currentTimeMillis() - playbackStartedMs) / 1000;
            }
            return System.currentTimeMillis() / 1000;
        }

        private void sendVideo() {
            if (paused || closed) {
                return;
            }
            int no = frameNo++;
            long now = System.currentTimeMillis();
            int panFlags = now < panMovingUntilMs ? AVFrame.PanState.MOVING : 0;
            if (!presets.isEmpty() && now >= panMovingUntilMs) {
                panFlags |= AVFrame.PanState.PRESET;
            }
            // High quality (stream resolution 1) comes at 1280x720, four times the picture; the others at its size.
            int scale = Integer.valueOf(1).equals(getSetting("stream", "resolution")) ? 4 : 1;
            byte[] payload = FramePicture.encode(no, panX, scale);
            byte[] header = AVFrame.header(AVFrame.MEDIA_CODEC_VIDEO_RAW, AVFrame.FLAG_IFRAME, no,
                    (int) deviceSeconds(), (int) (now % Integer.MAX_VALUE), playbackStart > 0 ? 0 : 1,
                    panFlags, FramePicture.WIDTH * scale, FramePicture.HEIGHT * scale);
            link.deliver(CH_VIDEO, concat(header, payload));
        }

        private void sendAudio() {
            if (closed) {
                return;
            }
            // 100 ms of a quiet 440 Hz tone, 8 kHz 16-bit PCM.
            byte[] pcm = new byte[1600];
            for (int i = 0; i < 800; i++) {
                short s = (short) (800 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            long now = System.currentTimeMillis();
            byte[] header = AVFrame.header(AVFrame.MEDIA_CODEC_AUDIO_PCM, (byte) 0, 0, (int) deviceSeconds(),
                    (int) (now % Integer.MAX_VALUE), playbackStart > 0 ? 0 : 1, 0, 0, 0);
            link.deliver(CH_AUDIO, concat(header, pcm));
        }

        private Map<String, Object> playControl(Map<String, Object> req) {
            int time = (Integer) req.getOrDefault("time", 0);
            Map<String, Object> resp = new LinkedHashMap<>();
            long now = System.currentTimeMillis() / 1000;
            if (time != 0 && (time < powerOnSeconds || time > now)) {
                resp.put("result", -1);
                return resp;
            }
            playbackStart = time;
            playbackStartedMs = System.currentTimeMillis();
            resp.put("result", 0);
            return resp;
        }

        private Map<String, Object> listEvents(Map<String, Object> req) {
            long start = ((Integer) req.getOrDefault("start", 0)) & 0xffffffffL;
            long end = ((Integer) req.getOrDefault("end", 0)) & 0xffffffffL;
            List<Map<String, Object>> events = new ArrayList<>();
            long now = System.currentTimeMillis() / 1000;
            synchronized (CameraDevice.this) {
                if ((Integer) deviceInfo.get("tfstat") == 0) {
                    for (long t = powerOnSeconds; t + SEGMENT_SECONDS <= now; t += SEGMENT_SECONDS) {
                        if (t + SEGMENT_SECONDS > start && t < end) {
                            Map<String, Object> e = new LinkedHashMap<>();
                            e.put("start", (int) t);
                            e.put("length", SEGMENT_SECONDS);
                            events.add(e);
                        }
                    }
                }
            }
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("total", events.size());
            resp.put("events", events);
            return resp;
        }

        private Map<String, Object> ptz(Map<String, Object> req) {
            String op = (String) req.get("op");
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("result", 0);
            long now = System.currentTimeMillis();
            synchronized (CameraDevice.this) {
                switch (op) {
                    case "move": {
                        int direction = (Integer) req.get("direction");
                        panX += direction == 3 ? -10 : direction == 4 ? 10 : 0;
                        panMovingUntilMs = now + 500;
                        break;
                    }
                    case "point":
                        panX = (Integer) req.get("x");
                        panMovingUntilMs = now + 500;
                        break;
                    case "stop":
                        panMovingUntilMs = 0;
                        break;
                    case "preset_add": {
                        int index = 1;
                        while (presets.contains(index)) {
                            index++;
                        }
                        presets.add(index);
                        block("preset_" + index).put("x", panX);
                        resp.put("presetIndex", index);
                        resp.put("state", 0);
                        resp.put("percent", 100);
                        break;
                    }
                    case "preset_call": {
                        int index = (Integer) req.get("preset");
                        if (!presets.contains(index)) {
                            resp.put("result", -1);
                        } else {
                            panX = (Integer) block("preset_" + index).get("x");
                            panMovingUntilMs = now + 500;
                        }
                        break;
                    }
                    case "preset_del":
                        presets.remove((Integer) req.get("preset"));
                        blocks.remove("preset_" + req.get("preset"));
                        break;
                    case "panorama_start":
                        block("panorama").put("startMs", (int) (now / 1000));
                        break;
                    case "panorama_poll": {
                        Object started = block("panorama").get("startMs");
                        int percent = started == null ? 0
                                : (int) Math.min(100, (now / 1000 - (Integer) started) * 10);
                        resp.put("state", started == null ? 0 : percent < 100 ? 1 : 2);
                        resp.put("percent", percent);
                        break;
                    }
                    default:
                        resp.put("result", -1);
                }
                int[] list = new int[presets.size()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = presets.get(i);
                }
                deviceInfo.put("presets", list);
                resp.put("presets", list);
            }
            return resp;
        }

        private Map<String, Object> action(Map<String, Object> req) {
            String action = (String) req.get("action");
            Map<String, Object> resp = new LinkedHashMap<>();
            resp.put("result", 0);
            synchronized (CameraDevice.this) {
                switch (action) {
                    case "version":
                        resp.put("version", firmware);
                        break;
                    case "pre_version":
                        resp.put("version", previousFirmware);
                        break;
                    case "version_recover": {
                        String current = firmware;
                        firmware = previousFirmware;
                        previousFirmware = current;
                        resp.put("result", 1);
                        break;
                    }
                    case "upgrade":
                        upgradeUrl = (String) req.get("url");
                        upgradeStartMs = System.currentTimeMillis();
                        deviceInfo.put("update_stat", 1);
                        resp.putAll(deviceInfo);
                        break;
                    case "upgrade_progress": {
                        int progress = upgradeUrl == null ? 0
                                : (int) Math.min(100, (System.currentTimeMillis() - upgradeStartMs) / 100);
                        if (progress == 100 && upgradeUrl != null) {
                            installUpgrade();
                        }
                        resp.put("progress", progress);
                        break;
                    }
                    case "format_sd":
                        deviceInfo.put("free", deviceInfo.get("total"));
                        resp.putAll(deviceInfo);
                        break;
                    case "switch_wifi":
                        wifiSetup = Integer.valueOf(2).equals(req.get("mode"));
                        break;
                    case "umount_sd":
                        deviceInfo.put("tfstat", 5);
                        resp.putAll(deviceInfo);
                        break;
                    case "network_check": {
                        // The check sends 100 packets to each address it uses (here the in-process
                        // P2P network, a port per open connection) and gets back as many as its signal
                        // quality (0..4) lets through: "<check id>;<address>_<received>_<sent>;...".
                        int received = 100 * (Integer) deviceInfo.get("signal_quality") / 4;
                        StringBuilder report = new StringBuilder("NC" + Math.floorMod(uid.hashCode(), 10000));
                        for (Integer c : connections.keySet()) {
                            report.append(";127.0.0.1:").append(32100 + c).append('_').append(received).append("_100");
                        }
                        resp.put("signal_quality", deviceInfo.get("signal_quality"));
                        resp.put("report", report.toString());
                        break;
                    }
                    case "reboot":
                        if (upgradeUrl != null && Integer.valueOf(2).equals(deviceInfo.get("update_stat"))) {
                            // A downloaded firmware is installed as the camera starts again.
                            installUpgrade();
                            deviceInfo.put("update_progress", 0);
                        }
                        commands.execute(() -> {
                            close();
                            link.closedByDevice();
                        });
                        break;
                    default:
                        // Commands the camera takes without state (AEC check, cloud sync...).
                        break;
                }
            }
            return resp;
        }
    }

    /**
     * A firmware download runs on its own once the upgrade command came: 1 % each 20 ms, reported in
     * update_progress; at 100 % update_stat 2 (downloaded), installed on the next reboot.
     */
    private synchronized void advanceUpgrade() {
        if (upgradeUrl == null) {
            return;
        }
        int progress = (int) Math.min(100, (System.currentTimeMillis() - upgradeStartMs) / 20);
        deviceInfo.put("update_progress", progress);
        if (progress == 100) {
            deviceInfo.put("update_stat", 2);
        }
    }

    /** The downloaded firmware becomes the camera's version; the one it ran stays as the previous one. */
    private synchronized void installUpgrade() {
        previousFirmware = firmware;
        firmware = upgradeUrl.replaceAll(".*/", "");
        upgradeUrl = null;
        deviceInfo.put("update_stat", 0);
    }

    private synchronized Map<String, Object> blockView(String name) {
        Map<String, Object> view = getDeviceInfo();
        if ("online_status".equals(name)) {
            view.put("online", online ? 1 : 0);
            view.put("lastOnlineTime", (int) (System.currentTimeMillis() / 1000));
        }
        if (name != null && !"device_info".equals(name)) {
            view.putAll(block(name));
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
