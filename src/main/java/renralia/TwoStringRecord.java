/*
 * Parses two Utf8Blocks followed by an int, keeping the raw blocks so writeTo can emit the same
 * bytes again. totalSize is both block lengths plus 4. Example: strings of 3 and 5 bytes give (4 +
 * 3) + (4 + 5) + 4 = 20.
 */
package renralia;

public final class TwoStringRecord {
    private final Utf8Block first;
    private final Utf8Block second;
    private final int value;
    private final int totalSize;

    private TwoStringRecord(final byte[] array, int n) {
        this.first = new Utf8Block(array, n, (byte)0);
        n += Utf8Block.getLength(this.first);
        this.second = new Utf8Block(array, n, (byte)0);
        // The int sits right after the second block: at n + first length + second length.
        this.value = ByteCodec.readInt(array, n + Utf8Block.getLength(this.second));
        this.totalSize = Utf8Block.getLength(this.first) + Utf8Block.getLength(this.second) + 4;
    }

    /**
     * Package entry point; the byte argument is ignored.
     */
    TwoStringRecord(final byte[] array, final int n, final byte b) {
        this(array, n);
    }

    static int getTotalSize(final TwoStringRecord twoStringRecord) {
        return twoStringRecord.totalSize;
    }

    static int writeTo(final TwoStringRecord twoStringRecord, final byte[] array, final int n) {
        final int n2 = n + Utf8Block.writeTo(twoStringRecord.first, array, n);
        // Writes the first block, then the second after it, then the int after both. The return is
        // totalSize, not the end offset.
        ByteCodec.writeInt(array, n2 + Utf8Block.writeTo(twoStringRecord.second, array, n2), twoStringRecord.value);
        return twoStringRecord.totalSize;
    }
}
