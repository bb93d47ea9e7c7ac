// Stand-in for com.syvolin.media.Hls2Mp4 (the vendor's HLS-to-file converter; no registry serves it).
// start(playlist, outputPath[, tag]) reads the HLS playlist (http(s) address or local file), follows a
// master playlist to its first variant, and writes the init section (#EXT-X-MAP) and every media segment,
// in order, into outputPath on one background thread. Segments under #EXT-X-KEY METHOD=AES-128 are decrypted
// (AES-128-CBC, PKCS#7, the key read from its URI, the IV given or the media sequence number). It does not remux: the file holds the segments'
// own stream bytes one after another. The listener hears, on that thread: onStart, onProgress(percent)
// after each segment, onSize(bytes written, on completion), onComplete; onError(code) when the playlist
// or a segment can't be read or written (1 playlist, 2 segment, 3 output) and onCancelled after cancel().
package com.syvolin.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Hls2Mp4 {

    public interface InfoListener {
        void onStart();

        void onCancelled();

        void onComplete();

        void onError(int code);

        void onInfo(int code);

        void onProgress(int progress);

        void onSize(int size);
    }

    public static final int ERROR_PLAYLIST = 1;
    public static final int ERROR_SEGMENT = 2;
    public static final int ERROR_OUTPUT = 3;

    private volatile InfoListener listener;
    private volatile Thread worker;
    private volatile boolean cancelled;

    public void setInfoListener(InfoListener listener) {
        this.listener = listener;
    }

    public void removeInfoListener() {
        this.listener = null;
    }

    public boolean isRunning() {
        return worker != null;
    }

    public void start(String playlist, String outputPath) {
        start(playlist, outputPath, null);
    }

    public synchronized void start(final String playlist, final String outputPath, String tag) {
        if (worker != null) {
            return;
        }
        cancelled = false;
        Thread thread = new Thread("hls2mp4") {
            @Override
            public void run() {
                try {
                    convert(playlist, outputPath);
                } finally {
                    synchronized (Hls2Mp4.this) {
                        worker = null;
                    }
                }
            }
        };
        worker = thread;
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }

    private void convert(String playlist, String outputPath) {
        InfoListener l = listener;
        if (l != null) l.onStart();
        List<String[]> parts;
        try {
            parts = segments(playlist, 0);
        } catch (IOException e) {
            report(ERROR_PLAYLIST);
            return;
        }
        if (parts.isEmpty()) {
            report(ERROR_PLAYLIST);
            return;
        }
        File out = new File(outputPath);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        long written = 0;
        try (OutputStream os = new FileOutputStream(out)) {
            for (int i = 0; i < parts.size(); i++) {
                if (cancelled) {
                    break;
                }
                byte[] data;
                try {
                    data = decrypt(read(parts.get(i)[0]), parts.get(i));
                } catch (IOException | java.security.GeneralSecurityException e) {
                    report(ERROR_SEGMENT);
                    return;
                }
                os.write(data);
                written += data.length;
                l = listener;
                if (l != null) l.onProgress((i + 1) * 100 / parts.size());
            }
        } catch (IOException e) {
            report(ERROR_OUTPUT);
            return;
        }
        l = listener;
        if (cancelled) {
            out.delete();
            if (l != null) l.onCancelled();
            return;
        }
        if (l != null) {
            l.onSize((int) Math.min(Integer.MAX_VALUE, written));
            l.onComplete();
        }
    }

    private void report(int code) {
        InfoListener l = listener;
        if (l != null) l.onError(code);
    }

    /** A segment as its key line says: {address, key address or null, IV in hex or null, sequence number}. */
    private byte[] decrypt(byte[] data, String[] part) throws IOException, java.security.GeneralSecurityException {
        if (part[1] == null) return data;
        java.math.BigInteger iv = new java.math.BigInteger(part[2] != null ? part[2] : part[3], part[2] != null ? 16 : 10);
        byte[] ivBytes = new byte[16];
        byte[] raw = iv.toByteArray();
        int n = Math.min(16, raw.length);
        System.arraycopy(raw, raw.length - n, ivBytes, 16 - n, n);
        javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(read(part[1]), "AES"),
                new javax.crypto.spec.IvParameterSpec(ivBytes));
        return aes.doFinal(data);
    }

    private static String attribute(String line, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** The init section and media segments of a playlist, as absolute addresses with their keys. */
    private List<String[]> segments(String playlist, int depth) throws IOException {
        String text = new String(read(playlist), StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("not a playlist: " + playlist);
        }
        List<String[]> result = new ArrayList<>();
        boolean variantNext = false;
        String key = null;
        String iv = null;
        long sequence = 0;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                sequence = Long.parseLong(line.substring(22).trim());
            } else if (line.startsWith("#EXT-X-KEY:")) {
                boolean aes = "AES-128".equals(attribute(line, "METHOD"));
                key = aes ? resolve(playlist, attribute(line, "URI")) : null;
                iv = aes && attribute(line, "IV") != null ? attribute(line, "IV").substring(2) : null;
            } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXT-X-MAP:")) {
                int at = line.indexOf("URI=\"");
                if (at >= 0) {
                    int end = line.indexOf('"', at + 5);
                    result.add(new String[] {resolve(playlist, line.substring(at + 5, end)), null, null, "0"});
                }
            } else if (!line.startsWith("#")) {
                String address = resolve(playlist, line);
                if (variantNext) {
                    if (depth > 2) throw new IOException("nested playlists");
                    return segments(address, depth + 1);
                }
                result.add(new String[] {address, key, iv, String.valueOf(sequence++)});
            }
        }
        return result;
    }

    private static String resolve(String base, String ref) {
        if (ref.contains("://")) return ref;
        if (base.contains("://")) return URI.create(base).resolve(ref).toString();
        File parent = new File(base).getParentFile();
        return ref.startsWith("/") ? ref : new File(parent, ref).getPath();
    }

    private static byte[] read(String address) throws IOException {
        try (InputStream in = address.contains("://") ? new URL(address).openStream() : new FileInputStream(address)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }
}
