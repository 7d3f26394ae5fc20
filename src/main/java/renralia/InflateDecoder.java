package renralia;

import java.util.zip.Inflater;

/** The zlib inflater behind InflateStream. */
public final class InflateDecoder extends Inflater {
}
