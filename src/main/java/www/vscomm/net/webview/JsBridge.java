/*
 * Exposes native services to the page in the WebView and pushes native events back into it.
 * Methods marked @JavascriptInterface are called from JavaScript and forward to the H.264
 * decoders, VoIP sessions, native AV and MP4 slots, file helpers, camera and websocket
 * connections. Work that touches views is posted to H5WebView.uiHandler, because these methods run
 * on a WebView background thread rather than the UI thread. The static notify and invoke methods
 * go the other way: each posts a Runnable to the singleton's handler, which evaluates a JavaScript
 * callback such as HSWebSocket.onText or HSOSApi.message. getInstance must have run before any
 * static notifier, since they all reach the WebView through the instance field.
 */
package www.vscomm.net.webview;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.huawei.hms.support.log.common.Base64;

import comm.util.ImageUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.decode.VideoDecoder;
import www.vscomm.net.file.FileUtils;
import www.vscomm.net.jni.Native;
import www.vscomm.net.voip.VoipSession;

public class JsBridge {
    private H5WebView h5View;
    private Context context;
    private WebView webView;
    /**
     * Set only by getInstance, and every static notifier dereferences it.
     */
    private static JsBridge instance = null;
    // Alias used by JavaScript -> fully qualified class name for jscall
    private static HashMap<String, String> classNames = new HashMap<>();
    /**
     * Player for the current ring. messageRing stops and releases it before starting another, so
     * at most one ring plays at a time.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Last decoder id handed out. h264DecoderCreate increments it before use, so the first decoder
     * gets 8801 and the next gets 8802.
     */
    private static long decoderIdSeed = 8800;
    /**
     * Static map of live decoders by id, shared by every bridge. All access locks on the map
     * itself, so create, push and destroy calls from different threads never interleave.
     */
    private static HashMap<Long, VideoDecoder> decoders = new HashMap<>();
    /**
     * Built in the constructor with no explicit Looper, so it posts to the looper of the thread
     * that created the bridge. The notifiers and the avCodec calls use it to move work onto that
     * thread.
     */
    private Handler handler;

    /**
     * Lets the page detect that the native websocket bridge is present. It always returns true.
     */
    @JavascriptInterface
    public boolean webSocketValued() {
        return true;
    }


    @JavascriptInterface
    public void h264DecoderDestroy(long id) {
        // The decoder is stopped and removed inside the same lock, so pushFrame can never reach a
        // decoder that is being stopped. An unknown id is ignored.
        synchronized (decoders) {
            VideoDecoder decoder = decoders.get(id);
            if (decoder != null) {
                decoder.stop();
                decoders.remove(id);
                Log.e("h264", "h264DecoderDestroy:" + id);
            }
        }
    }

    @JavascriptInterface
    public long h264DecoderCreate() {
        synchronized (decoders) {
            // Incrementing and storing under the lock keeps ids unique even when several threads
            // create decoders at once.
            decoderIdSeed++;
            VideoDecoder decoder = new VideoDecoder(decoderIdSeed);
            decoders.put(decoderIdSeed, decoder);
            Log.e("h264", "h264DecoderCreate:" + decoderIdSeed);
            return decoderIdSeed;
        }
    }

    @JavascriptInterface
    public void h264DecoderPushFrame(long id, byte[] encodeData, boolean isKeyFrame) {
        synchronized (decoders) {
            VideoDecoder decoder = decoders.get(id);
            if (decoder != null) {
                // Frames for an unknown or already destroyed id are dropped without any error
                // reaching the page.
                decoder.pushFrame(0, encodeData, 0, encodeData.length, isKeyFrame);
            }
        }
    }

    /**
     * The VoIP calls pass straight through to VoipSession, keyed by the int session that
     * HSVoipCreate returned.
     */
    @JavascriptInterface
    public String HSVoipReadAdpcmAsync(int session, String msg) {
        return VoipSession.setMessage(session, msg);
    }

    @JavascriptInterface
    public String HSVoipReadAdpcm(int session, int size) {
        return VoipSession.readAdpcm(session, size);
    }

    @JavascriptInterface
    public void HSVoipPlay(int session, byte[] pcmEncoded) {
        VoipSession.enqueueAudio(session, pcmEncoded);
    }

    @JavascriptInterface
    public void HSVoipMicEnable(int session, int isWork) {
        Log.i("HSVoip", "HSVoipMicEnable=" + isWork);
        VoipSession.setRecording(session, isWork);
    }

    @JavascriptInterface
    public void HSVoipClose(int session) {
        Log.i("HSVoip", "HSVoipClose=" + session);
        VoipSession.destroySession(session);
    }

    @JavascriptInterface
    public int HSVoipCreate() {
        Log.i("HSVoip", "HSVoipCreate");
        return VoipSession.createSession();
    }

    /**
     * Creates the single bridge lazily and registers the BLECFG alias for jscall at that moment.
     * Later calls return the first bridge and ignore their arguments, so jscall resolves no alias
     * until this has run once.
     */
    public static JsBridge getInstance(H5WebView h5View, WebView webView, Context context) {
        if (null == instance) {
            instance = new JsBridge(h5View, webView, context);
            classNames.put("BLECFG", "www.vscomm.net.ble.BLECFG");
        }
        return instance;
    }

    public JsBridge(H5WebView h5View, WebView webView, Context context) {
        super();
        this.h5View = h5View;
        this.context = context;
        this.webView = webView;
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Runs the callback on the handler's thread, because WebView.evaluateJavascript must be called
     * on the thread that owns the WebView. tag is the connection id issued by WebSocketConnection,
     * not the owner tag.
     */
    public static void notifyConnect(final long tag) {
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.webView.evaluateJavascript("javascript:HSWebSocket.onConnect(" + tag + ")", null);
            }
        });
    }

    public static void notifyText(final long tag, final String message) {
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns the text into a quoted, escaped string literal, so quotes
                // or newlines in a message cannot break the script.
                instance.webView.evaluateJavascript("javascript:HSWebSocket.onText(" + tag + "," + JSONObject.quote(message) + ")", null);
            }
        });
    }

    public static void notifyDisconnect(final long tag) {
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.webView.evaluateJavascript("javascript:HSWebSocket.onDisconnect(" + tag + ")", null);
            }
        });
    }

    /**
     * Both invoke helpers funnel through here. HSOSApi.message receives one string argument whose
     * content is itself JSON.
     */
    public static void notifyMessage(final String message) {
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("HSOSMessage", "HSOSMessage_message=" + message);
                instance.webView.evaluateJavascript("javascript:HSOSApi.message(" + JSONObject.quote(message) + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Wraps the call in the envelope {"func":…,"param":[…]}. For example, func "scan" with [1]
     * reaches the page as HSOSApi.message("{\"func\":\"scan\",\"param\":[1]}").
     */
    public static void invokeWithArray(String func, JSONArray param) {
        JSONObject message = new JSONObject();
        try {
            message.put("func", func);
            message.put("param", param);
            notifyMessage(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same envelope with an object as param. A JSONException is only logged, and then
     * nothing is sent.
     */
    public static void invokeWithObject(String func, JSONObject param) {
        JSONObject message = new JSONObject();
        try {
            message.put("func", func);
            message.put("param", param);
            notifyMessage(message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getAppPath() {
        return FileUtils.filesDirectory(context);
    }

    /**
     * Tags the size with the decoder's id, so the page can match it to the handle
     * h264DecoderCreate returned.
     */
    public static void notifyVideoSize(VideoDecoder decoder, final int width, final int height) {
        final long tag = decoder.id;
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.webView.evaluateJavascript("javascript:H264Decoder.onSize(" + tag + "," + width + "," + height + ")", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    public static void notifyYuvFrame(VideoDecoder decoder, byte[] yuv) {
        final long tag = decoder.id;
        // The frame is encoded on the calling thread before posting, so the Runnable carries only
        // a string. The page receives the YUV420 bytes as Base64 text inside single quotes.
        final String frame = Base64.encode(yuv);
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.webView.evaluateJavascript("javascript:H264Decoder.onYUV420(" + tag + ",'" + frame + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI handler because capturing touches views, and this method is called off the
     * UI thread.
     */
    @JavascriptInterface
    public void avCodecCapturePhoto(final int id, final String filename) {
        H5WebView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.instance.captureImage(id, filename);
            }
        });
    }

    @JavascriptInterface
    public void avCodecClose(final int id) {
        // Close is queued on the same handler as avCodecDecoder. Decodes posted earlier for this
        // slot therefore run before the slot closes, and the image view is removed after that.
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                Native.AVDecoder.closeSlot(id);
                H5WebView.postRemoveImage(id);
            }
        });
    }

    @JavascriptInterface
    public int avCodecCreate(final int x, final int y, final int w, final int h, final String path) {
        // The native slot is created synchronously so its id can be returned at once. The matching
        // image view is added later, on the UI thread.
        final int id = Native.AVDecoder.createSlot(path);
        H5WebView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.instance.addImageView(id, x, y, w, h + 2);
            }
        });

        return id;
    }

    @JavascriptInterface
    public void avCodecDecoder(final int id, final byte[] buffer) {
        instance.handler.post(new Runnable() {
            @Override
            public void run() {
                Native.AVDecoder.decodeSlot(id, buffer);
            }
        });
    }

    @JavascriptInterface
    public void avCodecSetPos(int id, int x, int y, int w, int h) {
        return;
    }

    @JavascriptInterface
    public void avCodecSetRotation(final int id, final int x, final int y, final int w, final int h, final int rotation) {
        // Unlike avCodecCreate, this sends the rectangle directly instead of posting. The height
        // gets the same +2 as in avCodecCreate.
        H5WebView.sendImageRect(id, rotation, x, y, w, h + 2);

        return;
    }

    @JavascriptInterface
    public void messageRing(final String strType) {
        if (mediaPlayer != null) {
            try {
                // stop can throw when the player is not in a started or prepared state. Its
                // failure is ignored so that release still runs.
                mediaPlayer.stop();
            } catch (Exception e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // An empty type only silences the current ring.
        if (strType.length() < 1)
            return;

        try {
            mediaPlayer = new MediaPlayer();

            // "phone" selects the default ringtone and "message" the default notification sound.
            // Any other type sets no source, so prepare throws and the catch releases the player.
            if (strType.equals("phone"))
                mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            else if (strType.equals("message"))
                mediaPlayer.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // prepare is synchronous and blocks this bridge thread until the sound is ready to
            // start.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void uerLogin(String info_str) {
        H5WebView.handleLoginAction(info_str);
    }

    @JavascriptInterface
    public boolean doPermission(String gtype) {
        return h5View.requestPermissionGroup(gtype);
    }

    @JavascriptInterface
    public boolean checkPermission(String gtype) {
        return h5View.hasPermissionGroup(gtype);
    }

    @JavascriptInterface
    public String getLanguage() {
        // Returns the language of the first configured locale, for example "en".
        return h5View.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    @JavascriptInterface
    public String checkOS() {
        String os = "android";
        Log.e("HSJS", "checkOS");
        return os;
    }

    @JavascriptInterface
    public int checkManufacturer() {
        Log.e("HSJS", "checkManufacturer");
        return ImageUtils.getManufacturerId();
    }

    @JavascriptInterface
    public void closeCamera() {
        H5WebView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.instance.stopCamera();
            }
        });
    }

    @JavascriptInterface
    public void updatePhoto() {
        H5WebView.instance.scanMediaFiles();
    }

    @JavascriptInterface
    public void captureCamera(final int width, final int height) {
        H5WebView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.instance.requestCapture(width, height);
            }
        });
    }

    @JavascriptInterface
    public int openCamera(final int type, final int width, final int height, final String callback) {
        H5WebView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.instance.startCameraPreview(type, width, height, callback);
            }
        });
        // Always returns 0, because the preview is only posted here and its outcome is not known
        // yet.
        return 0;
    }

    @JavascriptInterface
    public String getPhotoPath() {
        return FileUtils.cameraDirectory();
    }

    @JavascriptInterface
    public void writeFile(String file, String msg) {
        FileUtils.writeFile(file, msg);
    }

    @JavascriptInterface
    public void makePath(String path) {
        FileUtils.makeDirs(path);
    }

    @JavascriptInterface
    public boolean checkFile(String file) {
        return FileUtils.fileExists(file);
    }

    @JavascriptInterface
    public void playMediaFile(String file) {
        H5WebView.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.instance.openMedia(file);
            }
        });
    }

    @JavascriptInterface
    public String enumFiles(String path, String ext) {
        return FileUtils.listFilesAsJson(path, ext);
    }

    @JavascriptInterface
    public void appExit() {
        // Ends the whole process at once, without finishing any activity.
        System.exit(0);
    }

    @JavascriptInterface
    public void setWebViewBackGroundColor(String pszColor) {
        H5WebView.setBackgroundColorHex(pszColor);
    }

    // Looks up a registered class by alias and invokes the named method on its getObj() singleton
    @JavascriptInterface
    public String jscall(String json) {
        Log.e("HSJS", json);
        try {
            JSONObject param = new JSONObject(json);
            // "clas" is an alias, not a class name. Only aliases stored in classNames resolve; any
            // other alias falls through to the error reply.
            String classname = classNames.get(param.getString("clas"));
            if (classname != null) {
                Class<?> clas = Class.forName(classname);
                Method getObj = clas.getMethod("getObj");
                // getObj is invoked with a null receiver, so the registered class must provide a
                // public static no-argument getObj.
                Object obj = getObj.invoke(null);
                // The target must be public and take exactly (JSONObject, Context). For example,
                // {"clas":"BLECFG","func":"f","param":{}} calls f(param, context) on the object
                // from getObj() and returns its String.
                Method call = clas.getMethod(param.getString("func"), JSONObject.class, Context.class);
                if (call != null) {
                    return (String) call.invoke(obj, param.getJSONObject("param"), this.context);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        Log.e("HSJS", "error");
        // Every failure lands here with Errno -1024 and the quoted request followed by ":not
        // found". This covers an unknown alias, bad JSON, a missing method, and an exception
        // thrown inside the target.
        return "{\"Errno\":-1024,\"ErrMsg\":" + JSONObject.quote(json + ":not found") + "}";
    }

    /**
     * The MP4 mixer calls pass straight through to Native.MP4Mixer, keyed by the id MP4MixerCreate
     * returns, and return its results unchanged.
     */
    @JavascriptInterface
    public void MP4MixerSetFilePath(int mixerId, String Path) {
        Log.i("MP4Mixer", "MP4MixerSetFilePath(" + mixerId + ") : " + Path);
        Native.MP4Mixer.setFilePathSlot(mixerId, Path);
    }

    @JavascriptInterface
    public int MP4MixerCreate() {
        Log.i("MP4Mixer", "MP4MixerCreate");
        return Native.MP4Mixer.create();
    }

    @JavascriptInterface
    public int MP4MixerConvert(int mixerId) {
        Log.i("MP4Mixer", "MP4MixerConvert");
        return Native.MP4Mixer.convertSlot(mixerId);
    }

    @JavascriptInterface
    public void MP4MixerClose(int mixerId) {
        Log.i("MP4Mixer", "MP4MixerClose");
        Native.MP4Mixer.closeSlot(mixerId);
    }

    @JavascriptInterface
    public int MP4MixerAddFrame(int mixerId, byte stream, byte type, byte[] data, int size) {
        return Native.MP4Mixer.addFrameSlot(mixerId, stream, type, data, size);
    }

    /**
     * tag is the page's owner tag, and opening again with the same tag drops that owner's earlier
     * connection. The returned id, not the tag, identifies this connection in sends and in later
     * HSWebSocket callbacks.
     */
    @JavascriptInterface
    public long webSocketConnect(long tag, String url) {
        return WebSocketConnection.open(tag, url);
    }

    @JavascriptInterface
    public void webSocketDisconnect(long socket) {
        WebSocketConnection.close(socket);
    }

    @JavascriptInterface
    public int webSocketSendText(long socket, String text) {
        // Returns -5 for an unknown socket id and 0 otherwise, even when the socket is not open
        // yet.
        return WebSocketConnection.sendText(socket, text);
    }

    @JavascriptInterface
    public String getLocaleInfo() {
        return h5View.getDeviceInfo();
    }
}
