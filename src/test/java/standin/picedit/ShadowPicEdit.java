/*
 * Stand-in for the native panorama library "ppam" behind com.syvolin.yicamera.picture.process.PicEdit
 * (a JNI library that can't be had on a JVM host), as a Robolectric shadow: the class's static block
 * (which only loads the library) is skipped, and llppath stitches here. The formula names the frames'
 * files, each followed by ';'; they are read as JPEG and joined left to right in that order, at the
 * first frame's height. params gets the picture's width, height and row stride; the answer holds four
 * bytes per pixel (red, green, blue, then an unused fourth), or is null when a frame can't be read.
 * The last two arguments (PanoramaTask hands in its angle and mirror flip) aren't used by this stand-in.
 */
package standin.picedit;

import com.syvolin.yicamera.picture.process.PicEdit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PicEdit.class)
public class ShadowPicEdit {

    @Implementation
    protected static void __staticInitializer__() {
        // The static block only loads the native library.
    }

    @Implementation
    protected byte[] llppath(String formula, int[] params, int width, int height) {
        List<BufferedImage> frames = new ArrayList<>();
        int panoramaWidth = 0;
        try {
            for (String path : formula.split(";")) {
                BufferedImage frame = path.isEmpty() ? null : ImageIO.read(new File(path));
                if (frame == null) {
                    return null;
                }
                frames.add(frame);
                panoramaWidth += frame.getWidth();
            }
        } catch (IOException e) {
            return null;
        }
        int panoramaHeight = frames.get(0).getHeight();
        byte[] pixels = new byte[panoramaWidth * panoramaHeight * 4];
        int left = 0;
        for (BufferedImage frame : frames) {
            for (int y = 0; y < Math.min(panoramaHeight, frame.getHeight()); y++) {
                for (int x = 0; x < frame.getWidth(); x++) {
                    int rgb = frame.getRGB(x, y);
                    int at = (y * panoramaWidth + left + x) * 4;
                    pixels[at] = (byte) (rgb >> 16);
                    pixels[at + 1] = (byte) (rgb >> 8);
                    pixels[at + 2] = (byte) rgb;
                }
            }
            left += frame.getWidth();
        }
        params[0] = panoramaWidth;
        params[1] = panoramaHeight;
        params[2] = panoramaWidth * 4;
        return pixels;
    }
}
