package android.hook;

import java.util.BitSet;

/**
 * Hands out the lowest free id of the range [start, end). The end can be moved up with extend.
 */
class IdAllocator {
    private final int start;
    private int end;
    private final BitSet used = new BitSet();

    IdAllocator(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Returns the lowest free id and marks it used, or -1 when the range is full.
     */
    synchronized int allocate() {
        int id = used.nextClearBit(start);
        if (id >= end) {
            return -1;
        }
        used.set(id);
        return id;
    }

    /**
     * Marks the id used. False when it lies outside the range or is taken already.
     */
    synchronized boolean reserve(int id) {
        if (id < start || id >= end || used.get(id)) {
            return false;
        }
        used.set(id);
        return true;
    }

    synchronized void extend(int count) {
        end += count;
    }
}
