package com.galvano.platform.common.internal.net.http.okhttp.internal.okio;

/**
 * A collection of unused segments, necessary to avoid GC churn and zero-fill.
 * This pool is a thread-safe static singleton.
 */
final class SegmentPool {
    /** The maximum number of bytes to pool. */
    static final long MAX_SIZE = 64 * 1024; // 64 KiB.

    /** Singleton instance of the pool. */
    static final SegmentPool INSTANCE = new SegmentPool();

    /** The total number of bytes in the pool. */
    long byteCount;

    /** The head of a stack (via {@code Segment.next}) of segments, or null. */
    private Segment next;

    private SegmentPool() {
    }

    /** Take a segment from the pool, or a new segment if the pool is empty. */
    Segment take() {
        synchronized (this) {
            if (next != null) {
                Segment result = next;
                next = result.next;
                result.next = null;
                byteCount -= 2048L;
                return result;
            }
        }
        return new Segment(); // Pool is empty. Don't zero-fill while holding a lock.
    }

    /** Recycle a segment. Do not reference the segment after calling this. */
    void recycle(Segment segment) {
        // Only unlinked segments may be pooled, since pushing one would overwrite its next
        // pointer.
        if (segment.next != null || segment.prev != null) throw new IllegalArgumentException();
        synchronized (this) {
            // Each pooled segment counts as 2048 bytes, so at most 32 fit in the 64 KiB cap; past
            // that the segment is dropped instead of pooled.
            if (byteCount + 2048L > MAX_SIZE) return; // Pool is full.
            byteCount += 2048L;
            segment.next = next;
            // Reset so a segment handed out by take() starts empty.
            segment.limit = segment.pos = 0;
            next = segment;
        }
    }
}
