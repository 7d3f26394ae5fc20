/*
 * Decodes one group from a byte array: a group count int, an entry count int, then that many
 * NamedBlobs read back to back. size adds the 8 header bytes to each blob's size so a caller can
 * step past the group.
 */
package renralia;

public final class EntryGroup {
    private int count;
    private NamedBlob[] entries;
    private int size;

    EntryGroup(final byte[] array, int n) {
        this.size = 8;
        this.count = ByteCodec.readInt(array, n);
        n += 4;
        final int entryCount = ByteCodec.readInt(array, n);
        n += 4;
        // The array is sized from the encoded count; a negative count throws
        // NegativeArraySizeException.
        for (int i = 0, length = (this.entries = new NamedBlob[entryCount]).length; i < length; ++i) {
            final NamedBlob namedBlob = new NamedBlob(array, n);
            n += namedBlob.getSize();
            this.size += namedBlob.getSize();
            this.entries[i] = namedBlob;
        }
    }

    final int getSize() {
        return this.size;
    }

    public final int getGroupCount() {
        return this.count;
    }

    public final NamedBlob[] getEntries() {
        return this.entries;
    }
}
