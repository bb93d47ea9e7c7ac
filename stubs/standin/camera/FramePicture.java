/*
 * Camera stand-in: the plain picture a stand-in camera films (colour bars with a white block that
 * moves a step each frame, and the pan position as a band), run-length encoded row by row in the
 * "YVF1" form that the decoder stand-in (com.xiaomi.fastvideo.VideoDecoder) turns into a bitmap; a
 * high-quality stream sends it scaled up.
 */
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FramePicture {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 180;
    private static final int[] BARS = {
            0xFFC0C0C0, 0xFFC0C000, 0xFF00C0C0, 0xFF00C000, 0xFFC000C0, 0xFFC00000, 0xFF0000C0, 0xFF202020};

    private FramePicture() {
    }

    /** One frame: bars, a 40x40 white block at a position given by the frame number; scale times as large. */
    public static byte[] encode(int frameNo, int panX, int scale) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBytes("YVF1");
            out.writeShort(WIDTH * scale);
            out.writeShort(HEIGHT * scale);
            int barWidth = WIDTH / BARS.length;
            int blockX = (frameNo * 4) % (WIDTH - 40);
            int blockY = 70;
            for (int y = 0; y < HEIGHT; y++) {
                int[] row = new int[WIDTH];
                for (int x = 0; x < WIDTH; x++) {
                    int color = BARS[Math.min(x / barWidth, BARS.length - 1)];
                    if (y >= blockY && y < blockY + 40 && x >= blockX && x < blockX + 40) {
                        color = 0xFFFFFFFF;
                    } else if (y >= HEIGHT - 10 && Math.abs(x - Math.floorMod(panX, WIDTH)) < 6) {
                        color = 0xFFFF8000;
                    }
                    row[x] = color;
                }
                for (int i = 0; i < scale; i++) {
                    writeRuns(out, row, scale);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeRuns(DataOutputStream out, int[] row, int scale) throws IOException {
        int runs = 0;
        for (int x = 0; x < row.length; x++) {
            if (x == 0 || row[x] != row[x - 1]) {
                runs++;
            }
        }
        out.writeShort(runs);
        int start = 0;
        for (int x = 1; x <= row.length; x++) {
            if (x == row.length || row[x] != row[start]) {
                out.writeShort((x - start) * scale);
                out.writeInt(row[start]);
                start = x;
            }
        }
    }
}
