// Stand-in for ijkplayer's IjkMediaPlayer (no registry serves ijkplayer). It cannot decode: it reads
// what it is given (a local or content file, or an http(s) URL with the request headers), learns
// the duration and the video size from an MP4 file's boxes or from an HLS playlist (#EXTINF
// durations, RESOLUTION of the first variant), and then reports as the player would: size
// changed, prepared, a clock that runs while started, the first picture shown (once started, for a
// source with a video size or an HLS stream, whose segments it does not read), seek complete,
// completion at the end, and an error for a source that cannot be read or is neither. Callbacks
// come on the looper of the thread that created the player (else the main one).
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;
    private static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    private static final int MAX_PLAYLIST = 1 << 20;
    private static final int MAX_MOOV = 64 << 20;
    private static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, STOPPED, ERROR, END }

    private static volatile int logLevel;

    private final Handler handler;
    private final Map<String, Object> options = new HashMap<>();
    private State state = State.IDLE;
    private Context context;
    private String location;
    private Map<String, String> headers;
    private volatile int generation;
    private boolean startWhenPrepared;
    private long durationMs;
    private int videoWidth;
    private int videoHeight;
    private boolean pictures;
    private boolean rendered;
    private long positionMs;
    private long startedAt;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private int clickType;
    private int clickExtra;
    private SurfaceHolder surfaceHolder;
    private Surface surface;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (state == State.STARTED) {
                positionMs = durationMs;
                state = State.COMPLETED;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        }
    };

    private final Runnable firstPicture = new Runnable() {
        @Override
        public void run() {
            if (state == State.STARTED && !rendered) {
                rendered = true;
                if (onInfoListener != null) {
                    onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            }
        }
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** The player is plain Java: there are no native libraries to load. */
    public static void loadLibrariesOnce(IjkLibLoader loader) {
    }

    /**
     * Only keeps the level in a field that nothing here reads, whereas ijkplayer hands it to its
     * native logger.
     */
    public static void native_setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * Options are only kept in a map, and only "4:start-on-prepared" is ever read (in onProbed);
     * ijkplayer passes its options on to the native player and FFmpeg.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setClickType(int type, int extra) {
        clickType = type;
        clickExtra = extra;
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        // Kept only so setScreenOnWhilePlaying can call setKeepScreenOn; unlike in ijkplayer, no
        // video is ever drawn on the holder's surface.
        surfaceHolder = holder;
    }

    @Override
    public void setSurface(Surface surface) {
        // Only stored: no frames are ever drawn on this surface, unlike in ijkplayer.
        this.surface = surface;
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("no uri");
        }
        this.context = context;
        this.headers = headers;
        setSource(uri.toString());
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("no path");
        }
        setSource(path);
    }

    private void setSource(String source) {
        if (state != State.IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        location = source;
        state = State.INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        if (state != State.INITIALIZED && state != State.STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = State.PREPARING;
        final int ticket = ++generation;
        final String source = location;
        // The thread only reads the source's playlist or MP4 boxes (probe) and decodes nothing,
        // where ijkplayer opens and decodes the stream natively.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long[] probe = null;
                int extra;
                try {
                    probe = probe(source);
                    extra = 0;
                } catch (UnsupportedSource e) {
                    extra = MEDIA_ERROR_UNSUPPORTED;
                } catch (IOException | RuntimeException e) {
                    extra = MEDIA_ERROR_IO;
                }
                final long[] result = probe;
                final int error = extra;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ticket == generation && state == State.PREPARING) {
                            onProbed(result, error);
                        }
                    }
                });
            }
        }, "IjkMediaPlayer-prepare").start();
    }

    private void onProbed(long[] probe, int error) {
        if (probe == null) {
            state = State.ERROR;
            if (onErrorListener == null || !onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, error)) {
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(this);
                }
            }
            return;
        }
        durationMs = probe[0];
        videoWidth = (int) probe[1];
        videoHeight = (int) probe[2];
        pictures = probe[3] != 0;
        rendered = false;
        positionMs = 0;
        state = State.PREPARED;
        if (videoWidth > 0 && videoHeight > 0 && onVideoSizeChangedListener != null) {
            onVideoSizeChangedListener.onVideoSizeChanged(this, videoWidth, videoHeight, 1, 1);
        }
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(this);
        }
        Object startOnPrepared = options.get("4:start-on-prepared");
        if (state == State.PREPARED && (startWhenPrepared
                || !(startOnPrepared instanceof Long) || (Long) startOnPrepared != 0L)) {
            start();
        }
    }

    @Override
    public void start() {
        if (state == State.PREPARING) {
            startWhenPrepared = true;
            return;
        }
        if (state != State.PREPARED && state != State.PAUSED && state != State.COMPLETED && state != State.STARTED) {
            return;
        }
        if (state == State.COMPLETED) {
            positionMs = 0;
        }
        if (state != State.STARTED) {
            state = State.STARTED;
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
            if (pictures && !rendered) {
                handler.post(firstPicture);
            }
        }
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (durationMs > 0) {
            handler.postDelayed(completion, Math.max(0, durationMs - positionMs));
        }
    }

    @Override
    public void pause() {
        startWhenPrepared = false;
        if (state == State.STARTED) {
            positionMs = getCurrentPosition();
            state = State.PAUSED;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public void stop() {
        startWhenPrepared = false;
        if (state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED) {
            state = State.STOPPED;
            positionMs = 0;
            handler.removeCallbacks(completion);
        }
    }

    @Override
    public void seekTo(long msec) {
        if (state != State.PREPARED && state != State.STARTED && state != State.PAUSED && state != State.COMPLETED) {
            return;
        }
        long target = Math.max(0, msec);
        positionMs = durationMs > 0 ? Math.min(target, durationMs) : target;
        if (state == State.COMPLETED && positionMs < durationMs) {
            state = State.PAUSED;
        }
        if (state == State.STARTED) {
            startedAt = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onSeekCompleteListener != null) {
                    onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void reset() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        state = State.IDLE;
        location = null;
        headers = null;
        startWhenPrepared = false;
        durationMs = 0;
        videoWidth = 0;
        videoHeight = 0;
        positionMs = 0;
    }

    @Override
    public void release() {
        reset();
        state = State.END;
        surfaceHolder = null;
        surface = null;
        onPreparedListener = null;
        onCompletionListener = null;
        onBufferingUpdateListener = null;
        onSeekCompleteListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
    }

    @Override
    public boolean isPlaying() {
        return state == State.STARTED;
    }

    @Override
    public long getCurrentPosition() {
        if (state != State.STARTED) {
            return positionMs;
        }
        long position = positionMs + SystemClock.uptimeMillis() - startedAt;
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoSarNum() {
        // Fixed at 1 once a width is known, else 0, rather than the stream's sample aspect ratio
        // that ijkplayer reports; onProbed likewise always passes 1:1.
        return videoWidth > 0 ? 1 : 0;
    }

    @Override
    public int getVideoSarDen() {
        return videoWidth > 0 ? 1 : 0;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // Only stored; no audio is played, so unlike ijkplayer the volumes change nothing.
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOn);
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    // ---- reading the source ----

    private static final class UnsupportedSource extends IOException {
        UnsupportedSource(String message) {
            super(message);
        }
    }

    /** {duration ms, width, height, 1 if it shows pictures} of the source. */
    private long[] probe(String source) throws IOException {
        try (InputStream raw = open(source)) {
            BufferedInputStream in = new BufferedInputStream(raw, 1 << 16);
            in.mark(16);
            byte[] head = new byte[7];
            int n = in.read(head);
            in.reset();
            if (n == 7 && "#EXTM3U".equals(new String(head, StandardCharsets.US_ASCII))) {
                return hls(source, readText(in));
            }
            return mp4(new DataInputStream(in));
        }
    }

    private InputStream open(String source) throws IOException {
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (connection.getResponseCode() >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + source);
            }
            return connection.getInputStream();
        }
        if ("file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        if (scheme != null && context != null && !scheme.isEmpty() && !new File(source).exists()) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + source);
            }
            return in;
        }
        return new FileInputStream(source);
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            if (out.size() > MAX_PLAYLIST) {
                throw new UnsupportedSource("playlist too large");
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private long[] hls(String source, String playlist) throws IOException {
        long width = 0;
        long height = 0;
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            String variant = null;
            String[] lines = playlist.split("\r?\n");
            for (int i = 0; i < lines.length && variant == null; i++) {
                if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
                    Matcher matcher = RESOLUTION.matcher(lines[i]);
                    if (matcher.find()) {
                        width = Long.parseLong(matcher.group(1));
                        height = Long.parseLong(matcher.group(2));
                    }
                    for (int j = i + 1; j < lines.length; j++) {
                        String line = lines[j].trim();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            variant = resolve(source, line);
                            break;
                        }
                    }
                }
            }
            if (variant == null) {
                throw new UnsupportedSource("master playlist without variants");
            }
            try (InputStream in = open(variant)) {
                playlist = readText(in);
            }
        }
        double seconds = 0;
        for (String line : playlist.split("\r?\n")) {
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                seconds += Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
            }
        }
        // a live playlist (no end tag) has no duration
        long duration = playlist.contains("#EXT-X-ENDLIST") ? Math.round(seconds * 1000) : 0;
        return new long[]{duration, width, height, 1};
    }

    private static String resolve(String base, String reference) throws IOException {
        if (Uri.parse(reference).getScheme() != null) {
            return reference;
        }
        String scheme = Uri.parse(base).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return new URL(new URL(base), reference).toString();
        }
        String path = "file".equalsIgnoreCase(scheme) ? Uri.parse(base).getPath() : base;
        return new File(new File(path).getParentFile(), reference).getPath();
    }

    /** Walks the top-level boxes to "moov", then reads "mvhd" and each track's "tkhd". */
    private static long[] mp4(DataInputStream in) throws IOException {
        while (true) {
            long size;
            int type;
            try {
                size = in.readInt() & 0xffffffffL;
                type = in.readInt();
            } catch (EOFException e) {
                throw new UnsupportedSource("no MP4 movie box");
            }
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            if (size != 0 && size < header) {
                throw new UnsupportedSource("not an MP4 file");
            }
            if (type == fourCc("moov")) {
                long length = size == 0 ? MAX_MOOV : size - header;
                if (length > MAX_MOOV) {
                    throw new UnsupportedSource("movie box too large");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (long left = length; left > 0; ) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (n < 0) {
                        if (size == 0) {
                            break;
                        }
                        throw new EOFException("movie box cut short");
                    }
                    out.write(buffer, 0, n);
                    left -= n;
                }
                return moov(ByteBuffer.wrap(out.toByteArray()));
            }
            if (size == 0) {
                throw new UnsupportedSource("no MP4 movie box");
            }
            for (long left = size - header; left > 0; ) {
                long skipped = in.skip(left);
                if (skipped <= 0) {
                    if (in.read() < 0) {
                        throw new UnsupportedSource("no MP4 movie box");
                    }
                    skipped = 1;
                }
                left -= skipped;
            }
        }
    }

    private static long[] moov(ByteBuffer box) throws UnsupportedSource {
        long[] result = new long[4];
        boolean haveHeader = false;
        while (box.remaining() >= 8) {
            int start = box.position();
            int size = box.getInt();
            int type = box.getInt();
            if (size < 8 || start + size > box.limit()) {
                break;
            }
            if (type == fourCc("mvhd")) {
                int version = box.get() & 0xff;
                box.position(box.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = box.getInt() & 0xffffffffL;
                long duration = version == 1 ? box.getLong() : box.getInt() & 0xffffffffL;
                result[0] = timescale > 0 ? duration * 1000 / timescale : 0;
                haveHeader = true;
            } else if (type == fourCc("trak") && result[1] == 0) {
                ByteBuffer track = box.duplicate();
                track.limit(start + size);
                while (track.remaining() >= 8) {
                    int childStart = track.position();
                    int childSize = track.getInt();
                    int childType = track.getInt();
                    if (childSize < 8 || childStart + childSize > track.limit()) {
                        break;
                    }
                    if (childType == fourCc("tkhd")) {
                        int version = track.get() & 0xff;
                        // flags, times, track id, reserved, duration, reserved, layer, group,
                        // volume, reserved, matrix
                        track.position(track.position() + 3 + (version == 1 ? 32 : 20) + 8 + 8 + 36);
                        long width = (track.getInt() & 0xffffffffL) >> 16;
                        long height = (track.getInt() & 0xffffffffL) >> 16;
                        if (width > 0 && height > 0) {
                            result[1] = width;
                            result[2] = height;
                            result[3] = 1;
                        }
                    }
                    track.position(childStart + childSize);
                }
            }
            box.position(start + size);
        }
        if (!haveHeader) {
            throw new UnsupportedSource("MP4 movie box without header");
        }
        return result;
    }

    private static int fourCc(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }
}
