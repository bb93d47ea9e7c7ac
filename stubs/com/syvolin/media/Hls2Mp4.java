// Stand-in for com.syvolin.media.Hls2Mp4 (the vendor's HLS-to-file converter; no registry serves it).
// start(playlist, outputPath[, tag]) reads the HLS playlist (http(s) address or local file), follows a
// master playlist to its first variant, and writes the init section (#EXT-X-MAP) and every media segment,
// in order, into outputPath on one background thread. It does not remux: the file holds the segments'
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
        List<String> parts;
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
                    data = read(parts.get(i));
                } catch (IOException e) {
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

    /** The init section and media segments of a playlist, as absolute addresses. */
    private List<String> segments(String playlist, int depth) throws IOException {
        String text = new String(read(playlist), StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U")) {
            throw new IOException("not a playlist: " + playlist);
        }
        List<String> result = new ArrayList<>();
        boolean variantNext = false;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (line.startsWith("#EXT-X-MAP:")) {
                int at = line.indexOf("URI=\"");
                if (at >= 0) {
                    int end = line.indexOf('"', at + 5);
                    result.add(resolve(playlist, line.substring(at + 5, end)));
                }
            } else if (!line.startsWith("#")) {
                String address = resolve(playlist, line);
                if (variantNext) {
                    if (depth > 2) throw new IOException("nested playlists");
                    return segments(address, depth + 1);
                }
                result.add(address);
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
