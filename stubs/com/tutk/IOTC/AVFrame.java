/*
 * Stand-in for the TUTK AV SDK's AVFrame (com.tutk.IOTC.AVFrame): one audio or video frame as it
 * arrives from a camera, with the frame-info header the camera sends before the payload. Written
 * from the app's callers; only the members they use, plus the header parse that fills them.
 */
package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVFrame {

    /** Size of the frame-info header that precedes each payload. */
    public static final int FRAMEINFO_SIZE = 24;

    public static final short MEDIA_CODEC_VIDEO_H264 = 78;
    public static final short MEDIA_CODEC_VIDEO_RAW = 79;
    public static final short MEDIA_CODEC_AUDIO_PCM = 140;

    /** flags bit 0: key (I) frame. */
    public static final byte FLAG_IFRAME = 0x01;
    /** flags bit 1: the lens is covered. */
    public static final byte FLAG_COVERED = 0x02;
    /** flags bit 2: the camera is in privacy mode. */
    public static final byte FLAG_PRIVACY = 0x04;

    private final short codecId;
    private final byte flags;
    private final int frmNo;
    private final int timeStamp;
    private final int timestampMs;
    private final int videoWidth;
    private final int videoHeight;
    private byte inloss;
    private byte outloss;
    /** Bit 0 set: a live frame; clear: a recorded (SD-card) frame. */
    public byte liveFlag;
    public PanState panState;
    public byte[] frmData;

    public AVFrame(short codecId, byte flags, int frmNo, int timeStamp, int timestampMs, int liveFlag,
                   int panFlags, int videoWidth, int videoHeight, byte[] frmData) {
        this.codecId = codecId;
        this.flags = flags;
        this.frmNo = frmNo;
        this.timeStamp = timeStamp;
        this.timestampMs = timestampMs;
        this.liveFlag = (byte) liveFlag;
        this.panState = new PanState(panFlags);
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.frmData = frmData;
    }

    /** Header layout (little endian): codec(2) flags(1) inloss(1) frmNo(4) timeStamp(4) timestampMs(4)
     *  liveFlag(1) panFlags(1) width(2) height(2) outloss(1) reserved(1). */
    public static AVFrame parse(byte[] header, byte[] payload) {
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        short codec = b.getShort();
        byte flags = b.get();
        byte inloss = b.get();
        int frmNo = b.getInt();
        int ts = b.getInt();
        int tsMs = b.getInt();
        int live = b.get() & 0xff;
        int pan = b.get() & 0xff;
        int w = b.getShort() & 0xffff;
        int h = b.getShort() & 0xffff;
        byte outloss = b.get();
        AVFrame frame = new AVFrame(codec, flags, frmNo, ts, tsMs, live, pan, w, h, payload);
        frame.inloss = inloss;
        frame.outloss = outloss;
        return frame;
    }

    public static byte[] header(short codec, byte flags, int frmNo, int timeStamp, int timestampMs,
                                int liveFlag, int panFlags, int width, int height) {
        ByteBuffer b = ByteBuffer.allocate(FRAMEINFO_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(codec).put(flags).put((byte) 0).putInt(frmNo).putInt(timeStamp).putInt(timestampMs)
                .put((byte) liveFlag).put((byte) panFlags).putShort((short) width).putShort((short) height)
                .put((byte) 0).put((byte) 0);
        return b.array();
    }

    public short getCodecId() {
        return codecId;
    }

    public int getFrmNo() {
        return frmNo;
    }

    public int getFrmSize() {
        return frmData == null ? 0 : frmData.length;
    }

    /** Seconds, device time. */
    public int getTimeStamp() {
        return timeStamp;
    }

    public int getTimestamp_ms() {
        return timestampMs;
    }

    public byte getInloss() {
        return inloss;
    }

    public byte getOutloss() {
        return outloss;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isIFrame() {
        return (flags & FLAG_IFRAME) != 0;
    }

    public boolean isCovered() {
        return (flags & FLAG_COVERED) != 0;
    }

    public boolean isInPrivacyMode() {
        return (flags & FLAG_PRIVACY) != 0;
    }

    public boolean isLive() {
        return (liveFlag & 0x01) != 0;
    }

    /** The pan/tilt state bits a PTZ camera reports with every frame. */
    public static class PanState {
        public static final int MOVING = 0x01;
        public static final int CRUISE = 0x02;
        public static final int MOVE_TRACK = 0x04;
        public static final int X_BORDER = 0x08;
        public static final int Y_BORDER = 0x10;
        public static final int PANORAMA_CAPTURING = 0x20;
        public static final int PRESET = 0x40;

        private final int bits;

        public PanState(int bits) {
            this.bits = bits;
        }

        public boolean isPanMoving() {
            return (bits & MOVING) != 0;
        }

        public boolean isCuriseState() {
            return (bits & CRUISE) != 0;
        }

        public boolean isMoveTrackState() {
            return (bits & MOVE_TRACK) != 0;
        }

        public boolean isXBorderState() {
            return (bits & X_BORDER) != 0;
        }

        public boolean isYBorderState() {
            return (bits & Y_BORDER) != 0;
        }

        public boolean isPanoramaCapturingState() {
            return (bits & PANORAMA_CAPTURING) != 0;
        }

        public boolean isPresetState() {
            return (bits & PRESET) != 0;
        }
    }
}
