/*
 * Wraps native video, AAC, ADPCM and MP4 routines behind small Java classes that each own one
 * native handle, where a zero handle means the native object was not created or has been closed.
 * Mp4Mixer and AvDecoder also keep static 256-slot tables, so callers can refer to an object by an
 * int index; create returns that index, or 0 when no slot is free. Each decoded video frame
 * becomes a Bitmap handed to H5WebView under the decoder's index, and the tenth frame is saved as
 * a JPEG to the path given at creation.
 */
package www.osservice.net.jni;

import android.graphics.Bitmap;
import android.util.Log;

import comm.util.ImageUtils;

import java.io.FileOutputStream;

import www.osservice.net.webview.H5WebView;

abstract public class Native
{
    public static native void setCacheFilePath(String path);

    public static native long AVCodecCreate();
    public static native void AVCodecClose(long handle);
    public static native int AVCodecDecoderRGB(long handle, int[] pixels, byte[] in, int inPos, int inSize);

    private static native long AACCodecCreate();
    private static native void AACCodecClose(long handle);
    private static native int AACCodecDecode(long handle, short[] out, byte[] in, int inSize);

    private static native long ADPCMEncCreate();
    private static native void ADPCMEncClose(long handle);
    private static native int ADPCMEncEncode(long handle, byte[] out, short[] in, int inSize);
    private static native void ADPCMEncReset(long handle);

    private static native long MP4MixerCreate();
    private static native void MP4MixerClose(long handle);
    private static native int MP4MixerConvert(long handle);
    private static native int MP4MixerAddFrame(long handle, byte stream, byte type, byte[] data, int size);
    private static native long MP4MixerSetFilePath(long handle, String path);

    public static class Mp4Mixer
    {
        /**
         * Native mixer handle; it is zero after close or if creation failed, and then convert and
         * addFrame return 0.
         */
        long handle;
        /**
         * Slot table addressed by the index that create returns; slot 0 is never filled, so a
         * return of 0 can signal failure.
         */
        static Mp4Mixer[] instances = new Mp4Mixer[256];
        /**
         * Last slot handed out; the next search starts just after it.
         */
        static int lastIndex = 1;

        public static int create()
        {
            synchronized (instances)
            {
                // Scans the slots after lastIndex, wrapping from 255 back to 1 through i % 255 +
                // 1, and stops on coming back to lastIndex. Example: with lastIndex 1, slots 2 to
                // 255 are checked, then i becomes 1 and the loop ends.
                for (int i = lastIndex + 1; i != lastIndex; i = i % (instances.length - 1) + 1) {
                    // When lastIndex is 255 the loop starts at 256, so i is moved to slot 1 before
                    // the array is read.
                    if (i >= instances.length) i = 1;
                    if (instances[i] == null) {
                        Log.i("MP4Mixer", "create=" + i);
                        instances[i] = new Mp4Mixer();
                        lastIndex = i;
                        return i;
                    }
                }
                Log.e("Voip", "create full");
                return 0;
            }
        }

        public static void closeAt(int index)
        {
            synchronized (instances)
            {
                // The native mixer is freed before the slot is cleared, so a reused index never
                // leaves a handle behind.
                Mp4Mixer mixer = instances[index];
                if (mixer != null) {
                    mixer.close();
                    instances[index] = null;
                }
            }
        }

        /**
         * Reads the slot without taking the lock; an empty slot gives 0.
         */
        public static int  convertAt(int index) {
            Mp4Mixer mixer = instances[index];
            return mixer != null ? mixer.convert() : 0;
        }

        public static int  addFrameAt(int index, byte stream, byte type, byte[] data, int size) {
            Mp4Mixer mixer = instances[index];
            return mixer != null ? mixer.addFrame(stream, type, data, size) : 0;
        }

        public static void  setFilePathAt(int index, String path) {
            Mp4Mixer mixer = instances[index];
            if (mixer != null) {
                mixer.setFilePath(path);
            }
        }

        public Mp4Mixer() {
            handle = MP4MixerCreate();
        }

        public void close() {
            if (handle != 0) {
                MP4MixerClose(handle);
                handle = 0;
            }
        }

        public int convert() {
            return handle != 0 ? MP4MixerConvert(handle) : 0;
        }

        public int addFrame(byte stream, byte type, byte[] data, int size) {
            return handle != 0 ? MP4MixerAddFrame(handle, stream, type, data, size) : 0;
        }

        /**
         * The value returned by the native call is dropped.
         */
        public void setFilePath(String path) {
            MP4MixerSetFilePath(handle, path);
        }
    }

    public static class AvDecoder
    {
        public long handle;
        private int[] pixels;
        private int width = 0;
        private int height = 0;
        private Bitmap bitmap = null;
        /**
         * Slot index, also the key under which frames are passed to H5WebView.
         */
        private int index;
        /**
         * Target file for the tenth frame as JPEG; null turns saving off.
         */
        private String savePath = null;
        /**
         * Counts decoded frames up to 10 and then stays there.
         */
        private int frameCount = 0;

        static AvDecoder[] instances = new AvDecoder[256];
        static int lastIndex = 1;

        public static int create(String path) {
            synchronized (instances)
            {
                for (int i = lastIndex + 1; i != lastIndex; i = i % (instances.length - 1) + 1) {
                    if (i >= instances.length) i = 1;
                    if (instances[i] == null) {
                        instances[i] = new AvDecoder();
                        instances[i].index = i;
                        instances[i].savePath = path;
                        Log.i("AVDecoder", "create=" + i);
                        lastIndex = i;
                        return i;
                    }
                }
                Log.e("AVDecoder", "create full");
                return 0;
            }
        }

        public static void close(int index)
        {
            synchronized (instances)
            {
                AvDecoder decoder = instances[index];
                if (decoder != null) {
                    decoder.close();
                    instances[index] = null;
                    Log.i("AVDecoder", "close=" + index);
                }
            }
        }

        /**
         * The index must hold a live decoder, because the slot is dereferenced directly.
         */
        public static int decodeAt(int index, byte[] data) {
            return instances[index].decode(data);
        }

        public AvDecoder() {
            // The pixel buffer is allocated only when the native decoder exists.
            handle = AVCodecCreate();
            if (handle != 0)
            {
                pixels = new int[2074680];
            }
        }

        public int decode(byte[] in)
        {
            // The result packs the frame width in the high 16 bits and the height in the low 16 bits
            int wh = AVCodecDecoderRGB(handle, pixels, in, 0, in.length);
            // Zero means no frame came out, and the Bitmap and the view are left as they were.
            if (wh != 0)
            {
                int w = wh >> 16;
                int h = wh & 0xffff;
                // The Bitmap is rebuilt only when the size changes, and the old one is recycled
                // first. Example: a stream that switches from 1280x720 to 640x360 gets one new
                // 640x360 bitmap, which is reused for later frames.
                if (width != w || height != h)
                {
                    width = w;
                    height = h;
                    if (bitmap != null) bitmap.recycle();
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                // Copies the decoded ints row by row, with a stride equal to the width.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                H5WebView.setImageBitmap(index, bitmap);

                // Once frameCount reaches 10 this block is skipped, so each decoder saves exactly
                // one frame.
                if (frameCount < 10)
                {
                    if (++frameCount == 10) {
                        saveFrame(bitmap);
                    }
                }

            }
            return wh;
        }

        public void close() {
            if (handle != 0) {
                AVCodecClose(handle);
                handle = 0;
            }
        }

        void saveFrame(Bitmap bitmap) {
            if (savePath == null) return;
            try {
                ImageUtils.prepareFile(savePath);
                // The stream is closed even if compression throws, and any exception is caught and
                // ignored, so decode still returns its result.
                try (FileOutputStream out = new FileOutputStream(savePath)) {
                    Bitmap sbmp = ImageUtils.scaleBitmap(bitmap, 640, 360);
                    sbmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                }
            } catch (Exception e) {
            }
        }
    }

    public static class AacDecoder
    {
        /**
         * Handle, channels and bitrate are public; channels and bitrate are updated after each
         * successful decode.
         */
        public long handle = 0;
        public int channels = 0;
        public int bitrate = 0;
        public AacDecoder()
        {
            handle = AACCodecCreate();
        }

        public int decode(short[] out, byte[] in)
        {
            if (handle == 0) return 0;
            // A negative native result becomes -1. Otherwise the top byte is the channel count,
            // the next byte is the bitrate in thousands, and the low 16 bits are returned.
            // Example: 0x02800400 gives channels 2, bitrate 128000 and a return of 1024.
            int res = AACCodecDecode(handle, out, in, in.length);
            if (res < 0) return -1;
            channels = res >> 24;
            bitrate = ((res >> 16) & 0xff) * 1000;
            return res & 0xffff;
        }

        public void close()
        {
            if (handle != 0) {
                AACCodecClose(handle);
                handle = 0;
            }
        }
    }

    public static class AdpcmEncoder {
        public long handle;
        public AdpcmEncoder() {
            handle = ADPCMEncCreate();
        }

        /**
         * Returns 0 without a native call once the encoder has no handle.
         */
        public int encode(byte[] out, short[] in, int inSize) {
            if (handle != 0) {
                return ADPCMEncEncode(handle, out, in, inSize);
            }
            return 0;
        }

        public void reset() {
            // Resetting a closed encoder does nothing.
            if (handle != 0) {
                ADPCMEncReset(handle);
            }
        }

        public void close() {
            if (handle != 0) {
                ADPCMEncClose(handle);
                handle = 0;
            }
        }
    }
}
