/*
 * Decodes an int name length, a Windows-1250 name of that many bytes, an int number, an int data
 * length and that many data bytes, which are copied out. size is 12 + name length + data length.
 */
package renralia;

public final class NamedBlob {
    private String name;
    private int number;
    private byte[] data;
    private int size;

    NamedBlob(final byte[] array, int n) {
        this.size = 12;
        final int nameLength = ByteCodec.readInt(array, n);
        this.name = ByteCodec.readString(array, n + 4, nameLength, "Windows-1250");
        n += 4 + nameLength;
        this.size += nameLength;
        this.number = ByteCodec.readInt(array, n);
        final int dataLength = ByteCodec.readInt(array, n + 4);
        this.data = new byte[dataLength];
        // The data starts 8 bytes after the number's offset. Example: with a 5-byte name at offset
        // 0, the number is at 9, the data length at 13 and the data from 17.
        System.arraycopy(array, 4 + n + 4, this.data, 0, dataLength);
        this.size += dataLength;
    }

    final int getSize() {
        return this.size;
    }

    public final String getName() {
        return this.name;
    }

    public final int getNumber() {
        return this.number;
    }

    public final byte[] getData() {
        return this.data;
    }
}
