/*
 * Drives the VoIP calls of JsBridge under Robolectric, with a fake microphone and a listener on
 * what reaches AudioTrack. The first test plays AAC frames and checks that the track gets exactly
 * what the native decoder makes of them. It then reads the microphone back as Base64 ADPCM blocks,
 * both directly and through a one-shot page callback. Other tests cover when buffered mic samples
 * are dropped, a microphone that cannot start, and the 1..255 session table running out. Mic
 * samples follow Robolectric's fake clock, which idle advances, while the recorder and player
 * threads need real time, so the loops both sleep and idle.
 */
package www.vscomm.net.voip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import comm.Application.AppStarter;
import www.vscomm.net.jni.Native;
import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class VoipTest {
    /** A microphone: 16 samples per millisecond since it was made, sample n being (short) n. */
    static class Mic implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Fake-clock time of creation; reads only return samples for time elapsed since then, so a
         * 100 ms idle makes 1600 samples available.
         */
        final long start = SystemClock.uptimeMillis();
        int pos;

        @Override public int readInShortArray(short[] a, int off, int size, boolean blocking) {
            // Returns what the clock allows and has not been read yet, capped at the caller's
            // size. pos counts samples handed out and never passes 16 times the elapsed
            // milliseconds, so n is never negative.
            int n = (int) Math.min(size, 16 * (SystemClock.uptimeMillis() - start) - pos);
            for (int i = 0; i < n; i++) a[off + i] = (short) pos++;
            return n;
        }
    }

    /** A device whose microphone cannot start. */
    @Implements(AudioRecord.class)
    public static class NoMic {
        /**
         * A minimum buffer size of -1 makes AudioRecord.getMinBufferSize report an error, which is
         * how this device's recorder fails to start.
         */
        @Implementation protected static int native_get_min_buff_size(int rate, int channels, int format) { return -1; }
    }

    /**
     * The last script run in the page, or the text null if none has run yet, since String.valueOf
     * turns a null reference into that text.
     */
    static String page() { return String.valueOf(shadowOf(H5WebView.webView).getLastEvaluatedJavascript()); }

    /**
     * Advances the fake clock by ms and runs the main-looper tasks due in that time; this is also
     * what lets the fake microphone produce samples.
     */
    static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The first sample of each block (344 Base64 characters, 256 bytes), which its header holds as is. */
    static List<Integer> heads(String text) {
        // 344 characters are 86 four-character groups, the last one padded, encoding 256 bytes.
        // Each block is encoded on its own, so the text can be cut every 344 characters.
        assertEquals(0, text.length() % 344);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 344) {
            byte[] b = Base64.decode(text.substring(i, i + 344), Base64.DEFAULT);
            assertEquals(256, b.length);
            // The first two bytes are read little-endian and sign-extended through short; for
            // example, bytes F9 01 give 0x01F9 = 505.
            out.add((int) (short) (b[0] & 0xff | b[1] << 8));
        }
        return out;
    }

    @Test
    public void callPlaysFramesAndSendsTheMicAsAdpcm() throws Exception {
        H5WebView screen = AppStarter.start();
        JsBridge js = screen.jsBridge;
        AudioManager am = screen.getSystemService(AudioManager.class);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        List<AudioTrack> tracks = new ArrayList<>();
        // The listener runs on the playing thread, so the shared buffer and list are guarded by
        // heard's monitor, which the asserts below also take.
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            synchronized (heard) { tracks.add(t); heard.write(data, 0, data.length); }
        });
        ShadowAudioRecord.setSource(new Mic());

        int id = js.HSVoipCreate();
        assertTrue(id >= 1 && id <= 255);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertTrue(am.isSpeakerphoneOn());

        byte[] d;
        try (InputStream in = getClass().getResourceAsStream("/frames.aac")) { d = in.readAllBytes(); }
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        Native.AACDecoder decoder = new Native.AACDecoder();
        byte[] buf = new byte[16384];
        for (int i = 0, len; i < d.length; i += len) {
            // ADTS frame_length is 13 bits spread over header bytes 3..5, header included. With
            // d[3]&3 = 0, d[4] = 0x2E and d[5] = 0x20, it is 368 | 1 = 369, the step to the next
            // frame.
            len = (d[i + 3] & 3) << 11 | (d[i + 4] & 0xff) << 3 | (d[i + 5] & 0xff) >> 5;
            byte[] frame = Arrays.copyOfRange(d, i, i + len);
            js.HSVoipPlay(id, frame);
            // The expected PCM comes from decoding the same frames with a separate decoder, so the
            // comparison checks that the session passes decoded audio through unchanged.
            pcm.write(buf, 0, decoder.decode(buf, frame));
        }
        decoder.close();
        // Playback runs on its own thread; wait up to 500 rounds of 10 ms of real time until 7 ×
        // 2048 bytes have arrived.
        for (int i = 0; i < 500 && heard.size() < 7 * 2048; i++) Thread.sleep(10);
        synchronized (heard) {
            assertArrayEquals(pcm.toByteArray(), heard.toByteArray());
            AudioTrack t = tracks.get(0);
            assertEquals(AudioManager.STREAM_VOICE_CALL, t.getAudioAttributes().getVolumeControlStream());
            assertEquals(16000, t.getSampleRate());
            assertEquals(1, t.getChannelCount());
        }

        js.HSVoipMicEnable(id, 1);
        // The first read after enabling drops whatever is buffered and returns empty; here nothing
        // is buffered yet because the fake clock has not moved.
        assertEquals("", js.HSVoipReadAdpcm(id, 0));
        idle(100);
        // 100 ms gives 1600 samples, enough for three 505-sample blocks (1515 samples); the
        // remaining 85 stay buffered.
        assertEquals(Arrays.asList(0, 505, 1010), heads(js.HSVoipReadAdpcm(id, 0)));

        assertEquals("", js.HSVoipReadAdpcmAsync(id, "onMicAdpcm")); // answered later, once, with the next blocks
        String sent = "";
        // A real sleep lets the recorder thread run, while idle advances the mic clock and runs
        // the post that evaluates the callback in the page.
        for (int i = 0; i < 300 && !sent.contains("onMicAdpcm"); i++) { Thread.sleep(10); idle(10); sent = page(); }
        // The script has the form func(argument). The text between the first '(' and the final ')'
        // is one quoted JSON string, which is wrapped in brackets so JSONArray unquotes it and
        // then parsed as the message object.
        JSONObject msg = new JSONObject(new JSONArray("[" + sent.substring(sent.indexOf('(') + 1, sent.length() - 1) + "]").getString(0));
        assertEquals("onMicAdpcm", msg.getString("func"));
        List<Integer> h = heads(msg.getJSONArray("param").getString(0));
        // Blocks in one answer are consecutive: each head is the previous one plus 505.
        for (int i = 1; i < h.size(); i++) assertEquals(h.get(i - 1) + 505, (int) h.get(i));
        assertFalse(VoipSession.sessions[id].recorder.textPending);
        Thread.sleep(150);
        idle(150);
        // More time and more samples bring no second call, because an async read is answered only
        // once.
        assertEquals(sent, page());

        js.HSVoipClose(id);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void micReadsKeepOrDropSamplesAndEmptySlotsGiveEmptyText() throws Exception {
        JsBridge js = AppStarter.start().jsBridge;
        Mic mic = new Mic();
        ShadowAudioRecord.setSource(mic);
        int id = js.HSVoipCreate();
        js.HSVoipMicEnable(id, 1);
        idle(50);
        assertEquals("", js.HSVoipReadAdpcm(id, 0)); // first read drops what came before it
        idle(20);
        assertEquals("", js.HSVoipReadAdpcm(id, 0)); // 320 samples: less than a block
        idle(60);
        // After the drop at sample 800 (50 ms), another 20 + 60 ms give 1280 samples: blocks start
        // at 800 and 1305, and 270 samples stay buffered.
        assertEquals(Arrays.asList(800, 1305), heads(js.HSVoipReadAdpcm(id, 0)));
        Thread.sleep(310);
        idle(100);
        assertEquals("", js.HSVoipReadAdpcm(id, 0)); // over 300 ms (wall clock) since the last read: all dropped
        // The dropping read took every sample up to now, so mic.pos is where the next kept block
        // must start.
        int from = mic.pos;
        idle(100);
        assertEquals(Arrays.asList(from, from + 505, from + 1010), heads(js.HSVoipReadAdpcm(id, 0)));

        assertEquals("", js.HSVoipReadAdpcmAsync(id, "hello"));
        js.HSVoipMicEnable(id, 0);
        js.HSVoipClose(id); // the pending request goes with the session
        Thread.sleep(150);
        idle(150);
        assertFalse(page().contains("hello"));
        // On a closed id both reads give empty text, and play or enable return without throwing.
        assertEquals("", js.HSVoipReadAdpcm(id, 0));
        assertEquals("", js.HSVoipReadAdpcmAsync(id, "hello"));
        js.HSVoipPlay(id, new byte[10]);
        js.HSVoipMicEnable(id, 1);
    }

    @Test
    @Config(shadows = NoMic.class)
    public void micThatCannotStartReadsNull() throws Exception {
        JsBridge js = AppStarter.start().jsBridge;
        int id = js.HSVoipCreate();
        js.HSVoipMicEnable(id, 1);
        // A recorder that cannot be set up makes the synchronous read return the text null, unlike
        // the empty text returned when there is simply no data.
        assertEquals("null", js.HSVoipReadAdpcm(id, 0));
        js.HSVoipClose(id);
    }

    @Test
    public void slotsRunFrom1To255ThenNoneIsFree() throws Exception {
        JsBridge js = AppStarter.start().jsBridge;
        VoipSession.lastCreatedId = 1; // as in a fresh process
        boolean[] seen = new boolean[256];
        // seen is indexed by the returned id, so an id outside 0..255 would throw here, and id 0
        // must not appear.
        for (int i = 0; i < 255; i++) seen[js.HSVoipCreate()] = true;
        assertFalse(seen[0]);
        int[] full = {-1};
        // The 256th create runs on a daemon thread so that, if it never returns, the test can
        // still finish and the JVM can exit.
        Thread t = new Thread(() -> full[0] = js.HSVoipCreate());
        t.setDaemon(true);
        t.start();
        t.join(10000);
        if (t.isAlive()) VoipSession.sessions = new VoipSession[256]; // it spins holding the lock: a fresh table for the other tests
        assertEquals("no free slot gives 0 (not a hang)", 0, full[0]);
        for (int i = 1; i < 256; i++) js.HSVoipClose(i);
        // With every slot free again, the expected 2 shows that allocation continues after the
        // previously created id instead of restarting at the lowest free slot.
        assertEquals(2, js.HSVoipCreate());
        js.HSVoipClose(2);
    }
}
