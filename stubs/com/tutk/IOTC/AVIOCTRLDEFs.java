/*
 * Stand-in for the TUTK SDK's AVIOCTRLDEFs (com.tutk.IOTC.AVIOCTRLDEFs): the io-control command
 * types a camera understands and the data classes of their requests and replies. Written from the
 * app's callers. On the wire each data class travels as a list of named records (see encode /
 * decode below), which the camera stand-in (standin.camera) reads and writes.
 */
package com.tutk.IOTC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVIOCTRLDEFs {

    // ---- io-control types. A reply type is its request type + 1. ----
    public static final int IOTYPE_USER_IPCAM_START = 0x01FF;
    public static final int IOTYPE_USER_IPCAM_STOP = 0x02FF;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTART = 0x0300;
    public static final int IOTYPE_USER_IPCAM_AUDIOSTOP = 0x0301;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTART = 0x0350;
    public static final int IOTYPE_USER_IPCAM_SPEAKERSTOP = 0x0351;
    public static final int IOTYPE_USER_IPCAM_PAUSE = 0x0352;
    public static final int IOTYPE_USER_IPCAM_RESUME = 0x0353;
    /** Play recorded video from a time (seconds, int); 0 returns to live. */
    public static final int IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL = 0x031A;
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_REQ = 0x0318;
    public static final int IOTYPE_USER_IPCAM_LISTEVENT_RESP = 0x0319;
    /** Sent by the camera: a session event (code in "code"). */
    public static final int IOTYPE_USER_IPCAM_EVENT_REPORT = 0x1FFF;

    public static final int IOTYPE_USER_IPCAM_DEVINFO_REQ = 0x0330;
    public static final int IOTYPE_USER_IPCAM_DEVINFO_RESP = 0x0331;
    /** A set command: its records update the device info; the reply is the device info. */
    public static final int IOTYPE_USER_IPCAM_SET_DEVINFO_REQ = 0x0332;
    public static final int IOTYPE_USER_IPCAM_SET_DEVINFO_RESP = 0x0333;
    /** A generic get/set of one named data block ("struct" record names it). */
    public static final int IOTYPE_USER_IPCAM_GET_BLOCK_REQ = 0x0340;
    public static final int IOTYPE_USER_IPCAM_GET_BLOCK_RESP = 0x0341;
    public static final int IOTYPE_USER_IPCAM_SET_BLOCK_REQ = 0x0342;
    public static final int IOTYPE_USER_IPCAM_SET_BLOCK_RESP = 0x0343;
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x1001;
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND_RESP = 0x1002;
    /** A one-shot action ("action" record names it: reboot, format_sd, upgrade...). */
    public static final int IOTYPE_USER_IPCAM_ACTION_REQ = 0x1100;
    public static final int IOTYPE_USER_IPCAM_ACTION_RESP = 0x1101;

    // ---- data classes ----

    public static class SMsgAVIoctrlDeviceInfoResp {
        public int alarm_ring;
        public int alarm_sensitivity;
        public int baby_crying_mode;
        public int battery_precent;
        public int charger_plugin;
        public int close_camera;
        public int close_light;
        public int day_night_mode;
        public int double_bip_playback;
        public int face_detect;
        public int frame_rate;
        public int free;
        public int hardware_version;
        public int interface_version;
        public int is_utc_time;
        public int language;
        public int ldc_mode;
        public int mic_mode;
        public SMsgAVIoctrlPTZInfoResp pizInfo;
        public int powersaving_mode;
        public int record_mode;
        public int reverse_mode;
        public int run_always;
        public int signal_quality;
        public int speak_mode;
        public int switch_light;
        public byte tfstat;
        public int total;
        public int update_progress;
        public int update_stat;
        public int update_without_tf;
        public byte v1_encode_type;
        public int v1_extend_abnormal_sound;
        public int v1_extend_abnormal_sound_sensitivity;
        public int v1_extend_human_detect;
        public int v1_lapse_left_time;
        public int v1_viewport_trace;
        public int v1_voice_ctrl;
        public int v2_alarm_mode;
        public int v2_beep_mode;
        public int v2_extend_abnormal_sound;
        public int v2_extend_abnormal_sound_sensitivity;
        public int v2_extend_gesture_mode;
        public int v2_extend_micboost_set;
        public int v2_extend_motion_roi;
        public int v2_extend_safe_remove_sd;
        public int v2_extend_version_rollback;
        public int v2_extend_video_talkmode;
        public int v2_hd_resolution;
        public int v2_silent_upgrade;
        public int v2_speaker_volume;
        public int version_type;
        public int video_backup;
        public int work_mode;
        public List<SceneTimePlan> work_mode_plan_time = new ArrayList<>();
        public List<Integer> presets = new ArrayList<>();
    }

    public static class SMsgAVIoctrlPTZInfoResp {
        public byte cruiseMode;
        public byte curiseState;
        public int startTime;
        public int endTime;
        public byte motionTrackState;
    }

    public static class SMsgAVIoctrlPTZPresetGETResp {
        public int presetIndex;
        public int state;
        public int percent;
    }

    public static class SMsgAVIoctrlPanoramaCaptureScheduleResp {
        public int state;
        public int percent;
        public int presetIndex;
        public SMsgAVIoctrlPTZInfoResp pizInfo;
    }

    public static class SMsgAVIoctrlOnlineStatusResp {
        public int online;
        public int lastOnlineTime;
    }

    public static class SMsgAVIoctrlTriggerDeviceSyncResp {
        public int videoPushFlag;
    }

    public static class SMsgAVIoctrlDoorBellPirModeResp {
        public boolean[] area = new boolean[4];
        public int pirSensity;
    }

    public static class SMsgAVIoctrlDoorBellPlayVoiceResp {
        public String voiceId;

        public SMsgAVIoctrlDoorBellPlayVoiceResp(String voiceId) {
            this.voiceId = voiceId;
        }
    }

    public static class SMsgAVIoctrlGetPlayModeResp {
        public int speed;
        public int free;
        public int total;

        public int getSpeed() {
            return speed;
        }
    }

    public static class SMsgAVIoctrlSetPlayModeResp {
        public int speed;
        public int free;
        public int total;

        public int getSpeed() {
            return speed;
        }
    }

    public static class SMsgAVIoctrlVersionRecoverResp {
        public int result;

        public int getResult() {
            return result;
        }
    }

    public static class SMsAVIoctrlGetRealtimeStateResp {
        public int battery_precent;
        public int charger_plugin;
        public int powersaving_mode;
        public int signal_quality;
        public List<SceneTimePlan> work_mode_plan_time = new ArrayList<>();
    }

    public static class SMsAVIoctrlMotionDetectCfg {
        public int open;
        public int resolution;
        public int top_left_x;
        public int top_left_y;
        public int bottom_right_x;
        public int bottom_right_y;
    }

    public static class SMsAVIoctrlVideoBackupGetResp {
        public int enable;
        public int resolution;
        public int backup_period;
        public int user_path;
        public int is_sd;
        public int is_mi_router;
        public int extra_sd_total_size;
        public int extra_sd_free_size;
        public int extra_sd_cam_used_size;
        public int router_sd_total_size;
        public int router_sd_free_size;
        public int router_sd_cam_used_size;
    }

    public static class SMsAVIoctrlBabyDeviceInfoResp {
        public int humidity;
        public int temperature;
        public int light_status;
        public int light_brightness;
        public int palyer_status;
        public int palyer_volume;
        public int progress;
        public int status;
        public String voiceId;
    }

    public static class SMsAVIoctrlBabyMusic {
        public int status;
        public String voiceId;

        public SMsAVIoctrlBabyMusic(int status, String voiceId) {
            this.status = status;
            this.voiceId = voiceId;
        }
    }

    public static class SMsAVIoctrlBabyMusicResp {
        public int humidity;
        public int temperature;
        public int light_status;
        public int light_brightness;
        public int palyer_status;
        public int palyer_volume;
        public int progress;
        public int status;
        public String voiceId;
    }

    public static class SceneTimePlan {
        // enable is a flag and repeatday the days' text, as SceneFragment stores and reads a plan.
        public boolean enable;
        public int starttime;
        public int endtime;
        public String repeatday;
    }

    // ---- wire form: a list of named records ----
    // count(int), then per record: name(UTF), tag(byte), value. Tags: 'I' int, 'S' UTF string,
    // 'A' int array, 'R' nested record list, 'L' list of nested record lists.

    public static byte[] encode(Map<String, Object> records) {
        // Unlike the TUTK SDK, which packs io-control payloads as fixed-size little-endian byte
        // structures read by offset, this stub writes a count followed by named, tagged records.
        // Bytes made here are not in the SDK's payload layout, and the layout does not depend on
        // field order or field width.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(records.size());
            for (Map.Entry<String, Object> e : records.entrySet()) {
                out.writeUTF(e.getKey());
                writeValue(out, e.getValue());
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v instanceof Integer) {
            out.writeByte('I');
            out.writeInt((Integer) v);
        } else if (v instanceof String) {
            out.writeByte('S');
            out.writeUTF((String) v);
        } else if (v instanceof int[]) {
            int[] a = (int[]) v;
            out.writeByte('A');
            out.writeInt(a.length);
            for (int x : a) {
                out.writeInt(x);
            }
        } else if (v instanceof Map) {
            out.writeByte('R');
            byte[] nested = encode((Map<String, Object>) v);
            out.writeInt(nested.length);
            out.write(nested);
        } else if (v instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) v;
            out.writeByte('L');
            out.writeInt(list.size());
            for (Map<String, Object> item : list) {
                byte[] nested = encode(item);
                out.writeInt(nested.length);
                out.write(nested);
            }
        } else {
            throw new IllegalArgumentException("unsupported record value " + v);
        }
    }

    public static Map<String, Object> decode(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            Map<String, Object> records = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                records.put(name, readValue(in));
            }
            return records;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad record data", e);
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 'I':
                return in.readInt();
            case 'S':
                return in.readUTF();
            case 'A': {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case 'R': {
                byte[] nested = new byte[in.readInt()];
                in.readFully(nested);
                return decode(nested);
            }
            case 'L': {
                int n = in.readInt();
                List<Map<String, Object>> list = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    byte[] nested = new byte[in.readInt()];
                    in.readFully(nested);
                    list.add(decode(nested));
                }
                return list;
            }
            default:
                throw new IOException("unknown record tag " + tag);
        }
    }

    /** The records of a data object: its public instance fields by name. */
    public static Map<String, Object> toRecords(Object obj) {
        // The SDK's data classes are packed by hand into fixed byte offsets. This stub instead
        // reflects over every public instance field and leaves out null fields, so changing a data
        // class's fields changes what it sends with no layout to update.
        Map<String, Object> records = new LinkedHashMap<>();
        for (Field f : obj.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object v = f.get(obj);
                if (v != null) {
                    records.put(f.getName(), toRecordValue(v));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return records;
    }

    private static Object toRecordValue(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        } else if (v instanceof Number) {
            return ((Number) v).intValue();
        } else if (v instanceof String || v instanceof int[]) {
            return v;
        } else if (v instanceof boolean[]) {
            boolean[] b = (boolean[]) v;
            int[] a = new int[b.length];
            for (int i = 0; i < b.length; i++) {
                a[i] = b[i] ? 1 : 0;
            }
            return a;
        } else if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Integer) {
            List<?> ints = (List<?>) v;
            int[] a = new int[ints.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = (Integer) ints.get(i);
            }
            return a;
        } else if (v instanceof List) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(toRecords(item));
            }
            return list;
        }
        return toRecords(v);
    }

    /** Fills a new data object of the given class from records; fields without a record keep their defaults. */
    public static <T> T fromRecords(Map<String, Object> records, Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T obj = ctor.newInstance();
            fill(obj, records);
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static void fill(Object obj, Map<String, Object> records) throws ReflectiveOperationException {
        for (Field f : obj.getClass().getFields()) {
            Object v = records.get(f.getName());
            if (v == null || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == int.class) {
                f.setInt(obj, (Integer) v);
            } else if (t == byte.class) {
                f.setByte(obj, (byte) (int) (Integer) v);
            } else if (t == long.class) {
                f.setLong(obj, (Integer) v);
            } else if (t == boolean.class) {
                f.setBoolean(obj, (Integer) v != 0);
            } else if (t == String.class) {
                f.set(obj, v);
            } else if (t == int[].class) {
                f.set(obj, v);
            } else if (t == boolean[].class) {
                int[] a = (int[]) v;
                boolean[] b = new boolean[a.length];
                for (int i = 0; i < a.length; i++) {
                    b[i] = a[i] != 0;
                }
                f.set(obj, b);
            } else if (List.class.isAssignableFrom(t) && v instanceof int[]) {
                List<Integer> list = new ArrayList<>();
                for (int x : (int[]) v) {
                    list.add(x);
                }
                f.set(obj, list);
            } else if (List.class.isAssignableFrom(t)) {
                Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                    list.add(fromRecords(r, item));
                }
                f.set(obj, list);
            } else {
                f.set(obj, fromRecords((Map<String, Object>) v, t));
            }
        }
    }
}
