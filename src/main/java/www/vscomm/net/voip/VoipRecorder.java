/*
 * Captures microphone audio at the given rate and returns it as Base64 text of native
 * ADPCM-encoded blocks. readEncodedAudio starts the AudioRecord on demand, drains samples without
 * blocking and encodes each full block of 505 samples; a partial block carries over in pcmBuffer
 * between calls. setText starts a poller thread that sends the first non-empty result to the
 * JavaScript bridge. release cancels that poller, stops capture and closes the encoder, and every
 * method that touches recorder state is synchronized on the instance.
 */
package www.vscomm.net.voip;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;

import www.vscomm.net.jni.Native;
import www.vscomm.net.webview.JsBridge;

public class VoipRecorder {
    private int sampleRate;
    private boolean isRecording;

    private int bufferSize;
    private AudioRecord recorderHandle = null;

    int writePos = 0;
    /**
     * Holds 256 * 2 - 7 = 505 samples; writePos counts how many are filled and drops to 0 whenever
     * a block is encoded or stale samples are discarded.
     */
    short[] pcmBuffer = new short[256 * 2 - 7];

    /**
     * Starts at 0, so the first read always takes the stale-discard branch.
     */
    public long nextReadTime = 0;
    public StringBuilder output = new StringBuilder();

    boolean textPending = false;
    String text = null;

    public VoipRecorder(int sampleRate) {
        this.sampleRate = sampleRate;
        isRecording = false;
    }

    synchronized void release() {
        textPending = false;
        stopRecording();
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    /**
     * If a poller is already waiting, only the text is replaced, and that poller delivers its
     * result to the newest text.
     */
    public synchronized void setText(String str) {
        text = str;
        if (textPending) return;
        textPending = true;
        // Answers the pending request with the first non-empty read, polling well within the 300 ms
        // that keeps buffered samples; release cancels it.
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    synchronized (VoipRecorder.this) {
                        if (!textPending) return;
                        String out = readEncodedAudio();
                        // Any non-empty string ends the wait, including the literal "null"
                        // returned when capture cannot start.
                        if (out.length() > 0) {
                            textPending = false;
                            JsBridge.invokeWithArray(text, new JSONArray().put(out));
                            return;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    synchronized void stopRecording() {
        if (recorderHandle != null) {
            isRecording = false;
            recorderHandle.stop();
            recorderHandle.release();
            recorderHandle = null;
        }
    }

    private Native.ADPCMEncoder encoder = new Native.ADPCMEncoder();

    synchronized void startRecording() {
        // The encoder is reset on every call, even when capture is already running, so the next
        // encoded block starts from fresh encoder state.
        encoder.reset();

        if (recorderHandle != null) return;

        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize < 0) return;

        // The queried minimum only rejects a negative error code; the buffer actually used is
        // fixed at 10100 bytes.
        bufferSize = 10100;

        recorderHandle = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        if (recorderHandle == null) return;
        recorderHandle.startRecording();
        isRecording = true;
    }

    public synchronized String readEncodedAudio() {
        output.setLength(0);
        if (!isRecording) {
            startRecording();
        }
        if (!isRecording) {
            Log.i("readAdpcm", "!isRecording");
            // Returns the four-character string "null", not a Java null.
            return "null";
        }
        long timeNow = System.currentTimeMillis();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Discard stale samples if the previous read was more than 300 ms ago.
            if (nextReadTime < timeNow) {
                while (recorderHandle.read(pcmBuffer, 0, pcmBuffer.length, AudioRecord.READ_NON_BLOCKING) >= 1);
                writePos = 0;
            }
            nextReadTime = timeNow + 300;

            byte[] adpcmOut = new byte[256];
            // At most six non-blocking reads per call; at 16000 Hz, as sessions create it, that
            // caps one call at six blocks of 505 samples, about 189 ms of audio.
            for (int i = 6; i > 0; --i) {
                int recorded = recorderHandle.read(pcmBuffer, writePos, pcmBuffer.length - writePos, AudioRecord.READ_NON_BLOCKING);
                if (recorded <= 0) break;
                writePos += recorded;
                if (writePos >= pcmBuffer.length) {
                    // Encodes exactly 505 samples into the 256-byte adpcmOut; the returned length
                    // decides how many bytes are Base64-encoded, and blocks are concatenated with
                    // no separator or line breaks.
                    int adpcmLen = encoder.encode(adpcmOut, pcmBuffer, writePos);
                    writePos = 0;
                    output.append(Base64.encodeToString(adpcmOut, 0, adpcmLen, Base64.NO_WRAP));
                }
            }
        }

        // On API levels below M nothing is read, so the result is always empty there.
        return output.toString();
    }
}
