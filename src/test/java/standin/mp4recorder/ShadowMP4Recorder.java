/*
 * Stand-in for the native muxer library "mp4recorder" behind com.dorvania.yicamera.mp4recorder.MP4Recorder
 * (a JNI library that can't be had on a JVM host), as a Robolectric shadow: the class's static block
 * (which only loads the library) is skipped, and its native methods do the muxer's work here. The frames
 * that RecordThread hands in are written into a plain MP4 at the configured path (the box code of the
 * ffmpeg stand-in, com.syvolin.ffmpeg.Mp4): H.264 Annex-B video as 'avc1' with its SPS/PPS, other video
 * frames as pictures tagged with their own 4-byte type; ADTS AAC audio as 'mp4a', other audio as 8 kHz
 * 16-bit PCM. When the file is finished (or can't be made) the muxer reports through notifyFromNative:
 * 1001 with the file's path, or 1002.
 */
package standin.mp4recorder;

import com.dorvania.yicamera.mp4recorder.MP4Recorder;
import com.syvolin.ffmpeg.Mp4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static com.syvolin.ffmpeg.Mp4.box;
import static com.syvolin.ffmpeg.Mp4.u16;
import static com.syvolin.ffmpeg.Mp4.u32;

@Implements(MP4Recorder.class)
public class ShadowMP4Recorder {
    private static final int INFO_INFO = 1001;
    private static final int ERROR_UNKNOWN = 1002;

    /** What init was given; the muxer hands it back with every message. */
    private static volatile Object recorderRef;

    private String path;
    private int width;
    private int height;
    private int frameRate;
    private Mp4.Track video;
    private Mp4.Track audio;
    private final List<Long> videoPts = new ArrayList<>();
    private final List<Long> audioPts = new ArrayList<>();
    private long audioLastMs;

    @Implementation
    protected static void __staticInitializer__() {
        // The static block only loads the native library.
    }

    @Implementation
    protected static int init(Object ref) {
        recorderRef = ref;
        return 0;
    }

    @Implementation
    protected void setConfig(String filePath, int frameWidth, int frameHeight, int rate, int type) {
        path = filePath;
        width = frameWidth;
        height = frameHeight;
        frameRate = rate > 0 ? rate : 25;
        video = null;
        audio = null;
        videoPts.clear();
        audioPts.clear();
    }

    @Implementation
    protected void writeVideoFrame(byte[] data, long timestampMs, boolean isKeyFrame) {
        if (video == null) {
            video = new Mp4.Track();
        }
        Mp4.Sample sample = new Mp4.Sample();
        sample.sync = isKeyFrame;
        sample.data = data;
        if (isAnnexB(data)) {
            ByteArrayOutputStream sized = new ByteArrayOutputStream();
            byte[] sps = null;
            byte[] pps = null;
            for (byte[] nal : nalUnits(data)) {
                int kind = nal[0] & 0x1f;
                sps = kind == 7 ? nal : sps;
                pps = kind == 8 ? nal : pps;
                sized.write(u32(nal.length), 0, 4);
                sized.write(nal, 0, nal.length);
            }
            sample.data = sized.toByteArray();
            if (video.descriptions.isEmpty() && sps != null && pps != null) {
                video.descriptions.add(avc1(sps, pps));
            }
        } else if (video.descriptions.isEmpty() && data.length >= 8) {
            String tag = new String(data, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            if (tag.equals("YVF1")) {
                width = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
                height = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
            }
            video.descriptions.add(Mp4.pictureEntry(tag, width, height, new byte[0]));
        }
        if (video.descriptions.isEmpty()) {
            // H.264 before its parameter sets can't be decoded: the muxer waits for them.
            return;
        }
        video.samples.add(sample);
        videoPts.add(timestampMs);
    }

    @Implementation
    protected void writeAudioFrame(byte[] data, long timestampMs) {
        if (audio == null) {
            audio = new Mp4.Track();
            audio.handler = "soun";
        }
        Mp4.Sample sample = new Mp4.Sample();
        sample.sync = true;
        boolean adts = data.length > 7 && (data[0] & 0xff) == 0xff && (data[1] & 0xf0) == 0xf0;
        if (adts) {
            int header = (data[1] & 1) == 1 ? 7 : 9;
            sample.data = java.util.Arrays.copyOfRange(data, header, data.length);
            int rate = new int[]{96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000,
                    7350, 8000, 8000, 8000}[(data[2] >> 2) & 0xf];
            audioLastMs = 1024 * 1000L / rate;
            if (audio.descriptions.isEmpty()) {
                audio.descriptions.add(mp4a(data, rate));
            }
        } else {
            sample.data = data;
            audioLastMs = data.length / 16; // 8000 samples of 2 bytes a second
            if (audio.descriptions.isEmpty()) {
                audio.descriptions.add(Mp4.pcmEntry(1, 8000));
            }
        }
        audio.samples.add(sample);
        audioPts.add(timestampMs);
    }

    @Implementation
    protected void stopRecord() {
        String file = path;
        path = null;
        if (file == null) {
            return;
        }
        Mp4 mp4 = new Mp4();
        if (video != null && !video.samples.isEmpty()) {
            setDurations(video, videoPts, 1000 / frameRate);
            video.width = width;
            video.height = height;
            mp4.tracks.add(video);
        }
        if (audio != null && !audio.samples.isEmpty() && !mp4.tracks.isEmpty()) {
            setDurations(audio, audioPts, audioLastMs);
            mp4.tracks.add(audio);
        }
        try {
            if (mp4.tracks.isEmpty()) {
                throw new IOException("no video frames to write");
            }
            File parent = new File(file).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            mp4.write(file);
            MP4Recorder.notifyFromNative(recorderRef, INFO_INFO, 0, file);
        } catch (IOException e) {
            new File(file).delete();
            MP4Recorder.notifyFromNative(recorderRef, ERROR_UNKNOWN, -1, file);
        }
    }

    private static void setDurations(Mp4.Track track, List<Long> pts, long lastMs) {
        for (int i = 0; i < track.samples.size(); i++) {
            long next = i + 1 < pts.size() ? pts.get(i + 1) - pts.get(i) : lastMs;
            track.samples.get(i).duration = Math.max(1, next);
        }
    }

    private static boolean isAnnexB(byte[] d) {
        return d.length > 4 && d[0] == 0 && d[1] == 0 && (d[2] == 1 || (d[2] == 0 && d[3] == 1));
    }

    /** The NAL units of an Annex-B buffer, without their start codes. */
    private static List<byte[]> nalUnits(byte[] d) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) {
                    int end = i > 0 && d[i - 1] == 0 ? i - 1 : i;
                    out.add(java.util.Arrays.copyOfRange(d, start, end));
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0 && start < d.length) {
            out.add(java.util.Arrays.copyOfRange(d, start, d.length));
        }
        return out;
    }

    private byte[] avc1(byte[] sps, byte[] pps) {
        byte[] config = box("avcC", new byte[]{1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1},
                u16(sps.length), sps, new byte[]{1}, u16(pps.length), pps);
        return Mp4.pictureEntry("avc1", width, height, config);
    }

    /** An AAC sample entry whose decoder config is taken from the first frame's ADTS header. */
    private static byte[] mp4a(byte[] adts, int rate) {
        int profile = ((adts[2] & 0xff) >> 6) + 1;
        int rateIndex = (adts[2] >> 2) & 0xf;
        int channels = ((adts[2] & 1) << 2) | ((adts[3] & 0xff) >> 6);
        byte[] asc = {(byte) ((profile << 3) | (rateIndex >> 1)), (byte) (((rateIndex & 1) << 7) | (channels << 3))};
        byte[] decoderConfig = descriptor(5, asc);
        byte[] decoder = descriptor(4, concat(new byte[]{0x40, 0x15, 0, 0, 0}, u32(0), u32(0), decoderConfig));
        byte[] es = descriptor(3, concat(new byte[]{0, 1, 0}, decoder, descriptor(6, new byte[]{2})));
        return box("mp4a", new byte[6], u16(1), new byte[8], u16(channels), u16(16), u16(0), u16(0),
                u32((long) rate << 16), box("esds", u32(0), es));
    }

    private static byte[] descriptor(int tag, byte[] body) {
        return concat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
