package com.galvano.platform.common.internal.net.http.okhttp.internal.okio;

import java.io.Closeable;
import java.io.IOException;

/**
 * A reservoir of bytes.
 */
public interface Source extends Closeable {
    /**
     * Reads up to {@code byteCount} bytes from this and appends them to {@code sink}.
     * Returns the number of bytes read.
     */
    long read(OkBuffer sink, long byteCount);

    /**
     * Applies the given deadline to this source and returns a source.
     */
    Source deadline(Deadline deadline);

    /**
     * Closes this stream and releases any resources held by it.
     */
    @Override void close() throws IOException;
}
