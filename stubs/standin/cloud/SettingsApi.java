/*
 * Cloud API stand-in: the paths the camera settings screens call beyond the device list - the
 * firmware check (/vmanager/upgrade: the catalogue of released firmware per camera model, and the
 * firmware files under /firmware/) and the time-lapse jobs (/vas/hourglass/setVideoRecord,
 * listVideoInfo, stop; a finished job's video served under /vas/hourglass/video/; /v5/cloud/memomotion(s): the
 * app's older calls for the same jobs, which report, list, stop and delete them) and the WeChat
 * official account's QR ticket for a camera's alerts (/v4/weixin/app/_qrcode). A manual firmware tag (sname
 * "...-manual") is answered with the restore package for flashing over the camera's hotspot: a zip of one image per
 * camera type (restore/y10, y22, y11, y32 _restore.bin, each beginning with its version line) and its MD5.
 * Rename, delete, push props, the offline-alert prop and ONVIF live in DeviceApi and AlertApi.
 */
package standin.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvolin.ffmpeg.Mp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.camera.CameraDevice;
import standin.camera.CameraNetwork;
import standin.camera.FramePicture;

public final class SettingsApi {
    private SettingsApi() {
    }

    /** Firmware released for a model that the catalogue has no own entry for. */
    public static final String DEFAULT_RELEASE = "2.2.0_20240601";

    /** The released firmware per camera model (the firmware server's catalogue). */
    private static final Map<String, String> releases = new ConcurrentHashMap<>();

    /** A time-lapse job the app set up for a camera. */
    static final class Timelapse {
        String id;
        String uid;
        String userId;
        long endTime;
        long duration;
        int hlsType;
        /** 0 recording, 4 finished, 5 stopped by the user (the app lists states 4 and 5). */
        int state;
        long createTime;
        /** The time-lapse video, made when the job ends: an MP4, its playlist's one segment. */
        byte[] video;

        /** A recording job whose end has passed (now, epoch seconds) has finished at its time. */
        void finishIfEnded(long now) {
            if (state == 0 && endTime > 0 && endTime <= now) {
                finish(4);
            }
        }

        /**
         * Ends the job in state, making its video from the span it covered: duration seconds (the length the job asked
         * for) of the camera's picture (FramePicture) at 5 pictures a second, taken at even intervals over the span.
         */
        void finish(int state) {
            this.state = state;
            endTime = state == 4 ? endTime : System.currentTimeMillis() / 1000; // a stopped job ends at its stop
            Mp4.Track track = new Mp4.Track();
            track.width = FramePicture.WIDTH;
            track.height = FramePicture.HEIGHT;
            track.descriptions.add(Mp4.pictureEntry("YVF1", track.width, track.height, new byte[0]));
            long pictures = Math.max(1, duration) * 5;
            for (long i = 0; i < pictures; i++) {
                Mp4.Sample picture = new Mp4.Sample();
                picture.data = FramePicture.encode((int) ((endTime - createTime) * 10 * i / pictures), 0, 1); // filmed at 10 a second
                picture.duration = track.timescale / 5;
                picture.sync = true;
                track.samples.add(picture);
            }
            Mp4 mp4 = new Mp4();
            mp4.tracks.add(track);
            try {
                File file = File.createTempFile("timelapse", ".mp4");
                mp4.write(file.getPath());
                video = Files.readAllBytes(file.toPath());
                file.delete();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Jobs {
        final List<Timelapse> timelapses = new ArrayList<>();
        /** "userId/uid" -> the ticket of the QR code that links the user's WeChat to that camera's alerts. */
        final Map<String, String> weixinTickets = new ConcurrentHashMap<>();
    }

    private static final Map<CloudState, Jobs> jobs = new WeakHashMap<>();

    static void register(Map<String, CloudStandIn.Route> r) {
        r.put("/vmanager/upgrade", SettingsApi::firmwareCheck);
        r.put("/vas/hourglass/setVideoRecord", SettingsApi::startTimelapse);
        r.put("/vas/hourglass/listVideoInfo", SettingsApi::listTimelapses);
        r.put("/vas/hourglass/stop", SettingsApi::stopTimelapse);
        r.put("/v5/cloud/memomotion", SettingsApi::startTimelapse);
        r.put("/v5/cloud/memomotions", (c, s) -> c.is("PUT") ? stopTimelapse(c, s) : listTimelapses(c, s));
        r.put("/v4/weixin/app/_qrcode", SettingsApi::weixinQrCode);
    }

    /** The ticket the signed-in user userId was handed for the camera uid, or null. */
    static String weixinTicket(CloudState s, String userId, String uid) {
        return jobs(s).weixinTickets.get(userId + "/" + uid);
    }

    /** userid, uid: the official account's QR code (a ticket kept per user and camera) to follow for its alerts. */
    static Object weixinQrCode(Call c, CloudState s) {
        CloudState.Session session = c.session(s);
        CloudState.Device d = ownDevice(s, session, c.need("uid"));
        String ticket = jobs(s).weixinTickets.computeIfAbsent(session.userId + "/" + d.uid, k -> CloudState.secret(16));
        JsonObject o = Call.ok();
        o.addProperty("qrCode", s.baseUrl + "/weixin/qrcode/" + ticket);
        return o;
    }

    /** Releases version for model; later checks of that model's cameras are offered it. */
    public static void publishFirmware(String model, String version) {
        releases.put(model, version);
    }

    static String release(String model) {
        return model == null ? DEFAULT_RELEASE : releases.getOrDefault(model, DEFAULT_RELEASE);
    }

    /** Compares dotted/underscored versions number by number ("2.1.0_20240101" < "2.2.0_20240601"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** version (the camera's), uid, sname (firmware tag), protocol (region): is a newer release out? */
    static Object firmwareCheck(Call c, CloudState s) {
        String tag = c.opt("sname", "");
        if (tag.endsWith("-manual")) {
            JsonObject o = Call.ok();
            o.addProperty("needUpdate", true);
            o.addProperty("version", release(tag));
            // the app asks for downloadPath + "restore.zip"
            o.addProperty("downloadPath", s.baseUrl + "/firmware/" + tag + "-");
            o.addProperty("md5Code", md5(restorePackage(tag)));
            return o;
        }
        String current = c.opt("version", "");
        CloudState.Device d = s.devices.get(c.opt("uid", ""));
        String latest = release(d == null ? null : d.model);
        boolean newer = !current.isEmpty() && compareVersions(current, latest) < 0;
        JsonObject o = Call.ok();
        o.addProperty("needUpdate", newer);
        o.addProperty("forceUpdate", false);
        o.addProperty("version", newer ? latest : current);
        o.addProperty("message", newer ? "Firmware " + latest + ": stability fixes" : "");
        o.addProperty("multiMessage", "");
        o.addProperty("downloadPath", newer ? s.baseUrl + "/firmware/" + latest : "");
        o.addProperty("md5Code", "");
        return o;
    }

    /** The firmware file a camera downloads from the path the check handed out. */
    static Object firmwareFile(String version) {
        if (version.endsWith("-manual-restore.zip")) {
            return new CloudStandIn.Raw("application/zip", restorePackage(version.substring(0, version.length() - "-restore.zip".length())));
        }
        return new CloudStandIn.Raw("application/octet-stream", ("firmware " + version).getBytes(StandardCharsets.UTF_8));
    }

    /** The restore package of a manual tag, the same bytes each time (fixed entry times). */
    static byte[] restorePackage(String tag) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String type : new String[] {"y10", "y22", "y11", "y32"}) {
                ZipEntry e = new ZipEntry("restore/" + type + "_restore.bin");
                e.setTime(315532800000L);
                zip.putNextEntry(e);
                zip.write((release(tag) + "\n" + type + " restore image").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Jobs jobs(CloudState s) {
        return jobs.computeIfAbsent(s, k -> new Jobs());
    }

    /**
     * The signed-in user of a call that signs "checkPath" and "method" beside what it sends
     * (hourglass calls): the sent parameters plus those two, in key order.
     */
    private static CloudState.Session session(Call c, CloudState s) {
        try {
            return c.session(s);
        } catch (Call.Fail f) {
            TreeMap<String, String> signed = new TreeMap<>();
            for (String[] p : c.params) {
                if (!p[0].equals("hmac") && !p[0].equals("sign")) {
                    signed.put(p[0], p[1]);
                }
            }
            signed.put("checkPath", c.path);
            signed.put("method", c.method.toUpperCase());
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : signed.entrySet()) {
                if (text.length() > 0) {
                    text.append('&');
                }
                text.append(e.getKey()).append('=').append(e.getValue());
            }
            String sent = c.opt("hmac", "").replace(' ', '+');
            for (CloudState.Session session : s.sessions()) {
                if (sent.equals(Call.hmacSha1(session.token + "&" + session.secret, text.toString()))) {
                    return session;
                }
            }
            throw f;
        }
    }

    private static CloudState.Device ownDevice(CloudState s, CloudState.Session session, String uid) {
        CloudState.Device d = s.devices.get(uid);
        if (d == null || !(session.userId.equals(d.ownerId) || d.shares.containsKey(session.userId))) {
            throw new Call.Fail(20253, "no such device");
        }
        return d;
    }

    static Object startTimelapse(Call c, CloudState s) {
        CloudState.Session session = session(c, s);
        CloudState.Device d = ownDevice(s, session, c.need("uid"));
        Jobs j = jobs(s);
        long now = System.currentTimeMillis() / 1000;
        for (Timelapse t : j.timelapses) {
            t.finishIfEnded(now);
            if (t.uid.equals(d.uid) && t.state == 0) {
                throw new Call.Fail(20261, "a time-lapse is already recording on this camera");
            }
        }
        Timelapse t = new Timelapse();
        t.id = s.newId();
        t.uid = d.uid;
        t.userId = session.userId;
        t.endTime = c.optLong("end_time", 0);
        t.duration = c.optLong("duration", 0);
        t.hlsType = (int) c.optLong("hlsType", 0);
        t.createTime = System.currentTimeMillis() / 1000;
        j.timelapses.add(t);
        moveTimelapseEnd(s, d.uid, t.endTime);
        return Call.ok(CloudState.obj("id", Long.parseLong(t.id)));
    }

    /** The camera uid's recording job ends at end (epoch seconds); the camera is handed the job with its end. */
    static void moveTimelapseEnd(CloudState s, String uid, long end) {
        for (Timelapse t : jobs(s).timelapses) {
            if (t.uid.equals(uid) && t.state == 0) {
                t.endTime = end;
            }
        }
        CameraDevice camera = CameraNetwork.find(uid);
        if (camera != null) {
            camera.recordTimelapse(end);
        }
    }

    static Object stopTimelapse(Call c, CloudState s) {
        CloudState.Session session = session(c, s);
        String id = c.opt("videoId") == null ? c.need("uid") : c.need("videoId"); // memo-motion state: by camera
        int state = (int) c.optLong("state", 5);
        for (Timelapse t : jobs(s).timelapses) {
            if ((t.id.equals(id) || t.uid.equals(id)) && t.userId.equals(session.userId) && t.state == 0) {
                t.finish(state);
                return Call.ok();
            }
        }
        throw new Call.Fail(20262, "no recording time-lapse " + id);
    }

    static Object listTimelapses(Call c, CloudState s) {
        CloudState.Session session = session(c, s);
        String uid = c.opt("uid", "");
        long from = c.optLong("start_time", 0);
        long to = c.optLong("end_time", Long.MAX_VALUE);
        String states = c.opt("states", "");
        int start = (int) c.optLong("start", 0);
        int limit = (int) c.optLong("limit", 100);
        long now = System.currentTimeMillis() / 1000;
        JsonArray list = new JsonArray();
        int index = 0;
        for (Timelapse t : jobs(s).timelapses) {
            t.finishIfEnded(now);
            if (!t.userId.equals(session.userId) || (!uid.isEmpty() && !uid.equals(t.uid))
                    || t.createTime < from || t.createTime > to
                    || (!states.isEmpty() && !(("," + states + ",").contains("," + t.state + ",")))) {
                continue;
            }
            if (index++ < start || list.size() >= limit) {
                continue;
            }
            list.add(CloudState.obj("id", Long.parseLong(t.id), "devUid", t.uid, "userId", t.userId, "state", t.state,
                    "startTime", t.createTime, "createTime", t.createTime, "endTime", t.endTime, "duration", t.duration,
                    "enable", 1, "type", t.hlsType, "videoPlayUrl", t.video == null ? "" : s.baseUrl + "/vas/hourglass/video/" + t.id + ".m3u8"));
        }
        return Call.ok(list);
    }

    /** A finished job's video (id.m3u8: its playlist, id.mp4: its one segment). */
    static Object timelapseVideo(CloudState s, String name) {
        String id = name.substring(0, name.lastIndexOf('.'));
        for (Timelapse t : jobs(s).timelapses) {
            if (t.id.equals(id) && t.video != null) {
                if (name.endsWith(".mp4")) {
                    return new CloudStandIn.Raw("video/mp4", t.video);
                }
                String m3u8 = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + Math.max(1, t.duration) + "\n#EXTINF:"
                        + Math.max(1, t.duration) + ",\n" + s.baseUrl + "/vas/hourglass/video/" + id + ".mp4\n#EXT-X-ENDLIST\n";
                return new CloudStandIn.Raw("application/vnd.apple.mpegurl", m3u8.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    /** Deletes the time-lapse jobs whose ids (comma separated) follow /v5/cloud/memomotion/. */
    static Object deleteMemoMotions(Call c, CloudState s, String ids) {
        CloudState.Session session = c.session(s);
        List<String> gone = List.of(ids.split(","));
        jobs(s).timelapses.removeIf(t -> t.userId.equals(session.userId) && gone.contains(t.id));
        return Call.ok();
    }
}
