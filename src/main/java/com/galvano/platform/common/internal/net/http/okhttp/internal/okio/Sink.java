package com.galvano.platform.common.internal.net.http.okhttp.internal.okio;

import java.io.Closeable;
import java.io.IOException;

/**
 * A receiver of a stream of bytes.
 */
public interface Sink extends Closeable {
    /**
     * Removes {@code byteCount} bytes from {@code source} and appends them to this sink.
     */
    void write(OkBuffer source, long byteCount);

    /** Pushes all buffered bytes to their final destination. */
    void flush() throws IOException;

    /**
     * Applies the given deadline to this sink and returns a sink.
     */
    Sink deadline(Deadline deadline);

    /**
     * Releases the resources held by this sink.
     */
    @Override void close(); // Narrower than Closeable: throws no IOException.
}
