package renralia;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/** Reads a deflate (zlib) compressed stream. */
public final class InflateStream extends InflaterInputStream {
    /**
     * size is the input buffer size; decoder holds the inflate state between reads.
     */
    public InflateStream(InputStream in, InflateDecoder decoder, int size) {
        super(in, decoder, size);
    }
}
