/*
 * Plays a stream of encoded voice packets through a mono 16-bit voice-call AudioTrack. Callers
 * push packets with enqueue, and a background thread started by the constructor polls the shared
 * concurrent queue. That thread decodes each packet with the native AAC decoder into a 16 KiB
 * buffer and writes the PCM to the track. stop only clears the running flag; the playback thread
 * then empties the queue and releases the track and the decoder itself, so no decode can overlap
 * their release.
 */
package www.vscomm.net.voip;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

import www.vscomm.net.jni.Native;

public class VoipPlayer {
    private AudioTrack track;
    /**
     * Set to false only by stop and never back to true; both the playback loop and enqueue check
     * it.
     */
    private volatile boolean running = true;
    private int minBufferSize;
    private static boolean started = false;
    public static int maxBufferBytes = 30000;

    Queue<byte[]> audioQueue = new ConcurrentLinkedQueue<byte[]>();

    public VoipPlayer(int sampleRate) {
        start(sampleRate);
    }

    /**
     * Called only by the playback thread after its loop ends, so closing the decoder here cannot
     * race a decode call.
     */
    private void releaseTrack() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
        decoder.close();
    }

    /**
     * Returns before the track is released: the playback thread sees the flag after its current
     * decode or its sleep of up to 80 ms, then cleans up.
     */
    public void stop() {
        if (!running) return;
        running = false;
        Log.i("VoipPlay", "@destroy@");
    }

    public void enqueue(byte[] voice) {
        if (!running) return;
        audioQueue.add(voice);
    }

    /**
     * Field initializers run before the constructor body, so the decoder already exists when start
     * launches the thread, even though it is declared below the constructor.
     */
    public Native.AACDecoder decoder = new Native.AACDecoder();

    public boolean start(final int sampleRateInHz) {
        if (track != null) return false;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        started = false;
        // The track buffer is ten times the platform minimum, which leaves room for bursts of
        // decoded PCM before a streaming write has to wait.
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 10, AudioTrack.MODE_STREAM);
        if (track != null) {
            track.play();
        }

        // Playback thread: decodes queued packets and writes them to the track until stopped.
        new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

                final JSONArray timeBuffer = new JSONArray();
                final long startTime = System.currentTimeMillis();

                final int PAI = 1024;
                // 16 × 1024 = 16384 bytes of decoded PCM per packet; decode reports how many bytes
                // it filled, and only a positive count is written.
                final byte[] buffer = new byte[PAI * 16];

                while (running) {
                    if (track == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    byte[] voice = audioQueue.poll();
                    if (voice != null) {
                        int pcm_len = decoder.decode(buffer, voice);
                        if (pcm_len > 0) track.write(buffer, 0, pcm_len);
                    }
                    else {
                        try {
                            // With nothing queued the thread sleeps 80 ms instead of spinning,
                            // which can delay the next packet by up to that much.
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.i("VoipPlay", "@exit@");
                // Unplayed packets are dropped here; enqueue already refuses new ones because
                // running is false.
                audioQueue.clear();
                releaseTrack();
                Log.i("VoipPlay", "@exit ok@");
            }
        }.start();

        return true;
    }
}
