/*
 * Checks the video paths of the bridge under Robolectric. avCodecCreate places an image view,
 * inside a frame on parentPanel, that shows decoded pictures, saves a snapshot, moves on rotation
 * and closes per slot. h264Decoder pushes access units through a device MediaCodec on a decode
 * thread and sends each picture to the page as I420. The MP4 mixer writes video and audio tracks
 * into a file, with ids limited to 1..255. Each test gets a fresh activity, and the sample streams
 * come from NativeTest.
 */
package www.vscomm.net.webview;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import comm.Application.AppStarter;
import www.vscomm.net.jni.NativeTest;
import www.vscomm.net.res.R;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the full-slots test last: if it hangs, it holds the mixers' lock
public class VideoTest {
    /**
     * A new folder per test, removed afterwards, for snapshots and recordings.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private H5WebView screen;
    private JsBridge hsjs;
    private ViewGroup panel;

    @Before
    public void start() throws Exception {
        screen = AppStarter.start();
        hsjs = screen.jsBridge;
        panel = screen.findViewById(R.id.parentPanel);
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String js() { return shadowOf(H5WebView.webView).getLastEvaluatedJavascript(); }

    /**
     * Compares a view's placement as RelativeLayout margins and size, in the order x, y, width,
     * height.
     */
    static void assertFrame(View v, int x, int y, int w, int h) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
        assertEquals(Arrays.asList(x, y, w, h), Arrays.asList(p.leftMargin, p.topMargin, p.width, p.height));
    }

    @Test
    public void videoViewShowsPicturesSavesTenthTurnsCapturesAndCloses() throws Exception {
        File snap = new File(tmp.getRoot(), "snap/cam.jpg");
        // The snap directory does not exist yet; the later decodeFile shows it is created when the
        // snapshot is written.
        int id = hsjs.avCodecCreate(10, 20, 300, 200, snap.getPath());
        idle();
        View frame = (View) screen.imageViews[id].getParent();
        assertSame(panel, frame.getParent());
        // The frame is two pixels taller than requested: 200 becomes 202.
        assertFrame(frame, 10, 20, 300, 202);
        for (byte[] au : NativeTest.pictures()) hsjs.avCodecDecoder(id, au);
        idle();
        // The view shows 160×120 pictures, while the saved snapshot is 640×360.
        Bitmap shown = ((BitmapDrawable) screen.imageViews[id].getDrawable()).getBitmap();
        assertEquals(Arrays.asList(160, 120), Arrays.asList(shown.getWidth(), shown.getHeight()));
        int[] pixels = new int[160 * 120];
        shown.getPixels(pixels, 0, 160, 0, 0, 160, 120);
        // More than one distinct pixel value shows a real picture rather than a blank fill.
        assertTrue(Arrays.stream(pixels).distinct().count() > 1);
        Bitmap saved = BitmapFactory.decodeFile(snap.getPath());
        assertEquals(Arrays.asList(640, 360), Arrays.asList(saved.getWidth(), saved.getHeight()));

        // Rotation 90 requests landscape and moves the frame to the new place, again two pixels
        // taller than asked.
        hsjs.avCodecSetRotation(id, 0, 5, 320, 240, 90);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertFrame(frame, 0, 5, 320, 242);

        hsjs.avCodecCapturePhoto(id, "shot");
        idle();
        assertTrue(js().startsWith("javascript:shot('") && js().endsWith("')"));
        // Skipping 17 characters drops javascript:shot(' and dropping the last two removes ').
        byte[] jpeg = Base64.getDecoder().decode(js().substring(17, js().length() - 2));
        // The captured photo has the shown picture's width, 160, not the snapshot's 640.
        assertEquals(160, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        hsjs.avCodecClose(id);
        idle();
        assertNull(frame.getParent());
    }

    @Test
    public void closingOneViewLeavesTheOthers() throws Exception {
        int a = hsjs.avCodecCreate(0, 0, 10, 10, null), b = hsjs.avCodecCreate(0, 20, 10, 10, null);
        idle();
        View fa = (View) screen.imageViews[a].getParent(), fb = (View) screen.imageViews[b].getParent();
        hsjs.avCodecClose(a);
        idle();
        assertNull(fa.getParent());
        assertSame(panel, fb.getParent());
        hsjs.avCodecClose(b);
        idle();
        assertNull(fb.getParent());
        hsjs.avCodecDecoder(b, NativeTest.pictures().get(0)); // a frame late for its closed slot
        // Nothing is asserted: the late frame only has to not throw on the main looper.
        idle();
    }

    /**
     * A device H.264 decoder giving 8x4 NV12 pictures (Y 0..31, U 0x40.., V 0x80..), rows stride
     * bytes apart and the chroma plane after sliceHeight rows; a stride of 0 gives no layout keys.
     */
    static CodecConfig device(int stride, int sliceHeight) {
        // The output buffer holds one NV12 picture at the padded size: stride 16 and slice height
        // 6 give 16 × 6 × 3/2 = 144 bytes, while no layout (0, 0) gives 8 × 4 × 3/2 = 48.
        return new CodecConfig(64 * 1024, Math.max(stride, 8) * Math.max(sliceHeight, 4) * 3 / 2, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Consumes the whole input.
                in.position(in.limit());
                int row = Math.max(stride, 8);
                // Luma value i goes to row i/8, column i%8, with rows stride bytes apart, so
                // padding bytes stay zero.
                for (int i = 0; i < 32; i++) out.put(i / 8 * row + i % 8, (byte) i);
                for (int k = 0; k < 8; k++) {
                    // Chroma starts after sliceHeight rows, and the 8 U/V pairs form two
                    // interleaved rows of four. For stride 16, slice 6 and k = 5, at = 96 + 16 + 2
                    // = 114, so 0x45 goes to 114 and 0x85 to 115.
                    int at = row * Math.max(sliceHeight, 4) + k / 4 * row + k % 4 * 2;
                    out.put(at, (byte) (0x40 + k)).put(at + 1, (byte) (0x80 + k));
                }
                out.position(out.limit());
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_WIDTH, 8);
                format.setInteger(MediaFormat.KEY_HEIGHT, 4);
                // With no layout keys the expected output is the same, so the picture must be read
                // as tightly packed 8×4.
                if (stride == 0) return;
                format.setInteger("stride", stride);
                format.setInteger("slice-height", sliceHeight);
            }
        });
    }

    /** The device's codecs, counting their releases. */
    @Implements(MediaCodec.class)
    public static class ReleaseCountingCodec extends ShadowMediaCodec {
        /**
         * Static, so releases are counted across codecs and runs; each test compares the count
         * before and after.
         */
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void native_release() {
            released.incrementAndGet();
        }
    }

    @Test
    @Config(shadows = ReleaseCountingCodec.class)
    public void h264PicturesReachThePageAsI420() throws Exception {
        // Runs once with no layout keys and once with padded rows (stride 16, slice height 6);
        // both must yield the same I420 bytes.
        for (int[] layout : new int[][] {{0, 0}, {16, 6}}) h264PicturesReachThePageAsI420(layout[0], layout[1]);
    }

    void h264PicturesReachThePageAsI420(int stride, int sliceHeight) throws Exception {
        // Each run registers its own device decoder for AVC before creating the bridge's decoder.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, device(stride, sliceHeight));
        long id = hsjs.h264DecoderCreate();
        int released = ReleaseCountingCodec.released.get();
        assertTrue(id > 8800);
        List<byte[]> aus = NativeTest.pictures();
        // Three access units are pushed, and only the first is flagged true.
        for (int i = 0; i < 3; i++) hsjs.h264DecoderPushFrame(id, aus.get(i), i == 0);
        byte[] i420 = new byte[48];
        for (int i = 0; i < 32; i++) i420[i] = (byte) i;
        // Expected I420 is the 32 luma bytes packed, then the 8 U values, then the 8 V values,
        // split out of the interleaved pairs with all padding removed.
        for (int k = 0; k < 8; k++) { i420[32 + k] = (byte) (0x40 + k); i420[40 + k] = (byte) (0x80 + k); }
        String yuv = "javascript:H264Decoder.onYUV420(" + id + ",'" + Base64.getEncoder().encodeToString(i420) + "')";
        // One size call with 8×4 comes first, then one picture per access unit.
        assertEquals(Arrays.asList("javascript:H264Decoder.onSize(" + id + ",8,4)", yuv, yuv, yuv), pageCalls(4));
        hsjs.h264DecoderDestroy(id);
        // Destroy ends the decode thread asynchronously, so wait up to 3 s for it to go.
        for (long end = System.currentTimeMillis() + 3000; decodeThreads() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        assertEquals(0, decodeThreads());
        // The device codec is released exactly once.
        assertEquals(released + 1, ReleaseCountingCodec.released.get());
    }

    /** The next n scripts the page gets, running the main looper as posts arrive. */
    static List<String> pageCalls(int n) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        String last = js();
        // Allows up to 5 s of real time; results are posted by the decode thread, so when the
        // looper is idle the loop sleeps briefly and tries again.
        for (long end = System.currentTimeMillis() + 5000; calls.size() < n && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(5); continue; }
            // Runs one task at a time, so each script is captured before the next one replaces it.
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Compared by identity rather than equals, so identical scripts in a row still count
            // as separate calls.
            if (js() != last) calls.add(last = js());
        }
        return calls;
    }

    static long decodeThreads() {
        // Counts live threads whose class is a nested class named DecodeThread, in any outer
        // class.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("$DecodeThread")).count();
    }

    @Test
    public void recordingWritesMp4() throws Exception {
        File mp4 = new File(tmp.getRoot(), "rec.mp4");
        int id = hsjs.MP4MixerCreate();
        assertTrue(id >= 1 && id <= 255);
        hsjs.MP4MixerSetFilePath(id, mp4.getPath());
        List<byte[]> aus = NativeTest.pictures();
        // Video is stream 0, with flag 1 on the first access unit only; audio is stream 1, with
        // every AAC frame flagged. Each add returns 0.
        for (byte[] au : aus) assertEquals(0, hsjs.MP4MixerAddFrame(id, (byte) 0, (byte) (au == aus.get(0) ? 1 : 0), au, au.length));
        for (byte[] f : NativeTest.aacFrames()) assertEquals(0, hsjs.MP4MixerAddFrame(id, (byte) 1, (byte) 1, f, f.length));
        assertEquals(0, hsjs.MP4MixerConvert(id));
        hsjs.MP4MixerClose(id);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(mp4.toPath()));
        List<String> handlers = new ArrayList<>();
        // Collects each track's handler type while walking the boxes, so the list follows the
        // track order in the file.
        NativeTest.boxes(b, 0, b.limit(), handlers);
        assertEquals("ftyp", NativeTest.type(b, 0));
        assertEquals(Arrays.asList("vide", "soun"), handlers);
    }

    @Test
    public void recordingZeroWhenSlotsFull() throws Exception {
        // Creates and closes until the allocator hands out 1, then closes that too, so all 255
        // slots are free before filling them.
        for (int id; (id = hsjs.MP4MixerCreate()) != 1; ) hsjs.MP4MixerClose(id);
        hsjs.MP4MixerClose(1);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 255; i++) ids.add(hsjs.MP4MixerCreate());
        // 255 distinct ids, all in 1..255, mean every slot is now taken.
        assertEquals(255, ids.stream().distinct().filter(id -> id >= 1 && id <= 255).count());
        // The 256th create runs on a daemon thread with a 5 s limit, so a hang fails the test
        // instead of blocking the run; 0 means no slot is free.
        FutureTask<Integer> full = new FutureTask<>(hsjs::MP4MixerCreate);
        Thread t = new Thread(full);
        t.setDaemon(true);
        t.start();
        assertEquals(0, (int) full.get(5, TimeUnit.SECONDS));
        // Frees every slot again for the tests that follow.
        for (int id : ids) hsjs.MP4MixerClose(id);
    }
}
