/*
 * Loads the hsnet JNI library once for the class and tests it through the vscomm Native classes on
 * the clip.h264 and frames.aac resources. pictures and aacFrames cut those resources into the
 * units the native calls take, and OtherNativeTest reuses pictures; boxes walks MP4 box headers to
 * list track handler types.
 */
package www.vscomm.net.jni;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JNI library (src/main/jni/hsnet.c) through the Java classes, on the clip and AAC frames in test resources. */
@RunWith(RobolectricTestRunner.class)
public class NativeTest {
    static { System.loadLibrary("hsnet"); }

    /**
     * A fresh folder for each test, removed after it, for files the mixer writes.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] resource(String name) throws IOException {
        // The leading slash makes the name absolute on the classpath instead of relative to this
        // package.
        try (InputStream in = NativeTest.class.getResourceAsStream("/" + name)) { return in.readAllBytes(); }
    }

    /** clip.h264 (160x120, 12 pictures) cut before each access unit delimiter, 00 00 00 01 09. */
    public static List<byte[]> pictures() throws IOException {
        byte[] d = resource("clip.h264");
        List<byte[]> out = new ArrayList<>();
        // i starts at 1 so a delimiter at offset 0 does not make an empty first picture; reaching
        // the end closes the last picture, and i + 4 < d.length keeps the five-byte check in
        // bounds.
        for (int i = 1, start = 0; i <= d.length; i++)
            if (i == d.length || i + 4 < d.length && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1 && d[i + 4] == 9) {
                out.add(Arrays.copyOfRange(d, start, i));
                start = i;
            }
        return out;
    }

    /** frames.aac (16 kHz mono) cut into ADTS frames by the 13-bit length in header bytes 3-5. */
    public static List<byte[]> aacFrames() throws IOException {
        byte[] d = resource("frames.aac");
        List<byte[]> out = new ArrayList<>();
        for (int i = 0, len; i < d.length; i += len) {
            // Each length includes its own header, so i always lands on the next header; a length
            // running past the end gives a frame padded with zeros.
            len = (d[i + 3] & 3) << 11 | (d[i + 4] & 0xff) << 3 | (d[i + 5] & 0xff) >> 5;
            out.add(Arrays.copyOfRange(d, i, i + len));
        }
        return out;
    }

    @Test
    public void aacFramesDecodeTo16kMonoPcm() throws IOException {
        Native.AACDecoder decoder = new Native.AACDecoder();
        byte[] pcm = new byte[1024 * 16];
        // Each frame gives 1024 16-bit samples, returned as a count of 2048 bytes.
        for (byte[] frame : aacFrames()) assertEquals(1024 * 2, decoder.decode(pcm, frame));
        decoder.close();
    }

    /**
     * A box's 4-char type follows its 4-byte size; b must be backed by an array.
     */
    public static String type(ByteBuffer b, int at) { return new String(b.array(), at + 4, 4, US_ASCII); }

    /** Adds the handler type of each moov/trak/mdia/hdlr box between from and to. */
    public static void boxes(ByteBuffer b, int from, int to, List<String> handlers) {
        // Stops at the end or at a size below 8, which would otherwise loop or step backwards;
        // sizes are read big-endian, ByteBuffer's default.
        for (int at = from, size; at + 8 <= to && (size = b.getInt(at)) >= 8; at += size) {
            String type = type(b, at);
            if (type.equals("moov") || type.equals("trak") || type.equals("mdia")) boxes(b, at + 8, at + size, handlers);
            // type(b, at + 12) reads offset 16 of hdlr: the 8-byte header, then version and flags
            // and pre_defined at 4 bytes each, then the handler type.
            if (type.equals("hdlr")) handlers.add(type(b, at + 12));
        }
    }

    @Test
    public void zeroHandlesAndForeignInputGiveZeroOrNegative() throws IOException {
        byte[] text = "neither H.264 nor AAC".getBytes(US_ASCII), au = pictures().get(0);
        int[] pixels = new int[160 * 120];
        // Handle 0 decodes nothing and answers 0.
        assertEquals(0, Native.AVCodecDecoderRGB(0, pixels, au, 0, au.length));
        long h = Native.AVCodecCreate();
        // Text holds no H.264 picture, so the answer is 0.
        assertEquals(0, Native.AVCodecDecoderRGB(h, pixels, text, 0, text.length));
        assertEquals(0, Native.AVCodecDecoderRGB(h, new int[10], au, 0, au.length)); // picture larger than pixels
        Native.AVCodecClose(h);
        Native.AACDecoder decoder = new Native.AACDecoder();
        // An AAC decode of text answers 0 or a negative code.
        assertTrue(decoder.decode(new byte[1024 * 16], text) <= 0);
        decoder.close();
        Native.MP4Mixer mixer = new Native.MP4Mixer();
        String none = new File(tmp.getRoot(), "none.mp4").getPath();
        mixer.setFilePath(none);
        // With no valid input, both frame kinds and convert answer negative.
        assertTrue(mixer.addFrame((byte) 0, (byte) 1, text, text.length) < 0);
        assertTrue(mixer.addFrame((byte) 1, (byte) 1, text, text.length) < 0);
        assertTrue(mixer.convert() < 0);
        mixer.close();
        mixer.setFilePath(none); // handle 0 reaches the library here
    }
}
