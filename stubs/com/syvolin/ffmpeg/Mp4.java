// Stand-in support for com.syvolin.ffmpeg (the app's FFmpeg wrapper, not served by any registry):
// reads an MP4 file's tracks and samples from its sample tables and writes them back as a plain
// MP4 (ftyp, mdat, moov with one chunk per source and sample description). Enough to cut a file by
// time, join two files and add a PCM sound track without decoding anything.
package com.syvolin.ffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds an MP4 in memory as tracks of whole samples: read walks each trak in moov and copies every
 * sample's bytes out of the file using the stsz, stco or co64, stsc, stts and stss tables, and cut
 * and append edit those sample lists in place. write puts all sample bytes into one mdat after
 * ftyp and rebuilds moov, starting a new chunk wherever the sample description changes. Sample
 * durations stay in their track's timescale, and append rescales the other file's durations to the
 * receiving track's; movie-level times are milliseconds.
 */
public final class Mp4 {

    public static final class Sample {
        public byte[] data;
        public long duration; // in track timescale units
        public boolean sync;
        public int description; // index into Track.descriptions
    }

    public static final class Track {
        public String handler = "vide";
        public long timescale = 1000;
        public int width, height;
        public final List<byte[]> descriptions = new ArrayList<>(); // sample entries (without stsd header)
        public final List<Sample> samples = new ArrayList<>();

        long duration() {
            long d = 0;
            for (Sample s : samples) {
                d += s.duration;
            }
            return d;
        }
    }

    public final List<Track> tracks = new ArrayList<>();

    long durationMs() {
        long ms = 0;
        for (Track t : tracks) {
            ms = Math.max(ms, t.duration() * 1000 / t.timescale);
        }
        return ms;
    }

    // ---- reading ----

    static Mp4 read(String path) throws IOException {
        byte[] file = Files.readAllBytes(new File(path).toPath());
        ByteBuffer all = ByteBuffer.wrap(file);
        ByteBuffer moov = child(all, "moov");
        if (moov == null) {
            throw new IOException("no MP4 movie box in " + path);
        }
        Mp4 mp4 = new Mp4();
        for (ByteBuffer trak : children(moov, "trak")) {
            mp4.tracks.add(readTrack(trak, file));
        }
        return mp4;
    }

    private static Track readTrack(ByteBuffer trak, byte[] file) throws IOException {
        Track t = new Track();
        ByteBuffer tkhd = child(trak, "tkhd");
        if (tkhd != null) {
            int version = tkhd.get() & 0xff;
            tkhd.position(tkhd.position() + 3 + (version == 1 ? 32 : 20) + 8 + 8 + 36);
            t.width = tkhd.getInt() >>> 16;
            t.height = tkhd.getInt() >>> 16;
        }
        ByteBuffer mdia = need(trak, "mdia");
        ByteBuffer mdhd = need(mdia, "mdhd");
        int version = mdhd.get() & 0xff;
        mdhd.position(mdhd.position() + 3 + (version == 1 ? 16 : 8));
        t.timescale = mdhd.getInt() & 0xffffffffL;
        ByteBuffer hdlr = need(mdia, "hdlr");
        hdlr.position(hdlr.position() + 8);
        t.handler = fourCc(hdlr.getInt());
        ByteBuffer stbl = need(need(mdia, "minf"), "stbl");
        ByteBuffer stsd = need(stbl, "stsd");
        stsd.position(stsd.position() + 4);
        int entries = stsd.getInt();
        for (int i = 0; i < entries; i++) {
            int size = stsd.getInt(stsd.position());
            byte[] entry = new byte[size];
            stsd.get(entry);
            t.descriptions.add(entry);
        }
        // sample sizes
        ByteBuffer stsz = need(stbl, "stsz");
        stsz.position(stsz.position() + 4);
        int fixed = stsz.getInt();
        int count = stsz.getInt();
        long[] sizes = new long[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = fixed != 0 ? fixed : stsz.getInt() & 0xffffffffL;
        }
        // chunk offsets
        long[] offsets;
        ByteBuffer stco = child(stbl, "stco");
        if (stco != null) {
            stco.position(stco.position() + 4);
            offsets = new long[stco.getInt()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = stco.getInt() & 0xffffffffL;
            }
        } else {
            ByteBuffer co64 = need(stbl, "co64");
            co64.position(co64.position() + 4);
            offsets = new long[co64.getInt()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = co64.getLong();
            }
        }
        // samples per chunk
        ByteBuffer stsc = need(stbl, "stsc");
        stsc.position(stsc.position() + 4);
        int runs = stsc.getInt();
        long[][] run = new long[runs][3];
        for (int i = 0; i < runs; i++) {
            run[i][0] = stsc.getInt() & 0xffffffffL;
            run[i][1] = stsc.getInt() & 0xffffffffL;
            run[i][2] = stsc.getInt() & 0xffffffffL;
        }
        int sample = 0;
        for (int chunk = 0; chunk < offsets.length && sample < count; chunk++) {
            int r = 0;
            while (r + 1 < runs && run[r + 1][0] <= chunk + 1) {
                r++;
            }
            long offset = offsets[chunk];
            for (long k = 0; k < run[r][1] && sample < count; k++, sample++) {
                if (offset + sizes[sample] > file.length) {
                    throw new IOException("sample " + sample + " lies past the end of the file");
                }
                Sample s = new Sample();
                s.data = new byte[(int) sizes[sample]];
                System.arraycopy(file, (int) offset, s.data, 0, s.data.length);
                s.description = (int) run[r][2] - 1;
                offset += sizes[sample];
                t.samples.add(s);
            }
        }
        // durations
        ByteBuffer stts = need(stbl, "stts");
        stts.position(stts.position() + 4);
        int n = stts.getInt();
        int index = 0;
        for (int i = 0; i < n; i++) {
            long c = stts.getInt() & 0xffffffffL;
            long delta = stts.getInt() & 0xffffffffL;
            for (long k = 0; k < c && index < t.samples.size(); k++) {
                t.samples.get(index++).duration = delta;
            }
        }
        // sync samples; without stss every sample is one
        ByteBuffer stss = child(stbl, "stss");
        if (stss == null) {
            for (Sample s : t.samples) {
                s.sync = true;
            }
        } else {
            stss.position(stss.position() + 4);
            int syncs = stss.getInt();
            for (int i = 0; i < syncs; i++) {
                int number = stss.getInt();
                if (number >= 1 && number <= t.samples.size()) {
                    t.samples.get(number - 1).sync = true;
                }
            }
        }
        return t;
    }

    // ---- editing ----

    /**
     * Keeps the samples that start in [startMs, startMs + durationMs), the last one shortened to end
     * there. A video track starts at the last sync sample at or before startMs, so the cut begins on
     * a picture that stands alone.
     */
    void cut(long startMs, long durationMs) {
        long endMs = startMs + durationMs;
        for (Track t : tracks) {
            List<Sample> kept = new ArrayList<>();
            long time = 0;
            int first = -1;
            for (int i = 0; i < t.samples.size(); i++) {
                long ms = time * 1000 / t.timescale;
                Sample s = t.samples.get(i);
                if (ms <= startMs && s.sync) {
                    first = i;
                }
                if (ms >= startMs && first < 0) {
                    first = i;
                }
                time += s.duration;
            }
            time = 0;
            for (int i = 0; i < t.samples.size(); i++) {
                Sample s = t.samples.get(i);
                long ms = time * 1000 / t.timescale;
                if (first >= 0 && i >= first && ms < endMs) {
                    // a sample that runs past the end is shown only until the end
                    long left = (endMs - ms) * t.timescale / 1000;
                    if (s.duration > left) {
                        s.duration = Math.max(1, left);
                    }
                    kept.add(s);
                }
                time += s.duration;
            }
            t.samples.clear();
            t.samples.addAll(kept);
        }
    }

    /** Appends the tracks of other to the tracks of the same kind here (kinds missing here are added). */
    void append(Mp4 other) {
        for (Track o : other.tracks) {
            Track t = null;
            for (Track mine : tracks) {
                if (mine.handler.equals(o.handler)) {
                    t = mine;
                    break;
                }
            }
            if (t == null) {
                tracks.add(o);
                continue;
            }
            int base = t.descriptions.size();
            t.descriptions.addAll(o.descriptions);
            for (Sample s : o.samples) {
                s.description += base;
                s.duration = s.duration * t.timescale / o.timescale;
                t.samples.add(s);
            }
            t.width = Math.max(t.width, o.width);
            t.height = Math.max(t.height, o.height);
        }
    }

    // ---- writing ----

    public void write(String path) throws IOException {
        ByteArrayOutputStream mdat = new ByteArrayOutputStream();
        byte[] ftyp = box("ftyp", ascii("isom"), u32(512), ascii("isomiso2mp41"));
        long mdatStart = ftyp.length + 8;
        List<long[]> chunkOffsets = new ArrayList<>();
        List<List<int[]>> chunkRuns = new ArrayList<>();
        for (Track t : tracks) {
            List<int[]> chunks = new ArrayList<>(); // {first sample index, count, description}
            long[] offsets = new long[countChunks(t)];
            int c = -1;
            for (int i = 0; i < t.samples.size(); i++) {
                Sample s = t.samples.get(i);
                if (c < 0 || chunks.get(c)[2] != s.description) {
                    chunks.add(new int[]{i, 0, s.description});
                    c++;
                    offsets[c] = mdatStart + mdat.size();
                }
                chunks.get(c)[1]++;
                mdat.write(s.data);
            }
            chunkOffsets.add(offsets);
            chunkRuns.add(chunks);
        }
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        long movieDuration = durationMs();
        moov.write(box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32(movieDuration), u32(0x00010000), u16(0x0100),
                new byte[10], matrix(), new byte[24], u32(tracks.size() + 1)));
        for (int i = 0; i < tracks.size(); i++) {
            moov.write(trak(tracks.get(i), i + 1, chunkOffsets.get(i), chunkRuns.get(i)));
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(path))) {
            out.write(ftyp);
            out.writeInt(mdat.size() + 8);
            out.write(ascii("mdat"));
            mdat.writeTo(out);
            out.write(box("moov", moov.toByteArray()));
        }
    }

    private static int countChunks(Track t) {
        int chunks = 0;
        int last = -1;
        for (Sample s : t.samples) {
            if (chunks == 0 || s.description != last) {
                chunks++;
                last = s.description;
            }
        }
        return chunks;
    }

    private static byte[] trak(Track t, int id, long[] offsets, List<int[]> chunks) throws IOException {
        boolean video = "vide".equals(t.handler);
        long ms = t.duration() * 1000 / t.timescale;
        byte[] tkhd = box("tkhd", u32(7), u32(0), u32(0), u32(id), u32(0), u32(ms), new byte[8], u16(0), u16(0),
                u16(video ? 0 : 0x0100), u16(0), matrix(), u32((long) t.width << 16), u32((long) t.height << 16));
        byte[] mdhd = box("mdhd", u32(0), u32(0), u32(0), u32(t.timescale), u32(t.duration()), u16(0x55c4), u16(0));
        byte[] hdlr = box("hdlr", u32(0), u32(0), ascii(t.handler), new byte[12], ascii(video ? "VideoHandler\0" : "SoundHandler\0"));
        byte[] mediaHeader = video ? box("vmhd", u32(1), new byte[8]) : box("smhd", u32(0), new byte[4]);
        byte[] dinf = box("dinf", box("dref", u32(0), u32(1), box("url ", u32(1))));
        ByteArrayOutputStream stsd = new ByteArrayOutputStream();
        for (byte[] d : t.descriptions) {
            stsd.write(d);
        }
        ByteArrayOutputStream stts = new ByteArrayOutputStream();
        int runs = 0;
        for (int i = 0; i < t.samples.size(); ) {
            int j = i;
            while (j < t.samples.size() && t.samples.get(j).duration == t.samples.get(i).duration) {
                j++;
            }
            stts.write(u32(j - i));
            stts.write(u32(t.samples.get(i).duration));
            runs++;
            i = j;
        }
        ByteArrayOutputStream stss = new ByteArrayOutputStream();
        int syncs = 0;
        ByteArrayOutputStream stsz = new ByteArrayOutputStream();
        for (int i = 0; i < t.samples.size(); i++) {
            Sample s = t.samples.get(i);
            stsz.write(u32(s.data.length));
            if (s.sync) {
                stss.write(u32(i + 1));
                syncs++;
            }
        }
        ByteArrayOutputStream stsc = new ByteArrayOutputStream();
        for (int c = 0; c < chunks.size(); c++) {
            stsc.write(u32(c + 1));
            stsc.write(u32(chunks.get(c)[1]));
            stsc.write(u32(chunks.get(c)[2] + 1));
        }
        ByteArrayOutputStream stco = new ByteArrayOutputStream();
        for (long o : offsets) {
            stco.write(u32(o));
        }
        byte[] stbl = box("stbl",
                box("stsd", u32(0), u32(t.descriptions.size()), stsd.toByteArray()),
                box("stts", u32(0), u32(runs), stts.toByteArray()),
                video ? box("stss", u32(0), u32(syncs), stss.toByteArray()) : new byte[0],
                box("stsc", u32(0), u32(chunks.size()), stsc.toByteArray()),
                box("stsz", u32(0), u32(0), u32(t.samples.size()), stsz.toByteArray()),
                box("stco", u32(0), u32(offsets.length), stco.toByteArray()));
        return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", mediaHeader, dinf, stbl)));
    }

    // ---- sample entries ----

    /** A still picture entry ('png ', a QuickTime picture codec) of the given size. */
    static byte[] pictureEntry(String codec, int width, int height) {
        return pictureEntry(codec, width, height, new byte[0]);
    }

    /** The same, ending with a child box of the codec's (such as avc1's avcC). */
    public static byte[] pictureEntry(String codec, int width, int height, byte[] extra) {
        return box(codec, new byte[6], u16(1), new byte[16], u16(width), u16(height), u32(0x00480000), u32(0x00480000),
                u32(0), u16(1), new byte[32], u16(24), u16(0xffff), extra);
    }

    /** Little-endian 16-bit PCM ('sowt'). */
    public static byte[] pcmEntry(int channels, int rate) {
        return box("sowt", new byte[6], u16(1), new byte[8], u16(channels), u16(16), u16(0), u16(0), u32((long) rate << 16));
    }

    // ---- box helpers ----

    public static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        b.putInt(size).put(ascii(type));
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.array();
    }

    public static byte[] u32(long v) {
        return ByteBuffer.allocate(4).putInt((int) v).array();
    }

    public static byte[] u16(int v) {
        return ByteBuffer.allocate(2).putShort((short) v).array();
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] matrix() {
        ByteBuffer b = ByteBuffer.allocate(36);
        b.putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
        return b.array();
    }

    private static String fourCc(int v) {
        return new String(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, StandardCharsets.ISO_8859_1);
    }

    /** The content of the first child box of the given type, or null. */
    static ByteBuffer child(ByteBuffer parent, String type) {
        List<ByteBuffer> all = children(parent, type);
        return all.isEmpty() ? null : all.get(0);
    }

    private static ByteBuffer need(ByteBuffer parent, String type) throws IOException {
        ByteBuffer b = child(parent, type);
        if (b == null) {
            throw new IOException("MP4 box '" + type + "' missing");
        }
        return b;
    }

    private static List<ByteBuffer> children(ByteBuffer parent, String type) {
        List<ByteBuffer> out = new ArrayList<>();
        ByteBuffer b = parent.duplicate();
        while (b.remaining() >= 8) {
            int start = b.position();
            long size = b.getInt() & 0xffffffffL;
            String t = fourCc(b.getInt());
            int header = 8;
            if (size == 1) {
                size = b.getLong();
                header = 16;
            } else if (size == 0) {
                size = b.limit() - start;
            }
            if (size < header || start + size > b.limit()) {
                break;
            }
            if (t.equals(type)) {
                ByteBuffer c = b.duplicate();
                c.position(start + header);
                c.limit((int) (start + size));
                out.add(c.slice());
            }
            b.position((int) (start + size));
        }
        return out;
    }

    static boolean isMp4(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] head = new byte[8];
            f.readFully(head);
            String type = new String(head, 4, 4, StandardCharsets.ISO_8859_1);
            return type.equals("ftyp") || type.equals("moov") || type.equals("mdat") || type.equals("free");
        } catch (IOException e) {
            return false;
        }
    }
}
