/*
 * Copies a length-prefixed UTF-8 string, prefix included, so writeTo can echo the exact bytes.
 * length is 4 + the byte count, so 5 string bytes give 9. The decoded text is discarded.
 */
package renralia;

public final class Utf8Block {
    private final byte[] data;
    private final int length;

    private Utf8Block(final byte[] array, int n) {
        final int byteCount = ByteCodec.readInt(array, n);
        this.length = byteCount + 4;
        this.data = new byte[this.length];
        System.arraycopy(array, n, this.data, 0, this.length);
        n += 4;
        ByteCodec.readString(array, n, byteCount, "UTF-8");
    }

    static int getLength(final Utf8Block utf8Block) {
        return utf8Block.length;
    }

    Utf8Block(final byte[] array, final int n, final byte b) {
        this(array, n);
    }

    /**
     * Writes the stored bytes unchanged and returns how many were written.
     */
    static int writeTo(final Utf8Block utf8Block, final byte[] array, final int n) {
        System.arraycopy(utf8Block.data, 0, array, n, utf8Block.data.length);
        return utf8Block.data.length;
    }
}
