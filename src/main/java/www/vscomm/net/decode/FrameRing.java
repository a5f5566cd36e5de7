/*
 * Queues encoded video frames between a producer that calls push and a consumer that calls pop.
 * Each frame is copied into one of a fixed set of reusable slots, picked by two ever-growing
 * counters taken modulo the capacity; reset drops everything queued.
 */
package www.vscomm.net.decode;

public class FrameRing {

    private final int capacity;
    private FrameSlot[] slots;

    private volatile long readPos = 0, writePos = 0;

    public FrameRing(int capacity) {
        this.capacity = capacity;
        slots = new FrameSlot[capacity];
        for (int i = 0; i < this.capacity; ++i) {
            slots[i] = new FrameSlot();
            slots[i].capacity = 0;
        }
    }

    public FrameSlot pop() {

        if (writePos == readPos) {
            return null;
        }

        FrameSlot s = slots[(int)(readPos % capacity)];
        readPos ++;

        return  s;
    }

    public boolean push(boolean keyFrame, int timestamp, byte[] buf, int offset, int len) {

        // The ring counts as full at capacity minus two queued frames, which is 6 for a capacity
        // of 8. Because pop returns the slot itself rather than a copy, this gap keeps the most
        // recently popped slot from being overwritten before the next pop.
        if (writePos - readPos >= capacity - 2) {
            return false;
        }

        FrameSlot s = slots[(int)(writePos %  capacity)];
        // A slot's buffer grows to len + 64 when too small and is never shrunk.
        if (s.capacity < len) {
            s.data = null;
            s.capacity = len + 64;
            s.data = new byte[s.capacity];
        }
        s.length = len;
        s.keyFrame = keyFrame;
        s.timestamp = timestamp;

        System.arraycopy(buf, offset, s.data, 0, len);
        writePos ++;

        return true;
    }

    public void reset() {
        readPos = writePos;
    }

    public class FrameSlot {
        public int timestamp;
        boolean keyFrame;
        public int length;
        int capacity;
        public byte[] data;
    }
}
