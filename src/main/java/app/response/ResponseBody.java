package app.response;

import java.io.Closeable;
import java.io.InputStream;

import javax.annotation.Nullable;

import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;
import okhttp3.MediaType;

/**
 * A response body read from a {@link BufferedSource}. Closing the body closes its source.
 */
public abstract class ResponseBody implements Closeable {
    @Nullable public abstract MediaType contentType();

    /** Returns the length of the body content. */
    public abstract long contentLength();

    public abstract BufferedSource source();

    /**
     * The body reports the type and length exactly as passed, without checking them against the
     * source. A null source fails here rather than at first read.
     */
    public static ResponseBody create(
            @Nullable final MediaType contentType, final long contentLength, BufferedSource content) {
        if (content == null) throw new NullPointerException("source == null");
        return new ResponseBody() {
            @Override
            @Nullable
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return contentLength;
            }

            @Override
            public BufferedSource source() {
                return content;
            }
        };
    }

    /**
     * The reported length is the array length, which matches the bytes written into the in-memory
     * buffer.
     */
    public static ResponseBody create(@Nullable MediaType contentType, byte[] content) {
        Buffer buffer = new Buffer().write(content);
        return create(contentType, content.length, buffer);
    }

    /**
     * Returns a stream that reads the response body from its source.
     */
    public final InputStream byteStream() {
        return source().inputStream();
    }

    @Override
    public void close() {
        // Closes whatever source() returns, so a subclass's own source() decides what gets closed.
        Util.closeQuietly(source());
    }
}
