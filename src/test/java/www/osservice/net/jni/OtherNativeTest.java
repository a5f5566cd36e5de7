/*
 * Robolectric tests of the osservice Native wrappers: the slot tables behind Mp4Mixer and
 * AvDecoder, an AvDecoder slot that feeds a screen image and saves a JPEG, the boxes of the MP4
 * the mixer writes, and the AAC decoder and ADPCM encoder. Each test starts the app with
 * AppStarter and then builds an osservice H5WebView, whose cache directory holds the files
 * written. Frames come from NativeTest.pictures and the frames.aac test resource.
 */
package www.osservice.net.jni;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import comm.Application.AppStarter;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import www.osservice.net.webview.H5WebView;
import www.vscomm.net.jni.NativeTest;
import www.vscomm.net.res.R;

@RunWith(RobolectricTestRunner.class)
public class OtherNativeTest {
    H5WebView screen;

    @Before
    public void start() throws Exception {
        AppStarter.start();
        // Built with no intent, apart from the vscomm screen that AppStarter opens.
        screen = Robolectric.buildActivity(H5WebView.class).setup().get();
    }

    @Test
    public void fullSlotTablesAnswerZero() throws Exception {
        // Slots 1 to 255 of both tables get one shared object, so no slot is free; slot 0 stays
        // empty.
        Arrays.fill(Native.Mp4Mixer.instances, 1, 256, new Native.Mp4Mixer());
        Arrays.fill(Native.AvDecoder.instances, 1, 256, new Native.AvDecoder());
        Native.Mp4Mixer.lastIndex = Native.AvDecoder.lastIndex = 1; // as in a fresh process
        // Both creates run on a side thread, so if a full table made them spin, the 5-second get
        // fails the test instead of hanging it; 0 means no slot was handed out.
        FutureTask<List<Integer>> creates = new FutureTask<>(() -> Arrays.asList(Native.Mp4Mixer.create(), Native.AvDecoder.create(null)));
        Thread t = new Thread(creates);
        t.setDaemon(true); // a scan that never ends holds the table's lock
        t.start();
        assertEquals(Arrays.asList(0, 0), creates.get(5, TimeUnit.SECONDS));
        // Closing slot 1 closes the shared object, and the tables are then emptied so later tests
        // find free slots.
        Native.Mp4Mixer.closeAt(1);
        Native.AvDecoder.close(1);
        Arrays.fill(Native.Mp4Mixer.instances, null);
        Arrays.fill(Native.AvDecoder.instances, null);
    }

    static byte[] read(String name) throws Exception {
        // Reads a whole classpath resource; for an unknown name getResourceAsStream returns null,
        // and this throws NullPointerException.
        return OtherNativeTest.class.getClassLoader().getResourceAsStream(name).readAllBytes();
    }

    @Test
    public void avDecoderSlotShowsTheClipAndSavesTheTenthPicture() throws Exception {
        File jpeg = new File(screen.getCacheDir(), "shots/10.jpg");
        // The JPEG path given to create is where the decoder writes the tenth picture.
        int id = Native.AvDecoder.create(jpeg.getPath()), decoded = 0;
        // An image slot with the decoder's id at 0,0, sized 160x120, so decoded pictures can show
        // in it.
        screen.addImageView(id, 0, 0, 160, 120);
        for (byte[] frame : NativeTest.pictures()) {
            // decodeAt returns 0 when no picture comes out, otherwise width<<16|height, so a
            // 160x120 picture gives 10485760+120 = 10485880.
            int wh = Native.AvDecoder.decodeAt(id, frame);
            if (wh != 0) decoded++;
            assertTrue(wh == 0 || wh == (160 << 16 | 120));
        }
        assertEquals(12, decoded);
        // Idling the main looper lets posted bitmap updates reach the image view before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup slot = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.imgListLayout)).getChildAt(0);
        assertEquals(160, ((BitmapDrawable) ((ImageView) slot.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        Bitmap saved = BitmapFactory.decodeFile(jpeg.getPath());
        // The saved JPEG is 640x360 rather than the clip's 160x120, so the saved picture is not
        // the raw decode size.
        assertEquals(Arrays.asList(640, 360), Arrays.asList(saved.getWidth(), saved.getHeight()));
        Native.AvDecoder.close(id);
    }

    @Test
    public void mp4MixerWritesVideoAndAudio() throws Exception {
        File mp4 = new File(screen.getCacheDir(), "rec.mp4");
        // create returns the slot id that every later ...At call takes.
        int id = Native.Mp4Mixer.create();
        Native.Mp4Mixer.setFilePathAt(id, mp4.getPath());
        // Pictures go in with type byte 0 and the AAC stream with type 1; each call must return 0.
        for (byte[] frame : NativeTest.pictures()) assertEquals(0, Native.Mp4Mixer.addFrameAt(id, (byte) 0, (byte) 0, frame, frame.length));
        byte[] aac = read("frames.aac");
        // The whole frames.aac file goes in as one call.
        assertEquals(0, Native.Mp4Mixer.addFrameAt(id, (byte) 1, (byte) 0, aac, aac.length));
        assertEquals(0, Native.Mp4Mixer.convertAt(id));
        Native.Mp4Mixer.closeAt(id);
        // ISO-8859-1 maps each byte to one char, so string indices equal file offsets; bytes 4 to
        // 7 of the first box hold its type.
        String box = new String(Files.readAllBytes(mp4.toPath()), "ISO-8859-1");
        assertEquals("ftyp", box.substring(4, 8));
        // The box types are found as text anywhere in the file, not by walking the box tree.
        assertTrue(box.contains("moov") && box.contains("avc1") && box.contains("mp4a"));
    }

    @Test
    public void aacDecoderAndAdpcmEncoderRunThroughTheLibrary() throws Exception {
        byte[] aac = read("frames.aac");
        // The ADTS frame length is 13 bits spread over header bytes 3 to 5: the low two bits of
        // byte 3, all of byte 4 and the top three bits of byte 5.
        int len = (aac[3] & 3) << 11 | (aac[4] & 0xff) << 3 | (aac[5] & 0xff) >> 5;
        Native.AacDecoder decoder = new Native.AacDecoder();
        short[] pcm = new short[4096];
        // Only the first frame is decoded, which yields 1024 samples.
        assertEquals(1024, decoder.decode(pcm, Arrays.copyOf(aac, len)));
        assertTrue(decoder.channels == 1 && decoder.bitrate > 0);
        // Eight zero bytes are no ADTS frame, and decode answers -1.
        assertEquals(-1, decoder.decode(pcm, new byte[8]));
        decoder.close();

        Native.AdpcmEncoder encoder = new Native.AdpcmEncoder();
        // 505 samples fill the 256-byte block that encode returns.
        short[] tone = new short[505];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(i / 5.0));
        byte[] block = new byte[256];
        assertEquals(256, encoder.encode(block, tone, tone.length));
        // Byte 2 is zero in the first block and nonzero in the second, so the encoder carries
        // state from call to call; after reset it matches the first block again.
        assertEquals(0, block[2]);
        encoder.encode(block, tone, tone.length);
        assertNotEquals(0, block[2]);
        encoder.reset();
        encoder.encode(block, tone, tone.length);
        assertEquals(0, block[2]);
        encoder.close();
    }
}
