/*
 * A list of ValuePair items with wire form: int count, then 8 bytes per pair. size holds the
 * encoded length, 4 + 8 × count, so 3 pairs take 28 bytes. The parsing constructor and addItem
 * keep it in step with the list.
 */
package renralia;

import java.util.Vector;

public final class KeyValueList {
    private final Vector items;
    private int size;

    KeyValueList(final byte[] array, int n) {
        this.size = 4;
        final int count = ByteCodec.readInt(array, n);
        n += 4;
        this.items = new Vector(count);
        for (int i = 0; i < count; ++i) {
            final ValuePair valuePair = new ValuePair(array, n, (byte)0);
            n += 8;
            this.size += 8;
            this.items.addElement(valuePair);
        }
    }

    public KeyValueList() {
        this.size = 4;
        this.items = new Vector();
    }

    public final Vector getItems() {
        return this.items;
    }

    public final void addItem(final ValuePair valuePair) {
        this.items.addElement(valuePair);
        this.size += 8;
    }

    final int getSize() {
        return this.size;
    }

    /**
     * The target needs getSize() free bytes from n. The return value is that byte count, not the
     * offset after writing.
     */
    final int writeTo(final byte[] array, int n) {
        n += ByteCodec.writeInt(array, n, this.items.size());
        for (int i = 0; i < this.items.size(); ++i) {
            n += ValuePair.writeTo((ValuePair)this.items.elementAt(i), array, n);
        }
        return this.size;
    }
}
