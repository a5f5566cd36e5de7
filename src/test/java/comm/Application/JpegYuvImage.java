/*
 * A Robolectric shadow for YuvImage. compressToJpeg converts the NV21 bytes inside the given
 * rectangle to RGB one pixel at a time into a BufferedImage, then writes it through ImageIO's JPEG
 * writer to the stream, with the quality argument unused.
 */
package comm.Application;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's YuvImage has no JPEG encoder; this one encodes NV21 as a device does.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        byte[] d = real.getYuvData();
        int w = real.getWidth(), h = real.getHeight();
        BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                // NV21 holds a w*h luma plane, then one interleaved V,U pair for each 2x2 block;
                // the pair's row is y/2 and x&~1 rounds x down to an even column, so with w=4 and
                // h=2 pixel (3,1) reads chroma at 8+0+2=10.
                int c = w * h + (y / 2) * w + (x & ~1);
                int l = (d[y * w + x] & 0xff) - 16, v = (d[c] & 0xff) - 128, u = (d[c + 1] & 0xff) - 128;
                // BT.601 limited-range conversion from luma and the two chroma offsets; each
                // channel is clipped to 0..255 before being packed as 0xRRGGBB.
                int red = clip(1.164 * l + 1.596 * v), green = clip(1.164 * l - 0.813 * v - 0.391 * u), blue = clip(1.164 * l + 2.018 * u);
                img.setRGB(x - r.left, y - r.top, red << 16 | green << 8 | blue);
            }
        }
        try {
            return ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            return false;
        }
    }

    private static int clip(double c) {
        // The cast truncates toward zero before clamping, so 255.9 gives 255 and -3.2 gives 0.
        return Math.max(0, Math.min(255, (int) c));
    }
}
