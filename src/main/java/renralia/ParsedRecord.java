/*
 * Reads four ints, a long and two length-prefixed Windows-1250 strings, discarding the values and
 * keeping only the total byte count so callers can skip the record. Example: strings of 3 and 0
 * bytes give 16 + 8 + 4 + 3 + 4 = 35.
 */
package renralia;

public class ParsedRecord {
    private final int size;

    ParsedRecord(final byte[] array, int n) {
        final int start = n;
        ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readLong(array, n);
        n += 8;
        int length = ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readString(array, n, length, "Windows-1250");
        n += length;
        length = ByteCodec.readInt(array, n);
        n += 4;
        ByteCodec.readString(array, n, length, "Windows-1250");
        n += length;
        this.size = n - start;
    }

    final int getSize() {
        return this.size;
    }
}
