/*
 * Sends commands to a camera through AntsCamera.sendIOCtrl and routes each reply back to the
 * caller. Each public method builds a key/value record map, and request stamps it with a new
 * sequence number, stores a Pending parser and callback under that number, sets a 15-second
 * timeout on the main-thread handler, and encodes the map with AVIOCTRLDEFs. When onResponse
 * decodes a reply, its seq selects and removes the Pending entry, the parser builds the result,
 * and the callback runs on the main thread. A timeout, a negative send result or failAll removes
 * the entry instead and posts onError. Some parsers also write into the camera's info (device
 * info, firmware version, presets) or clear its last frame.
 */
package com.syvolin.camera.sdk;

import android.os.Handler;
import android.os.Looper;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jni.AecRecorder;

/**
 * The commands an AntsCamera's camera understands. Each request carries a sequence number that
 * the camera echoes, so its reply reaches the right callback, on the main thread; a command
 * without a reply in time, or whose session fails, gets onError.
 */
public class CameraCommandHelper {
    /**
     * Error codes handed to onError; besides these, a negative result from sendIOCtrl reaches
     * onError unchanged.
     */
    public static final int ERROR_TIMEOUT = -1;
    public static final int ERROR_REFUSED = -2;
    /**
     * How long a command may wait for its reply before onError(ERROR_TIMEOUT) runs; 15000 ms is 15
     * seconds.
     */
    private static final long TIMEOUT_MS = 15000;

    /**
     * For one request at most one of these runs, always on the main thread; whichever of reply,
     * timeout or send failure first removes the pending entry decides which one.
     */
    public interface OnCommandResponse<T> {
        void onResult(T result);

        void onError(int code);
    }

    public interface OnGetEventsCommandResponse {
        void onEvents(List<EventInfo> events, int total);

        void onError(int code);
    }

    /**
     * Gets either the event count, zero or more, or on failure the negative error code in the same
     * parameter.
     */
    public interface OnGetAlertsCommandResponse {
        void onGetAlerts(int responseFlag);
    }

    /**
     * Builds the typed result from a decoded reply; records has the seq key already taken out, and
     * raw is the reply as received. It runs on the thread that calls onResponse, before the
     * callback is posted.
     */
    private interface Parser<T> {
        T parse(Map<String, Object> records, byte[] raw);
    }

    /**
     * What a waiting command keeps until its reply or failure; callback may be null for commands
     * whose answer nobody reads.
     */
    private static final class Pending<T> {
        final Parser<T> parser;
        final OnCommandResponse<T> callback;

        Pending(Parser<T> parser, OnCommandResponse<T> callback) {
            this.parser = parser;
            this.callback = callback;
        }
    }

    private final AntsCamera camera;
    /**
     * Bound to the main looper, so timeouts and every callback run there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1 and rises by one per request, so sequence numbers do not repeat until the int
     * wraps.
     */
    private final AtomicInteger nextSeq = new AtomicInteger(1);
    /**
     * Maps sequence number to waiting command. It is concurrent because request, onResponse and
     * the main-thread timeout may touch it from different threads; removing an entry is what
     * settles a command.
     */
    private final Map<Integer, Pending<?>> pending = new ConcurrentHashMap<>();

    CameraCommandHelper(AntsCamera camera) {
        this.camera = camera;
    }

    // ---- plumbing ----

    private static Map<String, Object> records(Object... keyValues) {
        // Linked, so the keys keep the order they were given in.
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments come as name, value pairs: records("open", 1, "speed", 3) gives {open=1,
        // speed=3}. An odd count throws ArrayIndexOutOfBoundsException, and a name that is not a
        // String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The entry is stored before the command is sent, so a reply that arrives before sendIOCtrl
     * returns still finds its parser and callback.
     */
    private <T> void request(int type, Map<String, Object> records, Parser<T> parser, OnCommandResponse<T> callback) {
        final int seq = nextSeq.getAndIncrement();
        // Written after the caller's keys, so it replaces any seq they passed.
        records.put("seq", seq);
        pending.put(seq, new Pending<>(parser, callback));
        // The timeout is never cancelled; once a reply has removed the entry, fail finds nothing
        // and does nothing.
        handler.postDelayed(() -> fail(seq, ERROR_TIMEOUT), TIMEOUT_MS);
        int result = camera.sendIOCtrl(type, AVIOCTRLDEFs.encode(records));
        // A negative send result fails the command at once with that code, so -3 reaches onError
        // as -3; the timeout posted above then finds no entry.
        if (result < 0) {
            fail(seq, result);
        }
    }

    /**
     * Removing first makes failure and delivery exclusive: whichever removes the entry wins, and a
     * later timeout or reply with the same seq is ignored.
     */
    private void fail(int seq, final int code) {
        final Pending<?> p = pending.remove(seq);
        if (p != null && p.callback != null) {
            // Posted, so onError runs on the main thread even when fail is called from another
            // thread.
            handler.post(() -> p.callback.onError(code));
        }
    }

    /** Fails every command still waiting, as when the session ends. */
    void failAll(int code) {
        // Works over a copy of the keys taken at this moment, so commands sent while it runs are
        // not failed.
        for (Integer seq : new ArrayList<>(pending.keySet())) {
            fail(seq, code);
        }
    }

    /** A reply from the camera. */
    void onResponse(int type, byte[] data) {
        Map<String, Object> records;
        try {
            // A reply that cannot be decoded is dropped, and its command then ends by timeout.
            records = AVIOCTRLDEFs.decode(data);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Taken out so that parsers see only the reply's own fields.
        Object seq = records.remove("seq");
        // A reply without an integer seq cannot be matched and is ignored; so is a reply whose seq
        // is no longer pending, because remove returns null.
        if (!(seq instanceof Integer)) {
            return;
        }
        deliver(pending.remove(seq), records, data);
    }

    /**
     * Parses on the calling thread and posts only the result, so a parser's writes to the camera
     * info happen before the callback runs. If the parser throws, the entry is already gone, and
     * neither onResult nor the timeout's onError runs.
     */
    private <T> void deliver(final Pending<T> p, Map<String, Object> records, byte[] raw) {
        if (p == null) {
            return;
        }
        final T result = p.parser.parse(records, raw);
        if (p.callback != null) {
            handler.post(() -> p.callback.onResult(result));
        }
    }

    /**
     * Also stores the parsed device info on the camera info, where later pan/tilt replies update
     * its presets.
     */
    private Parser<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> deviceInfoParser() {
        return (r, raw) -> {
            AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp info = AVIOCTRLDEFs.fromRecords(r, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp.class);
            camera.getCameraInfo().deviceInfo = info;
            return info;
        };
    }

    /**
     * For replies whose records map straight onto one response class.
     */
    private static <T> Parser<T> as(final Class<T> type) {
        return (r, raw) -> AVIOCTRLDEFs.fromRecords(r, type);
    }

    /** The answer to a command that changes the stream: the camera now sends the stream asked for, so its next frame
     * is new video information (AntsCamera.onVideoFrame). */
    private <T> Parser<T> newVideo(final Parser<T> parser) {
        return (r, raw) -> {
            // Cleared before parsing, so the camera's next frame is treated as new video
            // information.
            camera.lastAvFrame = null;
            return parser.parse(r, raw);
        };
    }

    private static Parser<Integer> intRecord(final String name) {
        // A missing field reads as 0; a value that is not an Integer throws ClassCastException.
        return (r, raw) -> (Integer) r.getOrDefault(name, 0);
    }

    private static Parser<String> stringRecord(final String name) {
        // A missing field becomes the four-letter string "null", not a null reference.
        return (r, raw) -> String.valueOf(r.get(name));
    }

    private static Parser<byte[]> rawReply() {
        return (r, raw) -> raw;
    }

    /** Sets device-info values; the reply is the device info. */
    private void setDeviceInfo(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback, Object... keyValues) {
        // keyValues are the device-info fields to change, as name, value pairs.
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_DEVINFO_REQ, records(keyValues), deviceInfoParser(), callback);
    }

    /**
     * Reads one named settings block; only the struct name and seq are sent.
     */
    private <T> void getBlock(String struct, Parser<T> parser, OnCommandResponse<T> callback) {
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_BLOCK_REQ, records("struct", struct), parser, callback);
    }

    /**
     * Writes fields of one named block; struct is added after the pairs, so it overrides any
     * struct key among them.
     */
    private <T> void setBlock(String struct, Parser<T> parser, OnCommandResponse<T> callback, Object... keyValues) {
        Map<String, Object> r = records(keyValues);
        r.put("struct", struct);
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_BLOCK_REQ, r, parser, callback);
    }

    /**
     * The action name is added after the pairs, so it overrides any action key the caller passed.
     */
    private <T> void action(String action, Parser<T> parser, OnCommandResponse<T> callback, Object... keyValues) {
        Map<String, Object> r = records(keyValues);
        r.put("action", action);
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_ACTION_REQ, r, parser, callback);
    }

    /**
     * The op name is added after the caller's pairs, as action does with its name.
     */
    private <T> void ptz(String op, Parser<T> parser, OnCommandResponse<T> callback, Object... keyValues) {
        Map<String, Object> r = records(keyValues);
        r.put("op", op);
        // The camera answers each pan/tilt command with its presets; the device info keeps them.
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, r, (reply, raw) -> {
            // Presets are stored only when device info was fetched before and the reply carries
            // them as an int[]; otherwise the stored info is left as it is.
            AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp info = camera.getCameraInfo().deviceInfo;
            if (info != null && reply.get("presets") instanceof int[]) {
                // The presets go through fromRecords inside a one-key map, so they are converted
                // the same way as in a full device-info reply.
                info.presets = AVIOCTRLDEFs.fromRecords(Collections.singletonMap("presets", reply.get("presets")),
                        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp.class).presets;
            }
            // The command's own parser still produces the result the callback gets.
            return parser.parse(reply, raw);
        }, callback);
    }

    /**
     * Encodes a boolean as the camera's 1 for true and 0 for false.
     */
    private static int flag(boolean on) {
        return on ? 1 : 0;
    }

    // ---- device info and versions ----

    public void getDeviceInfo(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // The record map is empty, so request sends only seq.
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, records(), deviceInfoParser(), callback);
    }

    public void doGetCameraVersion(OnCommandResponse<String> callback) {
        // The reported version is also stored on the camera info; a missing field stores the
        // string "null".
        action("version", (r, raw) -> {
            String version = String.valueOf(r.get("version"));
            camera.getCameraInfo().firmwareVersion = version;
            return version;
        }, callback);
    }

    public void getPreVersion(OnCommandResponse<String> callback) {
        action("pre_version", stringRecord("version"), callback);
    }

    public void getRealtimeState(OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp> callback) {
        getBlock("realtime_state", as(AVIOCTRLDEFs.SMsAVIoctrlGetRealtimeStateResp.class), callback);
    }

    public void getOnlineStatus(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp> callback) {
        getBlock("online_status", as(AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp.class), callback);
    }

    public void getNetworkCheck(OnCommandResponse<String> callback) {
        // The camera's report: "<check id>;<address>_<received>_<sent>;..." (AddressRule.parseRules).
        action("network_check", (r, raw) -> (String) r.get("report"), callback);
    }

    public void triggerDeviceSyncInfoFromServer(int type, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp> callback) {
        action("sync_from_server", as(AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp.class), callback, "type", type);
    }

    // ---- firmware ----

    public void doSendUpgradeCommand(String url, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // The reply is device info and also updates the stored copy on the camera info.
        action("upgrade", deviceInfoParser(), callback, "url", url);
    }

    public void getUpgradeProgress(OnCommandResponse<Integer> callback) {
        // Progress reads 0 when the reply lacks it.
        action("upgrade_progress", intRecord("progress"), callback);
    }

    public void setVersionRecover(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp> callback) {
        action("version_recover", as(AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp.class), callback);
    }

    public void setSilentUpgrade(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_silent_upgrade", mode);
    }

    public void rebootDevice() {
        // No callback: the reply and any timeout are dropped, though the entry stays in pending
        // until one of them arrives.
        action("reboot", intRecord("result"), null);
    }

    public void switchWifi(int mode, OnCommandResponse<Integer> callback) {
        action("switch_wifi", intRecord("result"), callback, "mode", mode);
    }

    // ---- video ----

    /** Stream quality; the reply is the quality the camera now sends. */
    public void setResolution(int resolution, OnCommandResponse<Integer> callback) {
        // Written to the stream block; a reply without resolution reads as 0, and the stored last
        // frame is cleared before parsing.
        setBlock("stream", newVideo(intRecord("resolution")), callback, "resolution", resolution);
    }

    public void setResolutionHigh(int resolution, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_hd_resolution", resolution);
    }

    public void setHighResolution(int resolution, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_hd_resolution", resolution);
    }

    public void setEncodeType(int encodeType, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v1_encode_type", encodeType);
    }

    public void setDayNight(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "day_night_mode", mode);
    }

    public void setLdcMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "ldc_mode", mode);
    }

    public void setReverse(boolean reverse, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "reverse_mode", flag(reverse));
    }

    public void setViewportTrace(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v1_viewport_trace", mode);
    }

    public void doOpenOrCloseVideo(boolean open, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // Inverted: open true sends close_camera 0, and false sends 1.
        setDeviceInfo(callback, "close_camera", flag(!open));
    }

    public void doOpenOrCloseLight(boolean open, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // The same inversion applies to close_light.
        setDeviceInfo(callback, "close_light", flag(!open));
    }

    public void setSwitchLight(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "switch_light", mode);
    }

    public void setTimelapsedState(int option, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // Only option 2 sends 1; any other option, such as 0 or 1, sends 0.
        setDeviceInfo(callback, "v1_lapse_left_time", option == 2 ? 1 : 0);
    }

    public void setVideoPlayMode(int speed, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp> callback) {
        // A change of playback speed changes the stream, so the last frame is cleared here as it
        // is for setResolution.
        setBlock("play_mode", newVideo(as(AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp.class)), callback, "speed", speed);
    }

    public void getVideoPlayMode(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp> callback) {
        getBlock("play_mode", as(AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp.class), callback);
    }

    /** Plays recorded video from a device time in seconds; 0 returns to live. */
    void playControl(int deviceTimeSeconds) {
        // Sent without a callback; its reply still clears the last frame.
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL, records("time", deviceTimeSeconds),
                newVideo(intRecord("result")), null);
    }

    /** The SD-card recordings between two device times (ms). */
    public void getEvents(long startTime, long endTime, final OnGetEventsCommandResponse callback) {
        // Times go out as whole seconds cast to int, so 90500 ms becomes 90; values past
        // Integer.MAX_VALUE seconds wrap.
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_LISTEVENT_REQ,
                records("start", (int) (startTime / 1000), "end", (int) (endTime / 1000)),
                (r, raw) -> {
                    List<EventInfo> events = new ArrayList<>();
                    // The reply must carry an events list; without one the loop below throws.
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> list = (List<Map<String, Object>>) r.get("events");
                    // One EventInfo per entry, in the order the camera listed them; an empty list
                    // gives an empty result.
                    for (Map<String, Object> e : list) {
                        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // The start is read as unsigned 32-bit seconds in UTC, so a stored -1
                        // means 4294967295 seconds after the epoch rather than a negative time.
                        start.setTimeInMillis(((Integer) e.get("start") & 0xffffffffL) * 1000L);
                        // The length is passed on as the camera sent it.
                        events.add(new EventInfo(start, (Integer) e.get("length")));
                    }
                    return events;
                },
                new OnCommandResponse<List<EventInfo>>() {
                    @Override
                    public void onResult(List<EventInfo> events) {
                        // total is just the number of entries returned.
                        callback.onEvents(events, events.size());
                    }

                    @Override
                    public void onError(int code) {
                        callback.onError(code);
                    }
                });
    }

    /** Asks the camera how many alerts it holds between two times (seconds). */
    public void getAlertEvents(int fromSecond, int toSecond, final OnGetAlertsCommandResponse callback) {
        // Seconds are widened to long before the multiply, so 3000000 s gives 3000000000 ms with
        // no int overflow; getEvents then divides back to seconds.
        getEvents(fromSecond * 1000L, toSecond * 1000L, new OnGetEventsCommandResponse() {
            @Override
            public void onEvents(List<EventInfo> events, int total) {
                callback.onGetAlerts(total);
            }

            @Override
            public void onError(int code) {
                // The error code takes the count's place, so a timeout reaches the caller as -1.
                callback.onGetAlerts(code);
            }
        });
    }

    // ---- audio ----

    public void setAudioMode(int mode) {
        // No callback is given, so the camera's answer is discarded.
        setBlock("audio", intRecord("mode"), null, "mode", mode);
    }

    public void setSpeakerVolume(int volume, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_speaker_volume", volume);
    }

    public void setMicVolume(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "mic_mode", mode);
    }

    public void setBeepMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_beep_mode", mode);
    }

    /** Tells the camera which echo canceller the app runs; the reply is the camera's result code. */
    public void doVerityMstarAec(AecRecorder recorder, OnCommandResponse<Integer> callback) {
        // Sends 1 when a recorder is given and 0 for null; only whether it is present is sent, not
        // the recorder itself.
        action("aec_check", intRecord("result"), callback, "app_aec", flag(recorder != null));
    }

    public void setSmartVoiceControl(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v1_voice_ctrl", mode);
    }

    public void setDoorbellVoiceResp(AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPlayVoiceResp voice, OnCommandResponse<String> callback) {
        // voice must not be null; only its voiceId is sent.
        setBlock("doorbell", stringRecord("voiceId"), callback, "voiceId", voice.voiceId);
    }

    // ---- alarms ----

    public void getMotionDetect(OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg> callback) {
        getBlock("motion_detect", as(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg.class), callback);
    }

    public void setMotionDetect(int open, int resolution, int topLeftX, int topLeftY, int bottomRightX,
                                int bottomRightY, OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg> callback) {
        // The switch and the whole region go out in one block write; the reply gives the config as
        // the camera returns it.
        setBlock("motion_detect", as(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg.class), callback, "open", open,
                "resolution", resolution, "top_left_x", topLeftX, "top_left_y", topLeftY,
                "bottom_right_x", bottomRightX, "bottom_right_y", bottomRightY);
    }

    public void doOpenOrCloseAlarm(boolean open, OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg> callback) {
        // Writes only the open switch of the same block, as 1 or 0.
        setBlock("motion_detect", as(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg.class), callback, "open", flag(open));
    }

    public void setMotionRecord(boolean on, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // record_mode 1 is motion recording off (the settings screen reads it so).
        setDeviceInfo(callback, "record_mode", flag(!on));
    }

    public void setMotionRectRoiMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_extend_motion_roi", mode);
    }

    public void setAlarmMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_alarm_mode", mode);
    }

    public void setAlarmSensitivity(int sensitivity, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "alarm_sensitivity", sensitivity);
    }

    public void setAlarmRing(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "alarm_ring", mode);
    }

    public void setFaceDetectMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "face_detect", mode);
    }

    public void setDoubleBipPlayback(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "double_bip_playback", mode);
    }

    /** Abnormal-sound alerts: 2 on, 1 off (both generations of the setting). */
    public void setAbnormalSound(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_extend_abnormal_sound", mode, "v1_extend_abnormal_sound", mode);
    }

    public void adjustSoundSensitivity(int sensitivity, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_extend_abnormal_sound_sensitivity", sensitivity,
                "v1_extend_abnormal_sound_sensitivity", sensitivity);
    }

    public void setSmartIaMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "v2_extend_gesture_mode", mode);
    }

    public void setBabyCryingMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "baby_crying_mode", mode);
    }

    // ---- doorbell ----

    public void getDoorBellPirMode(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp> callback) {
        getBlock("pir_mode", as(AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp.class), callback);
    }

    public void setDoorBellPirMode(boolean[] areas, byte sensitivity, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp> callback) {
        // Each area becomes 1 or 0 in the same order; an empty array sends an empty list.
        int[] a = new int[areas.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = flag(areas[i]);
        }
        // The byte is widened with its sign, so a sensitivity of (byte) -1 is sent as -1, not 255.
        setBlock("pir_mode", as(AVIOCTRLDEFs.SMsgAVIoctrlDoorBellPirModeResp.class), callback, "area", a,
                "pirSensity", (int) sensitivity);
    }

    public void getDoorBellRemoveAlarmSwitch(OnCommandResponse<Boolean> callback) {
        // A missing field reads as off, and only 1 counts as on, so a value of 2 also reads as
        // off.
        getBlock("doorbell", (r, raw) -> (Integer) r.getOrDefault("remove_alarm", 0) == 1, callback);
    }

    public void setDoorBellRemoveAlarmSwitch(boolean on, OnCommandResponse<Boolean> callback) {
        // Unlike the getter, this reads the field without a default, so the reply must carry
        // remove_alarm or unboxing throws.
        setBlock("doorbell", (r, raw) -> (Integer) r.get("remove_alarm") == 1, callback, "remove_alarm", flag(on));
    }

    public void getDoorBellFaceRecognitionSwitch(OnCommandResponse<Boolean> callback) {
        getBlock("doorbell", (r, raw) -> (Integer) r.getOrDefault("face_recognition", 0) == 1, callback);
    }

    public void setDoorBellFaceRecognitionSwitch(boolean on, OnCommandResponse<Boolean> callback) {
        // As in the remove-alarm setter, the reply must carry face_recognition.
        setBlock("doorbell", (r, raw) -> (Integer) r.get("face_recognition") == 1, callback, "face_recognition", flag(on));
    }

    public void getLightTimeLength(OnCommandResponse<Integer> callback) {
        getBlock("doorbell", intRecord("light_time_length"), callback);
    }

    public void setLightTimeLength(int seconds, OnCommandResponse<Integer> callback) {
        setBlock("doorbell", intRecord("light_time_length"), callback, "light_time_length", seconds);
    }

    public void syncDoorBellFaceTag(OnCommandResponse<Integer> callback) {
        action("face_tag_sync", intRecord("result"), callback);
    }

    // ---- power, scenes, storage ----

    public void setPowerSavingMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "powersaving_mode", mode);
    }

    public void setSceneMode(int mode, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "work_mode", mode);
    }

    public void setSceneModeMonitoringState(int runAlways, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        setDeviceInfo(callback, "run_always", runAlways);
    }

    public void setSceneModeCustomTimeperiod(List<AVIOCTRLDEFs.SceneTimePlan> plans, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // Each plan becomes its record map, in list order; an empty list sends an empty plan list.
        List<Map<String, Object>> list = new ArrayList<>();
        for (AVIOCTRLDEFs.SceneTimePlan plan : plans) {
            list.add(AVIOCTRLDEFs.toRecords(plan));
        }
        setDeviceInfo(callback, "work_mode_plan_time", list);
    }

    public void getVideoBackup(OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp> callback) {
        getBlock("video_backup", as(AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp.class), callback);
    }

    public void formatTfCard(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        // Both SD-card actions answer with device info, which also updates the stored copy.
        action("format_sd", deviceInfoParser(), callback);
    }

    public void setUmountSDcard(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp> callback) {
        action("umount_sd", deviceInfoParser(), callback);
    }

    // ---- pan / tilt ----

    public void sendPanDirection(int directionCode, int speed) {
        // Pan/tilt moves go through ptz, so each reply may update the stored presets; no callback
        // is used.
        ptz("move", intRecord("result"), null, "direction", directionCode, "speed", speed);
    }

    public void stopPtzCtrl() {
        ptz("stop", intRecord("result"), null);
    }

    public void moveToPoint(int x, int y) {
        ptz("point", intRecord("result"), null, "x", x, "y", y);
    }

    public void addUserPtzPreset(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp> callback) {
        ptz("preset_add", as(AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp.class), callback);
    }

    public void callUserPtzPreset(int preset) {
        ptz("preset_call", intRecord("result"), null, "preset", preset);
    }

    /** Deletes a preset; last marks the final one of a batch. */
    public void delUserPtzPreset(int preset, boolean last, OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp> callback) {
        ptz("preset_del", as(AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp.class), callback, "preset", preset);
    }

    public void startPanoramaCapture(OnCommandResponse<Integer> callback) {
        ptz("panorama_start", intRecord("result"), callback);
    }

    public void pollingPanoramaCapture(OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp> callback) {
        // Each poll is a separate request with its own seq, so the caller repeats it to follow
        // progress.
        ptz("panorama_poll", as(AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp.class), callback);
    }

    public void setMotionTrackState(boolean enabled, OnCommandResponse<byte[]> callback) {
        setMotionTrackState(flag(enabled), callback);
    }

    public void setMotionTrackState(int state, OnCommandResponse<byte[]> callback) {
        // Two requests: the change goes out without a callback, then device info is fetched, and
        // the caller's callback gets that second reply. Because replies are matched by seq, the
        // order in which they return does not matter. pizInfo holds a nested record map with only
        // the field being changed.
        setDeviceInfo(null, "pizInfo", records("motionTrackState", state));
        getDeviceInfoRaw(callback);
    }

    public void setPtzCruiseState(boolean enabled, OnCommandResponse<byte[]> callback) {
        // Same pattern as setMotionTrackState, with the cruise switch sent as 1 or 0.
        setDeviceInfo(null, "pizInfo", records("curiseState", flag(enabled)));
        getDeviceInfoRaw(callback);
    }

    public void setPTZCruisePeriod(int startTime, int endTime, OnCommandResponse<byte[]> callback) {
        setDeviceInfo(null, "pizInfo", records("startTime", startTime, "endTime", endTime));
        getDeviceInfoRaw(callback);
    }

    public void setPtzPresetModeAndTime(byte mode, int time, OnCommandResponse<byte[]> callback) {
        // The byte is widened with its sign before it is passed on.
        setPtzPresetModeAndTime((int) mode, time, callback);
    }

    public void setPtzPresetModeAndTime(int mode, int time, OnCommandResponse<byte[]> callback) {
        // Sends the mode inside pizInfo, then reads device info back, as the other pan/tilt
        // setters do.
        setDeviceInfo(null, "pizInfo", records("cruiseMode", mode));
        getDeviceInfoRaw(callback);
    }

    private void getDeviceInfoRaw(OnCommandResponse<byte[]> callback) {
        // Updates the stored device info and gives the caller the reply bytes as received.
        request(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, records(), (r, raw) -> {
            deviceInfoParser().parse(r, raw);
            return raw;
        }, callback);
    }

    // ---- baby cam ----

    public void getBabyDeviceInfo(OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp> callback) {
        getBlock("baby", as(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp.class), callback);
    }

    public void setBabyPlayerVolume(byte volume, OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp> callback) {
        // The byte is widened with its sign, so (byte) -1 is sent as -1.
        setBlock("baby", as(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp.class), callback, "palyer_volume", (int) volume);
    }

    public void setBabyLightBrightness(byte brightness, OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp> callback) {
        setBlock("baby", as(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp.class), callback, "light_brightness", (int) brightness);
    }

    public void setBabyLightState(byte status, OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp> callback) {
        setBlock("baby", as(AVIOCTRLDEFs.SMsAVIoctrlBabyDeviceInfoResp.class), callback, "light_status", (int) status);
    }

    public void getBabyDeviceMusicStatus(OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp> callback) {
        // Reads the same baby block as getBabyDeviceInfo, mapped onto the music response class.
        getBlock("baby", as(AVIOCTRLDEFs.SMsAVIoctrlBabyMusicResp.class), callback);
    }

    public void setBabyDeviceMusicStatus(AVIOCTRLDEFs.SMsAVIoctrlBabyMusic music, OnCommandResponse<String> callback) {
        // status is sent under both names, and a null voiceId is sent as an empty string.
        setBlock("baby", stringRecord("voiceId"), callback, "status", music.status, "palyer_status", music.status,
                "voiceId", music.voiceId == null ? "" : music.voiceId);
    }
}
