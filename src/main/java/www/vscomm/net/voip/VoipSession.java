/*
 * Keeps a fixed table of voice sessions addressed by small integer ids, each pairing a player and
 * a recorder at 16000 Hz. createSession switches system audio to communication mode with
 * speakerphone on and returns the new id. The static helpers route packets, reads, messages and
 * recording toggles to the session with that id and do nothing for an empty slot. destroySession
 * stops both halves and restores normal audio mode.
 */
package www.vscomm.net.voip;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import www.vscomm.net.webview.H5WebView;

public class VoipSession {
    /**
     * Starts at 1, so the first session created gets id 2 and the next gets 3.
     */
    static int lastCreatedId = 1;

    private int id;
    VoipPlayer player;
    VoipRecorder recorder;
    public VoipSession(int id){
        this.id = id;
        AudioManager am = (AudioManager) H5WebView.instance.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        am.setSpeakerphoneOn(true);
        player = new VoipPlayer(16000);
        recorder = new VoipRecorder(16000);
    }

    static VoipSession[] sessions = new VoipSession[256];

    // Slot 0 is never used, so a return value of 0 means no free slot.
    public static int createSession(){
        synchronized (sessions) {
            // i = i % 255 + 1 cycles through 1 to 255, for example 254 → 255 → 1; the scan stops
            // on reaching lastCreatedId, so that slot itself is not examined.
            for (int i = lastCreatedId + 1; i != lastCreatedId; i = i % (sessions.length - 1) + 1) {
                // Reached only when lastCreatedId is 255, where the scan would otherwise start at
                // 256.
                if (i >= sessions.length) i = 1;
                if (sessions[i] == null) {
                    Log.i("HSVoip", "create=" + i);
                    sessions[i] = new VoipSession(i);
                    lastCreatedId = i;
                    return i;
                }
            }
            Log.e("HSVoip", "create full");
            return 0;
        }
    }

    /**
     * size is not used; the table is indexed directly, so id must lie between 0 and 255.
     */
    public static String readAdpcm(int id, int size) {
        VoipSession session = sessions[id];
        return session != null ? session.recorder.readEncodedAudio() : "";
    }

    public static String setMessage(int id, String msg) {
        VoipSession session = sessions[id];
        if (session != null) session.recorder.setText(msg);
        return "";
    }

    public static void destroySession(int id){
        synchronized (sessions) {
            if (sessions[id] != null) {
                Log.i("HSVoip", "destroy=" + id);
                sessions[id].player.stop();
                sessions[id].recorder.release();
                sessions[id] = null;

                AudioManager am = (AudioManager) H5WebView.instance.getSystemService(Context.AUDIO_SERVICE);
                // Mode and speakerphone are reset on every destroy, even while other sessions
                // remain in the table.
                am.setMode(AudioManager.MODE_NORMAL);
                am.setSpeakerphoneOn(false);
            }
        }
    }

    public static void enqueueAudio(int id, byte[] voice){
        if (sessions[id] == null) return;
        sessions[id].player.enqueue(voice);
    }
    public static void setRecording(int id, int is_start){
        if (sessions[id] != null) {
            // Any value other than 1 stops recording.
            if(is_start == 1) {
                sessions[id].recorder.startRecording();
            }
            else {
                sessions[id].recorder.stopRecording();
            }
        }
    }
}
