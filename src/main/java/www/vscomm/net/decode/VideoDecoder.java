/*
 * Decodes a video stream with MediaCodec on its own thread and hands each decoded frame to
 * JsBridge as planar YUV bytes. Callers queue encoded frames with pushFrame into a FrameRing, and
 * the decode thread pops them, feeds the codec and drains its output. The shared waitingKeyFrame
 * flag makes the loop drop frames until the next key frame. It is set when the ring is full, when
 * no input buffer is free, or when the codec stops producing output. The constructor configures
 * and starts the codec at once; stop only sets a flag that the loop checks, and the codec is
 * released when the thread exits.
 */
package www.vscomm.net.decode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import www.vscomm.net.webview.JsBridge;

public class VideoDecoder {

    /**
     * Capacity 8 admits at most 6 queued frames.
     */
    private final FrameRing frameRing = new FrameRing(8);

    /**
     * These sizes are used only to build the input MediaFormat; the picture size reported to
     * JsBridge comes from the codec's output format.
     */
    protected int width= 1920;
    protected int height = 1080;
    protected MediaCodec codec;
    /**
     * Reused by every dequeueOutputBuffer call in decodeSample.
     */
    MediaCodec.BufferInfo bufferInfo;

    /**
     * Set by stop and read by the decode loop on each pass; volatile so the decode thread sees the
     * change.
     */
    protected volatile boolean stopped = false;
    protected Thread decodeThread;
    private String mimeType = "video/avc";       //解码格式MIME,此处是H264格式
    private Surface surface;                        //显示层

    //日志标签，用于调试
    private final String tag = "";

    /**
     * Written by both the pushing thread and the decode thread; while true, the loop discards
     * popped frames that are not key frames.
     */
    private volatile boolean waitingKeyFrame = false;
    private boolean finished = true; //已停止

    //是否为MediaFormat设置sps、pps信息
    private boolean hasCodecConfig = false;

    /**
     * Passed to JsBridge with every size and frame notice.
     */
    private VideoDecoder owner;

    public long id;


    /**
     * The decode thread is already polling the ring when the constructor returns.
     */
    public VideoDecoder(long id)
    {
        this.id = id;
        this.owner = this;
        mimeType = "video/avc";       //解码格式MIME,此处是H264格式
        surface = null;                        //显示层

        createCodec();
        start();
    }

    public  void stop()
    {
        this.stopped = true;
    }

    boolean ready = true;
    boolean started = false;

    /**
     * Returns true when the frame was queued, and also when the decoder is stopped, in which case
     * the frame is discarded. It returns false only when the ring is full; that frame is then
     * lost.
     */
    public boolean pushFrame(int timestamp, byte[] data, int offset, int length, boolean bKeyFrame)
    {
        if (this.stopped) return  true;

        if (this.frameRing.push(bKeyFrame, timestamp, data, offset, length)) {
            return true;
        }

        Log.e(tag, "pushed idr" + length);

        //缓冲区已满，等待下一个关键帧
        this.waitingKeyFrame =true;

        return false;
    }



    //初始化解码器
    protected void createCodec() {

        try {
            this.codec = MediaCodec.createDecoderByType(mimeType);     // 创建解码器MediaCodec
        } catch (IOException e) {
            e.printStackTrace();
        }

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);

        //为MediaFormat设置sps、pps
       if (this.hasCodecConfig) {
            byte[] decoderInfo = {};
            byte[] pps = {};
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(decoderInfo));
            mediaFormat.setByteBuffer("", ByteBuffer.wrap(pps));
        }
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // The largest accepted compressed frame is width times height bytes, 2,073,600 for
        // 1920x1080.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width*height);
        // With a null surface the codec writes decoded pictures into output buffers, which
        // decodeSample copies out.
        codec.configure(mediaFormat, surface, null, 0);         //配置生成的MediaFormat
        bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * codec.start runs at most once per instance, but every call starts another DecodeThread.
     */
    protected void start()
    {
        //启动解码线程

        if (!this.started) codec.start();
        this.started = true;
        this.decodeThread = new DecodeThread();
        this.decodeThread.start();
    }

    /**
     * Keeps the last reported output size so that JsBridge hears about a size only when it
     * changes.
     */
    protected class DecodeThread extends Thread  {

        int outWidth = 0;
        int outHeight =0;

        //连续无输出时的剩余等待次数，为0时判定解码出错
        int idleCount = 50;

        //解码循环

        private void decodeLoop() {
            // Presentation time grows by 40 per frame sent to the codec, so the first frame gets
            // 40.
            long pts = 0;

            while (!stopped) {
                try {
                    FrameRing.FrameSlot slot = frameRing.pop();
                    if (slot == null) {
                        // The ring is empty, so the loop polls again after 50 ms.
                        Thread.sleep(50);
                        continue;
                    }

                    //等待关键帧时丢弃非关键帧
                    if (waitingKeyFrame == true) {
                        if (!slot.keyFrame) continue;
                        waitingKeyFrame = false;
                    }


                    pts += 40;

                    // The 10000 µs timeout applies only to the first output dequeue. A false
                    // result means about 50 calls in a row gave no output. The queued frames are
                    // then dropped and the codec flushed, so decoding restarts at the next key
                    // frame.
                    if (!this.decodeSample(0, pts,10000,
                            slot.data, 0, slot.length)) {
                        VideoDecoder.this.waitingKeyFrame = true;
                        VideoDecoder.this.frameRing.reset();
                        VideoDecoder.this.codec.flush();
                    }
                }catch (Exception err) {
                    // Any exception ends the loop, including an interrupt during the sleep.
                    err.printStackTrace();
                    Log.e(tag, err.toString());
                    break;
                }
            }

            // Reached after a stop or an exception: drops whatever is still queued and flushes the
            // codec before run releases it.
            VideoDecoder.this.frameRing.reset();
            VideoDecoder.this.codec.flush();
            VideoDecoder.this.finished = true;
            Log.e(tag, "decoder end");
        }

        // Rows in input are stride bytes apart and the chroma plane starts after sliceHeight rows;
        // the picture itself is width x height.
        private byte[] rearrangeChroma(byte[] input, int width, int height, int stride, int sliceHeight, int uvPattern) {

            int count = width * height;
            int uv = stride * sliceHeight;
            // The output is planar: a width x height luma plane followed by two quarter-size
            // chroma planes starting at count and count*5/4. For example, 1920x1080 gives count
            // 2,073,600 and an output of 3,110,400 bytes.
            byte[] out = new byte[count * 3 / 2];

            // Copies each luma row and drops the stride - width padding bytes at its end.
            for (int r = 0; r < height; ++r) System.arraycopy(input, r * stride, out, r * width, width);
            if (uvPattern == 0) {
                // Chroma arrives interleaved in pairs. Pattern 0 sends the first byte of each pair
                // to the first plane, and pattern 1 swaps them. Index i walks the interleaved rows
                // and jumps over the padding on reaching width: for width 4, stride 6 and height 4
                // it visits 0, 2, 6, 8.
                for (int i = 0, j = 0; j < count / 4; i+= 2, ++j ) {
                    if (i % stride == width) i += stride - width;
                    out[count + j] = input[uv + i];
                    out[count*5/4 + j] =input[uv + i + 1];
                }
            } else {
                for (int i = 0, j = 0; j < count / 4; i+= 2, ++j ) {
                    if (i % stride == width) i += stride - width;
                    out[count + j] = input[uv + i + 1];
                    out[count*5/4 + j] =input[uv + i];
                }
            }

            return out;
        }

        //解码主体函数
        //解码完一帧后会自动释放输出缓冲区
        protected boolean decodeSample(int flags, long presentationTimeUs, long timeoutUs, byte[] buf, int offset, int len) {
            // Waits up to 100 ms for a free input buffer.
            int inputIndex = codec.dequeueInputBuffer(100000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(buf, offset,  len);   //添加数据
                codec.queueInputBuffer(inputIndex, 0,  len, presentationTimeUs, flags);    //将指定index的input缓冲区入队
            } else {
                Log.e(tag, "inputIndex=" + inputIndex);
                // The frame is lost, so later frames that refer to it wait for the next key frame.
                waitingKeyFrame = true;
            }

            {
                int outputIndex = 0;
                // Drains every ready output. The loop ends on the first negative result, which
                // covers a timeout as well as a format or buffer change notice; after the first
                // wait, later polls wait only 10 µs.
                while (outputIndex >= 0) {
                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                    timeoutUs = 10;
                    if (outputIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outputIndex);
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        byte[] dst = new byte[outputBuffer.remaining()];
                        outputBuffer.get(dst);

                        // The format is read again for each frame, so a size or layout change
                        // takes effect on the next frame.
                        MediaFormat format = codec.getOutputFormat();
                        int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        int frameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                        int frameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                        // Stride and slice height default to the picture width and height when the
                        // format lacks them.
                        int stride = frameWidth, sliceHeight = frameHeight;
                        if (format.containsKey(MediaFormat.KEY_STRIDE))
                        {
                            stride = format.getInteger(MediaFormat.KEY_STRIDE);
                        }

                        if (format.containsKey(MediaFormat.KEY_SLICE_HEIGHT))
                        {
                            sliceHeight = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                        }

                        // Both semi-planar formats become planar, with the packed variant read
                        // with its pair order swapped. Frames in any other color format go to
                        // JsBridge unchanged, stride padding included.
                        if(colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {//yuv420sp
                            dst = rearrangeChroma(dst, frameWidth, frameHeight, stride, sliceHeight, 0);
                        } else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                            dst = rearrangeChroma(dst, frameWidth, frameHeight, stride, sliceHeight, 1);
                        }

                            // JsBridge gets the size before the first frame and after every
                            // change.
                            if (outWidth != frameWidth || outHeight != frameHeight) {
                            outWidth = frameWidth;
                            outHeight = frameHeight;
                            JsBridge.notifyVideoSize(owner, outWidth, outHeight);
                        }

                        // dst is a fresh array per frame, so it stays valid after the codec buffer
                        // is released.
                        JsBridge.notifyYuvFrame(owner, dst);
                        codec.releaseOutputBuffer(outputIndex, true);   //将缓冲区的数据发送到显示层显示
                        // Any output restores the idle budget, and each negative dequeue spends
                        // one. Every call ends on a negative result, so the count reaches 0 after
                        // 50 calls without output from the start, or after 49 such calls following
                        // one that had output.
                        this.idleCount = 50;
                    } else {
                        if (this.idleCount > 0) {
                            --this.idleCount;
                        }
                    }
                }
            }

            // Restores the budget so that the next failure needs another full run of idle calls.
            if (idleCount == 0)
            {
                this.idleCount = 50;
                Log.e(tag, "Decoder error");
                return  false;
            }
            return  true;
        }

        @Override
        public void run() {
            // The finally block releases the codec even when the loop exits by exception.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            try {
                decodeLoop();
            } finally {
                codec.release();
            }
        }
    }

}
