/*
 * Cloud API stand-in: draws a captcha code as a PNG picture (dark digits from a 3x5 dot font on a
 * light ground), for the register and reset screens to show.
 */
package standin.cloud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Captcha {
    private static final String[] FONT = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
    };
    private static final int DOT = 6;

    private Captcha() {
    }

    static byte[] png(String digits) {
        int w = (digits.length() * 4 + 1) * DOT;
        int h = 7 * DOT;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0xF2F2E8);
            }
        }
        for (int i = 0; i < digits.length(); i++) {
            String glyph = FONT[digits.charAt(i) - '0'];
            for (int k = 0; k < 15; k++) {
                if (glyph.charAt(k) == '1') {
                    int x0 = (1 + i * 4 + k % 3) * DOT;
                    int y0 = (1 + k / 3) * DOT;
                    for (int y = y0; y < y0 + DOT; y++) {
                        for (int x = x0; x < x0 + DOT; x++) {
                            img.setRGB(x, y, 0x202050);
                        }
                    }
                }
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
