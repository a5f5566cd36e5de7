/*
 * Java side of native media code: a video decoder producing RGB pixels, an AAC decoder, an ADPCM
 * encoder and an MP4Mixer. Each holds a native handle in a long, where 0 means none or closed.
 * AVDecoder and MP4Mixer instances live in 256-entry static slot tables, so callers refer to them
 * by a small int; slot 0 is never filled and doubles as the failure value. Each decoded video
 * frame goes to H5WebView as the Bitmap of its slot.
 */
package www.vscomm.net.jni;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;

import comm.util.ImageUtils;
import www.vscomm.net.webview.H5WebView;

public class Native {
    public static class AVDecoder {
        /**
         * 0 means creation failed or releaseHandle has run.
         */
        public long handle;
        private int width = 0;
        private int height = 0;
        /**
         * The native decoder fills this buffer, and its contents are copied into bitmap after each
         * decoded frame.
         */
        private int[] pixels;
        private Bitmap bitmap = null;

        private int slotId;
        private String path;
        /**
         * Counts decoded frames up to 10, and the 10th triggers the one snapshot.
         */
        private int savedCount;

        public AVDecoder() {
            width = 0;
            height = 0;
            bitmap = null;
            path = null;
            savedCount = 0;

            handle = AVCodecCreate();
            if (handle != 0) {
                // 可容纳1920x1080及以下分辨率的像素缓冲区
                pixels = new int[2074680];
            }
        }

        static AVDecoder []instances = new AVDecoder[256];
        static int lastSlot = 1;

        /**
         * Reads the table without the lock, so slot must be within 0..255.
         */
        public static int decodeSlot(int slot, byte buf[]) {
            AVDecoder instance = instances[slot];
            // A frame for a slot that is closed, or was never created, is dropped.
            if (instance == null) return 0;
            return instance.decodeFrame(buf);
        }

        public static int createSlot(String path) {
            synchronized (instances) {
                // Round-robin search starting just after lastSlot: i % 255 + 1 maps 1..254 to the
                // next index and 255 back to 1, so index 0 is never used. With lastSlot 254 the
                // scan visits 255, 1, 2 … 253 and stops at 254, which is itself not checked.
                for (int i = lastSlot + 1; i != lastSlot; i = i % (instances.length - 1) + 1) {
                    // Handles lastSlot 255, where lastSlot + 1 is past the end.
                    if (i >= instances.length) i = 1;
                    if (instances[i] == null) {
                        instances[i] = new Native.AVDecoder();
                        instances[i].slotId = i;
                        instances[i].path = path;
                        Log.i("AVDecoder", "create=" + i);
                        lastSlot = i;
                        return i;
                    }
                }
            }

            Log.e("AVDecoder", "create full");

            return 0;
        }

        /**
         * The native handle is freed before the slot is cleared, so later decodeSlot calls for
         * this slot return 0.
         */
        public static void closeSlot(int slot) {
            synchronized (instances) {
                if (instances[slot] != null) {
                    instances[slot].releaseHandle();
                    instances[slot] = null;
                    Log.i("AVDecoder", "close=" + slot);
                }
            }
        }

        public int decodeFrame(byte buf[]) {
            // A nonzero result packs the size as width << 16 | height, so 1280x720 gives
            // 0x050002D0. A result of 0 means no picture, and nothing is drawn.
            int dim = AVCodecDecoderRGB(handle, pixels, buf, 0, buf.length);
            if (dim != 0) {
                int width = (dim >> 16);
                int height = ((dim) & 0xffff);

                // The bitmap is rebuilt only when the size changes, and the old one is recycled
                // first.
                if (this.width != width || this.height != height) {
                    this.width = width;
                    this.height = height;
                    if (bitmap !=null) bitmap.recycle();
                    bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
                }

                bitmap.setPixels(pixels, 0, this.width, 0, 0, this.width, this.height);
                H5WebView.setImageBitmap(slotId, bitmap);

                // Only the 10th decoded frame is saved; later frames skip this block.
                if (savedCount < 10) {
                    savedCount ++;
                    if (savedCount == 10) {
                        saveSnapshot(bitmap);
                    }
                }

            }

            return dim;
        }

        /**
         * A second call does nothing because handle is cleared.
         */
        public void releaseHandle() {
            if (handle != 0) {
                AVCodecClose(handle);
                handle = 0;
            }
        }

        /**
         * Writes a 640x360 JPEG at quality 80 to path. It is skipped when there is no path, and
         * any failure is ignored.
         */
        void saveSnapshot(final Bitmap bitmap) {
            if (this.path == null) return;

            try {
                ImageUtils.prepareFile(this.path);
                FileOutputStream fileOutputStream = new FileOutputStream(this.path);

                ImageUtils.scaleBitmap(bitmap, 640, 360)
                        .compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);

                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {

            }

        }
    }

    public native static long AVCodecCreate();
    public native static int AVCodecDecoderRGB(long handle, int[] buf, byte[] data, int offset, int len);
    public native static void AVCodecClose(long handle);

    private native static long MP4MixerCreate();
    private native static long MP4MixerSetFilePath(long handle, String path);
    private native static int  MP4MixerAddFrame(long handle, byte stream, byte type, byte[] data, int size);
    private native static int  MP4MixerConvert(long handle);
    private native static void MP4MixerClose(long handle);

    private native static long AACCodecCreate();
    private native static int  AACCodecDecode(long handle, byte pcm[], byte aac[], int len);
    private native static void AACCodecClose(long handle);

    private native static long ADPCMEncCreate();
    private native static int  ADPCMEncEncode(long handle, byte[] buf, short out[], int len);
    private native static void ADPCMEncReset(long handle);
    private native static void ADPCMEncClose(long handle);

    public static class AACDecoder {
        public long handle;

        public AACDecoder() {
            handle = 0;
            handle = AACCodecCreate();
        }

        /**
         * Decodes the whole aac array; returns 0 without a handle, otherwise the native result.
         */
        public int decode(byte[] pcm, byte aac[]) {
            if (handle == 0) return 0;

            return AACCodecDecode(handle, pcm, aac, aac.length);
        }

        public void close() {
            if (handle != 0) {
                AACCodecClose(handle);
                handle = 0;
            }
        }
    }

    public static class ADPCMEncoder {
        public long handle;
        public ADPCMEncoder() {
            this.handle = ADPCMEncCreate();
        }
        /**
         * encode and reset do nothing once the handle is 0, and encode then returns 0.
         */
        public int encode(byte[] buf, short samples[], int len) {
            if (handle != 0) return ADPCMEncEncode(handle, buf, samples, len);
            return 0;
        }
        public void reset() {
            if (handle != 0) ADPCMEncReset(handle);
        }
        public void close() {
            if (handle != 0) {
                ADPCMEncClose(handle);
                handle = 0;
            }
        }
    }

    public static class MP4Mixer {
        static int lastSlot = 1;
        long handle;
        /**
         * Uses the same round-robin slot scheme as AVDecoder's table, with 0 meaning none.
         */
        static MP4Mixer[] instances = new MP4Mixer[256];
        /**
         * The static slot calls return 0, or do nothing, when the slot is empty.
         */
        public static int convertSlot(int slot) {
            MP4Mixer mixer = instances[slot];
            if (mixer != null) return mixer.convert();

            return 0;
        }

        public static int addFrameSlot(int slot, byte stream, byte type, byte[] data, int size) {
            MP4Mixer mixer = instances[slot];
            if (mixer != null) return mixer.addFrame(stream, type, data, size);

            return 0;
        }

        public static void setFilePathSlot(int slot, String path) {
            MP4Mixer mixer = instances[slot];
            if (mixer != null) mixer.setFilePath(path);
        }

        public static void closeSlot(int slot) {
            synchronized (instances) {
                if (instances[slot] != null) {
                    instances[slot].close();
                    instances[slot] = null;
                }
            }
        }

        /**
         * Returns the new slot, or 0 when every examined slot is taken.
         */
        public static int create() {
            synchronized (instances) {
                for (int i = lastSlot + 1; i != lastSlot; i = i % (instances.length - 1) + 1) {
                    if (i >= instances.length) i = 1;
                    if (instances[i] == null) {
                        Log.i("MP4Mixer", "create=" + i);
                        instances[i] = new Native.MP4Mixer();
                        lastSlot = i;
                        return i;
                    }
                }
            }

            Log.e("HSVoip", "create full");

            return 0;
        }

        public MP4Mixer() {
            handle = MP4MixerCreate();
        }

        public int addFrame(byte stream, byte type, byte data[], int size) {
            if (handle != 0) {
                return MP4MixerAddFrame(handle, stream, type, data, size);
            }

            return 0;
        }

        public void close() {
            if (handle != 0) {
                MP4MixerClose(handle);
                handle = 0;
            }
        }

        public void setFilePath(String path) {
            MP4MixerSetFilePath(handle, path);
        }

        public int convert() {
            if (handle != 0) {
                return MP4MixerConvert(handle);
            }

            return 0;
        }
    }
}
