// Stand-in for com.syvolin.ffmpeg.FFmpegCommand (the app's FFmpeg wrapper; no registry serves it).
// Each command does its job on the files themselves, without FFmpeg: MP4 files are cut and joined
// by their sample tables (Mp4), a still picture becomes a one-sample 'png ' video, sound is WAV PCM
// (or a frame stream such as MP3, repeated byte for byte). The ".ts" outputs are written as MP4,
// the simplest container that the rest of the chain (and the ijkplayer stand-in) reads.
package com.syvolin.ffmpeg;

import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FFmpegCommand {

    private interface Job {
        void run() throws IOException;
    }

    private final String name;
    private final Job job;

    private FFmpegCommand(String name, Job job) {
        this.name = name;
        this.job = job;
    }

    void run() throws IOException {
        job.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** A video of the picture shown for the given seconds, at size "WxH". */
    public static FFmpegCommand fromImage(String image, int seconds, String out, String size) {
        return new FFmpegCommand("fromImage " + image, () -> {
            byte[] png = Files.readAllBytes(Paths.get(image));
            int width = 0, height = 0;
            String[] wh = size.split("x");
            if (wh.length == 2) {
                width = parse(wh[0]);
                height = parse(wh[1]);
            }
            if (width <= 0 || height <= 0) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(png, 0, png.length, o);
                width = o.outWidth;
                height = o.outHeight;
            }
            Mp4 mp4 = new Mp4();
            Mp4.Track t = new Mp4.Track();
            t.width = width;
            t.height = height;
            t.descriptions.add(Mp4.pictureEntry("png ", width, height));
            Mp4.Sample s = new Mp4.Sample();
            s.data = png;
            s.sync = true;
            s.duration = seconds * t.timescale;
            t.samples.add(s);
            mp4.tracks.add(t);
            mp4.write(out);
        });
    }

    /** The part of the video from start ("s.mmm") lasting duration (whole seconds). */
    public static FFmpegCommand clip(String in, String out, String start, String duration) {
        return new FFmpegCommand("clip " + in + " " + start + "+" + duration, () -> {
            Mp4 mp4 = Mp4.read(in);
            mp4.cut(Math.round(Double.parseDouble(start) * 1000), Math.round(Double.parseDouble(duration) * 1000));
            mp4.write(out);
        });
    }

    public static FFmpegCommand toTs(String in, String out) {
        return new FFmpegCommand("toTs " + in, () -> Mp4.read(in).write(out));
    }

    /** first, then second, as one video. */
    public static FFmpegCommand concat(String first, String second, String out) {
        return new FFmpegCommand("concat " + first + " " + second, () -> {
            Mp4 mp4 = Mp4.read(first);
            mp4.append(Mp4.read(second));
            mp4.write(out);
        });
    }

    /** The sound played loopCount + 1 times in a row. */
    public static FFmpegCommand repeatAudio(String in, String out, int loopCount) {
        return new FFmpegCommand("repeatAudio " + in + " x" + loopCount, () -> {
            byte[] audio = Files.readAllBytes(Paths.get(in));
            Wav wav = Wav.parse(audio);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] once = wav != null ? wav.pcm : audio;
            for (int i = 0; i <= loopCount; i++) {
                body.write(once);
            }
            try (FileOutputStream f = new FileOutputStream(out)) {
                f.write(wav != null ? wav.with(body.toByteArray()) : body.toByteArray());
            }
        });
    }

    /** The video with the WAV sound as its sound track; shortest cuts the sound to the video. */
    public static FFmpegCommand mergeAudioVideo(String video, String audio, String out, boolean shortest) {
        return new FFmpegCommand("merge " + video + " " + audio, () -> {
            Mp4 mp4 = Mp4.read(video);
            Wav wav = Wav.parse(Files.readAllBytes(Paths.get(audio)));
            if (wav == null) {
                throw new IOException("sound is not WAV PCM: " + audio);
            }
            Mp4.Track sound = new Mp4.Track();
            sound.handler = "soun";
            sound.timescale = wav.rate;
            sound.descriptions.add(Mp4.pcmEntry(wav.channels, wav.rate));
            int frame = wav.channels * 2;
            long limit = shortest ? mp4.durationMs() * wav.rate / 1000 : Long.MAX_VALUE;
            // one sample a second of sound
            for (int off = 0, frames = 0; off < wav.pcm.length && frames < limit; ) {
                int n = (int) Math.min(Math.min(wav.rate, limit - frames), (wav.pcm.length - off) / frame);
                if (n <= 0) {
                    break;
                }
                Mp4.Sample s = new Mp4.Sample();
                s.data = new byte[n * frame];
                System.arraycopy(wav.pcm, off, s.data, 0, s.data.length);
                s.duration = n;
                s.sync = true;
                sound.samples.add(s);
                off += s.data.length;
                frames += n;
            }
            mp4.tracks.removeIf(t -> "soun".equals(t.handler));
            mp4.tracks.add(sound);
            mp4.write(out);
        });
    }

    /** The first seconds of the video. */
    public static FFmpegCommand cutVideo(String in, String out, int seconds) {
        return new FFmpegCommand("cutVideo " + in + " " + seconds, () -> {
            Mp4 mp4 = Mp4.read(in);
            mp4.cut(0, seconds * 1000L);
            mp4.write(out);
        });
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A RIFF WAVE file of 16-bit PCM. */
    static final class Wav {
        int channels, rate;
        byte[] pcm;
        private byte[] header;

        static Wav parse(byte[] file) {
            if (file.length < 12 || file[0] != 'R' || file[1] != 'I' || file[2] != 'F' || file[3] != 'F') {
                return null;
            }
            ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            b.position(12);
            Wav w = new Wav();
            while (b.remaining() >= 8) {
                int id = b.position();
                String chunk = new String(file, id, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
                b.position(id + 4);
                int size = b.getInt();
                if ("fmt ".equals(chunk)) {
                    b.getShort();
                    w.channels = b.getShort();
                    w.rate = b.getInt();
                } else if ("data".equals(chunk)) {
                    int start = b.position();
                    int length = Math.min(size, file.length - start);
                    w.pcm = new byte[length];
                    System.arraycopy(file, start, w.pcm, 0, length);
                    w.header = new byte[start];
                    System.arraycopy(file, 0, w.header, 0, start);
                    return w.rate > 0 && w.channels > 0 ? w : null;
                }
                b.position(id + 8 + size + (size & 1));
            }
            return null;
        }

        /** This file's header over other PCM, sizes set to match. */
        byte[] with(byte[] data) {
            ByteBuffer b = ByteBuffer.allocate(header.length + data.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put(header).put(data);
            b.putInt(4, header.length + data.length - 8);
            b.putInt(header.length - 4, data.length);
            return b.array();
        }
    }
}
