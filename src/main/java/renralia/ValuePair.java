/*
 * A pair of ints encoded as 8 bytes, key then value. The byte-argument constructor parses from an
 * array, and writeTo writes the key at n and the value right after it.
 */
package renralia;

public final class ValuePair {
    private final int key;
    private final int value;

    private ValuePair(final byte[] array, final int n) {
        this.key = ByteCodec.readInt(array, n);
        this.value = ByteCodec.readInt(array, n + 4);
    }

    public ValuePair(final int key, final int value) {
        this.key = key;
        this.value = value;
    }

    public final int getKey() {
        return this.key;
    }

    ValuePair(final byte[] array, final int n, final byte b) {
        this(array, n);
    }

    static int writeTo(final ValuePair valuePair, final byte[] array, final int n) {
        // The value's offset uses the byte count that ByteCodec.writeInt returns for the key. The
        // method reports 8 whatever that count is.
        ByteCodec.writeInt(array, n + ByteCodec.writeInt(array, n, valuePair.key), valuePair.value);
        return 8;
    }
}
