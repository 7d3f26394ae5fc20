/*
 * A list of TwoStringRecord with wire form: int count, then each record's bytes. size starts at 4
 * and adds each parsed record's total, so writeTo can report the encoded length. The no-argument
 * constructor gives an empty list of size 4.
 */
package renralia;

import java.util.Vector;

public final class RecordList {
    private int size;
    private final Vector records;

    RecordList() {
        this.size = 4;
        this.records = new Vector();
    }

    RecordList(final byte[] array, int n) {
        this.size = 4;
        final int count = ByteCodec.readInt(array, n);
        n += 4;
        this.records = new Vector(count);
        for (int i = 0; i < count; ++i) {
            final TwoStringRecord twoStringRecord = new TwoStringRecord(array, n, (byte)0);
            n += TwoStringRecord.getTotalSize(twoStringRecord);
            this.size += TwoStringRecord.getTotalSize(twoStringRecord);
            this.records.addElement(twoStringRecord);
        }
    }

    /**
     * The target needs getSize() free bytes from n; the return value is the byte count, not the
     * new offset.
     */
    final int writeTo(final byte[] array, int n) {
        n += ByteCodec.writeInt(array, n, this.records.size());
        for (int i = 0; i < this.records.size(); ++i) {
            n += TwoStringRecord.writeTo((TwoStringRecord)this.records.elementAt(i), array, n);
        }
        return this.size;
    }

    final int getSize() {
        return this.size;
    }
}
